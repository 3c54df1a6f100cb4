/*
 * Checks the launcher screen against a real local HTTP server and against a refused connection.
 * The first test serves a two-item feed from the JDK's built-in HttpServer. It checks the rows,
 * then that tapping a row starts ACTION_VIEW on that entry's link and that the sounds button
 * starts MediaPlayerActivity. The second test checks that a failed fetch leaves the list without
 * an adapter and puts the no_internet message in the empty view.
 */
package com.norvimex.guideforcsgo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norvimex.guideforcsgo.Launch;
import com.norvimex.guideforcsgo.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFeedAndOpensEntriesAndSounds() throws Exception {
        byte[] feed = ("<rss><channel><title>News</title>"
                + "<item><title>First</title><link>http://127.0.0.1/first</link></item>"
                + "<item><title>Second</title><link>http://127.0.0.1/second</link></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // Sending the exact byte length gives the client a fixed-length body; close ends the
            // exchange.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Launch.start(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/feed").get();
            ListView list = (ListView) activity.findViewById(R.id.newsList);
            // Two rows, not three, because the channel title sits outside any item.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("First", list.getAdapter().getItem(0).toString());
            assertEquals("Second", list.getAdapter().getItem(1).toString());

            // The click on row 1 goes through MainActivity.onItemClick, and getNextStartedActivity
            // returns the intent Robolectric recorded in place of starting it.
            shadowOf(list).performItemClick(1);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://127.0.0.1/second", opened.getDataString());

            activity.findViewById(R.id.buttonSounds).performClick();
            assertEquals(MediaPlayerActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void saysSoWhenTheFeedCannotBeHad() throws Exception {
        // Binding port 0 and then closing the socket yields a port that was just free, so
        // connecting to it is expected to be refused and the fetch fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        MainActivity activity = Launch.start("http://127.0.0.1:" + port + "/feed").get();
        assertEquals(null, ((ListView) activity.findViewById(R.id.newsList)).getAdapter());
        assertEquals(activity.getString(R.string.no_internet),
                ((TextView) activity.findViewById(R.id.newsEmpty)).getText().toString());
    }
}
