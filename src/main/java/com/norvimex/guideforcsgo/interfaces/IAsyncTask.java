/*
 * Callback pair: one receives the loaded list of RSS entries, the other reports an internet
 * connection event.
 */
package com.norvimex.guideforcsgo.interfaces;

import com.norvimex.guideforcsgo.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {

    void onLoadFinished(List<RSSEntry> objectList);

    void onConnectionInternet();
}
