/*
 * Shows news titles from an RSS feed in a list, opens a tapped entry's link through any activity
 * that handles ACTION_VIEW, and starts MediaPlayerActivity from the sounds button. onCreate reads
 * the feed address from default shared preferences under "rss_url", falling back to a string
 * resource, and hands it to RssAsyncTask with this activity as the callback. The task reports back
 * through the IAsyncTask methods onLoadFinished and onConnectionInternet. When the activity is
 * truly finishing, it stops the shared player kept by MusicPlayerHelper.
 */
package com.norvimex.guideforcsgo.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvimex.guideforcsgo.R;
import com.norvimex.guideforcsgo.interfaces.IAsyncTask;
import com.norvimex.guideforcsgo.mediaplayer.MusicPlayerHelper;
import com.norvimex.guideforcsgo.models.rss.RSSEntry;
import com.norvimex.guideforcsgo.utils.RssAsyncTask;

import java.util.List;

/**
 * The launcher screen: the news feed, and the way to the sounds.
 */
public class MainActivity extends Activity implements IAsyncTask, View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ListView newsList;
    private TextView newsEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.buttonSounds).setOnClickListener(this);
        newsList = (ListView) findViewById(R.id.newsList);
        newsEmpty = (TextView) findViewById(R.id.newsEmpty);
        // The empty view shows whenever the list has no adapter or an empty one, so its text
        // stands in for the news until entries arrive and carries the no_internet message after a
        // failure.
        newsList.setEmptyView(newsEmpty);
        newsList.setOnItemClickListener(this);
        // Tests set this preference key through Launch.start to point the screen at a local feed.
        String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("rss_url", getString(R.string.rss_url));
        new RssAsyncTask(url, this, this).execute();
    }

    @Override
    public void onLoadFinished(List<RSSEntry> objectList) {
        // simple_list_item_1 displays each entry's toString, which is its title; an empty result
        // keeps the empty view visible.
        newsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, objectList));
    }

    @Override
    public void onConnectionInternet() {
        newsEmpty.setText(R.string.no_internet);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RSSEntry entry = (RSSEntry) parent.getItemAtPosition(position);
        // The link is parsed as stored; an entry without a link tag keeps its initial empty
        // string.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getLink())));
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, MediaPlayerActivity.class));
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates a real exit from a destroy caused by a configuration change, so
        // rotating the launcher does not stop the music. The null check covers the case where the
        // sounds screen was never opened.
        if (isFinishing() && MusicPlayerHelper.getMusicPlayer() != null) {
            MusicPlayerHelper.stopMusicPlayer();
        }
        super.onDestroy();
    }
}
