/*
 * Gathers static helpers that the app's activities call for several jobs: sizing views from the
 * screen height, reading and writing one private preferences file, contact, navigation and
 * area-overview dialogs, built-in XML menus, price text and hashing. Much of it shares static
 * state. DEVICE_HEIGHT and DEVICE_WIDTH drive every size getter and the area web view URLs.
 * saLocation holds the current address, which loadSearchParams copies into the SearchProvider
 * singleton. areaViewDataType records which area view is showing. Activities are started either by
 * class name through sendIntent or by an action string with the package name as category through
 * sendIntentWithFilters.
 */
package com.lorranix.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.LogProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.results.PropertyList;
import com.lorranix.android.results.ResultDetailNew;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Command;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Message;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.SortOption;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The class is instantiated only in doPhoneCall, where the SDK level picks it or ProjectUtilHV to
 * run the instance method isCallAvailable.
 */
public class ProjectUtil {

    public static final String SECURE_SESSION = "SECURE_SESSION";

    public static final String PREF_EMAIL_ID = "sauseremail";

    /**
     * Name of the single private preferences file that every read, write and clear helper below
     * opens.
     */
    public static final String PREFSNAME = "saprefs";

    public static final String PREFDISABLENAG = "ratingdone";

    public static final String PREFUSERID = "sausernum";

    public static final String PREFLOGINCOUNT = "logincount";

    public static final String PREFRATED_VERSION = "rated_version";

    public static final String LOGIN_CNT_BEFORERATE = "login_count";

    /**
     * Fractions of DEVICE_HEIGHT; each paired minimum is the floor a getter returns when the
     * fraction gives a smaller or equal pixel value.
     */
    public static final double MENU_ICON_SIZE = 0.07;

    public static final int MENU_ICON_MIN_SIZE = 40;

    public static final double HEADER_SIZE_PERCENT = 0.15;

    public static final double BRLOGO_WIDTH_PERCENT = 0.09;

    public static final double BRLOGO_HEIGHT_PERCENT = 0.04;

    public static final int HEADER_MIN_HEIGHT = 60;

    protected static final int DISCLAIMER_FONT_SIZE = 13;

    protected static final int DISCLAIMER_INIT_SCALE = 80;

    protected static final int LEFT_MARGIN = 5;

    /**
     * Current area view code, one of HOMES_FOR_SALE through AREA_STATS, or -1 after
     * setAreaViewDataType gets an unknown name; displayAreaViewDialog compares a choice against it
     * to skip reselection.
     */
    public static int areaViewDataType;

    /**
     * Codes 0 to 4 double as row positions in the displayAreaViewDialog list, so their order must
     * match that list.
     */
    public static final int HOMES_FOR_SALE = 0;

    public static final int HOMES_FOR_RENT = 1;

    public static final int PANORAMIO_PICS = 2;

    public static final int WIKIPEDIA = 3;

    public static final int AREA_STATS = 4;

    public static int getAreaViewDataType() {
        return ProjectUtil.areaViewDataType;
    }

    /**
     * Maps a code to its name, and any index outside 0 to 4 gives an empty string;
     * setAreaViewDataType is the inverse, so getAreaView(WIKIPEDIA) gives WIKI, which maps back to
     * 3.
     */
    public static String getAreaView(int index) {
        String rval = "";
        switch (index) {
            case HOMES_FOR_SALE:
                rval = "FOR_SALE";
                break;
            case HOMES_FOR_RENT:
                rval = "FOR_RENT";
                break;
            case PANORAMIO_PICS:
                rval = "PANORAMIO";
                break;
            case WIKIPEDIA:
                rval = "WIKI";
                break;
            case AREA_STATS:
                rval = "AREA_STATS";
                break;
        }
        return rval;
    }

    /**
     * Matching is exact and case-sensitive, so null or a string such as for_sale stores -1.
     */
    public static void setAreaViewDataType(String area) {
        if (!"FOR_SALE".equals(area)) {
            if (!"FOR_RENT".equals(area)) {
                if (!"PANORAMIO".equals(area)) {
                    if (!"WIKI".equals(area)) {
                        if ("AREA_STATS".equals(area)) {
                            areaViewDataType = AREA_STATS;
                        } else {
                            areaViewDataType = -1;
                        }
                    } else {
                        areaViewDataType = WIKIPEDIA;
                    }
                } else {
                    areaViewDataType = PANORAMIO_PICS;
                }
            } else {
                areaViewDataType = HOMES_FOR_RENT;
            }
        } else {
            areaViewDataType = HOMES_FOR_SALE;
        }
    }

    public static final String RECENT = "Recent Searches";
    public static final String SAVE = "Saved Searches";

    /**
     * Row positions in the two-row contact chooser of displayContactDialog, call first and email
     * second.
     */
    public static final int CALL_REALTOR = 0;
    public static final int EMAIL_REALTOR = 1;

    public static final int LIST_VIEW = 0;
    public static final int PHOTO_VIEW = 1;
    public static final int MAP_VIEW = 2;

    public static final String URL_SCHEME_NAME = "protocolstr";

    /**
     * Parameter and preference key names; SIG_APPID_PARAM has the same text as the key
     * loadSigAppId reads and writes.
     */
    public static final String SIG_APPID_PARAM = "sig_appid";
    public static final String PHONE_PARAM_NAME = "phone";
    public static final String EMAIL_PARAM_NAME = "email";
    public static final String NAME_PARAM_NAME = "name";
    public static final String REG_PARAM_NAME = "registred";
    public static final String GUID_PARAM_NAME = "guid";
    public static final String APP_CONST_ADDITIONAL_PARAMS = "parameters";
    public static final String SERVER_BASEURL_PARAM = "base_url";

    public static final int HEADER_FONT_INDIP = 20;
    public static final double MENU_LIST_FONT_PERCENT = 0.028;

    public static final int MENU_LIST_FONT_MIN_HEIGHT = 22;

    public static final double SETTINGS_FONT_PERCENT = 0.027;

    public static final int SETTINGS_FONT_MIN_HEIGHT = 18;

    public static final double PROP_ICON_SIZE = 0.17;

    public static final int PROP_LIST_ICON_MIN_HEIGHT = 85;

    public static final double PROP_LIST_FONT_PERCENT = 0.02;

    public static final int PROP_LIST_FONT_MIN_HEIGHT = 12;

    /**
     * Screen size in pixels, 0 until assigned; while it is 0 every size getter returns its minimum
     * and the area web view URLs carry width and height 0.
     */
    public static int DEVICE_HEIGHT = 0;
    public static int DEVICE_WIDTH = 0;

    public static final int MENU_HOME = 1;
    public static final int MENU_AREA = 2;

    /**
     * Cached signature app id; 0 means not loaded, so getSignatureAppId keeps trying to load it
     * while it stays 0.
     */
    public static int signatureAppId = 0;

    /**
     * Built-in menu XML for bypassServerAction: two MENU_GROUP items, each holding WEB_VIEW items
     * whose page paths end in ? or an escaped & so that a query string can follow.
     */
    public static final String areaOverviewMenu = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> " +
            "<response xmlns=\"http://www.lorranix.com/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.lorranix.com/sa sa.xsd \">" +
            "<mainMenu><menu><menuItem><menuId>1</menuId><name>Area Overview</name><shortName>Overview</shortName><type>MENU_GROUP</type><menu>" +
            "<menuItem><menuId>2</menuId><name>Population</name><shortName>Population</shortName><type>WEB_VIEW</type><webView>StatsPopulation.jsp?</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Annual Income</name><shortName>Annual Income</shortName><type>WEB_VIEW</type><webView>StatsIncome.jsp?</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Ethnicity</name><shortName>Ethnicity</shortName><type>WEB_VIEW</type><webView>StatsEthnicity.jsp?</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Recently Sold Homes</name><shortName>Recently Sold Homes</shortName><type>WEB_VIEW</type><webView>StatsSoldHomes.jsp?</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Education</name><shortName>Education</shortName><type>WEB_VIEW</type><webView>StatsEducation.jsp?</webView></menuItem>" +
            "</menu></menuItem>" +
            "<menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName><type>MENU_GROUP</type><menu>" +
            "<menuItem><menuId>2</menuId><name>Elementary Schools</name><shortName>Elementary Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Elementary&amp;</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Middle Schools</name><shortName>Middle Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Junior High&amp;</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>High Schools</name><shortName>High Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=High School&amp;</webView></menuItem>" +
            "</menu> </menuItem></menu></mainMenu></response>";

    /**
     * Same shape as areaOverviewMenu, but with only the schools group.
     */
    public static final String areaschoolsMenu = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> <response xmlns=\"http://www.lorranix.com/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.lorranix.com/sa sa.xsd \">" +
            "<mainMenu><menu><menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName><type>MENU_GROUP</type><menu>" +
            "<menuItem><menuId>2</menuId><name>Elementary Schools</name><shortName>Elementary Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Elementary&amp;</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Middle Schools</name><shortName>Middle Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Junior High&amp;</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>High Schools</name><shortName>High Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=High School&amp;</webView></menuItem>" +
            "</menu> </menuItem></menu></mainMenu></response>";

