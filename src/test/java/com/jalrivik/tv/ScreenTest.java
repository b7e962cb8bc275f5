/*
 * Base for the Robolectric screen tests. It keeps one YtMusicServer per test class, made only when
 * none is running and cleared after the class, and sets up a fresh MainActivity before every test.
 * Tests find controls by the text they show, in depth-first order over visible views, and settle
 * after each click until the music screen has no load in flight.
 */
package com.jalrivik.tv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import ytmusic.YtMusicServer;

/** Starts MainActivity against the YouTube Music stand-in and drives it by the texts it shows. */
abstract class ScreenTest {
    static YtMusicServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass public static void server() throws Exception {
        if (server == null) server = YtMusicServer.start(0);
        System.setProperty("youtube.stub", server.address());
    }

    @AfterClass public static void stop() {
        server.stop();
        // Set to null so that the next test class's server() starts a new server instead of
        // reusing a stopped one.
        server = null;
    }

    @Before public void start() {
        // Every media source reports a 180 000 ms duration and no preparation delay, which the
        // playback tests rely on to end a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Runs the UI thread until no load of the screen is in flight. */
    void settle() {
        // Runs up to 1000 rounds of idling the main looper and sleeping 5 ms, giving work on other
        // threads time to post back, before it fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.music.scopes == null || activity.music.scopes.isEmpty()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("loads still running");
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out, null);
        return out;
    }

    static void collect(View view, List<String> out, List<TextView> views) {
        // Views that are not VISIBLE are skipped together with their whole subtree, and empty
        // texts are not collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
            if (views != null) views.add((TextView) view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, views);
    }

    /** The n-th shown view (from 0) with the text, or only starting with it when whole is false. */
    TextView find(String text, int n, boolean whole) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), views);
        for (TextView v : views) {
            String shown = v.getText().toString();
            // n counts down only on matches, because && stops before n-- when the text differs;
            // for example, n = 2 returns the third match.
            if ((whole ? shown.equals(text) : shown.startsWith(text)) && n-- == 0) return v;
        }
        return null;
    }

    /** Clicks the n-th control with the text, then lets the loads finish. */
    void click(String text, int n) {
        TextView view = find(text, n, true);
        // On failure, the message lists every shown text.
        assertNotNull(text + " in " + texts(), view);
        view.performClick();
        settle();
    }

    void click(String text) { click(text, 0); }

    boolean shows(String prefix) { return find(prefix, 0, false) != null; }
}
