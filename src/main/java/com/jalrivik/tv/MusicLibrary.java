/*
 * Holds one user's music library in memory. It keeps a bounded cache of tracks and albums keyed by
 * id, ordered id sets for favorites, saved tracks and saved albums, a newest-first history list,
 * named playlists and a playback object. The constructor rebuilds all of this from a JSON root,
 * trimming each list to its limit and skipping malformed entries, and json() writes the same keys
 * back out. Mutators first change the id collections, then hand the track or album to remember,
 * which moves it to the newest end of the cache and evicts the oldest entries that are not
 * protected. Tracks named by favorites, saved tracks or any playlist count as pinned, so prune
 * keeps them, and requireSpace refuses new pins once 1000 distinct ids are pinned.
 */
package com.jalrivik.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicLibrary {
  /**
   * Insertion order stands for recency: remember removes and re-puts an entry to move it to the
   * end, and prune evicts from the front.
   */
  final LinkedHashMap<String, MusicModels.Track> tracks = new LinkedHashMap<>();
  final LinkedHashMap<String, MusicModels.Album> albums = new LinkedHashMap<>();
  final LinkedHashSet<String> favoriteIds = new LinkedHashSet<>();
  final LinkedHashSet<String> savedTrackIds = new LinkedHashSet<>();
  final LinkedHashSet<String> savedAlbumIds = new LinkedHashSet<>();
  final LinkedHashMap<String, Playlist> playlists = new LinkedHashMap<>();
  final LinkedList<String> historyIds = new LinkedList<>();
  /**
   * Kept and written back as a whole; no field of it is read here.
   */
  JSONObject playback = new JSONObject();

  MusicLibrary(JSONObject root) {
    for (MusicModels.Track track : MusicModels.tracks(root.optJSONArray("tracks")))
      tracks.put(track.id, track);
    JSONArray releases = root.optJSONArray("albums");
    // Only the first 200 positions are read, and any entry that is not an object, lacks an "album"
    // object or fails Album.full's checks is dropped by the empty catch.
    if (releases != null)
      for (int i = 0; i < Math.min(200, releases.length()); i++)
        try {
          JSONObject entry = releases.getJSONObject(i), album = entry.getJSONObject("album");
          // The inner "loaded" flag selects the strict full form with ordered tracks; the summary
          // form carries no tracks.
          MusicModels.Album parsed = album.optBoolean("loaded") ? MusicModels.Album.full(entry)
              : MusicModels.Album.summary(album);
          albums.put(parsed.id, parsed);
        } catch (Exception ignored) {}
    // readIds looks at only the first max positions, so blank or repeated ids there leave fewer
    // than max ids in the target.
    readIds(root.optJSONArray("favorites"), favoriteIds, MusicModels.MAX_TRACKS);
    readIds(root.optJSONArray("savedTracks"), savedTrackIds, MusicModels.MAX_TRACKS);
    readIds(root.optJSONArray("savedAlbums"), savedAlbumIds, 200);
    readIds(root.optJSONArray("history"), historyIds, 100);
    JSONArray lists = root.optJSONArray("playlists");
    if (lists != null)
      for (int i = 0; i < Math.min(50, lists.length()); i++) {
        JSONObject item = lists.optJSONObject(i);
        if (item == null) continue;
        String id = item.optString("id"), name = item.optString("name").trim();
        if (id.isEmpty() || name.isEmpty()) continue;
        Playlist list = new Playlist(id, name);
        readIds(item.optJSONArray("ids"), list.ids, MusicModels.MAX_TRACKS);
        playlists.put(id, list);
      }
    // The default empty object stays unless "playback" is a JSON object.
    if (root.optJSONObject("playback") != null) playback = root.optJSONObject("playback");
  }

  /**
   * Appends ids in source order, skipping empty ones and ones the target already holds, which
   * keeps lists such as history and playlist ids free of duplicates.
   */
  static void readIds(JSONArray source, Collection<String> target, int max) {
    if (source == null) return;
    for (int i = 0; i < Math.min(max, source.length()); i++) {
      String id = source.optString(i, "");
      if (!id.isEmpty() && !target.contains(id)) target.add(id);
    }
  }

  /** Storage key derived from a SHA-256 digest of the panel and session ids. */
  static String key(String panelId, String sessionId) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest((panelId + "\n" + sessionId).getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder("music_v1_");
      // Masking with 255 turns the signed byte into 0..255, so a byte of -1 prints as "ff"; 32
      // digest bytes give 64 hex characters after the prefix.
      for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 255));
      return out.toString();
    } catch (Exception exception) {
      // Any failure, such as a missing digest algorithm, surfaces as an unchecked exception.
      throw new IllegalStateException(exception);
    }
  }

  void remember(MusicModels.Track track) {
    // Tracks with an empty id are never cached.
    if (track.id.isEmpty()) return;
    // Removing first is needed because put on an existing key keeps its old position in a
    // LinkedHashMap and would not mark the track as recent.
    tracks.remove(track.id);
    tracks.put(track.id, track);
    prune();
  }

  /**
   * Evicts from the oldest end, skipping pinned ids, until the cache is back at MAX_TRACKS; for
   * example, with 1001 tracks and a pinned first track, the second is removed and the loop stops.
   * An evicted id also leaves history.
   */
  void prune() {
    if (tracks.size() <= MusicModels.MAX_TRACKS) return;
    Set<String> pinned = pinned();
    Iterator<String> iterator = tracks.keySet().iterator();
    // The iterator check ends the loop when everything left is pinned, which leaves the cache
    // above the limit.
    while (tracks.size() > MusicModels.MAX_TRACKS && iterator.hasNext()) {
      String id = iterator.next();
      if (!pinned.contains(id)) {
        iterator.remove();
        historyIds.remove(id);
      }
    }
  }

  void remember(MusicModels.Album album) {
    MusicModels.Album existing = albums.get(album.id);
    // A loaded album is never replaced by a summary of itself.
    if (existing != null && existing.loaded && !album.loaded) return;
    // Replacing an existing id keeps its old position, unlike remember for tracks.
    albums.put(album.id, album);
    if (albums.size() > 200) {
      Iterator<String> iterator = albums.keySet().iterator();
      while (albums.size() > 200 && iterator.hasNext()) {
        String id = iterator.next();
        // Saved albums and the album just stored are never evicted.
        if (!savedAlbumIds.contains(id) && !id.equals(album.id)) iterator.remove();
      }
    }
  }

  /**
   * Builds a fresh union on each call, so a track in several lists counts once.
   */
  Set<String> pinned() {
    Set<String> out = new HashSet<>(favoriteIds);
    out.addAll(savedTrackIds);
    for (Playlist playlist : playlists.values()) out.addAll(playlist.ids);
    return out;
  }

  void requireSpace(String trackId) {
    Set<String> current = pinned();
    // Only new distinct pins are limited: pinning an id that some list already holds always
    // passes, even with 1000 pinned.
    if (!current.contains(trackId) && current.size() >= MusicModels.MAX_TRACKS)
      throw new IllegalArgumentException(
          "Sua biblioteca atingiu 1.000 músicas. Remova uma música salva para adicionar outra.");
  }

  void toggleFavorite(MusicModels.Track track) {
    // Space is checked only when adding; removing a favorite always works, and the track is
    // remembered either way.
    if (!favoriteIds.contains(track.id)) requireSpace(track.id);
    toggle(favoriteIds, track.id);
    remember(track);
  }

  void toggleSaved(MusicModels.Track track) {
    if (!savedTrackIds.contains(track.id)) requireSpace(track.id);
    toggle(savedTrackIds, track.id);
    remember(track);
  }

  void toggleAlbum(MusicModels.Album album) {
    // The 200 limit applies to saved album ids, apart from the cache limit in remember.
    if (!savedAlbumIds.contains(album.id)
        && savedAlbumIds.size() >= 200)
      throw new IllegalArgumentException(
          "Limite de 200 álbuns salvos atingido. Remova um álbum para adicionar outro.");
    toggle(savedAlbumIds, album.id);
    remember(album);
  }

  static void toggle(Set<String> ids, String id) {
    // remove returns false when the id was absent, so one call either removes or adds.
    if (!ids.remove(id)) ids.add(id);
  }

  /**
   * Ids with no cached track are skipped, so the result can be shorter than the collection; order
   * follows the collection.
   */
  List<MusicModels.Track> resolve(Collection<String> ids) {
    List<MusicModels.Track> out = new ArrayList<>();
    for (String id : ids) {
      MusicModels.Track track = tracks.get(id);
      if (track != null) out.add(track);
    }
    return out;
  }

  List<MusicModels.Track> favorites() { return resolve(favoriteIds); }
  List<MusicModels.Track> saved() { return resolve(savedTrackIds); }
  List<MusicModels.Track> history() { return resolve(historyIds); }

  void record(MusicModels.Track track) {
    // Removing first moves a replayed track to the front instead of listing it twice; the oldest
    // entries beyond 100 are dropped.
    historyIds.remove(track.id);
    historyIds.addFirst(track.id);
    while (historyIds.size() > 100) historyIds.removeLast();
    remember(track);
  }

  void clearHistory() { historyIds.clear(); }

  String createPlaylist(String rawName) {
    String name = rawName.trim();
    if (name.isEmpty()) throw new IllegalArgumentException("Informe um nome para a playlist.");
    if (playlists.size() >= 50)
      throw new IllegalArgumentException("Limite de 50 playlists atingido.");
    String id = UUID.randomUUID().toString();
    // The trimmed name is cut to its first 100 characters, and the id is a random UUID.
    playlists.put(id, new Playlist(id, name.substring(0, Math.min(name.length(), 100))));
    return id;
  }

  void renamePlaylist(String id, String rawName) {
    Playlist playlist = playlists.get(id);
    // Unknown ids and blank names are ignored without an error.
    if (playlist != null && !rawName.trim().isEmpty())
      playlist.name = rawName.trim().substring(0, Math.min(100, rawName.trim().length()));
  }

  void addToPlaylist(String id, MusicModels.Track track) {
    Playlist playlist = playlists.get(id);
    // Unavailable tracks, including those whose id fails the format check, are silently not added.
    if (playlist == null || track.unavailable) return;
    if (!playlist.ids.contains(track.id)) {
      requireSpace(track.id);
      // The library-wide pin check runs before the per-playlist limit, and a track already in the
      // playlist is not added again but is still remembered.
      if (playlist.ids.size() >= MusicModels.MAX_TRACKS)
        throw new IllegalArgumentException("Limite de 1.000 músicas nesta playlist.");
      playlist.ids.add(track.id);
    }
    remember(track);
  }

  void removeFromPlaylist(String id, String trackId) {
    Playlist playlist = playlists.get(id);
    // The track stays in the cache until prune evicts it.
    if (playlist != null) playlist.ids.remove(trackId);
  }

  void deletePlaylist(String id) { playlists.remove(id); }

  List<MusicModels.Track> playlistTracks(String id) {
    Playlist playlist = playlists.get(id);
    // An unknown playlist id yields an empty list.
    return playlist == null ? Collections.emptyList() : resolve(playlist.ids);
  }

  /**
   * Writes the same keys and entry shapes the constructor reads, including each album's {album,
   * items} form.
   */
  JSONObject json() {
    try {
      JSONArray trackRows = new JSONArray();
      JSONArray albumRows = new JSONArray();
      JSONArray playlistRows = new JSONArray();
      for (MusicModels.Track track : tracks.values()) trackRows.put(track.json());
      for (MusicModels.Album album : albums.values()) albumRows.put(album.json());
      for (Playlist playlist : playlists.values())
        playlistRows.put(new JSONObject().put("id", playlist.id).put("name", playlist.name)
            .put("ids", new JSONArray(playlist.ids)));
      return new JSONObject().put("tracks", trackRows).put("albums", albumRows)
          .put("favorites", new JSONArray(favoriteIds))
          .put("savedTracks", new JSONArray(savedTrackIds))
          .put("savedAlbums", new JSONArray(savedAlbumIds))
          .put("history", new JSONArray(historyIds)).put("playlists", playlistRows)
          .put("playback", playback);
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * A playlist keeps a fixed id, a renamable name and an ordered list of track ids that the add
   * paths keep free of duplicates.
   */
  static final class Playlist {
    final String id;
    final List<String> ids = new ArrayList<>();
    String name;
    Playlist(String id, String name) {
      this.id = id;
      this.name = name;
    }
  }
}
