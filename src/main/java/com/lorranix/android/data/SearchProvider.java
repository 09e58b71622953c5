package com.lorranix.android.data;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.InterstitialSplashImage;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Message;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class represents a provider for search requests, both sending requests
 * to a remote server and returning processed data to the UI using and object we
 * understand ({@link PlaceResults}, etc.
 *
 */
public class SearchProvider extends DataProvider {

    public static final int LOCATION_UPDATE_INTERVAL = 60000;

    public static final int LOCATION_UPDATE_MIN_DIST = 0;

    /**
     * key of the cached login URL
     */
    public static final String LOGIN_TAG = "Login";

    /**
     * key of the cached search URL
     */
    public static final String SEARCH_TAG = "Search";

	/**
	 * searches based on GPS coordinates
	 */
    public static final int SEARCH_GPS = 0;

    /**
     * searches map based on {@link GPSManager} coordinates
     */
    public static final int SEARCH_MAP = 1;

    /**
     * searches based on address
     */
    public static final int SEARCH_ADDRESS = 2;

    /**
     * searches based on map research page
     */
    public static final int SEARCH_MAP_RESEARCH = 8;

    /**
     * searches based on community name
     */
    public static final int SEARCH_COMMUNITY = 3;

    /**
     * searches for "hotpick" "featured listing" based on GPS coordinates
     */
    public static final int SEARCH_HOTPICKS = 4;

    /**
     * searches for place based on ZIP code
     */
    public static final int SEARCH_ZIPCODE = 5;

    /**
     * attempts to get a listing based on listing "number"
     */
    public static final int SEARCH_NUMBER = 6;

    /**
     * searches for places based on populated criteria in
     * {@link SavedSearches#getSearchName()}
     */
    public static final int SEARCH_SAVED = 7;

    /**
     * repeats the search as a broker showcase
     */
    public static final int SEARCH_REPEATSEARCHASBROKERSHOWCASE = 9;

    /**
     * searches places based on GPS coordinates and the advanced search parameters
     */
    public static final int SEARCH_ADVANCED_GPS = 10;

    /**
     * searches places based on a manually selected location
     */
    public static final int SEARCH_CUSTOM_LOCATION = 11;

    /**
     * searches places based on house number, street and address parameters
     */
    public static final int SEARCH_MAP_ADDRESS = 12;

    /**
     * for getting list of city names in the state
     */
    public static final int AJAX_CITYLIST = 0;

    /**
     * for getting list of state names
     */
    public static final int AJAX_STATELIST = 1;

    /**
     * for getting list of neighborhoods
     */
    public static final int AJAX_HOODLIST = 2;

    /**
     * for getting list of school districts
     */
    public static final int AJAX_DISTRICTLIST = 3;

    /**
     * Read only by ajaxCall.
     */
    private boolean featuredListings = false;

    /**
     * the shared instance of this provider
     */
    private static SearchProvider _instance;

    /**
     * the users latitude as given through GPS services
     */
    protected static double _latitude;

    /**
     * the users longitude as given through GPS services
     */
    protected static double _longitude;

    /**
     * the southwest latitude of the map research bounds
     */
    protected double _swLat;

    /**
     * the southwest longitude of the map research bounds
     */
    protected double _swLon;

    /**
     * the northeast latitude of the map research bounds
     */
    protected double _neLat;

    /**
     * the northeast longitude of the map research bounds
     */
    protected double _neLon;

    private String _savedSearchName;

    private Map<String, SortOption> _sortOptions;

    /* params used in different searches */
    private String searchState;
    private String searchCity;
    private String searchZip;
    private String searchStreet;
    private String searchHouseNumber;
    private String searchNeighborhood;
    private String searchCountry;
    private String listingNumber;

    /* additional refine params */
    private String propType;
    private int bedCount;
    private float bathCount;
    private int minPrice;
    private int maxPrice;
    private float distance;

    private Response serverResp;

    public Response getServerResp() {
        return serverResp;
    }

    public void setServerResp(Response serverResp) {
        this.serverResp = serverResp;
    }

    /**
     * Saved properties keyed by name.
     */
    private Map<String, Property> _savedProps = new HashMap<String, Property>();

    /** a container for advanced search parameters */
    public static Map<String, String> _searchParams = null;

    private final Context appContext;

    /**
     * resetRefineParameters is final, so calling it here cannot run a subclass override on a
     * partly built object.
     */
    private SearchProvider(Context ctx) {
        _searchParams = new HashMap<String, String>();
        this.appContext = ctx;
        resetRefineParameters();
    }

    /** Creates a new instance of this class. */
    public static synchronized SearchProvider getInstance(Context c) {
        // Every call builds a new instance and replaces the shared one. The constructor also
        // replaces the static advanced-parameter map, so a map obtained earlier from
        // getSearchParams is no longer the one that searches read.
        _instance = new SearchProvider(c);
        // Provider-wide setup runs only while no base URL is known.
        if(_baseUrl == null) {
            initDataProvider(c);
        }
        return _instance;
    }

    /** Creates a new instance of this class. */
    public static synchronized SearchProvider reloadLocationServices(Context c) {
        // Same effect as getInstance(Context): a new instance replaces the shared one.
        _instance = new SearchProvider(c);
        if(_baseUrl == null)
            initDataProvider(c);
        return _instance;
    }

    /** Returns the current instance of this class. */
    public static synchronized SearchProvider getInstance() {
        // Returns null until one of the Context overloads has run.
        return _instance;
    }


    /**
     * Registers with the given credentials
     * @return the server response
     */
    public Response registerNew(String number, String version, String deviceid, int height, int width) {
        String userEmail = ProjectUtil.readPrefStringParam(appContext, "sauseremail");
        return loginActionNew("Register.action", number, version, deviceid, height, width, userEmail);
    }

    /**
     * Attempts to get access to search services with the given credentials
     * @return the server response
     */
    public Response loginNew(String number, String version, String deviceid,
            int height, int width) {
        return loginActionNew("Login.action", number, version, deviceid, height, width, null);

    }

    private Response loginActionNew(String action, String number, String version, String deviceid, int height, int width, String userEmail) {
        return loginActionNew(action, "", number, "", userEmail, version, deviceid, height, width);

    }

    public Response loginActionNew(String action, String guid, String phone, String name, String email, String version, String deviceid, int height, int width) {

        // Session id, error text and application code are reset before logging in, and channel and
        // ad state is cleared, so nothing from a previous session carries into the new one.
        _jsessionid = "";
        _lastErrorMsg = "";
        _applicationCode = "FOR_SALE";
        ChannelProvider.getInstance().reset();
        AdProvider.cleanAds();

        MainMenu m;
        Image loginSplash;
        Location l = GPSManager.getCurrentLocation();
        Response loginResult = null;

        // Each present field is followed by "&", so the fixed parameters can be appended directly.
        // Null or empty fields are left out. For example, email "a@b" and guid "g" give
        // "?emailAddress=a@b&guid=g&", which is then followed by "clientVersion=...".
        StringBuilder regparams = new StringBuilder("?");
        if (email != null && email.length() > 0) {
            regparams.append("emailAddress=").append(email).append("&");
        }
        if (guid != null && guid.length() > 0) {
            regparams.append("guid=").append(guid).append("&");
        }
        if (phone != null && phone.length() > 0) {
            regparams.append("phone=").append(phone).append("&");
        }
        if (name != null && name.length() > 0) {
            regparams.append("userName=").append(name).append("&");
        }
        if (deviceid != null && deviceid.length() > 0) {
            regparams.append("deviceId=").append(deviceid).append("&");
        }

        loginResult = getServerResponseNew(action, regparams,
                "clientVersion=", version, "&carrier=", Build.BRAND,
                "&height=", height, "&width=",width,
                "&modelName=", Build.MODEL,
                "&sigapp=", ProjectUtil.getSignatureAppId(null),
                "&latitude=", (l != null) ? l.getLatitude() : "", "&longitude=", (l != null) ? l.getLongitude() : "");

        // Caches this login URL under the same key as LOGIN_TAG, which the session-recovery paths
        // replay. Unlike the request above, it lists every field, including null or empty ones.
        cacheServerURL("Login", "Login.action", "?emailAddress=", email,
                "&guid=", guid, "&phone=", phone, "&userName=", name,
                "&clientVersion=", version, "&carrier=",
                        Build.BRAND, "&height=", height,
                "&width=", width, "&modelName=", Build.MODEL, "&sigapp=",
                ProjectUtil.getSignatureAppId(null), "&latitude=",
                (l != null) ? l.getLatitude() : "", "&longitude=",
                (l != null) ? l.getLongitude() : "");

        // Stored even when null, so getServerResp always reflects the latest login attempt.
        serverResp = loginResult;
        m = (loginResult != null) ? loginResult.getMainMenu() : null;

        splashImage = (m != null) ? m.getInterstitialSplashImage() : null;
        loginSplash = (m != null) ? m.getLoginSplashImage() : null;

        if (loginSplash != null) {

            loginSplash.getImageBitMap();

        }

        // When the server sends no splash image, a previously cached one is read from the local
        // database. The database is closed even if the read throws.
        if (splashImage == null) {
            DBhelper db = null;
            try {
                db = DBhelper.getDefaultInstance();
                db.open();
                splashImage = db.getCachedImage(InterstitialSplashImage.INT_SPLASH_TYPE);
            } finally {
                if (db != null) {
                    db.close();
                }
            }

        }

        if (splashImage != null) {
            splashImage.getImageBitMap();
        }

        ProjectUtil.rePhraseResponse(loginResult);
        // Branding is replaced only when the server answered. On a null response the earlier
        // branding stays.
        if (loginResult != null) {
            _homeBrand = new BrandingInformation(loginResult.getBrinfo());
            _brandConfig = _homeBrand;
        }

        return loginResult;
    }

    /**
     * Calls one of the ajax functions on the server and returns their results as a String array.
     * @param ajaxType The type of ajax call to make, choices are {@link #AJAX_CITYLIST}, {@link #AJAX_STATELIST},
     *							{@link #AJAX_HOODLIST}, {@link #AJAX_DISTRICTLIST}
     * @return String array full of list items
     */
    public String[] ajaxCall(int ajaxType) {
        StringBuilder url = new StringBuilder();
        // An ajaxType outside the four list constants leaves the URL empty.
        switch( ajaxType ) {
            case AJAX_CITYLIST:
                url.append("CityList.action;jsessionid=").append(_jsessionid);
                url.append("?state=").append(searchState);
                if(featuredListings) {
                    url.append("&featuredListings=true");
                }
                break;
            case AJAX_STATELIST:
                // The state list has no other query parameter, so the flag itself opens the query
                // with "?".
                url.append("StateList.action;jsessionid=").append(_jsessionid);
                if(featuredListings) {
                        url.append("?featuredListings=true");
                }
                break;
            case AJAX_HOODLIST:
                url.append("NeighborhoodList.action;jsessionid=").append(_jsessionid);
                url.append("?state=").append(searchState);
                url.append("&city=").append(searchCity);
                if(featuredListings) {
                    url.append("&featuredListings=true");
                }
                break;
            case AJAX_DISTRICTLIST:
                url.append("SchoolDistrictList.action;jsessionid=").append(_jsessionid);
                url.append("?state=").append(searchState);
                url.append("&city=").append(searchCity);
                if(featuredListings) {
                    url.append("&featuredListings=true");
                }
                break;
        }

        return getNewlineDelimited(url.toString());
    }

    /**
     * Used for setting the bounds of map search.
     * The search is then performed in {@link #search(int, int, PlaceResults)}
     * using the {@link #SEARCH_MAP_RESEARCH} type.
     * @param nelat the northeast latitude
     * @param nelon the northeast longitude
     * @param swlat the southwest latitude
     * @param swlon the southwest longitude
     */
    public void setResearchCoords(double nelat, double nelon, double swlat, double swlon) {
        _neLat = nelat;
        _neLon = nelon;
        _swLat = swlat;
        _swLon = swlon;
    }

    /**
     * Sets the necessary information to use address lookups to perform a search.
     * @param state the state of the region to be searched
     * @param city the city of the region to be searched
     * @param street the street name without the number/unit number
     * @param number the street number including unit number
     */
    public void setAddressInformation(String state, String city, String street, String number, String zip, String country) {
        String incity, instate, instreet, innumber, inzip, incountry;

        // Null inputs become "". City, street and country go through encodeString, while state,
        // zip and house number are stored as given.
        incountry = (country == null) ? "" : country;
        instate = (state == null) ? "" : state;
        inzip = (zip == null) ? "" : zip;
        innumber = (number == null) ? "" : number;
        incity = (city == null) ? "" : city;
        instreet = (street == null) ? "" : street;

        searchCountry = incountry;
        searchCity = encodeString(incity);
        searchState = instate;
        searchStreet = encodeString(instreet);
        searchHouseNumber = innumber;
        searchZip = inzip;
        searchCountry = encodeString(searchCountry);
    }

    /**
     * Sets a certain search parameter to be used in the search call.
     * @param name The name of the parameter
     * @param val The value for the specified parameter
     */
    public void setAdvancedSearchParams(String name, String val) {
        _searchParams.put(name, val);
    }

    /**
     * Removes an advanced search parameter from the extra parameter list.
     * @param name the name of the parameter to remove
     * @return the value of the parameter, if it was found
     */
    public String removeAdvancedSearchParams(String name) {
        return _searchParams.remove(name);
    }

    /**
     * Gets all of the parameters that are being used for the advanced search
     * @return A <b>reference</b> to the hashmap of parameters
     * @see #setSearchParams(Map)
     */
    public Map<String, String> getSearchParams() {
        // Returns the live static map, so changes made through it affect the next search.
        return _searchParams;
    }

    /**
     * Clears the advanced search parameters.
     */
    public void clearAdvancedSearchParams() {
        _searchParams.clear();
    }

    /**
     * Sets the parameters that correspond to those set in the advanced search page
     * for refined search capabilities.
     *
     * @see #getSearchParams()
     * @param list The hashmap of search parameters to use
     */
    public void setSearchParams(Map<String, String>list) {
        // The caller's map is stored by reference, so later edits to it affect searches. It must
        // not be null, because searches iterate over it.
        _searchParams = list;
    }

    /**
     * Gets a specific parameter from the list. Use with caution.
     * @param name The key for the parameter
     * @return The value of the parameter.
     */
    public String getSearchParamObj(String name) {
        return _searchParams.get(name);
    }

    /**
     * Sets essential information for the community search which include
     * the state, city, and neighborhood.
     * @param state the name of the state of the neighborhood
     * @param city the name of the city of the neighborhood
     * @param neighborhood the name of the neighborhood
     */
    public void setCommunityInformation(String state, String city, String neighborhood, String country) {
        String incity, instate, inhood, incountry;
        // Null inputs become "". State is stored as given, while city, neighborhood and country
        // are encoded.
        incountry = (country == null) ? "" : country;
        instate = (state == null) ? "" : state;
        incity = (city == null) ? "" : city;
        inhood = (neighborhood == null) ? "" : neighborhood;

        searchState = instate;
        searchCity = encodeString(incity);
        searchNeighborhood = encodeString(inhood);
        searchCountry = encodeString(incountry);
    }

    /**
     * Sets whether the next search is for featured listings or not.
     * @param flag True if the next search is for featured listings
     */
    public void setFeaturedListings(boolean flag) {
        featuredListings = flag;
    }

    /**
     * Sets the listing number.
     * @param num The number to be used for the next listing search
     */
    public void setListingNumber(String num) {
        // Null becomes ""; the value is sent as "listingNumber" by SEARCH_NUMBER.
        listingNumber = (num == null) ? "" : num;
    }

    /**
     * Sets a name for a saved search. If this is used, the rest of the data
     * is ignored and the search is performed entirely using the name provided.
     * @param name The name of the previously saved search to perform the search with
     */
    public void setSavedSearchName(String name) {
        // Null becomes ""; the value is sent as "name" by SEARCH_SAVED.
        _savedSearchName = (name == null) ? "" : name;
    }

    /**
     * Gets the name of the saved search used if the search is a user's saved search.
     * @return The name of the saved search
     */
    public String getSavedSearchName() {
        return _savedSearchName;
    }

    /**
     * Resets all of the things in the form to their correct state for a new search.
     */
    public final void resetRefineParameters() {
        searchState = "";
        searchCity = "";
        searchZip = "";
        searchStreet = "";
        searchHouseNumber = "";
        searchNeighborhood = "";
        listingNumber = "";
        propType = "";
        bedCount = 0;
        bathCount = 0;
        minPrice = 0;
        maxPrice = 0;
        distance = 0;
    }

    /**
     * Retrieves the maximum listing price set for the last search from the refine window.
     * Returns zero if nothing was set.
     *
     * @return Max price
     */
    public int getMaxPrice() {
        return maxPrice;
    }

    /**
     * Retrieves the minimum listing price set for the last search from the refine window.
     * Returns zero if nothing was set.
     *
     * @return Min price
     */
    public int getMinPrice() {
        return minPrice;
    }

    /**
     * Retrieves the minimum number of bedrooms set for the last search from the refine window.
     * Returns zero if nothing was set.
     *
     * @return Min bedroom count
     */
    public int getBedCount() {
        return bedCount;
    }

    /**
     * Retrieves the minimum number of bathrooms set for the last search from the refine window.
     * Returns zero if nothing was set.
     *
     * @return Min bathroom count
     */
    public float getBathCount() {
        return bathCount;
    }

    /**
     * Retrieves the zip code entered in the refine window for the last zip code search.
     * Returns an empty string if nothing was entered.
     *
     * @return the zip code
     */
    public String getZip() {
        return searchZip;
    }

    /**
     * Returns the displayName for a given typeCode
     *
     * @param searchType the type of search
     * @return the display name for the search type string
     */
    public String getSearchType(int searchType) {
        String s;
        switch(searchType) {
            case SearchProvider.SEARCH_GPS:
                s = "GPS Search";
                break;
            case SearchProvider.SEARCH_ADDRESS:
                s = "Address Search";
                break;
            case SearchProvider.SEARCH_MAP:
                s = "Map Search";
                break;
            case SearchProvider.SEARCH_ZIPCODE:
                s = "Zip Search";
                break;
            case SearchProvider.SEARCH_MAP_RESEARCH:
                s = "Map Research";
                break;
            default:
                s = "Unknown Search";
                break;
        }
        return s;

    }

    /**
     * Sets all of the parameters to narrow the search. It is only used in refining search,
     * not in search initialization since that generally is wide and then is refined.
     *
     * @param beds Minimum bedrooms to match the listing
     * @param baths Minimum bathrooms to match the listing
     * @param min Minimum price to match the listing
     * @param max Maximum price to match the listing
     * @param dist Distance from the center of the search area (if coordinates) to return
     * @param type Property type string
     */
    public void setRefineParameters(Integer beds, Float baths, Integer min, Integer max, Float dist, String type) {
        // A null argument keeps the earlier value. Only resetRefineParameters sets values back to
        // zero.
        if(beds != null) {
            bedCount = beds;
        }

        if(baths != null) {
            bathCount = baths;
        }

        if (min != null) {
            minPrice = min;
        }
        if (max != null) {
            maxPrice = max;
        }

        if (dist != null) {
            distance = dist;
        }

        // An empty type is ignored, the same as null.
        if (type != null && type.length() > 0) {
            propType = type;
        }
    }

    /**
     * Builds the refine part of the query. Zero or negative counts and prices, and an empty type,
     * mean "not set" and are left out. For example, beds 3, baths 2.5 and maxPrice 500000 give
     * "&beds=3&baths=2.5&maxPrice=500000".
     */
    private String refineParams() {
        StringBuilder refp;

        refp = new StringBuilder();
        if(bedCount > 0) {
            refp.append("&beds=");
            refp.append(bedCount);
        }

        if(bathCount > 0) {
            refp.append("&baths=");
            refp.append(bathCount);
        }

        if(minPrice > 0) {
            refp.append("&minPrice=");
            refp.append(minPrice);
        }

        if(maxPrice > 0) {
            refp.append("&maxPrice=");
            refp.append(maxPrice);
        }

        if(distance > 0) {
            refp.append("&distance=");
            refp.append(distance);
        }

        if(propType != null && propType.length() > 0) {
            refp.append("&propertyType=");
            refp.append(propType);
        }
        return refp.toString();
    }

    private String makeAddressParams() {
        StringBuilder b = new StringBuilder();

        // A zip code takes precedence; state and city are sent only when no zip is set. searchZip
        // is never null, because both the reset and setAddressInformation turn null into "".
        if(searchZip.length() > 0) {
            b.append("&zip=").append(searchZip);
        } else {
            b.append("&state=").append(searchState);
            b.append("&city=").append(searchCity);
        }

        return b.toString();
    }

    /**
     * Returns all the sort options in a string array.
     * @return a list of available sort options to the last place query
     */
    public String[] getSortOptions() {
        String[] rval;
        Set<String> keys;
        if(_sortOptions == null) {
            rval = new String[0];
        } else {
            // The order follows the HashMap's key order, not the order in which the server listed
            // the options.
            keys = _sortOptions.keySet();
            Object[] temp = keys.toArray();
            rval = new String[temp.length];
            for(int i=0;i < temp.length; i++) {
                rval[i] = (String) temp[i];
            }
        }
        return rval;
    }

    /**
     * Sets the current sort. to apply to the last place search query
     * @param option   the string representation of the current SortOption
     * @see SortOption
     */
    public void setSortOption(String option) {
        SortOption so;
        // A name that is not among the last search's options is ignored, and the current sort
        // stays as it was.
        if (_sortOptions != null) {
            if (_sortOptions.containsKey(option)) {
                so = _sortOptions.get(option);
                _currentSort = so;
            }
        }
    }

    /**
     * Gets the current sort option
     * @return the SortOption object set to the current sort
     * @see SortOption
     */
    public SortOption getCurrentSortOption() {
        // Reads the flag each option carries as parsed from the server, not the value chosen
        // through setSortOption.
        if (_sortOptions != null) {
            SortOption value;
            for (Map.Entry<String, SortOption> entry : _sortOptions.entrySet()) {
                value = entry.getValue();
                if (value.isCurrentSort()) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Goes out and gets a list of nearby mortgage lenders from the server.
     * @return The list of lenders as a map, with indexes corresponding to information.
     * @see #_serverParser
     */
    public Map<String,String[]> doMortgageSearch() {
        Document d;
        d = super.getServerResponse("FindLenders.action;jsessionid=", _jsessionid, "?city=", searchCity, "&state=", searchState);
        return _serverParser.parseMortgageList(d);
    }

    /**
     * Goes out and gets a list of nearby real estate agents from the server.
     * @return The list of agents as a map, with indexes corresponding to information.
     * @see #_serverParser
     */
    public Map<String,String[]> doBrokerSearch() {
        Document d;
        d = super.getServerResponse("FindRealtors.action;jsessionid=", _jsessionid, "?city=", searchCity, "&state=", searchState);
        return _serverParser.parseBrokerList(d);
    }

    /**
     * Performs any search requested by user. Certain arguments must be filled in.
     *
     * @param searchType type of provider to call
     * @param page desired page number of results
     * @param rs reference to a set of results to parse data into
     */
    public void search(int searchType, int page, PlaceResults rs) {
        doSearch(searchType, page, rs, false);
    }

    /**
     * Fetches all places avaiable as {@link PlaceResults}. This does not take paging into account.
     * @param searchType see {@link #search(int, int, PlaceResults)}
     * @param rs see {@link #search(int, int, PlaceResults)}
     */
    public void searchAll(int searchType, PlaceResults rs) {
        // Page 0 with returnAll=true requests every result at once.
        doSearch(searchType, 0, rs, true);
    }

    private void doSearch(int searchType, int page, PlaceResults rs, boolean getAll) {
        StringBuilder url;
        Document d;
        Location l;

        url = new StringBuilder();

        l = null;
        switch(searchType) {

            case SearchProvider.SEARCH_GPS:
            case SearchProvider.SEARCH_MAP:
            case SearchProvider.SEARCH_HOTPICKS:
                l = GPSManager.getCurrentLocation();
                // Without a fix there is nowhere to search from.
                if(l == null) {
                    rs.setError();
                    return;
                }
                url.append("GpsSearch.action;jsessionid=").append(_jsessionid);
                url.append("?latitude=").append(l.getLatitude());
                url.append("&longitude=").append(l.getLongitude());
                break;

            case SearchProvider.SEARCH_ADVANCED_GPS: {
                l = GPSManager.getCurrentLocation();
                if(l == null) {
                    rs.setError();
                    return;
                }
                url.append("GpsSearch.action;jsessionid=").append(_jsessionid);
                url.append("?latitude=").append(l.getLatitude());
                url.append("&longitude=").append(l.getLongitude());
                // Country, state and city are skipped here because the coordinates define the
                // area. The loop after the switch appends nothing for this type.
                Iterator<String> params = _searchParams.keySet().iterator();
                while(params.hasNext()) {
                    String name = params.next();
                    if(!name.equalsIgnoreCase("country") && !name.equalsIgnoreCase("state")
                            && !name.equalsIgnoreCase("city")) {
                        url.append("&");
                        url.append(name);
                        url.append("=");
                        url.append(_searchParams.get(name));
                    }
                }
                break;
            }

            case SearchProvider.SEARCH_ZIPCODE:
                url.append("ZipSearch.action;jsessionid=").append(_jsessionid);
                // The bare "?" lets the "&name=value" pairs appended after the switch attach. For
                // this type, the query consists only of those pairs plus paging and sort.
                url.append("?");
                break;

            case SearchProvider.SEARCH_NUMBER:
                url.append("ListingNumberSearch.action;jsessionid=").append(_jsessionid);
                url.append("?listingNumber=").append(listingNumber);
                break;

            case SearchProvider.SEARCH_COMMUNITY:
                url.append("CommunitySearch.action;jsessionid=").append(_jsessionid);
                url.append("?");
                url.append("&featuredListings=");
                url.append(Boolean.toString(searchType == SearchProvider.SEARCH_HOTPICKS));
                if(searchNeighborhood.length() > 0) {
                    url.append("&neighborhood=");
                    url.append(searchNeighborhood);
                }
                break;

            case SearchProvider.SEARCH_ADDRESS:
                url.append("AddressSearch.action;jsessionid=").append(_jsessionid).append("?");
                break;

            case SearchProvider.SEARCH_MAP_RESEARCH:
                url.append("MapSearch.action;jsessionid=").append(_jsessionid);
                url.append("?northEastLatitude=").append(_neLat);
                url.append("&northEastLongitude=").append(_neLon);
                url.append("&southWestLatitude=").append(_swLat);
                url.append("&southWestLongitude=").append(_swLon);
                break;
            case SearchProvider.SEARCH_MAP_ADDRESS:
                url.append("AddressSearch.action;jsessionid=").append(_jsessionid);
                url.append("?number=").append(searchHouseNumber);
                url.append("&street=").append(searchStreet);
                url.append(makeAddressParams());
                break;
            case SearchProvider.SEARCH_SAVED:
                url.append("PerformSavedSearch.action;jsessionid=").append(_jsessionid);
                url.append("?name=").append(_savedSearchName);
                break;
            case SearchProvider.SEARCH_REPEATSEARCHASBROKERSHOWCASE:
                url.append("RepeatSearchAsBrokerShowcase.action;jsessionid=").append(_jsessionid);
                // Gives the query a first parameter so that the "&" pairs appended after the
                // switch follow directly, for example "?dummy=dummy&page=0".
                url.append("?dummy=dummy");
                break;

            // Coordinates take precedence over the address. The address keys are removed from the
            // shared parameter map itself, so they stay absent for later searches until they are
            // set again.
            case SearchProvider.SEARCH_CUSTOM_LOCATION: {
                String custlat = ProjectUtil.saLocation.getLat();
                String custlong = ProjectUtil.saLocation.getLon();
                // search by the chosen coordinates when they are known, otherwise by address
                if(custlat != null && custlat.length() > 0 && custlong != null && custlong.length() > 0) {
                    url.append("GpsSearch.action;jsessionid=").append(_jsessionid);
                    url.append("?latitude=").append(custlat);
                    url.append("&longitude=").append(custlong);
                    removeAdvancedSearchParams("fullAddress");
                    removeAdvancedSearchParams("address");
                    removeAdvancedSearchParams("city");
                    removeAdvancedSearchParams("state");
                    removeAdvancedSearchParams("zip");
                    break;
                }
            	url.append("AddressSearch.action;jsessionid=").append(_jsessionid).append("?");
            	break;
            }
        }

        // Every advanced parameter is appended after the type-specific part, except for the advanced
        // GPS search, which has appended its own. The map is static and persists across new
        // searches until it is cleared or removed from.
        Iterator<String> i;
        String key;
        i = _searchParams.keySet().iterator();
        while(searchType != SearchProvider.SEARCH_ADVANCED_GPS && i.hasNext()) {
            key = i.next();
            url.append("&");
            url.append(key);
            url.append("=");
            url.append(_searchParams.get(key));
        }

        url.append("&page=");
        url.append(page);

        if(getAll) {
            url.append("&returnAll=true");
        }

        if(_currentSort != null) {
            url.append("&sortType=");
            url.append(_currentSort.getValue());
        }

        // Cleared before the request so that the session check in ensureSessionSearch does not
        // read an error left by an earlier call.
        _lastErrorMsg = "";
        _lastStatusCode = "";

        d = ensureSessionSearch(page, url.toString());
        // Only URLs for page 0 or below are stored as the search to replay. Session recovery for
        // later pages replays this one.
        if(page < 1) {
            cacheServerURL(SEARCH_TAG, url.toString());
        }

        if(d == null) {
            rs.setError();
        } else {
            // A new first page starts a fresh sort map and drops the chosen sort, so the parser
            // fills in the options for the new query. Later pages reuse the same map. Any sortType
            // appended above still went out with this request.
            if(page == 0) {
                _currentSort = null;
                _sortOptions = new HashMap<String, SortOption>();
            }
            _serverParser.parseSearch(d, rs, page, searchType, _sortOptions);
            rs.setCurrentPage(page);
            // Only the GPS-based types set a location here. All other types fall back to the
            // static _latitude and _longitude.
            rs.setPlaceCoordinates(((l != null) ? l.getLatitude() : _latitude), ((l != null) ? l.getLongitude() : _longitude));
            rs.setBrand(_brandConfig);

            //Write Ad
            AdProvider ad = new AdProvider();
            ad.parseAd(d);
            AdProvider.pushAd(ad);
        }
    }

    protected Response ensureSessionSearchNew(Object...pieces){
        // Always returns null.
        return null;
    }

    protected Document ensureSessionSearch(int page, Object... pieces) {
        StringBuilder url;
        Document d;
        int sessionIdStartIndex;
        url = new StringBuilder();

        for (Object current : pieces) {
        	url.append(current);
        }

        d = super.getServerResponse(url.toString());

        // A reply of "Invalid Session!" triggers a re-login from the cached login URL. The request
        // is then rebuilt with the new session id and retried through this same method, so the
        // cycle repeats as long as the server keeps rejecting the session and the re-login keeps
        // succeeding.
        if(_lastErrorMsg != null && _lastErrorMsg.equals("Invalid Session!")) {
           // A first page needs only a fresh session, because the search request itself sets up
           // the results on the server.
           if(page < 1) {
               if(reExecute(ServerCache.getCachedURL(LOGIN_TAG))) {
            	   // Splices the new session id into the URL. For example,
            	   // "X.action;jsessionid=OLD?p=1" becomes "X.action;" + "jsessionid=NEW" +
            	   // "?p=1". Everything from the first "?" after the id is kept. A URL whose id
            	   // starts at index 0 is left as it is.
            	   sessionIdStartIndex = url.indexOf("jsessionid");
            	   if(sessionIdStartIndex > 0) {
            	       StringBuilder noSessionURL = new StringBuilder(url.substring(0, sessionIdStartIndex));
            	       noSessionURL.append("jsessionid=").append(_jsessionid);
            	       noSessionURL.append(url.substring(url.indexOf("?", sessionIdStartIndex)));
            	       url = noSessionURL;
            	   }
            	   d = ensureSessionSearch(page, url.toString());
               }
           } else {
               // Later pages depend on results the server holds for the session. After re-login,
               // the cached first-page search is replayed before the page is requested again.
               if (reExecute(ServerCache.getCachedURL(SearchProvider.LOGIN_TAG))) {
                   String searchurl = ServerCache.getCachedURL(SearchProvider.SEARCH_TAG);
                   // The cached search URL holds a "<SESSIONID>" marker where the session part
                   // goes. The marker is filled with the current id before the replay.
                   searchurl = searchurl.replace("<SESSIONID>", "jsessionid=" + SearchProvider._jsessionid);
                   reExecute(searchurl);
            	   sessionIdStartIndex = url.indexOf("jsessionid");
            	   if(sessionIdStartIndex > 0) {
            	       StringBuilder noSessionURL = new StringBuilder(url.substring(0, sessionIdStartIndex));
            	       noSessionURL.append("jsessionid=").append(_jsessionid);
            	       noSessionURL.append(url.substring(url.indexOf("?", sessionIdStartIndex)));
            	       url = noSessionURL;
            	   }
            	   d = ensureSessionSearch(page, url.toString());
               }
           }
        }
        return d;
    }

    /**
             * Returns a string representation of the address searched for.
             * @param matchaddr the address searched for
             * @return a string representation of possible matches or exact address
             */
            public String[] getAddressMatches(String matchaddr) {
                Document d;
                String inaddr;
                // The address is encoded before it goes into the query. No response gives an empty
                // array.
                inaddr = encodeString(matchaddr);
                d = super.getServerResponse("StandardizeAddress.action;jsessionid=", _jsessionid, "?address=", inaddr);

                if(d == null) {
                    return new String[0];
                }

                return _serverParser.parseAddressList(d);
            }

    public List<Address> getAddressMatchesNew(String matchaddr){
        List<Address> list = null;
        // The address is sent as given, without encodeString. Returns null when there is no
        // response or no address list.
        Response res = super.getServerResponseNew("StandardizeAddress.action;jsessionid=", _jsessionid, "?address=", matchaddr);
        if(res != null){
            Addresses addresses = res.getAddresses();
            if(addresses != null){
                list = addresses.getAddressList();
            }
        }
        return list;
    }

    /**
             * Fetches the data used in the refine search drop-down menus from the server.
             * @return the refine settings for this location
             */
            public RefineSettings getRefineSettings() {
                StringBuilder params;
                Document d;
                Location l;

                params = new StringBuilder("?");
                l = GPSManager.getCurrentLocation();
                if(l != null) {
                    params.append("latitude=");
                    params.append(l.getLatitude());
                    params.append("&longitude=");
                    params.append(l.getLongitude());
                }

                // Null or empty fields are left out. Without a GPS fix, the query can begin with
                // "?&state=".
                if(searchState != null && searchState.length() > 0) {
                    params.append("&state=");
                    params.append(searchState);
                }
                if(searchCity != null && searchCity.length() > 0) {
                    params.append("&city=");
                    params.append(searchCity);
                }
                if(searchZip != null && searchZip.length() > 0) {
                    params.append("&zip=");
                    params.append(searchZip);
                }

                d = ensureLoginAndSearch("RefineSettings.action;", params.toString());
                return _serverParser.parseRefineOptions(d);
            }

    private Document ensureLoginAndSearch(String action, String params) {
        StringBuilder url;
        Document d;

        url = new StringBuilder(action);
        url.append("jsessionid=").append(_jsessionid).append(params);
        d = super.getServerResponse(url.toString());

        // Unlike ensureLoginAction, a successful re-login here is followed by a replay of the
        // cached search before the request is retried.
        if(_lastErrorMsg != null && _lastErrorMsg.equals("Invalid Session!")) {
            if(reExecute(ServerCache.getCachedURL(SearchProvider.LOGIN_TAG))) {
                String searchurl = ServerCache.getCachedURL(SearchProvider.SEARCH_TAG);
                searchurl = searchurl.replace("<SESSIONID>", "jsessionid=" + SearchProvider._jsessionid);
                reExecute(searchurl);
                d = ensureLoginAndSearch(action, params);
            }
        }

        return d;
    }

    /**
             * Gets the settings necessary to populate the advanced search menus.
             * @return the refine settings for the current advanced search parameters
             */
            public RefineSettings getAdvancedSettings() {
                Document d;
                StringBuilder params;

                // The query starts with "?" and each parameter adds "&name=value", giving for
                // example "?&beds=3&city=X".
                params = new StringBuilder("?");
                Iterator<String> i;
                String key;
                i = _searchParams.keySet().iterator();
                while(i.hasNext()) {
                    key = i.next();
                    params.append("&");
                    params.append(key);
                    params.append("=");
                    params.append(_searchParams.get(key));
                }

                d = ensureLoginAction("RefineSettings.action;", params.toString());

                return _serverParser.parseRefineOptions(d);
            }

    public RefineSettings getAdvancedSettingsWithoutParams() {
        Document d;
        StringBuilder params;

        params = new StringBuilder("?");

        d = ensureLoginAction("RefineSettings.action;", params.toString());

        return _serverParser.parseRefineOptions(d);
    }

    private Document ensureLoginAction(String action, String params) {
        StringBuilder url;
        Document d;

        url = new StringBuilder(action);
        url.append("jsessionid=").append(_jsessionid).append(params);
        d = super.getServerResponse(url.toString());

        // Only logs in again before retrying; no search is replayed.
        if(_lastErrorMsg != null && _lastErrorMsg.equals("Invalid Session!")) {
            if(reExecute(ServerCache.getCachedURL(SearchProvider.LOGIN_TAG))){
                d = ensureLoginAction(action, params);
            }
        }

        return d;
    }

    public Address getAddressByLocInfo(String lat, String longi){
        // Double.parseDouble throws NumberFormatException for non-numeric text and
        // NullPointerException for null.
        double la = Double.parseDouble(lat);
        double lo = Double.parseDouble(longi);
        return getAddressByLocInfo(la, lo);
    }

    /**
     * Reverse gets address from the server.
     * @return the address at the given coordinates, or null
     */
    public Address getAddressByLocInfo(double lat, double longi) {
        Response resp;
        String params;

        // Longitude is sent before latitude. Returns null when there is no response.
        params = "?longitude="+longi +"&latitude="+ lat;
        resp = getServerResponseNew("ReverseGeocode.action;jsessionid=", _jsessionid, params);
        return (resp != null) ? resp.getAddr() : null;
    }

    /**
     * Gets comp info for a given property id.
     * This list will be turned into the PlaceResults.
     * @param propid the id of the property to get comps for
     * @return empty if error otherwise a list of comps
     * @see com.lorranix.android.model.PlaceResults
     */
    public PlaceResults getCompList(String propid) {
        Document d;
        PlaceResults rs;
        // The results carry the brand in effect after parsing. The saved value is then restored,
        // so this lookup leaves the global branding unchanged.
        BrandingInformation bd = _brandConfig;

        d = super.getServerResponse("GetCompsForProperty.action;jsessionid=", _jsessionid, "?propId=", propid);
        // Error state is cleared right after the request, so callers never see an error from this
        // call.
        _lastErrorMsg = "";
        _lastStatusCode = "";
        if(d == null) {
            rs = new PlaceResults();
        } else {
            rs = _serverParser.parseComps(d);
            rs.setCurrentPage(0);
        }
        rs.setBrand(_brandConfig);
        _brandConfig = bd;

        return rs;
    }

    /**
     * Gets comp info for a given property id and parses this information in an
     * easily read format.
     * @param propid the id of the property to get comps for
     * @return empty if error otherwise a list of comps
     * @see SearchProvider#getCompList(String)
     */
    public String[] getCompProperties(String propid) {
        int i;
        String temp;
        Property prop;
        PlaceResults rs;
        String[] rval;
        StringBuilder compinfo;
        rs = getCompList(propid);

        rval = new String[rs.placeCount()];

        // Each comp becomes multi-line text, such as "1 Main St Unit 4\nTown ST 12345\nSale Price
        // 250000". The lines for price, sale date, type, year built and distance appear only when
        // a value is present.
        for(i=0;i < rs.placeCount();i++) {
            // Every place in the comp results is treated as a Property.
            prop = (Property) rs.getPlace(i);

            compinfo = new StringBuilder(prop.getStreet());
            if(prop.getUnit().length() > 0) {
                compinfo.append(" Unit ").append(prop.getUnit());
            }
            compinfo.append("\n");
            compinfo.append(prop.getCity()).append(" ").append(prop.getState());
            compinfo.append(" ").append(prop.getZip());
            if(prop.getPrice() != null) {
                compinfo.append("\nSale Price ").append(prop.getPrice());
            }
            temp = prop.findValueFromKey("Sale Date");
            if(temp != null) {
                compinfo.append("\nSold ").append(temp);
            }
            temp = prop.findValueFromKey("Type");
            if(temp != null) {
                compinfo.append("\n").append(temp);
            }

            temp = prop.findValueFromKey("Year Built");
            if(temp != null) {
                compinfo.append("\nYear Built ").append(temp);
            }
            temp = prop.findValueFromKey("Distance");
            if(temp != null) {
                compinfo.append("\nDistance ").append(temp);
            }
            rval[i] = compinfo.toString();
        }

        return rval;
    }

    public Property getPropertyInformation(String propid) {
    	Property propertyInformation;
        Document d = super.getServerResponse("PropertySearch.action;jsessionid=" + SearchProvider._jsessionid + "?propId=" + propid);
        // On an expired session: log in again, replay the last search, then fetch again. The value
        // returned comes from that retry.
        if(_lastErrorMsg != null && _lastErrorMsg.equals("Invalid Session!")
                && reExecute(ServerCache.getCachedURL(SearchProvider.LOGIN_TAG))) {
            String searchurl = ServerCache.getCachedURL(SearchProvider.SEARCH_TAG);
            searchurl = searchurl.replace("<SESSIONID>", "jsessionid=" + SearchProvider._jsessionid);
            reExecute(searchurl);
            propertyInformation = getPropertyInformation(propid);
        } else if (d != null) {
            NodeList t = d.getElementsByTagName("property");
            // Only the first "property" element is used.
            propertyInformation = _serverParser.parsePropertyInformation(t.item(0), propid);
            propertyInformation.setBrand(DataProvider._brandConfig);
        } else {
            propertyInformation = null;
        }
        return propertyInformation;
    }

    public Property[] getLocationView(AbstractPlace ap, int index, int page) {
        Document d;
        Property[] rval;
        d = super.getServerResponse("Location.action;jsessionid=", _jsessionid, "?locationIndex=", index, "&page=", page);

        if(_lastErrorMsg != null && _lastErrorMsg.equals("Invalid Session!")
                && reExecute(ServerCache.getCachedURL(SearchProvider.LOGIN_TAG))) {
            String searchurl = ServerCache.getCachedURL(SearchProvider.SEARCH_TAG);
            searchurl = searchurl.replace("<SESSIONID>", "jsessionid=" + SearchProvider._jsessionid);
            reExecute(searchurl);
            rval = getLocationView(ap, index, page);
        } else {
            int i;
            NodeList l;


            Log.i("PHONE NUMBER", ap.getAddress());
            ap.setBrand(DataProvider._brandConfig);

            // No reply gives an empty array.
            l = (d != null) ? d.getElementsByTagName("property") : null;

            i = (l != null) ? l.getLength() : 0;

            rval = new Property[i];
            for(i=0;i < rval.length;i++) {
                rval[i] = _serverParser.parsePropertyInformation(l.item(i), "");
                // When the reply has several properties, each parsed summary is replaced by a full
                // fetch by its id. A single property is used as parsed.
                if(l.getLength() > 1) {
                    //get the id
                    String propid = rval[i].getPropertyId();
                    //get the property
                    rval[i] = getPropertyInformation(propid);
                }
            }
        }

        return rval;
    }

    /**
     * Saves an already <b>fetched</b> kept property to the server
     * @param id The id of the property to save
     * @param name The name of the saved search
     * @return a string message
     */
    public String saveProperty(String id, String name) {
        Document d;
        String res;
        res = "";
        d = getServerResponse("SaveListing.action;jsessionid=", _jsessionid, "?name=", name, "&propId=", id);
        res = _serverParser.getMessage(d);
        return res;
    }

    /**
     * Saves the current search
     * @param name The name of the saved search
     * @return A string message returned by the server
     */
    public String saveCurrentSearch(String name) {
        String res;
        Document d;

        res = "";
        d = getServerResponse("SaveSearch.action;jsessionid=", _jsessionid, "?name=", name);
        res = _serverParser.getMessage(d);
        return res;

    }

    /**
     * Generic Delete Favorites
     * @param selSearch the saved search or listing to delete
     * @return A string message returned by the server
     */
    public String deleteFav(SavedSearches selSearch) {
    	StringBuffer url = new StringBuffer();
    	String message = "";
    	String propId = null;

    	if(selSearch == null){
    		message = "Problem in Deleting Saved search";
    	} else{
    		// Type 1 deletes a saved search and type 0 a saved listing. Any other type returns an
    		// error text without contacting the server.
    		if (selSearch.getType() == 1){
    			url.append("DeleteSearch.action"+";");
    			propId = selSearch.getSearchName();
    		} else if (selSearch.getType() == 0){
    			url.append("DeleteListing.action"+";");
    			propId = selSearch.getSearchName();
    		} else{
    			message = "Unable to determine the action";
    			return message;
    		}
    		url.append("jsessionid=").append(_jsessionid).append("?name=").append(propId);
    		// Switches the application to the entry's data type before the request.
    		setApplication(selSearch.getDataType());
    		Document d;
    		d = getServerResponse(url);
    		message = _serverParser.getMessage(d);
    	}
    	return message;
    }
    /**
     * Generic Delete Listing
     * @param name the name of the saved listing
     * @param dataType the data type of the saved listing
     * @return A string message returned by the server
     */
    public String deleteListing(String name, String dataType) {
    	StringBuffer url = new StringBuffer();
    	String message = "";
    	Document d;
    	if(name == null || dataType == null){
    		message = "Problem in Deleting Saved Listing";
    	} else{
    		url.append("DeleteListing.action"+";");
    		url.append("jsessionid=").append(_jsessionid).append("?name=").append(name);
    		setApplication(dataType);
    		d = getServerResponse(url);
    		message = _serverParser.getMessage(d);
    	}
    	return message;
    }

    /**
     * Generic Delete Search
     * @param name the name of the saved search
     * @param dataType the data type of the saved search
     * @return A string message returned by the server
     */
    public String deleteSearch(String name, String dataType) {
    	StringBuffer url = new StringBuffer();
    	String message = "";
    	Document d;
    	if(name == null || dataType == null){
    		message = "Problem in Deleting Saved search";
    	} else{
    		url.append("DeleteSearch.action"+";");
    		url.append("jsessionid=").append(_jsessionid).append("?name=").append(name);
    		setApplication(dataType);
    		d = getServerResponse(url);
    		message = _serverParser.getMessage(d);
    	}
    	return message;
    }
    /**
     * Returns the list of saved favorites
     * @return the server response with the saved favorites
     */
    public Response getSavedSearchListNew(){
        return getServerResponseNew("SavedFavorites.action;jsessionid=", _jsessionid, "?random=random");
    }

    public Response getSavedSearchListNew(String type){
        return getServerResponseNew("SavedFavorites.action;jsessionid=", _jsessionid, "?favType="+type, "&showJSON=false");
    }

    /**
     * Returns a save property possibly null given by `name`
     * @param name the name of the saved property
     * @return the parsed Property
     */
    public Property getSavedProperty(String name) {

        if (_savedProps.containsKey(name)) {
            return _savedProps.get(name);
        }
        return null;
    }

    /**
     * Gets a text message describing a property.
     * @param propid the id of the property to get a message for
     * @param tonum the number to send to
     * @return the message text, or the last error message
     */
    public String getSmsMsg(String propid, String tonum) {
        Document d;
        String s;
        NodeList l;

        d = super.getServerResponse("GetTextListingBody.action;jsessionid=", _jsessionid, "?propId=", propid, "&toPhone=", tonum);
        s = "";

        // Any error text from the request is returned in place of the message body. Otherwise the
        // text of the first "message" element is returned, or "" if there is none.
        if(_lastErrorMsg != null && _lastErrorMsg.length() > 0) {
            s = _lastErrorMsg;
        } else {

            l = d.getElementsByTagName("message");

            if(l.getLength() > 0 && l.item(0) != null) {
                s = getNodeValue(l.item(0));
            }
        }

        return s;
    }

    /**
     * Performs a location search for the currently selected location.
     */
    public Response doLocationAction(String type) {
        return super.getServerResponseNew("LocationSearch.action;jsessionid=", _jsessionid, "?" + ProjectUtil.saLocation.toURLString()
                                                                                    + "&width=" + ProjectUtil.DEVICE_WIDTH + "&height=" + ProjectUtil.DEVICE_HEIGHT);
    }

        public Response getFriendEmailListing(String propId){
          return getServerResponseNew("GetEmailListingFriend.action;jsessionid=", _jsessionid, "?propId="+propId);
      }

        public Response getEmailSharingData(String propId,String shareType){
          return getServerResponseNew("GetEmailListingBody.action;jsessionid=", _jsessionid,"?propId="+propId+"&shareType="+shareType);
        }

        public Response getSharingData(String propId,String shareType){
          return getServerResponseNew("GetEmailListingBody.action;jsessionid=", _jsessionid,"?propId="+propId+"&shareType="+shareType);
        }

        public Response getSMSSharingData(String propId,String shareType){
          return getServerResponseNew("GetTextListingBody.action;jsessionid=", _jsessionid,"?propId="+propId+"&shareType="+shareType);
        }

      public Response getBrokerEmailListing(String propId){
          return getServerResponseNew("GetEmailListingBroker.action;jsessionid=", _jsessionid, "?propId="+propId);
      }

    public Response getRequestGUID(String phone, String email, String deviceid, String clientVersion, String referrer){
        StringBuilder regparams = new StringBuilder("?");
        if (email != null && email.length() > 0) {
            regparams.append("emailAddress=").append(email).append("&");
        }
        if (phone != null && phone.length() > 0) {
            regparams.append("phone=").append(phone).append("&");
        }
        if (deviceid != null && deviceid.length() > 0) {
            regparams.append("deviceId=").append(deviceid).append("&");
        }

        if (referrer != null && referrer.length() > 0) {
            regparams.append("echo=").append(referrer).append("&");
        }

        // regparams ends in "&" when any field is present, so "clientVersion=" follows directly.
        // The referrer is sent as "echo".
        return getServerResponseNew("GetGuid.action", regparams,"clientVersion="+clientVersion,"&sigapp="+ProjectUtil.getSignatureAppId(null));
    }

    public Response getBrokerListing(String requestType){
        return getServerResponseNew("GetEmailBroker.action;jsessionid=", _jsessionid, "?",requestType);
    }

    /**
     * Authenticates with the given user name, salt and hashed password.
     */

    public Response priorityLogin(String salt, String userName, String hashedPass) {

        // User name, salt and hashed password are sent as "a", "b" and "c". The response goes
        // through the same rePhraseResponse step as the normal login.
        Response loginResult = getServerResponseNew("MRISAuthenticate.action;jsessionid=", _jsessionid, "?", "a=" + userName, "&b=" + salt, "&c=" + hashedPass);
        ProjectUtil.rePhraseResponse(loginResult);
        return loginResult;
    }

    public Property parseProperty(Document dom, String id){

        // Parses only the document's first child node.
        return _serverParser.parsePropertyInformation(dom.getChildNodes().item(0), id);

    }

    public Response getOfficeAgentList(String action, Map<String, Object> params){

        // Unlike the other requests, this URL is built on _baseUrl here. Each pair ends with "&",
        // so SERVER_PARAMS and "&schemaVersion=" follow on directly.
        StringBuilder urlString = new StringBuilder(_baseUrl);
        urlString.append(action).append(";jsessionid=").append(_jsessionid).append("?");

        Iterator<String> i = params.keySet().iterator();
        String key;
        while(i.hasNext()) {
            //add new parameters
            key = i.next();
            urlString.append(key).append("=").append(params.get(key)).append("&");
        }

        // append the advanced search parameters
        i = _searchParams.keySet().iterator();
        while(i.hasNext()) {
            key = i.next();
            urlString.append(key).append("=").append(_searchParams.get(key)).append("&");
        }

        if(SERVER_PARAMS != null && SERVER_PARAMS.trim().length() > 0) {
            urlString.append(SERVER_PARAMS);
        }
        urlString.append("&schemaVersion=").append(ProjectUtil.SCHEMA_VERSION);

        Response r = getServerResponseNew(urlString);
        // Never returns null; a missing response becomes an empty Response. A recorded error is
        // set on the returned Response.
        if(r == null){
                r = new Response();
        }

        if(_lastErrorMsg != null && _lastErrorMsg.length() > 0){
            com.lorranix.android.xml.Error e = new com.lorranix.android.xml.Error();
            e.setErrorMessage(_lastErrorMsg);
            e.setStatusCode(_lastStatusCode);
            r.setError(e);
        }

        return r;
    }

    /**
     * Requests the version check URL and parses the returned message.
     *
     * @return the parsed message, or null on failure
     */
    public Message getVersionCheck (String url, String... params){

        InputStream serverResponse;
        Message message;
        StringBuilder sburl =  new StringBuilder(url);

        for (int i = 0; i < params.length; i++){
            sburl.append(params[i]);
        }
        // Any failure, whether in encoding, connecting or parsing with Simple XML, is logged and
        // gives null.
        try{
            String encurl = ProjectUtil.encode(sburl.toString());
            CrashReporter.Log(encurl);
            Log.i("URL", encurl);
            URL target = new URL(encurl);
            URLConnection con = target.openConnection();
            con.connect();
            serverResponse = con.getInputStream();
            Serializer serializer = new Persister();
            message = serializer.read(Message.class, serverResponse);
        }catch(Exception e){
            Log.e("Version Check", "Version CheckFailed", e);
            CrashReporter.Log("Version Check Failed" + CrashReporter.getStackTrace(e));
            message = null;
        }
        return message;
    }

}
