/*
 * Builds entries from SAX callbacks: startElement opens an entry on each item tag and clears the
 * text buffer, characters appends text, and endElement copies the buffered text into the open
 * entry's title or link, then stores the entry when its item closes. Outside an item, current is
 * null, so channel-level tags fall through the check in endElement.
 */
package com.norvimex.guideforcsgo.utils;

import com.norvimex.guideforcsgo.models.rss.RSSEntry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the title and link of each item of an RSS feed; the channel's own title is not an entry.
 */
public class RSSParser extends DefaultHandler {

    private List<RSSEntry> entries;
    private RSSEntry current;
    private StringBuilder text = new StringBuilder();

    public List<RSSEntry> parse(InputSource source) throws Exception {
        // Each call starts a new result list, and parse errors propagate to the caller as
        // exceptions.
        entries = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(source, this);
        return entries;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("item")) {
            current = new RSSEntry();
        }
        // characters may deliver one element's text in several chunks, so text accumulates until
        // the end tag. Clearing it at every start tag keeps a preceding sibling's text out of the
        // next field.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (current == null) {
            return;
        }
        if (qName.equals("title")) {
            current.setTitle(text.toString().trim());
        } else if (qName.equals("link")) {
            current.setLink(text.toString().trim());
        } else if (qName.equals("item")) {
            entries.add(current);
            current = null;
        }
    }
}
