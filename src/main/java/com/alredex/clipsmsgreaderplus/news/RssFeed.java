/*
 * Downloads an RSS document over HTTP and collects the title, link and description of each item
 * into a static list shared by every instance. fetch opens a GET connection to the constructor's
 * URL, builds a pull parser without namespace handling and passes it to parse. parse clears the
 * list, checks that the root element is rss and calls parseItem at each item start tag. parseItem
 * reads the child elements through the parseTitle, parseLink and parseDescription helpers and
 * readText. Static accessors read the list by position, and loaded becomes true once a parse
 * finishes.
 */
package com.alredex.clipsmsgreaderplus.news;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeed {

	/**
	 * An inner, non-static class, so creating one needs an enclosing RssFeed; its three strings
	 * are fixed at construction.
	 */
	public class RssItem {
		private final String title;
		private final String link;
		private final String description;

		public RssItem(String title, String link, String description) {
			this.title = title;
			this.link = link;
			this.description = description;
		}

		public String getTitle() {
			return title;
		}

		public String getLink() {
			return link;
		}

		public String getDescription() {
			return description;
		}
	}

	public static int maxItems = 4;

	private String url = null;

	/**
	 * Declared volatile so that another thread polling the flag sees the write made by the
	 * fetching thread. It is set only after a full parse and is never reset here.
	 */
	public volatile boolean loaded = false;

	public RssFeed() {
	}

	public RssFeed(String url) {
		this.url = url;
	}

	private XmlPullParserFactory parserFactory;

	// We don't use XML namespaces
	private final String namespace = null;

	/**
	 * A single list shared by all instances and not synchronized; each parse empties it and
	 * refills it.
	 */
	private static List<RssItem> items = new ArrayList<RssItem>();

	private static RssItem currentItem = null;

	/**
	 * Also overwrites the static title field. A position outside 0 to size-1 throws
	 * IndexOutOfBoundsException.
	 */
	public static String getTitleAt(int position) {
		title = items.get(position).getTitle();
		return title;
	}

	/**
	 * Html.fromHtml decodes tags and entities, and toString drops the styling, leaving plain text;
	 * null is returned unchanged.
	 */
	private String stripHtml(String html) {
		if (html != null) {
			return Html.fromHtml(html).toString();
		}

		return html;
	}

	public static List<RssItem> getItems() {

		return items;
	}

	/**
	 * @return the number of fetched items, -1 if the list is null.
	 */
	public static int getItemCount() {

		if (items != null) {
			return items.size();
		}

		return -1;

	}

	public static String getDescriptionAt(int position) {
		description = items.get(position).getDescription();
		return description;
	}

	private static int selectedIndex = 0;

	/**
	 * Starts with the parser on an item's start tag and reads events until one of its exit points
	 * is reached. Because the locals are fresh on each call, field values never carry over from
	 * the previous item.
	 */
	private void parseItem(XmlPullParser parser) {

		String title = null, link = null, description = null;

		try {

			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				// getName is null for text events, but name is only used in the tag branches,
				// where it is set.
				String name = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (name.equals("title")) {
						title = parseTitle(parser);
					} else if (name.equals("link")) {
						link = parseLink(parser);
					} else if (name.equals("description")) {
						description = stripHtml(parseDescription(parser));

						// An item is stored only when its description comes after both title and
						// link. For example, title, link, description adds the item and returns at
						// once, while title, description, link stores nothing at the description.
						if(title != null && link != null && description != null){
							RssItem item = new RssItem(title, link, description);
							items.add(item);
							return;
						}

					}
					break;

				case XmlPullParser.END_TAG:
					// An item missing one of the three fields ends at its pubDate end tag; without
					// that tag, the loop reads on into the elements that follow.
					if (name.equals("pubDate")) {
						return;
					}
					break;
				}
				eventType = parser.next();
			}

		}

		catch (XmlPullParserException e) {
			// Errors are printed and swallowed; items already added stay in the list, and parse
			// carries on from the current position.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int getSelectedIndex() {

		return selectedIndex;

	}

	public static int setSelectedIndex(int index) {
		selectedIndex = index;
		return selectedIndex;
	}

	/**
	 * Shared static fields, overwritten by getTitleAt and getDescriptionAt and by parse with the
	 * last text seen. They are separate from the local variables of the same names.
	 */
	private static String title = "title";
	private static String link = "link";
	private static String description = "description";

	private String parseTitle(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// The parser must be on the title start tag, or require throws. readText leaves it on the
		// end tag, which the second require checks.
		parser.require(XmlPullParser.START_TAG, namespace, "title");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "title");
		return title;
	}

	// Processes link tags in the feed.
	private String parseLink(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "link");
		String link = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "link");
		return link;
	}

	// Processes description tags in the feed.
	private String parseDescription(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "description");
		String description = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "description");
		return description;
	}

	// For the tags title, link and description, extracts their text values.
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// If the element has text, nextTag moves the parser to its end tag. For an empty element
		// such as <title></title>, the first next() already lands on the end tag and "" is
		// returned.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	public void parse(XmlPullParser parser) {

		String text = null;

		// Emptied before parsing so the list reflects only this feed. If fetch fails before
		// reaching this call, the earlier items remain.
		items.clear();

		try {
			// nextTag skips the XML declaration and whitespace to reach the root start tag. A root
			// other than rss throws; the exception is caught below, and loaded stays false.
			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, null, "rss");

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				switch (eventType) {
				// Holds the most recent text event, including whitespace between tags. Elements
				// outside items, such as the channel's own title, reach the end-tag branch below
				// with this text.
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;

				case XmlPullParser.START_TAG:
					// Called at an item's start tag, so every item, the first included, is read.
					if (tagName.equals("item")) {
						parseItem(parser);
					}
					break;

				case XmlPullParser.END_TAG:
					if (tagName.equals("title")) {
						title = text;
					} else if (tagName.equals("link")) {
						link = text;
					} else if (tagName.equals("description")) {
						description = text;
					}
					break;

				default:

					break;
				}
				eventType = parser.next();
			}
			loaded = true;
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public void fetch() {

		try {
			URL rssUrl = new URL(this.url);

			// setup HTTP stream opener
			HttpURLConnection urlConnection = (HttpURLConnection) rssUrl
					.openConnection();
			// Times out after 10 s when reading and 15 s when connecting. A timeout throws into
			// the catch below, leaving items as they were.
			urlConnection.setReadTimeout(10000 /* milliseconds */);
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			// This call blocks on network I/O, so fetch has to run off Android's main thread.
			InputStream in = urlConnection.getInputStream();

			parserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the XML declaration or the stream.
			parser.setInput(in, null);

			parse(parser);

			in.close();

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