    public static byte[] NO_PHOTO = null;

    public static Bitmap RES_DOWNLOADING = null;

    /**
     * Current address shared by screens: clearSALocationParams blanks it, copyToSALocationParams
     * fills it field by field, and loadSearchParams and the area web views read it.
     */
    public static Address saLocation = new Address();

    public static Map<String, List<? extends SavedSearch>> searches = new HashMap<String, List<? extends SavedSearch>>();

    public static boolean isRateDialogueShown = false;

    public static Message upgradeMessage = null;

    public static String SCHEMA_VERSION = "1.17";

    /**
     * Multiplier that getPixels applies to dip values; it stays 1 unless assigned.
     */
    public static float SCALE = 1;

    /**
     * Set by reLaunchCheck on its first relaunch prompt so that later calls do not start a second
     * error screen; nothing in this class resets it.
     */
    public static boolean checkInProgress = false;

    public static final int AREA_OVER_VIEW_MENU = 0;

    public static final int AREA_SCHOOL_VIEW_MENU = 1;

    public static final int AREA_TOAST_CUTOFF = 3;

    /**
     * Starts an activity by class name, with extras given as alternating key and value arguments:
     * sendIntent(c, cls, "id", 5, "popup", "true") puts an int id of 5 and a string popup. A pair
     * whose key is not a String is skipped. Values other than Integer, String, Boolean, Float or
     * String[] are dropped. An odd argument count whose last item is a String key reads past the
     * array end and throws.
     */
    public static void sendIntent(Context c, String target, Object... extralist) {
        Intent nextAction = new Intent();
        nextAction.setClassName(c, target);
        for (int i = 0; i < extralist.length; i += 2) {
            if (extralist[i] instanceof String) {
                String key = (String) extralist[i];
                if (extralist[i + 1] instanceof Integer) {
                    Integer in = (Integer) extralist[i + 1];
                    nextAction.putExtra(key, in.intValue());
                }
                if (extralist[i + 1] instanceof String) {
                    String s = (String) extralist[i + 1];
                    nextAction.putExtra(key, s);
                }
                if (extralist[i + 1] instanceof Boolean) {
                    Boolean b = (Boolean) extralist[i + 1];
                    nextAction.putExtra(key, b.booleanValue());
                }
                if (extralist[i + 1] instanceof Float) {
                    Float f = (Float) extralist[i + 1];
                    nextAction.putExtra(key, f.floatValue());
                }
                if (extralist[i + 1] instanceof String[]) {
                    String[] arr = (String[]) extralist[i + 1];
                    nextAction.putExtra(key, arr);
                }
            }
        }
        c.startActivity(nextAction);
    }

    /**
     * The header is 15% of DEVICE_HEIGHT with HEADER_MIN_HEIGHT as the floor: a height of 800
     * gives 120, while 300 gives 45 and so returns 60.
     */
    public static int getHeaderHeight() {
        int headerHeight = (int) (DEVICE_HEIGHT * HEADER_SIZE_PERCENT);
        if (headerHeight <= HEADER_MIN_HEIGHT) {
            headerHeight = HEADER_MIN_HEIGHT;
        }
        return headerHeight;
    }

    /**
     * Same scheme with 7% and a floor of 40: a height of 800 gives 56.
     */
    public static int getMenuIconSize() {
        int headerHeight = (int) (DEVICE_HEIGHT * MENU_ICON_SIZE);
        if (headerHeight <= MENU_ICON_MIN_SIZE) {
            headerHeight = MENU_ICON_MIN_SIZE;
        }
        return headerHeight;
    }

    /**
     * Uses 17% with a floor of 85: 800 gives 136, while 400 gives 68 and so returns 85.
     */
    public static int getPropertyIconSize() {
        int height = (int) (DEVICE_HEIGHT * PROP_ICON_SIZE);
        if (height <= PROP_LIST_ICON_MIN_HEIGHT) {
            height = PROP_LIST_ICON_MIN_HEIGHT;
        }
        return height;
    }

    /**
     * Uses 2.8% with a floor of 22: 800 gives 22.4, which the cast truncates to 22, already at the
     * floor.
     */
    public static int getMenuFontHeight() {
        int headerHeight = (int) (DEVICE_HEIGHT * MENU_LIST_FONT_PERCENT);
        if (headerHeight <= MENU_LIST_FONT_MIN_HEIGHT) {
            headerHeight = MENU_LIST_FONT_MIN_HEIGHT;
        }
        return headerHeight;
    }

    /**
     * Uses 2.7% with a floor of 18: 1280 gives 34.56, truncated to 34.
     */
    public static int getSettingsFontHeight() {
        int headerHeight = (int) (DEVICE_HEIGHT * SETTINGS_FONT_PERCENT);
        if (headerHeight <= SETTINGS_FONT_MIN_HEIGHT) {
            headerHeight = SETTINGS_FONT_MIN_HEIGHT;
        }
        return headerHeight;
    }

    /**
     * Uses 2% with a floor of 12: 800 gives 16.
     */
    public static int getPropertyListFontHeight() {
        int height = (int) (DEVICE_HEIGHT * PROP_LIST_FONT_PERCENT);
        if (height <= PROP_LIST_FONT_MIN_HEIGHT) {
            height = PROP_LIST_FONT_MIN_HEIGHT;
        }
        return height;
    }

    /**
     * Calculate the span for Title label in the Header section
     */
    public static int getHeaderSpan(int percentage) {
        // Integer division of percentage times 100 by the header height: with DEVICE_HEIGHT 800,
        // the header is 120, and a percentage of 50 gives 5000 / 120 = 41.
        int headerHeight = getHeaderHeight();
        return (percentage * 100) / headerHeight;
    }

    /**
     * Starts with & so it can be appended to an existing query; at DEVICE_HEIGHT 800 it yields
     * &height=16.
     */
    public static String getBRLogoSize() {
        return "&height=" + getPropertyListFontHeight();
    }

    /**
     * Returns true for every application value; the argument is not read.
     */
    public static boolean isSaveEnabled(String application) {
        return true;
    }

    /**
     * Returns defaultVal when the key is absent; a key that holds another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int readPrefIntParam(Context act, String paramName, int defaultVal) {
        SharedPreferences prefhandle = act.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        return prefhandle.getInt(paramName, defaultVal);
    }

    /**
     * An absent key reads as 0, which loadSigAppId treats as not set.
     */
    public static int readPrefIntParam(Context act, String paramName) {
        return readPrefIntParam(act, paramName, 0);
    }

    /**
     * An absent key reads as false.
     */
    public static boolean readPrefBoolParam(Context act, String paramName) {
        SharedPreferences prefhandle = act.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        return prefhandle.getBoolean(paramName, false);
    }

    /**
     * commit writes synchronously before returning, and its success flag is ignored; paramVal is
     * unboxed, so null throws NullPointerException.
     */
    public static void updatePrefBoolParam(Context act, String paramName, Boolean paramVal) {
        SharedPreferences prefhandle = act.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefhandle.edit();
        ed.putBoolean(paramName, paramVal);
        ed.commit();
    }

    /**
     * Same synchronous commit as updatePrefBoolParam.
     */
    public static void updatePrefIntParam(Context act, String paramName, int paramVal) {
        SharedPreferences prefhandle = act.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefhandle.edit();
        ed.putInt(paramName, paramVal);
        ed.commit();
    }

    /**
     * An absent key reads as null.
     */
    public static String readPrefStringParam(Context act, String paramName) {
        SharedPreferences prefhandle = act.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        return prefhandle.getString(paramName, null);
    }

    public static void updatePrefStringParam(Context act, String paramName, String paramVal) {
        SharedPreferences prefhandle = act.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefhandle.edit();
        ed.putString(paramName, paramVal);
        ed.commit();
    }

    /**
     * The title names the brand when a config is given. Tracking type "P" is used from
     * ResultDetailNew and "L" elsewhere.
     */
    public static void doPhoneCall(final String number, final String propid, final Activity parent,
            final BrandingInformation _brandConfig) {
        String message = parent.getString(R.string.callout_text);
        String title = "Call";
        if (_brandConfig != null) {
            title = "Call " + _brandConfig.getBrandName() + "?";
        }
        String trackingType = "L";
        if (parent instanceof ResultDetailNew) {
            trackingType = "P";
        }
        doPhoneCall(number, propid, parent, _brandConfig, message, title, trackingType);
    }

