/*
 * Stand-in for the NewPipe extractor (not the real library): keeps the Downloader that the app
 * installs and sends every request of this stand-in through it to the YouTube Music stand-in
 * server, whose base URL is the system property youtube.stub.
 */
package org.schabi.newpipe.extractor;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class NewPipe {
    public static final String DEFAULT_BASE = "http://localhost:8765";
    private static Downloader downloader;

    private NewPipe() {}

    public static void init(Downloader d) { downloader = d; }

    public static String base() { return System.getProperty("youtube.stub", DEFAULT_BASE); }

    public static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    /** Fetches a path (or a full URL) of the stand-in server and parses its JSON answer. */
    public static JSONObject get(String path) throws Exception {
        String url = path.startsWith("http") ? path : base() + path;
        Response response = downloader.execute(new Request("GET", url, Collections.emptyMap(), null));
        if (response.responseCode() != 200)
            throw new Exception("HTTP " + response.responseCode() + " " + url);
        return new JSONObject(response.responseBody());
    }

    /** The id that a music.youtube.com URL names: its list or v parameter, else its last segment. */
    public static String id(String url) {
        for (String key : new String[]{"list=", "v="}) {
            int at = url.indexOf("?" + key);
            if (at >= 0) return url.substring(at + key.length() + 1).split("&")[0];
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
