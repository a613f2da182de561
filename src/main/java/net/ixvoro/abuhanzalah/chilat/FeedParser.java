/*
 * Walks the XML events once, filling the feed Entry until an item opens and that item's own Entry
 * until it closes; a closed item is kept only when its enclosure type begins with audio/.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an RSS podcast feed. The feed is an {@link Entry} (title, description, link) whose items
 * are its episodes that carry an audio enclosure (title, description, enclosure URL, MIME type).
 */
final class FeedParser {
    Entry parse(InputStream in) throws IOException {
        Entry feed = new Entry(this, (byte) 0);
        Entry current = feed;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        current = new Entry(this, (byte) 0);
                    } else if ("title".equals(tag)) {
                        current.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        current.description = parser.nextText();
                    } else if ("link".equals(tag) && current == feed) {
                        feed.url = parser.nextText();
                    } else if ("enclosure".equals(tag)) {
                        current.url = parser.getAttributeValue(null, "url");
                        current.mimeType = parser.getAttributeValue(null, "type");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // The test is case-sensitive: "audio/mpeg" is kept, while "video/mp4",
                    // "Audio/MPEG" or no type at all drop the item.
                    if (current.mimeType != null && current.mimeType.startsWith("audio/")) {
                        feed.items.add(current);
                    }
                    current = feed;
                }
            }
        } catch (XmlPullParserException e) {
            // XML errors are rethrown as IOException, so callers handle one failure type.
            throw new IOException(e);
        }
        return feed;
    }
}