    /**
     * Shows a non-cancelable confirm dialog. When isCallAvailable reports a call can be placed,
     * Yes starts a background thread, logs the acceptance and dials at once; otherwise Yes closes
     * this dialog and shows the number through showPhoneNumberDisplayDialog. No logs the decline
     * in both cases.
     */
    public static void doPhoneCall(final String number, final String propid, final Activity parent,
            final BrandingInformation _brandConfig, String message,
            String title, final String trackingType) {
        final LogProvider logger = new LogProvider();
        // Logging runs on its own thread, outside the click handler. A null propid is logged as a
        // support call without a tracking type. The brand config is handed to the SearchProvider
        // singleton only after the log call returns.
        Thread loggerthread = new Thread() {
            @Override
            public void run() {
                if (propid == null) {
                    logger.LogSupportCall(number);
                } else {
                    logger.LogPhoneCall(number, propid, trackingType);
                }
                SearchProvider.getInstance().overrideBrandConfig(_brandConfig);
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The thread belongs to this one dialog, and the dialog closes after the first
                // Yes, so start is reached once per dialog.
                if (loggerthread != null && !loggerthread.isAlive()) {
                    loggerthread.start();
                    FlurryLogger.logFlurryEvent("01-Contact By Screen", "Call", "Call Accepted");
                    // ACTION_CALL places the call without a dialer confirmation step and needs the
                    // CALL_PHONE permission.
                    Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                    parent.startActivity(dial);
                }
                dialog.cancel();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryLogger.logFlurryEvent("01-Contact By Screen", "Call", "Call Declined");
                dialog.cancel();
            }
        };

        // Yes handler used when no call can be placed.
        DialogInterface.OnClickListener emailListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showPhoneNumberDisplayDialog(number, parent);
            }

        };
        // With setCancelable(false) the back key cannot dismiss the dialog, so one of its buttons
        // must be pressed.
        AlertDialog.Builder winAlert = new AlertDialog.Builder(parent).setCancelable(false);
        boolean callFlag = false;
        ProjectUtil util;
        // Build.VERSION.SDK is the API level as a string; above 4, the ProjectUtilHV instance
        // supplies isCallAvailable, and otherwise this class's version runs.
        if (Integer.parseInt(Build.VERSION.SDK) > 4) {
            util = new ProjectUtilHV();
        } else {
            util = new ProjectUtil();
        }
        callFlag = util.isCallAvailable(parent.getApplicationContext());

        winAlert.setMessage(message);
        winAlert.setIcon(R.drawable.icon);
        winAlert.setTitle(title);
        // The button labels are the same in both branches; only the Yes handler differs.
        if (callFlag) {
            winAlert.setNeutralButton("Yes", okListener);
            winAlert.setNegativeButton("No", cancelListener);
        } else {
            winAlert.setNeutralButton("Yes", emailListener);
            winAlert.setNegativeButton("No", cancelListener);
        }
        winAlert.create().show();
    }

    /**
     * Non-cancelable notice whose only button closes it. Every # in the call_block_text resource
     * is replaced with the number; a null number leaves the # marks in place.
     */
    public static void showPhoneNumberDisplayDialog(final String number, final Activity parent) {

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        AlertDialog.Builder winAlert = new AlertDialog.Builder(parent).setCancelable(false);

        String tMsg = parent.getString(R.string.call_block_text);
        if (tMsg != null && number != null) {
            tMsg = tMsg.replace("#", number);
        }
        winAlert.setMessage(tMsg);
        winAlert.setTitle("Make a phone call");
        winAlert.setNeutralButton("OK", cancelListener);

        winAlert.create().show();
    }

    /**
     * True unless the stored rated version equals the current version name, ignoring case; with
     * nothing stored, readPrefStringParam returns null and the result is true.
     */
    public static boolean isRatingAvailable(Activity act) {
        String version = ProjectUtil.getAppVersion(act);
        String rversion = readPrefStringParam(act, PREFRATED_VERSION);
        if (version.equalsIgnoreCase(rversion))
            return false;
        return true;
    }

    /**
     * Copies the Editable's characters into a new immutable String; a null field yields an empty
     * string.
     */
    public static String textFromEntry(EditText entry) {
        if (entry == null) {
            return "";
        }
        Editable e = entry.getText();
        int len = e.length();
        char[] t = new char[len];
        e.getChars(0, len, t, 0);
        return new String(t);
    }

    /**
     * Removes only the stored user number and leaves the other preferences.
     */
    public static void clearEnteredNumber(Activity parent) {
        SharedPreferences prefhandle = parent.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefhandle.edit();
        ed.remove(PREFUSERID);
        ed.commit();
    }

    /**
     * Copies saLocation into the SearchProvider singleton's advanced search parameters. Each
     * missing or blank field is written as an empty string, so values from an earlier search are
     * overwritten.
     */
    public static void loadSearchParams(Context c) {
        SearchProvider _server = SearchProvider.getInstance();
        /*
       * Address filter parameters
      */
        String state = ProjectUtil.saLocation.getState();
        if (state != null && state.length() > 0) {
            _server.setAdvancedSearchParams("state", state);
        } else {
            _server.setAdvancedSearchParams("state", "");
        }
        String city = ProjectUtil.saLocation.getCity();
        if (city != null && city.length() > 0) {
            _server.setAdvancedSearchParams("city", city);
        } else {
            _server.setAdvancedSearchParams("city", "");
        }
        String addr = ProjectUtil.saLocation.getStreet();

        // A street whose first word is all digits is split into number and rest: 123 Main St gives
        // number 123 and street " Main St", keeping the leading space because substring starts
        // right after the digits. Without leading digits, number is 0 and street is the whole
        // text.
        if (addr != null && addr.trim().length() > 0) {
            String[] addrArray = null;
            if (addr != null && addr.trim().length() > 0) {
                addrArray = addr.split(" ");
            }
            String number = "";
            String street = "";
            if (addrArray != null && addrArray.length > 0) {
                if (addrArray[0].matches("^\\d+$")) {
                    number = addrArray[0];
                } else {
                    number = "0";
                }
                if (addrArray[0].matches("^\\d+$")) {
                    street = addr.substring(addrArray[0].length());
                } else {
                    street = addr;
                }
            }
            _server.setAdvancedSearchParams("number", number);
            _server.setAdvancedSearchParams("street", street);
        } else {
            _server.setAdvancedSearchParams("street", "");
            _server.setAdvancedSearchParams("number", "");
        }

        String zip = ProjectUtil.saLocation.getZip();
        // The zip is trimmed only for the emptiness check; a non-blank zip is stored as it is.
        if (zip != null && zip.trim().length() > 0) {
            _server.setAdvancedSearchParams("zip", zip);
        } else {
            _server.setAdvancedSearchParams("zip", "");
        }
    }

    /**
     * Row model for the icon dialogs: toString supplies the text that ArrayAdapter shows, and icon
     * is a drawable resource id drawn to the left of it.
     */
    public static class PopupMenuItem {

        /**
         * The Integer icon is unboxed into the int field, so a null icon throws
         * NullPointerException.
         */
        public PopupMenuItem(String t, Integer i) {
            text = t;
            icon = i;
        }

        public final String text;
        public final int icon;

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Pairs text[i] with imageRes[i]; imageRes must be at least as long as text, or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void displayViewTypes(String title, int defaultView, Activity act, String[] text, int[] imageRes,
            DialogInterface.OnClickListener listener) {
        PopupMenuItem[] items = new PopupMenuItem[text.length];
        for (int i = 0; i < text.length; i++) {
            items[i] = new PopupMenuItem(text[i], imageRes[i]);
        }
        displayViewTypes(title, defaultView, act, items, listener);
    }

    /**
     * Shows a non-cancelable list dialog with a Cancel button, one icon row per item and the
     * defaultView row in bold; listener receives the chosen row's position. A defaultView outside
     * the array bolds no row.
     */
    public static void displayViewTypes(String title, final int defaultView, final Activity act, final PopupMenuItem[] views,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);
        ArrayAdapter<PopupMenuItem> adapter = new ArrayAdapter<PopupMenuItem>(act,
                android.R.layout.select_dialog_item, android.R.id.text1, views) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // super.getView binds the toString text into text1, which this override then
                // styles; rows can be recycled, so the typeface is set in both branches.
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                if (position == defaultView) {
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    tv.setTypeface(Typeface.DEFAULT);
                }
                tv.setCompoundDrawablesWithIntrinsicBounds(views[position].icon, 0, 0, 0);
                // Five density-independent pixels rounded to the nearest pixel: at density 1.5
                // this is 7.5 + 0.5, truncated to 8.
                int dp5 = (int) (5 * act.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
                return v;
            }
        };
        builder.setAdapter(adapter, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Area menu dialog. index preselects a row, and viewId is the view handed on to the search
     * results for the two home-search choices.
     */
    public static void displayAreaViewDialog(final Activity c, final int index, final int viewId) {
        // Row order must match HOMES_FOR_SALE through AREA_STATS, because the clicked position is
        // switched on as one of those codes.
        final CharSequence items[] = new CharSequence[]{"Homes For Sale", "Rentals", "Pictures", "Wikipedia", "Stats"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(c).setCancelable(false);
        builder.setTitle("Area Overview");
        builder.setIcon(R.drawable.area);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();
                // Choosing the view already showing only closes the dialog and logs nothing.
                if (areaViewDataType == item) {
                    return;
                }
                Intent nextActivity;
                String serverURL = DataProvider.getBaseURL();
                StringBuilder finURL = new StringBuilder();
                SearchProvider _server;
                switch (item) {
                    case HOMES_FOR_SALE:
                        _server = SearchProvider.getInstance();
                        // Search parameters are reloaded from saLocation before the application is
                        // switched, so the search runs at the current area address.
                        ProjectUtil.loadSearchParams(c);
                        if (_server != null) {
                            _server.setApplication("FOR_SALE");
                        }
                        ProjectUtil.setAreaViewDataType("FOR_SALE");
                        ProjectUtil.callSearchResults(c, SearchProvider.SEARCH_CUSTOM_LOCATION, viewId);
                        break;
                    case HOMES_FOR_RENT:
                        _server = SearchProvider.getInstance();
                        ProjectUtil.loadSearchParams(c);
                        if (_server != null) {
                            _server.setApplication("FOR_RENT");
                        }
                        ProjectUtil.setAreaViewDataType("FOR_RENT");
                        ProjectUtil.callSearchResults(c, SearchProvider.SEARCH_CUSTOM_LOCATION, viewId);
                        break;
                    case PANORAMIO_PICS:
                        ProjectUtil.setAreaViewDataType("PANORAMIO");
                        // URL layout: base URL, then the page name with the session id as a
                        // ;jsessionid path parameter, then saLocation as the query, plus the
                        // device width and height in pixels.
                        finURL.append(serverURL).append("Panoramio.jsp;jsessionid=")
                                .append(DataProvider._jsessionid)
                                .append("?").append(ProjectUtil.saLocation.toURLString())
                                .append("&width=").append(ProjectUtil.DEVICE_WIDTH)
                                .append("&height=").append(ProjectUtil.DEVICE_HEIGHT);
                        nextActivity = new Intent();
                        nextActivity.setClassName(c, ProjectUtil.getWebViewActivityClass());
                        // encode escapes only spaces, brackets, newlines and # before the URL
                        // travels as the url extra.
                        nextActivity.putExtra("url", ProjectUtil.encode(finURL.toString()));
                        nextActivity.putExtra("popup", "true");
                        nextActivity.putExtra("area", true);
                        // CLEAR_TOP makes an existing instance of the target activity in the task
                        // come forward, and the activities above it are finished.
                        nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(nextActivity);
                        break;
                    case WIKIPEDIA:
                        ProjectUtil.setAreaViewDataType("WIKI");
                        finURL.append(serverURL).append("Wiki.jsp;jsessionid=").append(DataProvider._jsessionid)
                                .append("?").append(ProjectUtil.saLocation.toURLString())
                                .append("&width=").append(ProjectUtil.DEVICE_WIDTH)
                                .append("&height=").append(ProjectUtil.DEVICE_HEIGHT);
                        nextActivity = new Intent();
                        nextActivity.setClassName(c, ProjectUtil.getWebViewActivityClass());
                        nextActivity.putExtra("url", ProjectUtil.encode(finURL.toString()));
                        nextActivity.putExtra("popup", "true");
                        nextActivity.putExtra("area", true);
                        nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(nextActivity);

                        break;
                    case AREA_STATS:
                        ProjectUtil.setAreaViewDataType("AREA_STATS");
                        Intent restart = new Intent();
                        // The stats choice reopens GroupMenu instead of a web page.
                        restart.setClassName(c, "com.lorranix.android.results.GroupMenu");
                        restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(restart);
                        break;
                }
                // Runs for every choice except reselecting the current one, after the new activity
                // has been started.
                logAreaFlurryEvent(c, items[item].toString());
            }

            private void logAreaFlurryEvent(Activity c2, String item) {
                // Flurry Log Area Activities
                FlurryLogger.logFlurryEvent("01-Area", "Selected", item);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Escapes five characters only, so "a b#c" becomes a%20b%23c. Existing % signs and other
     * reserved characters pass through unchanged, so running it twice gives the same text.
     */
    public static String encode(String url) {
        return url.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("\n", "%0A").replace("#",
                "%23");
    }

    /**
     * Lazy getter that loads only while the cached id is 0; a null context returns the cached
     * value, which may be 0.
     */
    public static int getSignatureAppId(Context c) {
        if (signatureAppId == 0 && c != null) {
            loadSigAppId(c);
        }
        return signatureAppId;
    }

    /**
     * Prefers the stored preference. When that reads 0, the signature_app_id string resource is
     * parsed and saved, so later loads skip the resource. A non-numeric resource throws
     * NumberFormatException, and a resource value of 0 leaves the id unset.
     */
    public static void loadSigAppId(Context c) {
        signatureAppId = ProjectUtil.readPrefIntParam(c, "sig_appid");
        if (signatureAppId == 0) {
            String sid = c.getString(R.string.signature_app_id);
            if (sid != null) {
                signatureAppId = Integer.parseInt(sid);
                ProjectUtil.updatePrefIntParam(c, "sig_appid", signatureAppId);
            }
        }
    }

    /**
     * Parses built-in menu XML, such as areaOverviewMenu, into a Response with the Simple XML
     * Persister, then marks its menu groups. Any parse or marking error is logged and null is
     * returned. getBytes uses the platform default charset.
     */
    public static Response bypassServerAction(String menuString) {
        InputStream serverResponse = new ByteArrayInputStream(menuString.getBytes());
        Serializer serializer = new Persister();
        Response response = null;
        try {
            response = serializer.read(Response.class, serverResponse);

            rePhraseResponse(response);

        } catch (Exception e) {
            Log.e("ProjectUtil", e.getMessage(), e);
            response = null;
        }
        return response;
    }

    /**
     * Null-safe walk from Response to MainMenu to the top Menu before marking.
     */
    public static void rePhraseResponse(Response response) {
        if (response != null) {
            MainMenu mm = response.getMainMenu();
            Menu menu = null;
            if (mm != null) {
                menu = mm.getMenu();
            }
            if (menu != null) {
                ProjectUtil.markMenuGroup(menu);
            }
        }
    }

    /**
     * Depth-first: each item's submenu is marked before the item itself is tested. When an item's
     * type equals MENU_GROUP, ignoring case, the containing menu gets type MENU_HOME and the loop
     * stops, so the submenus of later items are not visited. In areaOverviewMenu the first item is
     * a group, so only its submenu is walked before the top menu becomes MENU_HOME, the type
     * reOrganizeMenu requires.
     */
    public static void markMenuGroup(Menu menu) {
        if (menu != null) {
            List<MenuItem> items = menu.getMenuItems();
            if (items != null) {
                Iterator<MenuItem> it = items.iterator();
                while (it.hasNext()) {
                    MenuItem item = it.next();
                    Menu m = item.getMenu();
                    markMenuGroup(m);
                    if ("MENU_GROUP".equalsIgnoreCase(item.getMenuType())) {
                        menu.setMenuType(MENU_HOME);
                        break;
                    }
                }
            }
        }
    }

    /**
     * OK closes the dialog and, when goBack is true, also finishes the activity.
     */
    public static void doAlertDialog(String msg, final Activity handle, final boolean goBack) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (goBack) {
                    handle.finish();
                }
            }
        };
        doAlertDialog(msg, handle, okListener);
    }

    /**
     * Non-cancelable error dialog titled from the error_title resource, so the back key does not
     * close it and okListener's button is the way out.
     */
    public static void doAlertDialog(String msg, final Activity handle, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder winAlert = new android.app.AlertDialog.Builder(handle).setCancelable(false);
        winAlert.setIcon(R.drawable.icon);
        winAlert.setTitle(handle.getString(R.string.error_title));
        winAlert.setMessage(msg);
        winAlert.setNeutralButton("OK", okListener);
        winAlert.setCancelable(false);
        winAlert.create().show();
        Log.i("App Status", "Alert showed");
    }

    /**
     * Blanks the saLocation fields to empty strings rather than null; loadSearchParams then sends
     * them as empty parameters.
     */
    public static void clearSALocationParams() {
        ProjectUtil.saLocation.setLat("");
        ProjectUtil.saLocation.setLon("");
        ProjectUtil.saLocation.setCity("");
        ProjectUtil.saLocation.setStreet("");
        ProjectUtil.saLocation.setCity("");
        ProjectUtil.saLocation.setState("");
        ProjectUtil.saLocation.setZip("");
        ProjectUtil.saLocation.setDisplayAddress("");
    }

    /**
     * Copies field by field into the shared saLocation instead of replacing it, so every holder of
     * that object sees the new values; a null address throws NullPointerException.
     */
    public static void copyToSALocationParams(Address a) {
        ProjectUtil.saLocation.setLat(a.getLat());
        ProjectUtil.saLocation.setLon(a.getLon());
        ProjectUtil.saLocation.setCity(a.getCity());
        ProjectUtil.saLocation.setStreet(a.getStreet());
        ProjectUtil.saLocation.setCity(a.getCity());
        ProjectUtil.saLocation.setState(a.getState());
        ProjectUtil.saLocation.setZip(a.getZip());
        ProjectUtil.saLocation.setDisplayAddress(a.getDisplayAddress());
    }

    /**
     * Returns the manifest version name, or 0 as text when the package lookup fails.
     */
    public static String getAppVersion(Context ctx) {
        String strVersion = "0";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            strVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ProjectUtil.getAppVersion", e.getMessage(), e);
        }
        return strVersion;
    }

    /**
     * Returns the manifest version code, or 0 when the package lookup fails.
     */
    public static int getAppVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ProjectUtil.getAppVersion", e.getMessage(), e);
        }
        return versionCode;
    }

    /**
     * Contact dialog without a request type; the email intent then carries a null requestType
     * extra.
     */
    public static void displayContactDialog(final Activity c,
            final BrandingInformation binfo,
            final AbstractPlace p) {
        displayContactDialog(c, binfo, p, null);
    }

    /**
     * Chooses a contact route from the branding info. With both email and phone it shows a two-row
     * chooser; with only email it opens SendEmail directly; with only phone it goes to
     * doPhoneCall; with neither it shows a notice. A null binfo leaves all three values null and
     * so reaches the notice.
     */
    public static void displayContactDialog(final Activity c,
            final BrandingInformation binfo,
            final AbstractPlace p, final String requestType) {
        String email = null;
        if (binfo != null) {
            email = binfo.getEmail();
        }
        String phone = null;
        if (binfo != null) {
            phone = binfo.getBrandNumber();
        }

        String brname = null;
        if (binfo != null) {
            brname = binfo.getBrandName();
        }
        // To make sure that email is not null, will take the email from brinfo
        if (email == null && binfo != null && binfo.getBrinfoXmlObject() != null) {
            email = binfo.getBrinfoXmlObject().getEmail();
        }
        Log.i("PHONE NUMBER", (p != null ? p.getAddress() : null) + " :::" + phone);
        final String brandName = brname;
        // propId stays 0 unless the place is a Property; SendEmail receives it only when a place
        // was given.
        String propId = "0";
        if (p != null && p instanceof Property) {
            propId = ((Property) p).getPropertyId();
        }
        final String propertyId = propId;
        // Will build both the email and phone options here.
        if (email != null && email.length() > 0 && phone != null && phone.length() > 0) {
            ArrayList<PopupMenuItem> contactOptions = new ArrayList<PopupMenuItem>();
            contactOptions.add(new PopupMenuItem("Call to See", Integer.valueOf(R.drawable.call_broker)));
            contactOptions.add(new PopupMenuItem("Email for Info", Integer.valueOf(R.drawable.email_broker)));
            final PopupMenuItem[] items = new PopupMenuItem[contactOptions.size()];
            contactOptions.toArray(items);
            AlertDialog.Builder builder = new AlertDialog.Builder(c).setCancelable(false);
            builder.setTitle("  ");
            builder.setTitle("Contact a Realtor");
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("Cancel", null);
            ArrayAdapter<PopupMenuItem> adapter = new ArrayAdapter<PopupMenuItem>(c,
                    android.R.layout.select_dialog_item, android.R.id.text1, items) {
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                    int dp5 = (int) (5 * c.getResources().getDisplayMetrics().density + 0.5f);
                    tv.setCompoundDrawablePadding(dp5);
                    return v;
                }
            };
            builder.setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        // item is the row position, 0 for call and 1 for email, matching
                        // CALL_REALTOR and EMAIL_REALTOR.
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.cancel();
                            switch (item) {
                                case CALL_REALTOR:
                                    ProjectUtil.logCallRealtor(c, brandName);
                                    ProjectUtil.doPhoneCall(binfo.getBrandNumber(), propertyId, c, binfo);
                                    break;
                                case EMAIL_REALTOR:
                                    // The email is looked up again with the same fallback to the
                                    // XML branding object as above.
                                    String email = null;
                                    if (binfo != null) {
                                        email = binfo.getEmail();
                                    }
                                    // To make sure that email is not null, will
                                    // take
                                    // the email from brinfo
                                    if (email == null && binfo.getBrinfoXmlObject() != null) {
                                        email = binfo.getBrinfoXmlObject().getEmail();
                                    }
                                    ProjectUtil.logEmailRealtor(c, brandName);
                                    Intent emailIntent = new Intent();
                                    emailIntent.setClassName(c, "com.lorranix.android.util.SendEmail");
                                    emailIntent.putExtra("to", email);
                                    emailIntent.putExtra("requestType", requestType);
                                    if (p != null) {
                                        emailIntent.putExtra("propid", propertyId);
                                    }
                                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    c.startActivity(emailIntent);
                                    break;
                            }
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        } else if (email != null && email.length() > 0) {
            logEmailRealtor(c, brname);
            Intent emailIntent = new Intent();
            emailIntent.setClassName(c, "com.lorranix.android.util.SendEmail");
            emailIntent.putExtra("to", email);
            emailIntent.putExtra("requestType", requestType);
            if (p != null) {
                emailIntent.putExtra("propid", propId);
            }
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            c.startActivity(emailIntent);
        } else if (phone != null && phone.length() > 0) {
            logCallRealtor(c, brname);
            doPhoneCall(phone, propId, c, binfo);
        } else {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
            AlertDialog.Builder winAlert = new android.app.AlertDialog.Builder(c).setCancelable(false);
            winAlert.setIcon(R.drawable.icon);
            winAlert.setTitle("Information");
            winAlert.setMessage("No contact information available.");
            winAlert.setNeutralButton("OK", okListener);
            winAlert.create().show();
        }
    }

    /**
     * Sends four analytics events only when getEvent recognizes the screen; from any other screen
     * nothing is logged.
     */
    private static void logEmailRealtor(final Activity c, final String brname) {
        String eventStr = getEvent(c);
        if (eventStr != null) {
            FlurryLogger.logFlurryEvent(eventStr, "Contact Request Sent", "Email");
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Email", eventStr);
            // Brand Name
            FlurryLogger.logFlurryEvent("01 - Contact summary Linked/Brand Apps", "Email", brname);
            //Contact by Phone or Email
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Summary", "Email");
        }
    }

    /**
     * Same pattern as logEmailRealtor, with Phone and Call labels.
     */
    private static void logCallRealtor(final Activity c, final String brname) {
        String eventStr = getEvent(c);
        if (eventStr != null) {
            FlurryLogger.logFlurryEvent(eventStr, "Contact Request Sent", "Phone");
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Call", eventStr);
            // Brand Name
            FlurryLogger.logFlurryEvent("01 - Contact summary Linked/Brand Apps", "Call", brname);
            //Contact by Phone or Email
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Summary", "Call");
        }
    }

    /**
     * Maps the calling activity's type to a screen label for list, property detail, photo and map
     * screens; any other activity gives null.
     */
    private static String getEvent(final Activity c) {
        String eventStr = null;
        if ((c instanceof SearchResults) || (c instanceof PropertyList)) {
            eventStr = "01-Search Results List View";
        } else if (c instanceof ResultDetailNew) {
            eventStr = "01-Property Details";
        } else if (c instanceof PhotoView) {
            eventStr = "01-Search results Photo/Gallery View";
        } else if (c instanceof SearchMapper) {
            eventStr = "01-Search Results Map View";
        }
        return eventStr;
    }

    /**
     * Whether a Turn by turn Navigation intent can be built
     *
     * @return true if the intent was created else false
     */
    public static boolean isTurnByTurnNavAvailable(Activity c) {
        // The result comes from constructing the intent alone; no package lookup is made.
        boolean available = false;
        try {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=");
            Intent googleNavIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            if (googleNavIntent != null) {
                available = true;
            }
        } catch (Exception exc) {
            Log.e("ResultDetail", "Turn by Turn Navigation Acquisition failed", exc);
        }
        return available;
    }

    /**
     * Static method to trigger Navigation
     */
    public static void triggerNavigation(Activity act, AbstractPlace _currentProperty) {
        // The address joins the non-null parts with +: street 1 Elm St, city Town, state CA and
        // zip 90000 give "1 Elm St+Town+CA+90000", with spaces inside a part kept.
        double lat = _currentProperty.getLatitude();
        double lon = _currentProperty.getLongitude();
        StringBuilder address = new StringBuilder();
        String street = _currentProperty.getStreet();
        address.append(street != null ? street + "+" : "");
        String city = _currentProperty.getCity();
        address.append(city != null ? city + "+" : "");
        String state = _currentProperty.getState();
        address.append(state != null ? state + "+" : "");
        String zip = _currentProperty.getZip();
        address.append(zip != null ? zip : "");
        /**
         * Send the Navigation Intent
         */
        showNavigation(act, lat, lon, address != null ? address.toString() : null);
    }

    /**
     * Coordinates are used when both are nonzero: 40.5 and -74.2 give
     * google.navigation:q=40.5,-74.2. If either is 0, the address is used instead, and a null
     * address leaves the query empty. When no app handles the URI, a toast appears instead.
     */
    public static void showNavigation(Activity act, double lat, double lon, String address) {
        String tag = "google.navigation:q=";
        StringBuilder sb = new StringBuilder();
        if (lat != 0 && lon != 0) {
            sb.append(lat).append(",").append(lon);
        } else if (address != null) {
            sb.append(address);
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tag + sb.toString()));
            act.startActivity(i);
        } catch (ActivityNotFoundException aex) {
            Log.e("ResultDetail", "Turn by Turn Navigation Launching failed", aex);
            Toast.makeText(act, "Navigation Not Available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Detecting the single activity restart.
     */
    public synchronized static boolean reLaunchCheck(Context _parentHandle) {
        // Returns true only when the session id is missing and this call started the relaunch
        // prompt; a present session id, or a prompt already started, gives false.
        boolean relaunched = true;
        Log.i("ProjectUtility", "Relaunch Check " + checkInProgress);
        // A null or empty session id is the condition the relaunch message below describes.
        if (DataProvider._jsessionid == null || DataProvider._jsessionid.length() < 1) {
            /**
             * Check need to be done to ensure that, we do not end up in an
             * exception state saying that there are 2 instances of error
             * dialogue box when there are multiple background requests.
             */
            if (!checkInProgress) {
                // The method is synchronized, so two callers cannot both see the flag unset and
                // start two error screens.
                checkInProgress = true;
                Intent error = new Intent();
                error.setClass(_parentHandle, ErrorAction.class);
                error.putExtra("message",
                        "We are sorry, but the application was terminated in the background by the system, press OK to relaunch the application");
                // next carries the login activity class name from the app_login_class resource to
                // ErrorAction.
                error.putExtra("next", ProjectUtil.getLoginActionClass(_parentHandle
                        .getApplicationContext()));
                _parentHandle.startActivity(error);
                Log.i("ProjectUtility", "Relaunch Check2 " + checkInProgress);
            } else {
                relaunched = false;
            }
        } else {
            relaunched = false;
        }
        return relaunched;
    }

    /**
     * When APPLICATION_STATE is null, restarts at the login screen, finishes the current one and
     * marks the state KILLED, so a later call returns false. Returns true only on that detection.
     */
    public static boolean isAppKilled(Activity currentScreen) {
        boolean killed;
        if (DataProvider.APPLICATION_STATE == null) {
            Intent login = new Intent();
            login.setClassName(currentScreen.getApplicationContext(), ProjectUtil
                    .getLoginActionClass(currentScreen
                            .getApplicationContext()));
            login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentScreen.startActivity(login);
            currentScreen.finish();
            DataProvider.APPLICATION_STATE = "KILLED";
            killed = true;
        } else {
            killed = false;
        }
        return killed;
    }

    /**
     * Removes four keys, including one named after the preference file itself; other keys such as
     * guid or email remain.
     */
    public static void clearAllData(Activity parent) {
        SharedPreferences prefhandle = parent.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefhandle.edit();
        ed.remove(PREFSNAME);
        ed.remove(PREFUSERID);
        ed.remove(PREFDISABLENAG);
        ed.remove(PREFLOGINCOUNT);
        ed.commit();
    }

    /**
     * Method to retrieve the Phone number associated with the device
     */
    public static String getDevicePhoneNumber(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM line number is emptied when longer than PREFIXED_NUMBER_LENGTH. A null or
        // too-short result then falls back to the stored user number, which can itself be null.
        String devnum = tm.getLine1Number();
        if (devnum != null && devnum.length() > ActivityCommon.PREFIXED_NUMBER_LENGTH) {
            devnum = "";
        }
        if (devnum == null || devnum.length() < ActivityCommon.NUMBER_LENGTH) {
            devnum = c.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE).getString(PREFUSERID, null);
        }
        return devnum;
    }

    public static String getDeviceID(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Stores the PREFDISABLENAG flag as true; clearAllData removes it again.
     */
    public static void disableNagging(Activity parent) {
        SharedPreferences prefhandle = parent.getSharedPreferences(PREFSNAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor e = prefhandle.edit();
        e.putBoolean(PREFDISABLENAG, true);
        e.commit();
    }

    /**
     * Class name of the login activity from the app_login_class resource, or an empty string for a
     * null context.
     */
    public static String getLoginActionClass(Context appContext) {
        return appContext != null ? appContext.getString(R.string.app_login_class)
                : "";
    }

    /**
     * Flattens a MENU_HOME menu one level: each top item loses its submenu and is followed by that
     * submenu's items, so groups A(a1, a2) and B(b1) become A, a1, a2, B, b1. The reorganize flag
     * stops a second call from repeating this. Items deeper than one level stay inside their own
     * submenus. A null item list throws NullPointerException.
     */
    public static void reOrganizeMenu(com.lorranix.android.xml.Menu menu) {
        List<MenuItem> newMenuItems = new ArrayList<MenuItem>();
        if (menu.getMenuType() == MENU_HOME && !menu.isReorganizeDone()) {
            Iterator<MenuItem> menuItemIt = menu.getMenuItems().iterator();
            while (menuItemIt.hasNext()) {
                MenuItem item = menuItemIt.next();
                Menu submenu = item.getMenu();
                item.setMenu(null);
                newMenuItems.add(item);
                List<MenuItem> subMenuItem = submenu != null ? submenu.getMenuItems() : null;
                Iterator<MenuItem> iterator = subMenuItem != null ? subMenuItem.iterator() : null;
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        MenuItem submenuItem = iterator.next();
                        newMenuItems.add(submenuItem);
                    }
                }
            }
            // The new list is empty only when the menu had no items, and in that case the original
            // list is kept.
            if (newMenuItems != null && newMenuItems.size() > 0) {
                menu.setMenuItems(newMenuItems);
            }
            menu.setReorganizeDone(true);
        }
    }

    /**
     * Starts the activity that registers the action Home with the package name as category, then
     * finishes the caller.
     */
    public static void goHome(Activity parent) {
        Intent goHome = new Intent("Home");
        goHome.addCategory(parent.getPackageName());
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.startActivity(goHome);
        parent.finish();
    }

    /**
     * Index of the first exact match. No match, and a null or empty array, both give 0, the same
     * as a match at position 0. A null value with a non-empty array throws NullPointerException.
     */
    public static int getValuePos(String value, String[] values) {
        if (values != null && values.length >= 1) {
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    return i;
                }
            }
            // by default set to 0 if couldn't find the match
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Opens a mail chooser addressed to the support_email resource with a technical summary. It
     * lists the app version, the stored guid, phone, email and user number when present, the
     * signature app id, app name, build, brand name, device model and Android version. The
     * sausernum key is the same text as PREFUSERID.
     */
    public static void sendEmail(Activity activity, BrandingInformation _brandConfig) {
        Context c = activity.getApplicationContext();
        String guid = ProjectUtil.readPrefStringParam(c, "guid");
        String phone = ProjectUtil.readPrefStringParam(c, "phone");
        String email = ProjectUtil.readPrefStringParam(c, "email");
        String uid = ProjectUtil.readPrefStringParam(c, "sausernum");
        StringBuilder message = new StringBuilder();
        message.append("\n\n *** Technical Details ***");
        message.append("\n\n App Version: ").append(ProjectUtil.getAppVersion(c));
        if (guid != null) {
            message.append("\n GUID: ").append(guid);
        }
        if (phone != null) {
            message.append("\n Phone: ").append(phone);
        }
        if (email != null) {
            message.append("\n Email: ").append(email);
        }
        if (uid != null) {
            message.append("\n User Id: ").append(uid);
        }
        message.append("\n Signature App Id: ").append(ProjectUtil.getSignatureAppId(c));
        message.append("\n Title: ").append(activity.getString(R.string.app_name));
        message.append("\n Build: ").append(activity.getString(R.string.build));
        message.append("\n Brand Name: ").append(_brandConfig != null ? _brandConfig.getBrandName() : "");
        message.append("\n Model: ").append(android.os.Build.MODEL);
        message.append("\n SDK Version: ").append(android.os.Build.VERSION.SDK);
        message.append("\n Android Version: ").append(android.os.Build.VERSION.RELEASE);

        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.setType("application/octet-stream");

        msg.putExtra(Intent.EXTRA_EMAIL, new String[]{
                activity.getString(R.string.support_email)
        });
        msg.putExtra(Intent.EXTRA_TEXT, message.toString());
        msg.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_email_subject));
        activity.startActivity(Intent.createChooser(msg, "Send mail..."));
    }

    /**
     * Starts the search screen through the AddressValidateAndSearch action, with the search type
     * and default view as int extras, and leaves the caller running.
     */
    public static void callSearchResults(Activity c, int searchType, int displayView) {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("searchtype", searchType);
        extras.put("defaultView", displayView);
        ProjectUtil.sendIntentWithFilters(c, "AddressValidateAndSearch", extras, false);
    }

    /**
     * Builds an implicit intent with filterString as the action and the package name as category,
     * so only activities declaring both in an intent filter match. Extras are copied by type as in
     * sendIntent, and values of other types are skipped.
     */
    public static Intent getIntentForFilterString(Activity c, String filterString, Map<String, Object> extras) {
        Intent nextAction = new Intent(filterString);
        nextAction.addCategory(c.getPackageName());
        if (extras != null) {
            Iterator<Map.Entry<String, Object>> iterator = extras.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> extra = iterator.next();
                String param = extra.getKey();
                Object o = extra.getValue();
                if (o instanceof Integer) {
                    Integer in = (Integer) o;
                    nextAction.putExtra(param, in.intValue());
                    continue;
                }
                if (o instanceof String) {
                    String s = (String) o;
                    nextAction.putExtra(param, s);
                    continue;
                }
                if (o instanceof Boolean) {
                    Boolean b = (Boolean) o;
                    nextAction.putExtra(param, b.booleanValue());
                    continue;
                }
                if (o instanceof Float) {
                    Float f = (Float) o;
                    nextAction.putExtra(param, f.floatValue());
                    continue;
                }
                if (o instanceof String[]) {
                    String[] arr = (String[]) o;
                    nextAction.putExtra(param, arr);
                }
            }
        }
        return nextAction;
    }

    /**
     * When clearThis is true, the caller finishes right after the start request.
     */
    public static void sendIntentWithFilters(Activity c, String filterString, Map<String, Object> extras,
            boolean clearThis) {
        Intent nextAction = getIntentForFilterString(c, filterString, extras);
        c.startActivity(nextAction);
        if (clearThis) {
            c.finish();
        }
    }

    /**
     * Checks if an upgrade is available.
     *
     * @param upgradeMessage
     */
    public static boolean checkUpgradeAvailable(Message upgradeMessage, final Activity act) {
        // Shows the message only when it has text, adding one button per command in a horizontal
        // row; returns whether a dialog was shown.
        boolean shown = false;
        if (upgradeMessage != null && upgradeMessage.getMessage() != null) {
            AlertDialog.Builder winAlert = new AlertDialog.Builder(act).setCancelable(false);
            winAlert.setIcon(R.drawable.icon);
            winAlert.setTitle(upgradeMessage.getTitle());
            winAlert.setMessage(upgradeMessage.getMessage());
            LinearLayout ll = new LinearLayout(act);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            final List<Command> commands = upgradeMessage.getCommandList();
            winAlert.setView(ll);
            // The dialog is created before the buttons because each click listener captures it in
            // order to close it.
            final AlertDialog ad = winAlert.create();
            if (commands != null) {
                for (Command command : commands) {
                    Button b = new Button(act);
                    b.setText(command.getLabel());
                    b.setTag(command);
                    // Every button gets weight 5, so the buttons share the row width equally.
                    b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 5f));
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ad.cancel();
                            Command c = (Command) v.getTag();
                            // deeplink opens the command URL with ACTION_VIEW, exit finishes the
                            // activity, and any other action only closes the dialog.
                            if ("deeplink".equalsIgnoreCase(c.getAction())) {
                                Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getUrl()));
                                act.startActivity(go);
                            } else if ("exit".equalsIgnoreCase(c.getAction())) {
                                act.finish();
                            }
                        }
                    });
                    ll.addView(b);
                }
            }
            ad.show();
            shown = true;
        }
        return shown;
    }

    /**
     * Formate the price input, passed as string and return it in the default currency format
     */
    public static String formatPrice(String priceStr) {
        // Uses the default locale's currency format without decimals, so in a US locale 250000.6
        // becomes $250,001. Non-numeric text throws NumberFormatException, and null throws
        // NullPointerException.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        nf.setMaximumFractionDigits(0);
        return nf.format(Double.parseDouble(priceStr));
    }

    /**
     * Method to create a display friendly address there by skipping the last
     * line.
     */
    public static String getDisplayAddress(android.location.Address address) {
        StringBuilder sb = new StringBuilder();
        int maxLines = address.getMaxAddressLineIndex();
        for (int i = 0; i < maxLines; i++) {
            String addLine = address.getAddressLine(i);
            addLine = addLine != null ? addLine + (i + 1 < maxLines ? "," : "") : "";
            sb.append(addLine);
        }
        return sb.toString();
    }

    /**
     * Hides the soft keyboard for the window that holds v.
     */
    public static void hideKeyboard(Context context, View v) {
        InputMethodManager mgr = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    /**
     * Call to setup the common Call Realtor button.
     */
    public static void setupC21BrandLevel(View v, final Activity a, final AbstractPlace p, final BrandingInformation brInfo) {
        // The default listener opens the contact dialog for this place and branding info.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                ProjectUtil.displayContactDialog(a, brInfo, p);
            }
        };
        setupC21BrandLevel(v, a, p, brInfo, listener);
    }

    /**
     * Shows or hides the bar v by brand level, which is 1 when brInfo is null. Levels 0 and 1 and
     * any unknown level hide it; 2 and 3 label it as broker; 4 labels it as agent. The name
     * prefers the display name and falls back to the brand name when that is null or empty. A null
     * v does nothing.
     */
    public static void setupC21BrandLevel(View v, final Activity a, final AbstractPlace p,
            final BrandingInformation brInfo, View.OnClickListener l) {
        int brandingLevel = 1;
        if (brInfo != null) {
            brandingLevel = brInfo.getBrandLevel();
        }
        if (v != null) {
            TextView label = (TextView) v.findViewById(R.id.label);
            TextView name = (TextView) v.findViewById(R.id.name);
            View button = v.findViewById(R.id.TopBarCall);
            String nameStr = brInfo != null ? brInfo.getDisplayName() : null;
            if ((nameStr == null || nameStr.length() < 1) && brInfo != null) {
                nameStr = brInfo.getBrandName();
            }
            switch (brandingLevel) {
                case 0:
                case 1:
                    // set grey or hidden
                    v.setVisibility(View.GONE);
                    break;
                case 2:
                case 3:
                    v.setVisibility(View.VISIBLE);
                    label.setText("My Broker:");
                    name.setText(nameStr); // brand name
                    button.setOnClickListener(l); // red phone
                    break;
                case 4:
                    v.setVisibility(View.VISIBLE);
                    label.setText("My Agent:");
                    name.setText(nameStr); // agent name
                    button.setOnClickListener(l); // red phone
                    break;
                default:
                    v.setVisibility(View.GONE);
                    break;
            }
        }

    }

    /**
     * Rounds dips times SCALE, so with SCALE 1.5, 10 dips become 15 pixels.
     */
    public static int getPixels(float dips) {
        return Math.round(SCALE * dips);
    }

    /**
     * A device whose phone type is NONE counts as a tablet.
     */
    public static boolean isThisTablet(Context c) {
        TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Splits a query string into a map: a=1&b=x+y gives a mapped to 1 and b mapped to "x y". A
     * repeated name keeps its last value, and a=b=c keeps only b. A pair without =, or with an
     * empty value as in a=, throws ArrayIndexOutOfBoundsException, because split drops the
     * trailing empty part. Decoding uses the platform default charset.
     */
    public static Map<String, String> getQueryMap(String query) {
        if (query == null) {
            return null;
        }
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String[] nameValue = param.split("=");
            String name = nameValue[0];
            String value = URLDecoder.decode(nameValue[1]);
            map.put(name, value);
        }
        return map;
    }

    /**
     * @return the sdk specific WebView
     */
    public static String getWebViewActivityClass() {
        // Picks the web view activity by API level: above 4 the HV class, otherwise the plain one.
        return Integer.parseInt(Build.VERSION.SDK) > 4 ? "com.lorranix.android.search.SAWebViewHV"
                : "com.lorranix.android.search.SAWebView";
    }

    /**
     * Shortens a numeric price: 1500000 gives 1.5M, 250000 gives 250K, 250500 gives 250.5K and
     * 5500 gives 5.5K. Below 100000, a whole thousand such as 5000, or anything under 1000 such as
     * 900, comes back as the original text. Text that does not parse, null and empty input are
     * returned unchanged.
     */
    public static String convertPrice(String price) {
        if (price != null && price.length() >= 1) {
            double curVal;
            try {
                curVal = Double.parseDouble(price);
            } catch (NumberFormatException e) {
                return price;
            }
            StringBuilder finalVal = new StringBuilder();
            if ((curVal / 1000000) >= 1) {
                int m = (int) (curVal / 1000000);
                // The cast binds to curVal before the modulo: 2350000 % 1000000 is 350000, and /
                // 100000 gives 3, so one truncated decimal is kept and the result is 2.3M.
                int t = (int) curVal % 1000000 / 100000;
                if (t > 0) {
                    finalVal.append(m).append(".").append(t).append('M');
                } else {
                    finalVal.append(m).append('M');
                }
            } else if ((curVal / 100000) >= 1) {
                int k = (int) (curVal / 1000);
                // t is the part beyond whole thousands as a fraction of a thousand: 250500 gives k
                // 250 and t 0.5, printed as the float 250.5.
                float t = (float) ((curVal - (k * 1000)) / 1000);
                float tot = k + t;
                if (k > 0 && t > 0) {
                    finalVal.append(tot).append('K');
                } else {
                    finalVal.append(k).append('K');
                }
            } else {
                int k = (int) (curVal / 1000);
                float t = (float) ((curVal - (k * 1000)) / 1000);
                if (k > 0 && t > 0) {
                    float tot = k + t;
                    finalVal.append(tot).append('K');
                } else {
                    finalVal.append(price);
                }
            }
            price = finalVal.toString();
        }
        return price;
    }

    /**
     * Fixed-payment formula: tot is (1 + r) raised to the number of months, and 1 - 1/(1 - tot)
     * equals tot/(tot - 1). For 100000 at 6 percent over 30 years, r = 0.005, tot is about 6.0226
     * and the payment about 599.55. A rate of 0 makes tot 1, so the division gives infinity and
     * the result is NaN.
     */
    public static double calculateMonthlyPayment(double principal, double rate, int terms) {
        double mRate = rate / 12 / 100;
        double tot = 1;
        int months = terms * 12;
        for (int i = 0; i < months; i++) {
            tot = tot * (1 + mRate);
        }
        double mult = 1 - (1 / (1 - tot));
        return mRate * mult * principal;
    }

    /**
     * Prints convertPrice results for 1 through 10^11 in powers of ten as a console check.
     */
    public static void main(String args[]) {
        System.out.println("ProjectUtil.main()+" + convertPrice("1"));
        System.out.println("ProjectUtil.main()+" + convertPrice("10"));
        System.out.println("ProjectUtil.main()+" + convertPrice("100"));
        System.out.println("ProjectUtil.main()+" + convertPrice("1000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("10000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("100000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("1000000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("10000000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("100000000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("1000000000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("10000000000"));
        System.out.println("ProjectUtil.main()+" + convertPrice("100000000000"));
    }

    /**
     * Build the Filter Text by parsing the Server Filter Parameters
     */
    public static String getFilterText(SearchProvider _server, boolean nosort) {
        // Joins the active filters into one line: open houses when openHouses is A, price
        // reductions when priceChanges is D, new listings when newListings parses as true, then
        // beds, baths, price range, distance and the sort label. Zero beds, baths or distance are
        // left out.
        Map<String, String> filters = null;
        if (_server != null) {
            filters = _server.getSearchParams();
        }
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            String beds = filters.get("beds");
            String baths = filters.get("baths");
            String minPrice = filters.get("minPrice");
            String maxPrice = filters.get("maxPrice");
            String distance = filters.get("distance");
            String openHouses = filters.get("openHouses");
            String newListings = filters.get("newListings");
            String priceChanges = filters.get("priceChanges");
            if ("A".equalsIgnoreCase(openHouses)) {
                sb.append("Open Houses only").append(", ");
            }
            if ("D".equalsIgnoreCase(priceChanges)) {
                sb.append("Price Reductions only").append(", ");
            }
            if (Boolean.parseBoolean(newListings)) {
                sb.append("New Listings only").append(", ");
            }
            SortOption so = null;
            if (_server != null) {
                so = _server.getCurrentSortOption();
            }
            if (beds != null && beds.length() > 0 && !"0".equals(beds)) {
                sb.append(beds).append("Bed(s), ");
            }
            if (baths != null && baths.length() > 0 && !"0".equals(baths)) {
                sb.append(baths).append("Bath(s), ");
            }
            if (minPrice != null && minPrice.length() > 0) {
                // A minPrice of 0 adds nothing. With a real maxPrice, the minimum starts a range
                // such as "100K - ", and otherwise it reads "From 200K". A maxPrice of 99999999
                // counts as no upper limit.
                sb.append("0".equals(minPrice) ? "" : maxPrice != null && !"99999999".equals(maxPrice) ? convertPrice(minPrice) + " - " :
                        "From " + convertPrice(minPrice));
            }
            if (maxPrice != null && maxPrice.length() > 0) {
                // Completes the range as 100K - 500K, or reads Up to 300K when minPrice is 0 or
                // missing. The comma is appended whenever maxPrice is non-empty, even at 99999999,
                // which gives "From 200K, ".
                sb.append("99999999".equals(maxPrice) ? "" : (minPrice != null && !"0".equals(minPrice) ? "" : "Up to ") +
                        convertPrice(maxPrice)).append(", ");
            }
            if (distance != null && distance.length() > 0 && !"0".equals(distance)) {
                sb.append("with in ").append(distance + " mi, ");
            }
            // The sort label is left out when nosort is true; otherwise it is added with a leading
            // space.
            if (so != null && !nosort) {
                sb.append(" Sorted By ").append(so.getLabel());
            }
        }
        return sb.toString();
    }

    /**
     * True only when the device reports a telephony feature and the SIM state is READY; no SIM, a
     * locked SIM or no telephony gives false.
     */
    public boolean isCallAvailable(Context ctx) {

        PackageManager pm = ctx.getPackageManager();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        boolean flag = false;
        int state = tm.getSimState();

        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                || pm.hasSystemFeature("android.hardware.telephony.cdma")
                || pm.hasSystemFeature("android.hardware.telephony.gsm")) {

            if (state == TelephonyManager.SIM_STATE_READY) {
                // can make call
                flag = true;
            } else {
                // no call
                flag = false;
            }

        } else {
            //DO NOT make phoning call
            flag = false;
        }

        return flag;

    }


    /**
     * Checks only the telephony feature, without the SIM state that isCallAvailable also requires.
     */
    public boolean isCallStackAvailable(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Raw SIM line number without the length checks and fallback of getDevicePhoneNumber.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * Get the Device Email from the Google Accounts
     */
    public static String getDeviceEmail(Context context) {
        // Name of the first account of type com.google, or null when the device has none.
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);
        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }


    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    /**
     * verifies supplied email address is valid
     *
     * @param email email address string
     * @return true if valid
     */
    public static boolean isValidEmail(String email) {
        String emailPattern = ".+@.+\\.[a-z]+";
        return isValidData(email, emailPattern);
    }

    public static boolean isValidPhone(String phone) {
        // Accepts ten digits with optional parentheses around the first three, optional dash or
        // space separators and at most one leading digit. (200) 300-4000 and 1(200)300-4000 pass;
        // 200.300.4000 fails.
        String phonePattern = "^\\(?\\d{0,1}\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";
        return isValidData(phone, phonePattern);
    }

    /**
     * Compiles the pattern on every call and requires a full match; a null value or pattern gives
     * false.
     */
    public static boolean isValidData(String data, String pattern) {
        boolean valid = false;
        if (data != null && pattern != null) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(data);
            valid = m.matches();
        }
        return valid;
    }

    /**
     * Hashes the lower-case password, a colon, the salt, a colon and the upper-case password with
     * SHA-256, so Ab1 with salt s hashes the text ab1:s:AB1. Case conversion uses the default
     * locale.
     */
    public static String getHash(String password, String salt) throws NoSuchAlgorithmException {
        String lowerPassword = password.toLowerCase();
        String saltedPassword = lowerPassword + ":" + salt + ":" + password.toUpperCase();
        return calcHash(saltedPassword);
    }

    /**
     * 32 random bytes from SecureRandom, returned as 64 lowercase hex characters.
     */
    public static String getSalt() throws NoSuchAlgorithmException {
        byte[] saltBytes = new byte[32];
        new SecureRandom().nextBytes(saltBytes);
        return byteArray2Hex(saltBytes);
    }

    /**
     * SHA-256 digest of the string's default-charset bytes, as 64 hex characters.
     */
    public static String calcHash(String value) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(value.getBytes());
        return byteArray2Hex(md.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits; Formatter treats a negative Byte as unsigned, so
     * -1 gives ff.
     */
    public static String byteArray2Hex(final byte[] hash) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : hash) {
            buffer.append(String.format("%02x", b));
        }
        return buffer.toString();
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for it; with no such app, startActivity
     * throws ActivityNotFoundException.
     */
    public static void openInExternalBrowser(Activity act, String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(url);
        intent.setData(data);
        act.startActivity(intent);
    }

    /**
     * True when at least one activity can handle a speech recognition intent.
     */
    public static boolean isVoiceDictationAvailable(Context c) {
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            return false;
        }
        return true;
    }

}
