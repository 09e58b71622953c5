/*
 * Reads a reply's first ad text into an instance and keeps a shared queue, guarded by the class
 * lock, of the instances that carried one.
 */
package com.lorranix.android.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The ad carried by a search reply (the text of its first &lt;ad&gt; element), queued until a
 * screen shows it. Nothing in the app shows ads yet, so only the queue is kept.
 */
public class AdProvider {
	private static final List<AdProvider> _ads = new ArrayList<AdProvider>();
	private String _ad;

	public void parseAd(Document d) {
		// A null document or a reply with no ad element leaves _ad as it was, which is null on a
		// new instance, so pushAd then drops the instance.
		NodeList l = (d != null) ? d.getElementsByTagName("ad") : null;
		if (l != null && l.getLength() > 0)
			_ad = l.item(0).getTextContent();
	}

	/**
	 * Queues the provider only when its reply carried an ad.
	 */
	public static synchronized void pushAd(AdProvider ad) {
		if (ad != null && ad._ad != null)
			_ads.add(ad);
	}

	public static synchronized void cleanAds() {
		_ads.clear();
	}
}
