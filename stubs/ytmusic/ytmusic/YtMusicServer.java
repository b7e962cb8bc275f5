/*
 * Stand-in for YouTube Music (not the real service): a small HTTP server on this machine that
 * answers the NewPipe extractor stand-in from a catalogue file (stubs/ytmusic/catalogue.json).
 *   GET /search?q=WORDS&filter=music_songs|music_albums|music_artists|music_playlists&page=N
 *   GET /playlist?id=ALBUM_OR_PLAYLIST_ID&page=N
 *   GET /watch?v=SONG_ID
 * Lists come in pages of PAGE items with the path of the next page; an unknown id is a 404.
 * Run alone with: main [port] (default 8765); the TV start and the tests call start(0).
 */
package ytmusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class YtMusicServer {
    static final int PAGE = 4;
    static final String MUSIC = "https://music.youtube.com/";
    final JSONObject catalogue;
    final HttpServer http;

    private YtMusicServer(JSONObject catalogue, int port) throws IOException {
        this.catalogue = catalogue;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port (0 picks a free one), reading the catalogue from the working folder. */
    public static YtMusicServer start(int port) throws IOException, JSONException {
        String file = System.getProperty("ytmusic.catalogue", "stubs/ytmusic/catalogue.json");
        return new YtMusicServer(new JSONObject(Files.readString(Paths.get(file))), port);
    }

    public String address() { return "http://localhost:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8765).address());
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        JSONObject answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/search": answer = search(query); break;
                case "/playlist": answer = playlist(query); break;
                case "/watch": answer = watch(query.getOrDefault("v", "")); break;
                default: answer = null;
            }
        } catch (JSONException | RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{\"error\":\"not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    JSONObject search(Map<String, String> query) throws JSONException {
        String filter = query.getOrDefault("filter", "");
        String kind = filter.equals("music_songs") ? "songs" : filter.equals("music_albums") ? "albums"
                : filter.equals("music_artists") ? "artists" : filter.equals("music_playlists") ? "playlists" : null;
        if (kind == null) return null;
        Set<String> wanted = new HashSet<>(words(query.getOrDefault("q", "")));
        wanted.remove("");
        // Every item that shares a word with the query, the ones sharing most words first.
        List<JSONObject> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            int score = 0;
            for (String word : words(item.getString("name") + " " + item.optString("artist") + " " + item.optString("owner")))
                if (wanted.contains(word)) score++;
            if (score == 0) continue;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            found.add(at, item);
            scores.add(at, score);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject item : found) rows.add(kind.equals("songs") ? song(item) : kind.equals("artists") ? artist(item) : collection(item));
        return page(rows, query, "/search?q=" + encode(query.getOrDefault("q", "")) + "&filter=" + filter);
    }

    JSONObject playlist(Map<String, String> query) throws JSONException {
        String id = query.getOrDefault("id", "");
        for (String kind : new String[]{"albums", "playlists"}) {
            JSONArray all = catalogue.getJSONArray(kind);
            for (int i = 0; i < all.length(); i++) {
                JSONObject list = all.getJSONObject(i);
                if (!list.getString("id").equals(id)) continue;
                List<JSONObject> rows = new ArrayList<>();
                JSONArray tracks = list.getJSONArray("tracks");
                for (int t = 0; t < tracks.length(); t++) rows.add(song(find("songs", tracks.getString(t))));
                return page(rows, query, "/playlist?id=" + encode(id)).put("name", list.getString("name"))
                        .put("uploader", list.optString("artist", list.optString("owner")))
                        .put("thumbnails", new JSONArray().put(list.getString("cover")));
            }
        }
        return null;
    }

    /** Audio streams of several bitrates at addresses made from the id, and one that is no URL. */
    JSONObject watch(String id) throws JSONException {
        if (find("songs", id) == null) return null;
        JSONArray audio = new JSONArray();
        for (int bitrate : new int[]{48_000, 160_000, 128_000})
            audio.put(new JSONObject().put("isUrl", true).put("bitrate", bitrate)
                    .put("content", "https://audio.music.stub/" + id + "/" + bitrate / 1000 + ".m4a"));
        audio.put(new JSONObject().put("isUrl", false).put("bitrate", 320_000)
                .put("content", "<MPD><BaseURL>" + id + "</BaseURL></MPD>"));
        return new JSONObject().put("audio", audio);
    }

    JSONObject find(String kind, String id) throws JSONException {
        JSONArray all = catalogue.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    JSONObject page(List<JSONObject> rows, Map<String, String> query, String path) throws JSONException {
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        JSONObject out = new JSONObject().put("items", new JSONArray(rows.subList(
                Math.min(rows.size(), page * PAGE), Math.min(rows.size(), (page + 1) * PAGE))));
        if ((page + 1) * PAGE < rows.size()) out.put("next", path + "&page=" + (page + 1));
        return out;
    }

    static JSONObject song(JSONObject s) throws JSONException {
        return new JSONObject().put("type", "stream").put("url", MUSIC + "watch?v=" + s.getString("id"))
                .put("name", s.getString("name")).put("uploader", s.getString("artist"))
                .put("duration", s.getLong("duration")).put("thumbnails", new JSONArray().put(s.getString("cover")));
    }

    static JSONObject collection(JSONObject a) throws JSONException {
        String id = a.getString("id");
        return new JSONObject().put("type", "playlist")
                .put("url", MUSIC + (id.startsWith("MPRE") ? "browse/" + id : "playlist?list=" + id))
                .put("name", a.getString("name")).put("uploader", a.optString("artist", a.optString("owner")))
                .put("thumbnails", new JSONArray().put(a.getString("cover")));
    }

    static JSONObject artist(JSONObject a) throws JSONException {
        return new JSONObject().put("type", "channel").put("url", MUSIC + "channel/" + a.getString("id"))
                .put("name", a.getString("name")).put("thumbnails", new JSONArray().put(a.getString("cover")));
    }

    static List<String> words(String text) {
        return Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
    }

    static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
}
