/*
 * Turns the DOM replies into model objects: each public method takes one reply document and fills
 * or returns PlaceResults, a Property, RefineSettings, a name map, strings or DataProvider's
 * brand. Single fields are looked up through child, elements and text, which see direct children
 * only, while lists that span a whole reply use getElementsByTagName and so reach any depth.
 * Blocks with their own xml classes are written back to text and read by one shared Simple XML
 * Persister; a failure there is logged and yields null, so one bad block never stops the rest of
 * the reply. Numbers that are missing or unparsable read as zero.
 */
package com.lorranix.android.data;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.SortOption;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the DOM replies of the legacy actions. Every reply is one line, root {@code <response>};
 * an error is {@code <error><errorMessage/><statusCode/></error>} (DataProvider drops such
 * documents). Fields are read from direct children only. Blocks marked (SXML) are handed to
 * Simple XML and follow the element names of their xml class. Samples:
 * <pre>
 * any reply   : &lt;brinfo&gt;(SXML BrandingInfo)&lt;/brinfo&gt; as a child of the root sets the brand
 * search      : &lt;response&gt;&lt;totalCount&gt;12&lt;/totalCount&gt;&lt;totalPages&gt;2&lt;/totalPages&gt;&lt;disclaimer&gt;html&lt;/disclaimer&gt;
 *   &lt;disclaimerLogo&gt;http://h/img?id=1&lt;/disclaimerLogo&gt;&lt;sortOptions&gt;&lt;sortOption&gt;(SXML)&lt;/sortOption&gt;&lt;/sortOptions&gt;
 *   &lt;addresses&gt;(SXML, ambiguous address candidates)&lt;/addresses&gt;&lt;ad&gt;text&lt;/ad&gt;
 *   &lt;places&gt;&lt;property&gt;PLACE PROPERTY&lt;/property&gt;&lt;location&gt;&lt;listingCount&gt;3&lt;/listingCount&gt;PLACE&lt;/location&gt;&lt;/places&gt;&lt;/response&gt;
 * PLACE       : &lt;street/&gt;&lt;city/&gt;&lt;state/&gt;&lt;zip/&gt;&lt;lat&gt;38.9&lt;/lat&gt;&lt;lon&gt;-77.0&lt;/lon&gt;&lt;price&gt;250000&lt;/price&gt;
 *   &lt;description&gt;Active Listing MLS # 1&lt;/description&gt;&lt;distance&gt;0.53&lt;/distance&gt;&lt;listingOffice/&gt;&lt;phone/&gt;
 *   &lt;thumbnail&gt;http://h/img?id=1&lt;/thumbnail&gt;&lt;mapIcon/&gt;&lt;disclaimer/&gt;&lt;disclaimerLogo/&gt;&lt;showDisclaimer&gt;true&lt;/showDisclaimer&gt;
 *   &lt;images&gt;&lt;image&gt;http://h/img?id=2&lt;/image&gt;&lt;/images&gt;&lt;displayAttributes&gt;(SXML DisplayAttributes)&lt;/displayAttributes&gt;
 *   &lt;shortIndicators&gt;(SXML Indicators)&lt;/shortIndicators&gt;&lt;longIndicators/&gt;&lt;brinfo&gt;(SXML, the listing's brand)&lt;/brinfo&gt;
 * PROPERTY    : &lt;propId&gt;P1&lt;/propId&gt;&lt;unit/&gt;&lt;beds&gt;3&lt;/beds&gt;&lt;fullBaths&gt;2&lt;/fullBaths&gt;&lt;halfBaths&gt;1&lt;/halfBaths&gt;
 *   &lt;compName&gt;Comparable Sales&lt;/compName&gt;&lt;infoName&gt;Property Facts&lt;/infoName&gt;&lt;remarks&gt;long text&lt;/remarks&gt;
 *   &lt;keyValues&gt;&lt;entry&gt;&lt;key&gt;Year Built&lt;/key&gt;&lt;value&gt;1990&lt;/value&gt;&lt;/entry&gt;&lt;/keyValues&gt;
 *   &lt;details&gt;&lt;category&gt;&lt;title&gt;Heating&lt;/title&gt;&lt;line&gt;Gas&lt;/line&gt;&lt;/category&gt;&lt;/details&gt;&lt;propertyData&gt;(SXML)&lt;/propertyData&gt;
 * property    : &lt;response&gt;&lt;property&gt;PLACE PROPERTY&lt;/property&gt;...&lt;/response&gt; (PropertySearch, Location, comps)
 * refine      : &lt;response&gt;&lt;refineOption&gt;&lt;type&gt;COUNTRY&lt;/type&gt;&lt;name&gt;country&lt;/name&gt;&lt;label&gt;Country&lt;/label&gt;
 *   &lt;sortable&gt;true&lt;/sortable&gt;&lt;entry&gt;&lt;key/&gt;&lt;value&gt;Select&lt;/value&gt;&lt;/entry&gt;&lt;entry&gt;&lt;key&gt;US&lt;/key&gt;&lt;value&gt;USA&lt;/value&gt;&lt;/entry&gt;
 *   &lt;/refineOption&gt;...&lt;/response&gt;
 * addresses   : &lt;response&gt;&lt;addresses&gt;(SXML Addresses)&lt;/addresses&gt;&lt;/response&gt;
 * lenders     : &lt;response&gt;&lt;lender&gt;&lt;name/&gt;&lt;phone/&gt;&lt;address/&gt;&lt;url/&gt;&lt;/lender&gt;...&lt;/response&gt;; realtors use &lt;realtor&gt;
 * message     : &lt;response&gt;&lt;message&gt;Search saved successfully.&lt;/message&gt;&lt;/response&gt;
 * </pre>
 */
public class DataParser {
	/**
	 * One Persister serves every readXml call of this parser.
	 */
	private final Persister _persister = new Persister();

	/**
	 * Sets DataProvider's brand from a {@code <brinfo>} child of the root. Without one, or for a
	 * null document, the brand stays as it was.
	 */
	public void parseBrandingInfo(Document d) {
		if (d != null) {
			// Only a brinfo directly under the root counts here; one inside a place is that
			// listing's own brand, which readPlace reads.
			BrandingInformation brand = readBrand(child(d.getDocumentElement(), "brinfo"));
			if (brand != null)
				DataProvider._brandConfig = brand;
		}
	}

	/**
	 * Adds one page of places to rs, whose capacity is the total across all pages, and fills the
	 * sort options.
	 */
	public void parseSearch(Document d, PlaceResults rs, int page, int searchType,
			Map<String, SortOption> sortOptions) {
		Element root = d.getDocumentElement();
		// With a null name every child element of places is taken, locations and properties alike,
		// and their number is this page's count for init.
		List<Element> places = elements(child(root, "places"), null);
		// A missing or unparsable totalCount or totalPages gives 0 through toInt; the document
		// itself must be non-null, as it is used without a check.
		rs.init(places.size(), toInt(text(root, "totalCount")), searchType,
				toInt(text(root, "totalPages")));
		// The guards keep a disclaimer or logo already on rs when this page carries none.
		if (text(root, "disclaimer") != null)
			rs.setDisclaimer(text(root, "disclaimer"));
		if (text(root, "disclaimerLogo") != null)
			rs.setDisclaimerLogo(text(root, "disclaimerLogo"));
		// Only a reply whose address was ambiguous carries addresses; otherwise rs keeps what it
		// had.
		Addresses addresses = readXml(Addresses.class, child(root, "addresses"));
		if (addresses != null)
			rs.setAddresses(addresses);
		// Sort options are keyed by label, so a later option with the same label replaces the
		// earlier one; a null map skips sort options altogether.
		if (sortOptions != null) {
			for (Element e : elements(child(root, "sortOptions"), "sortOption")) {
				SortOption so = readXml(SortOption.class, e);
				if (so != null)
					sortOptions.put(so.getLabel(), so);
			}
		}
		// Children named neither location nor property are skipped.
		for (Element e : places) {
			if ("location".equals(e.getNodeName())) {
				// A location groups several listings, and its listingCount, e.g. 3, says how many
				// sit behind it; its other fields are read as a PLACE.
				Location loc = new Location(toInt(text(e, "listingCount")));
				readPlace(loc, e);
				rs.addPlace(loc);
			} else if ("property".equals(e.getNodeName())) {
				// Search rows are built incomplete (false), so they still need their data.
				rs.addPlace(readProperty(e, "", false));
			}
		}
	}

	/**
	 * Every {@code <property>} of the reply, as complete properties.
	 */
	public PlaceResults parseComps(Document d) {
		PlaceResults rs = new PlaceResults();
		// getElementsByTagName reaches property elements at any depth, unlike the direct-child
		// helpers used elsewhere.
		NodeList l = d.getElementsByTagName("property");
		rs.setMax(l.getLength());
		// Comparables are built complete, and the capacity was set to their exact count first.
		for (int i = 0; i < l.getLength(); i++)
			rs.addPlace(readProperty((Element) l.item(i), "", true));
		return rs;
	}

	/**
	 * A complete Property from a {@code <property>} element. The id is its propId, else the given
	 * one. A null node gives a property that still needs its data.
	 */
	public Property parsePropertyInformation(Node n, String propId) {
		if (n == null) {
			Property p = new Property(false);
			p.setId(propId);
			return p;
		}
		// The node must be an element; a propId inside it wins over the id passed in.
		return readProperty((Element) n, propId, true);
	}

	/**
	 * The refine options in reply order; a null document gives no options.
	 */
	public RefineSettings parseRefineOptions(Document d) {
		RefineSettings settings = new RefineSettings();
		NodeList l = (d != null) ? d.getElementsByTagName("refineOption") : null;
		for (int i = 0; l != null && i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			// sortable is true only for the text true in any letter case; a missing element gives
			// false, because parseBoolean of null is false.
			RefineOption opt = new RefineOption(Boolean.parseBoolean(text(e, "sortable")));
			opt.type = text(e, "type");
			opt.setName(text(e, "name"));
			opt.setLabel(text(e, "label"));
			// A missing key or value becomes an empty string; in the sample, the first entry maps
			// an empty key to Select.
			for (Element entry : elements(e, "entry"))
				opt.addKeyVal(orEmpty(text(entry, "key")), orEmpty(text(entry, "value")));
			// Sorting runs once all entries are in, before the option joins the settings.
			opt.sortRefineData();
			settings.addOption(opt);
		}
		return settings;
	}

	/**
	 * The display texts of the address candidates.
	 */
	public String[] parseAddressList(Document d) {
		// Only the first addresses element in the reply is read; having none, or having one that
		// cannot be read, gives an empty array.
		NodeList l = d.getElementsByTagName("addresses");
		Addresses addresses = readXml(Addresses.class, l.getLength() > 0 ? l.item(0) : null);
		List<Address> list = (addresses != null) ? addresses.getAddressList() : null;
		String[] rval = new String[(list != null) ? list.size() : 0];
		for (int i = 0; i < rval.length; i++)
			rval[i] = list.get(i).getDisplayAddress();
		return rval;
	}

	/**
	 * Lenders by name; each value is {name, phone, address, url}.
	 */
	public Map<String, String[]> parseMortgageList(Document d) {
		return parseContacts(d, "lender");
	}

	/**
	 * Realtors by name; each value is {name, phone, address, url}.
	 */
	public Map<String, String[]> parseBrokerList(Document d) {
		return parseContacts(d, "realtor");
	}

	/**
	 * The text of the first {@code <message>}, "" when there is none, null for a null document.
	 */
	public String getMessage(Document d) {
		if (d == null)
			return null;
		NodeList l = d.getElementsByTagName("message");
		return (l.getLength() > 0) ? l.item(0).getTextContent() : "";
	}

	private Map<String, String[]> parseContacts(Document d, String tag) {
		// A LinkedHashMap keeps reply order; a second contact with the same name replaces the
		// first one's value but keeps the first one's position.
		Map<String, String[]> rval = new LinkedHashMap<String, String[]>();
		// A null document gives an empty map.
		NodeList l = (d != null) ? d.getElementsByTagName(tag) : null;
		for (int i = 0; l != null && i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			String name = text(e, "name");
			// Missing fields stay null inside the array, and a contact with no name is stored
			// under the null key.
			rval.put(name, new String[] { name, text(e, "phone"), text(e, "address"), text(e, "url") });
		}
		return rval;
	}

	private Property readProperty(Element e, String propId, boolean complete) {
		// The place fields are read first, and the property's own fields follow.
		Property p = new Property(complete);
		readPlace(p, e);
		String id = text(e, "propId");
		// Example: with propId P1 in the element the id is P1 whatever was passed; without a
		// propId the passed id is used, which is "" for search and comps rows.
		p.setId(id != null ? id : propId);
		p.setUnit(text(e, "unit"));
		// price is read here as well as by readPlace's setPrice.
		p.setBasicInfo(text(e, "beds"), text(e, "fullBaths"), text(e, "halfBaths"), text(e, "price"));
		p.setCompDisplay(text(e, "compName"));
		p.setInfoDisplayName(text(e, "infoName"));
		// Remarks are stored under the fixed heading Property Description, and only when the reply
		// has them.
		if (text(e, "remarks") != null)
			p.setPropertyDescription("Property Description", text(e, "remarks"));
		List<String[]> details = new ArrayList<String[]>();
		// Each category becomes one array, title first and then its lines: Heating with the line
		// Gas gives {Heating, Gas}; a missing title is "" and a category with no lines gives a
		// one-element array.
		for (Element cat : elements(child(e, "details"), "category")) {
			List<Element> lines = elements(cat, "line");
			String[] c = new String[lines.size() + 1];
			c[0] = orEmpty(text(cat, "title"));
			for (int i = 0; i < lines.size(); i++)
				c[i + 1] = lines.get(i).getTextContent();
			details.add(c);
		}
		p.setPropDetails(details);
		// keyValues entries are added in reply order, with missing parts as empty strings.
		for (Element pair : elements(child(e, "keyValues"), "entry"))
			p.addKeyValue(orEmpty(text(pair, "key")), orEmpty(text(pair, "value")));
		// A missing or unreadable propertyData block sets null.
		p.setPropertyData(readXml(PropertyData.class, child(e, "propertyData")));
		return p;
	}

	private void readPlace(AbstractPlace p, Element e) {
		// Missing address parts become empty strings, while most fields below pass null straight
		// to their setters.
		p.setAddress(orEmpty(text(e, "street")), orEmpty(text(e, "city")),
				orEmpty(text(e, "state")), orEmpty(text(e, "zip")));
		// A missing or unparsable coordinate becomes 0.0.
		p.setPlaceCoordinates(toDouble(text(e, "lat")), toDouble(text(e, "lon")));
		p.setPrice(text(e, "price"));
		// description, mapIcon and disclaimerLogo are set only when present, so their earlier
		// values survive a missing element.
		if (text(e, "description") != null)
			p.setDescription(text(e, "description"));
		p.setDistance(text(e, "distance"));
		p.setListingOffice(text(e, "listingOffice"));
		p.setCallNumber(text(e, "phone"));
		p.setThumbnail(text(e, "thumbnail"));
		if (text(e, "mapIcon") != null)
			p.setMapIcon(text(e, "mapIcon"));
		p.setDisclaimer(text(e, "disclaimer"));
		if (text(e, "disclaimerLogo") != null)
			p.setDisclaimerLogo(text(e, "disclaimerLogo"));
		// Follows the same rule as sortable: only the text true, in any letter case, gives true.
		p.setShowDisclaimerInSearch(Boolean.parseBoolean(text(e, "showDisclaimer")));
		// Images keep reply order.
		for (Element img : elements(child(e, "images"), "image"))
			p.addImage(img.getTextContent());
		// Each SXML block that is missing or unreadable sets null.
		p.setDisplayAttr(readXml(DisplayAttributes.class, child(e, "displayAttributes")));
		p.setShortIndicators(readXml(Indicators.class, child(e, "shortIndicators")));
		p.setLongIndicators(readXml(Indicators.class, child(e, "longIndicators")));
		p.setBrand(readBrand(child(e, "brinfo")));
	}

	private BrandingInformation readBrand(Element e) {
		// A null element gives null without logging, because readXml returns before any parsing.
		BrandingInfo info = readXml(BrandingInfo.class, e);
		// The BrandingInformation constructor may throw on a bad block; that is logged and treated
		// as no brand.
		try {
			return (info != null) ? new BrandingInformation(info) : null;
		} catch (Exception ex) {
			CrashReporter.Log("DataParser: bad brinfo " + CrashReporter.getStackTrace(ex));
			return null;
		}
	}

	/**
	 * Reads a DOM element with Simple XML (root name ignored, unknown elements skipped); null when
	 * absent or unreadable.
	 */
	private <T> T readXml(Class<T> type, Node n) {
		if (n == null)
			return null;
		try {
			// Persister reads text, so the DOM node is written back to a string first, and a new
			// Transformer is made for each call.
			StringWriter out = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Without the declaration the string holds only the element's markup.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(n), new StreamResult(out));
			// The false turns off strict mode, so elements the class does not declare are skipped
			// rather than failing the read.
			return _persister.read(type, out.toString(), false);
		} catch (Exception ex) {
			// Any transform or parse failure ends here and gives null, which callers treat as a
			// missing block.
			CrashReporter.Log("DataParser: cannot read " + type.getSimpleName() + " "
					+ CrashReporter.getStackTrace(ex));
			return null;
		}
	}

	/** The first child element with the given name, or null. */
	private static Element child(Node parent, String name) {
		List<Element> l = elements(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The child elements with the given name (any name when null), in document order. */
	private static List<Element> elements(Node parent, String name) {
		List<Element> rval = new ArrayList<Element>();
		if (parent != null) {
			// Only direct children are walked, and text, comment and other non-element nodes are
			// skipped.
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || name.equals(n.getNodeName())))
					rval.add((Element) n);
			}
		}
		return rval;
	}

	private static String text(Node parent, String name) {
		Element e = child(parent, name);
		// getTextContent joins the text of all descendants, so an element with children gives
		// their text run together.
		return (e != null) ? e.getTextContent() : null;
	}

	private static String orEmpty(String s) {
		return (s != null) ? s : "";
	}

	private static int toInt(String s) {
		try {
			// A null string throws on trim and ends as 0, as does "abc"; " 12 " gives 12.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static double toDouble(String s) {
		try {
			// A null or unparsable string gives 0.0; " 38.9 " gives 38.9.
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
