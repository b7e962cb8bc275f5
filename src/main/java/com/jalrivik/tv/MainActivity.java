/*
 * Full-screen activity that builds a repository and a music screen at creation, then lets that
 * screen draw itself. It offers small layout helpers that screens use to rebuild the content view.
 * It forwards pause, resume and destroy to hooks the current screen installs.
 */
package com.jalrivik.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class MainActivity extends Activity {

    MusicScreen music;
    Repository repo;
    FrameLayout root;
    LinearLayout body;
    /**
     * Installed by the active screen; leaveScreen runs on both pause and destroy, so one screen
     * can see it twice.
     */
    Runnable leaveScreen;
    Runnable resumeScreen;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Set before any content view exists, so every page built later is already full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        repo = new Repository(this);
        music = new MusicScreen(this);
        music.show();
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Discards any earlier root and body and installs a fresh full-size frame with a vertical
     * body, so callers must refill body after each call; the title and credits arguments do not
     * affect the layout built here.
     */
    void page(String title, boolean credits) {
        root = new FrameLayout(this);
        root.setBackgroundColor(DisneyUi.BACKGROUND);
        body = column();
        root.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
    }

    void home(boolean exit) {
        finish();
    }

    void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override protected void onPause() {
        // The screen's leave hook runs before the framework's own pause handling.
        if (leaveScreen != null) leaveScreen.run();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // The resume hook runs only after the framework has finished resuming the activity.
        if (resumeScreen != null) resumeScreen.run();
    }

    @Override protected void onDestroy() {
        if (leaveScreen != null) leaveScreen.run();
        super.onDestroy();
    }
}
