/*
 * Holds a private SharedPreferences store, fixed session and panel-base labels, and an in-memory
 * config whose only entry enables music.
 */
package com.jalrivik.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class Repository {
    final SharedPreferences prefs;
    final String session = "music";
    final String panelBase = "local";
    final JSONObject config = new JSONObject();

    Repository(Context c) {
        prefs = c.getSharedPreferences("supernet_music", Context.MODE_PRIVATE);
        try { config.put("music_enabled", "1"); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
