package com.lannoria.sdk.ad;

import java.util.List;

/**
 * Holds the ad list parsed by AdHelper. getList returns the held list itself (null until the
 * config has loaded), so entries AdHelper removes stay removed.
 */
public class AdInfo {

	private static AdInfo sInstance;

	// written by the download thread, read on the UI thread
	private volatile List<AdXmlParser.Entry> list;

	public static synchronized AdInfo getInstance() {
		if (sInstance == null) {
			sInstance = new AdInfo();
		}
		return sInstance;
	}

	public List<AdXmlParser.Entry> getList() {
		return list;
	}

	public void setList(List<AdXmlParser.Entry> list) {
		this.list = list;
	}
}
