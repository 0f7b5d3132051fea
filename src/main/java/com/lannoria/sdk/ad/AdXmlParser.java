/*
 * Turns the ad config XML into a list of Entry objects with a pull parser, walking it top-down.
 * readAds loops over the children of <ads>, and readEntry loops over each <entry>, using readText
 * and readAction for its fields and skip for anything unrecognised. Each read method starts on its
 * element's START_TAG and returns with the parser on that element's END_TAG, which lets the loops
 * call next() and stop at their own closing tag. require and the id check throw
 * XmlPullParserException on an unexpected element or a non-numeric id.
 */
package com.lannoria.sdk.ad;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the ad config served at the address AD_CFG_SERVER answers with:
 *
 * <pre>
 * &lt;ads&gt;
 *   &lt;entry id="1" type="download"&gt;
 *     &lt;title&gt;..&lt;/title&gt;&lt;summary&gt;..&lt;/summary&gt;&lt;tips&gt;..&lt;/tips&gt;
 *     &lt;icon&gt;http://../icon.png&lt;/icon&gt;&lt;logo&gt;http://../logo.png&lt;/logo&gt;
 *     &lt;action name="下载" type="browser" uri="http://.."/&gt;
 *   &lt;/entry&gt;
 * &lt;/ads&gt;
 * </pre>
 *
 * Entry type "exit" is the exit poster (logo); other types are ad dialogs (icon). Action type is
 * one of apk, browser, webview, redirect. Unknown elements are skipped, missing ones stay null.
 */
public class AdXmlParser {

	/**
	 * Null namespace: with namespace processing off, require and getAttributeValue match by plain
	 * name.
	 */
	private static final String ns = null;

	public static class Entry {
		/**
		 * Stays 0 when the id attribute is missing.
		 */
		public int id;
		public String type;
		public String title;
		public String summary;
		public String tips;
		public String icon;
		public String logo;
		/**
		 * Never null; an entry with no actions keeps an empty list.
		 */
		public List<Action> actions = new ArrayList<Action>();
	}

	public static class Action {
		public String name;
		public String type;
		public String uri;
	}

	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser determine it from the input itself.
		parser.setInput(in, null);
		// Moves past the prolog to the root tag so readAds can require <ads>.
		parser.nextTag();
		return readAds(parser);
	}

	private List<Entry> readAds(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<Entry> entries = new ArrayList<Entry>();

		parser.require(XmlPullParser.START_TAG, ns, "ads");
		// Loops until the END_TAG of <ads>, passing over text and other non-start events between
		// entries.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("entry")) {
				entries.add(readEntry(parser));
			} else {
				skip(parser);
			}
		}
		return entries;
	}

	private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "entry");
		Entry entry = new Entry();
		// The id is optional and is trimmed before parsing, so " 7 " gives 7.
		String id = parser.getAttributeValue(ns, "id");
		if (id != null) {
			try {
				entry.id = Integer.parseInt(id.trim());
			} catch (NumberFormatException e) {
				throw new XmlPullParserException("bad entry id: " + id, parser, e);
			}
		}
		entry.type = parser.getAttributeValue(ns, "type");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("title")) {
				entry.title = readText(parser);
			} else if (name.equals("summary")) {
				entry.summary = readText(parser);
			} else if (name.equals("tips")) {
				entry.tips = readText(parser);
			} else if (name.equals("icon")) {
				entry.icon = readText(parser);
			} else if (name.equals("logo")) {
				entry.logo = readText(parser);
			} else if (name.equals("action")) {
				// Several action elements accumulate in document order.
				entry.actions.add(readAction(parser));
			} else {
				skip(parser);
			}
		}
		return entry;
	}

	private Action readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "action");
		Action action = new Action();
		action.name = parser.getAttributeValue(ns, "name");
		action.type = parser.getAttributeValue(ns, "type");
		action.uri = parser.getAttributeValue(ns, "uri");
		// <action .../> carries no content
		skip(parser);
		return action;
	}

	/**
	 * Returns the trimmed text, so "<title> Hi </title>" gives "Hi", or "" for an empty element
	 * such as <title/>.
	 */
	private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();
		String result = "";
		// When the element holds text, nextTag moves on to its END_TAG; for an empty element
		// next() has already returned the END_TAG.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText().trim();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, ns, name);
		return result;
	}

	// 跳过当前元素及其所有子元素
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// skip must start on a START_TAG; the depth counter then pairs each nested start with its
		// end, so <a><b/></a> ends on </a> with depth 0.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
