/*
 * Defines the track and album value types the library caches, each parsed from JSON and written
 * back in a matching shape. Track parsing is lenient: absent or "null" fields fall back to
 * defaults, duration and number are clamped, and a track whose id fails the 11-character format is
 * marked unavailable. Album.full is strict: it checks that the id list, declared count and items
 * agree, then reorders the parsed items to follow the id list, throwing IOException otherwise.
 */
package com.jalrivik.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicModels {
  /**
   * One cap shared by cached and pinned tracks, tracks per playlist or album, and items parsed
   * from one array.
   */
  static final int MAX_TRACKS = 1000;

  private MusicModels() {}

  static boolean trackId(String value) {
    // matches tests the whole string, so exactly 11 letters, digits, underscores or hyphens pass.
    return value != null && value.matches("[A-Za-z0-9_-]{11}");
  }

  static boolean albumId(String value) {
    // One of three prefixes followed by 4 to 150 id characters; "PL" with 4 more characters
    // passes, with 3 it fails.
    return value != null && value.matches("(?:MPRE|OLAK5uy_|PL)[A-Za-z0-9_-]{4,150}");
  }

  static String string(JSONObject object, String key, String fallback) {
    String value = object.optString(key, fallback);
    // Maps the literal text "null", which a JSON null can come back as, to the fallback; a real
    // string "null" is replaced too.
    return value.equals("null") ? fallback : value;
  }

  static List<Track> tracks(JSONArray source) {
    List<Track> out = new ArrayList<>();
    if (source == null) return out;
    // Only the first 1000 positions are read, and non-object entries are skipped, so the result
    // can be shorter.
    for (int i = 0; i < Math.min(source.length(), MAX_TRACKS); i++) {
      JSONObject item = source.optJSONObject(i);
      if (item != null) out.add(Track.parse(item));
    }
    return out;
  }

  static final class Track {
    final String id;
    final String name;
    final String artist;
    final String cover;
    final String albumId;
    final String albumName;
    final long duration;
    final boolean unavailable;
    final int number;

    Track(String id, String name, String artist, String cover, String albumId,
        String albumName, long duration, boolean unavailable, int number) {
      this.id = id;
      this.name = name;
      this.artist = artist;
      this.cover = cover;
      this.albumId = albumId;
      this.albumName = albumName;
      // Clamped into 0..86400, so -5 becomes 0 and 90000 becomes 86400.
      this.duration = Math.max(0, Math.min(duration, 86400));
      // An empty or malformed id always marks the track unavailable, whatever the input flag says.
      this.unavailable = unavailable || !trackId(id);
      this.number = Math.max(0, number);
    }

    static Track parse(JSONObject item) {
      JSONObject album = item.optJSONObject("album");
      return new Track(string(item, "id", ""), string(item, "name", "Sem título"),
          string(item, "artist", "Artista não informado"), string(item, "cover", ""),
          album == null ? "" : string(album, "id", ""),
          album == null ? "" : string(album, "name", ""), item.optLong("duration", 0),
          item.optBoolean("unavailable", false), item.optInt("trackNumber", 0));
    }

    JSONObject json() {
      try {
        // Uses the keys parse reads, with number stored as "trackNumber" and the album nested as
        // an object.
        return new JSONObject().put("id", id).put("name", name).put("artist", artist)
            .put("cover", cover).put("duration", duration)
            .put("unavailable", unavailable).put("trackNumber", number)
            .put("album", new JSONObject().put("id", albumId).put("name", albumName));
      } catch (JSONException exception) {
        throw new IllegalStateException(exception);
      }
    }
  }

  static final class Album {
    final String id;
    final String name;
    final String artist;
    final String cover;
    final String year;
    final boolean loaded;
    final List<Track> tracks;

    Album(JSONObject metadata, boolean loaded, List<Track> tracks) {
      id = string(metadata, "id", "");
      name = string(metadata, "name", "Álbum");
      artist = string(metadata, "artist", "Artista não informado");
      cover = string(metadata, "cover", "");
      year = string(metadata, "year", "");
      this.loaded = loaded;
      // A copy of the given list is stored, so later changes to the caller's list don't reach the
      // album.
      this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    static Album summary(JSONObject metadata) {
      return new Album(metadata, false, Collections.emptyList());
    }

    static Album full(JSONObject payload) throws IOException {
      JSONObject metadata = payload.optJSONObject("album");
      JSONArray items = payload.optJSONArray("items"),
          ids = metadata == null ? null : metadata.optJSONArray("trackIds");
      // Rejects the payload unless the id is valid, it is marked loaded, and trackCount, trackIds
      // and items all give the same length from 1 to 1000.
      if (metadata == null || !albumId(metadata.optString("id"))
          || !metadata.optBoolean("loaded") || ids == null || items == null
          || ids.length() == 0 || ids.length() > MAX_TRACKS
          || metadata.optInt("trackCount", -1) != ids.length()
          || items.length() != ids.length())
        throw new IOException("Álbum incompleto ou indisponível.");
      // Non-object items are skipped while parsing, leaving fewer tracks, so a later id lookup
      // fails.
      List<Track> unsorted = tracks(items), ordered = new ArrayList<>();
      for (int i = 0; i < ids.length(); i++) {
        String id = ids.optString(i, "");
        int match = -1;
        for (int j = 0; j < unsorted.size(); j++)
          if (unsorted.get(j).id.equals(id)) {
            match = j;
            break;
          }
        if (match < 0 || id.isEmpty())
          throw new IOException("A sequência do álbum está incompleta.");
        // Removing the match means a repeated id in trackIds needs its own matching item; with ids
        // [a, b] and items [b, a] the result is [a, b].
        ordered.add(unsorted.remove(match));
      }
      return new Album(metadata, true, ordered);
    }

    JSONObject json() {
      try {
        JSONArray itemRows = new JSONArray(), ids = new JSONArray();
        for (Track track : tracks) {
          itemRows.put(track.json());
          ids.put(track.id);
        }
        // trackCount and trackIds come from the stored tracks, so a summary album writes a count
        // of 0 and an empty id list.
        JSONObject metadata = new JSONObject().put("id", id).put("name", name)
            .put("artist", artist).put("cover", cover).put("year", year)
            .put("loaded", loaded).put("trackCount", tracks.size())
            .put("trackIds", ids);
        return new JSONObject().put("album", metadata).put("items", itemRows);
      } catch (JSONException exception) {
        throw new IllegalStateException(exception);
      }
    }
  }
}
