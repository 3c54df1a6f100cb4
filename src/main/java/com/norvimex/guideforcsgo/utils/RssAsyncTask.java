/*
 * Downloads an RSS feed off the UI thread, parses it into entries and reports back through a
 * callback. doInBackground opens the URL stream and parses it, storing any exception in a field
 * instead of throwing. onPostExecute then reads that field to choose between delivering the list
 * and signalling a connection problem.
 */
package com.norvimex.guideforcsgo.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.norvimex.guideforcsgo.interfaces.IAsyncTask;
import com.norvimex.guideforcsgo.models.rss.RSSEntry;

import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

public class RssAsyncTask extends AsyncTask<Void, Void, List<RSSEntry>> {

    /**
     * Carries a background-thread failure over to onPostExecute.
     */
    private Exception exception = null;
    private String urlStr;
    private URL url;
    private IAsyncTask asyncTask;
    private RSSParser parser;
    private Context context;

    public RssAsyncTask(String url, IAsyncTask asyncTask, Context context){
        this.urlStr = url;
        this.asyncTask = asyncTask;
        this.context = context;
    }

    public RssAsyncTask(){

    }

    @Override
    protected List<RSSEntry> doInBackground(Void... params) {
        List<RSSEntry> result = null;
        try {
            parser = new RSSParser();
            url = new URL(urlStr);
            result = parser.parse(new InputSource(url.openStream()));
        } catch (Exception e) {
            exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<RSSEntry> rssEntryList) {
        // Any exception counts as a connection failure, including parse errors.
        if (exception == null){
            asyncTask.onLoadFinished(rssEntryList);
        }else{
            asyncTask.onConnectionInternet();
        }
    }
}
