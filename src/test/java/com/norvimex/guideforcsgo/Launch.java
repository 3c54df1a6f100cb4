/*
 * start writes the feed address under the same preference key MainActivity reads, then runs the
 * activity through setup so onCreate launches the feed task. Because the feed loads
 * asynchronously, start polls: each round sleeps 50 ms and idles the main looper to deliver posted
 * results. Polling stops once the list has an adapter, once the empty view's text has moved away
 * from the loading string, or after 200 rounds, about 10 seconds of sleep. launch prints the app
 * name, the sounds button text in brackets, and then each entry title or the empty view's message.
 */
package com.norvimex.guideforcsgo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvimex.guideforcsgo.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: `mvn -q test -Dtest=Launch -Drss.url=...` builds the
 * launcher screen against the given feed and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Builds MainActivity against the feed at url (when not null) and waits until it has loaded. */
    public static ActivityController<MainActivity> start(String url) throws InterruptedException {
        if (url != null) {
            // This must happen before buildActivity, since onCreate reads the key only once.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("rss_url", url).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String loading = activity.getString(R.string.loading);
        TextView empty = (TextView) activity.findViewById(R.id.newsEmpty);
        ListView list = (ListView) activity.findViewById(R.id.newsList);
        // A change of the empty view's text away from the loading string signals that the failure
        // callback ran without an adapter being set.
        for (int i = 0; i < 200 && list.getAdapter() == null
                && loading.contentEquals(empty.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    @Test
    public void launch() throws InterruptedException {
        // A missing rss.url property leaves the preference unset, so the address comes from the
        // string resource.
        MainActivity activity = start(System.getProperty("rss.url")).get();
        System.out.println(activity.getString(R.string.app_name));
        System.out.println("[" + ((TextView) activity.findViewById(R.id.buttonSounds)).getText() + "]");
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.newsList)).getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            System.out.println(((TextView) activity.findViewById(R.id.newsEmpty)).getText());
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("- " + adapter.getItem(i));
        }
    }
}
