/*
 * Both fields start as empty strings, so an item that lacks a title or link never yields null, and
 * toString gives the title to list adapters.
 */
package com.norvimex.guideforcsgo.models.rss;

/**
 * One item of an RSS feed.
 */
public class RSSEntry {

    private String title = "";
    private String link = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return title;
    }
}
