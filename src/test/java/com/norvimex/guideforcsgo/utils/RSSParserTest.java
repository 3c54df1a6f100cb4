/*
 * Checks that only children of item become entries, that text is trimmed, that tag order within an
 * item does not matter and that CDATA content is taken literally. It then checks that a document
 * cut off partway makes parse throw a SAXException.
 */
package com.norvimex.guideforcsgo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvimex.guideforcsgo.models.rss.RSSEntry;

import org.junit.Test;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;

public class RSSParserTest {

    @Test
    public void readsItemsOnlyAndRejectsMalformedFeeds() throws Exception {
        // The description element between title and link must not leak its text into either field.
        List<RSSEntry> entries = new RSSParser().parse(new InputSource(new StringReader(
                "<rss><channel><title>Channel</title><link>http://127.0.0.1/</link>"
                        + "<item><title> One </title><description>x</description>"
                        + "<link>http://127.0.0.1/1</link></item>"
                        + "<item><link>http://127.0.0.1/2</link><title><![CDATA[Two & more]]></title></item>"
                        + "</channel></rss>")));
        assertEquals(2, entries.size());
        assertEquals("One", entries.get(0).getTitle());
        assertEquals("http://127.0.0.1/1", entries.get(0).getLink());
        assertEquals("Two & more", entries.get(1).getTitle());
        assertEquals("http://127.0.0.1/2", entries.get(1).getLink());

        try {
            new RSSParser().parse(new InputSource(new StringReader("<html><body>Not a feed")));
            fail("malformed input must throw");
        } catch (org.xml.sax.SAXException expected) {
            // RssAsyncTask turns this into onConnectionInternet.
        }
    }
}
