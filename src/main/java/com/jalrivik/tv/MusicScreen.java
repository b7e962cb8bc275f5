/*
 * The app's main screen: a top bar of pages (discover, search, queue, library, playlists, exit),
 * the page itself in a scroll view, and a bar of player controls. Every MusicApi and discovery
 * call runs on a worker thread under a MusicApi.Scope kept per kind of load; a newer load of the
 * same kind, a page change or the screen's end cancels it, and a result whose scope is no longer
 * the current one is dropped on the UI thread. MusicState holds the queue and MusicLibrary the
 * saved items; both are written to the repository's preferences whenever the screen is left.
 */
package com.jalrivik.tv;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Page;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The fields below live for the whole screen; api, discovery, library and state are set only in
 * show, and only when the config is available. The leave hook is installed after them, so leave
 * never sees them unset.
 */
final class MusicScreen {
    /**
     * All four sections share this one query, so the home rows differ only by the kind of item
     * each asks for.
     */
    static final String MIX = "samba rock forró mpb";
    /**
     * The array order is the order of rows on the discover page. Each row's load is keyed
     * "discover" plus its kind, so two sections with the same kind would cancel each other's
     * loads.
     */
    static final MusicDiscoveryProvider.Section[] SECTIONS = {
            new MusicDiscoveryProvider.Section("Músicas para você", "song", MIX),
            new MusicDiscoveryProvider.Section("Álbuns", "album", MIX),
            new MusicDiscoveryProvider.Section("Artistas", "artist", MIX),
            new MusicDiscoveryProvider.Section("Playlists", "playlist", MIX)};

    /**
     * Work done off the UI thread. It receives the scope created for its load so the call can be
     * cancelled, and any Exception it throws becomes the load's result.
     */
    interface Job<T> { T run(MusicApi.Scope scope) throws Exception; }

    /**
     * Runs on the UI thread with the job's value, and only while that load is still the current
     * one of its kind.
     */
    interface Done<T> { void accept(T value); }

    final MainActivity activity;
    final MusicConfig config;
    /**
     * Bound to the main looper; load posts every result through it so views are only touched on
     * the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by shuffle and every advance call, so one generator drives all random choices of the
     * queue.
     */
    final Random random = new Random();
    /** The scope of the load in flight for each kind; removed when its result is delivered. */
    final Map<String, MusicApi.Scope> scopes = new HashMap<>();
    MusicApi api;
    MusicDiscoveryProvider discovery;
    MusicLibrary library;
    MusicState state;
    /**
     * The MediaPlayer of the track being played, or null. Each listener compares its player
     * against this field to ignore callbacks from a player already released or replaced.
     */
    MediaPlayer player;
    /**
     * resumed is set by the resume hook and cleared by leave. Once destroyed is true, load drops
     * every pending result and the liveness supplier given to MusicApi reports false.
     */
    boolean resumed, destroyed;
    /** Rebuilds the page on show; pages that change call it again to show the change. */
    Runnable current;
    /**
     * The index of the highlighted top-bar button, or -1 for pages outside the bar. play rebuilds
     * the page when this is 2, the queue.
     */
    int tab;
    /** The place among the focusable controls that rebuild gives the focus back to, or -1. */
    int refocus = -1;
    TextView nowPlaying;
    Button tabButton, toggle, shuffle, repeat;
    /**
     * Kept across page changes so returning to search reruns the last text; artist items on the
     * home page also set it before opening search.
     */
    String query = "";

    MusicScreen(MainActivity activity) {
        this.activity = activity;
        // Only the config is built here; nothing is loaded until show.
        config = new MusicConfig(activity.repo.config, activity.repo.panelBase, BuildConfig.DEBUG);
    }

    void show() {
        // Without a usable config the screen shows only the problem text and an exit button. It
        // returns before any hook or field is set, so leave is never installed.
        if (!config.available()) {
            activity.page("Música", false);
            activity.body.setPadding(px(40), px(40), px(40), px(40));
            activity.body.addView(DisneyUi.text(activity, config.problem, 18));
            Button exit = DisneyUi.button(activity, "Sair", "back", true, () -> activity.home(true));
            activity.body.addView(exit, new LinearLayout.LayoutParams(WRAP_CONTENT, px(36)));
            exit.requestFocus();
            return;
        }
        // The supplier lets MusicApi ask whether the screen is still alive; it turns false once
        // leave marks the destroy.
        api = new MusicApi(config, null, activity.repo.panelBase, () -> !destroyed);
        discovery = new YtMusicDiscoveryProvider(api);
        String saved = activity.repo.prefs.getString(key(), "");
        JSONObject root;
        // An empty save starts a fresh library. Unparsable JSON also falls back to an empty
        // object, so the screen opens with nothing saved instead of failing.
        try { root = saved.isEmpty() ? new JSONObject() : new JSONObject(saved); }
        catch (Exception e) { root = new JSONObject(); }
        library = new MusicLibrary(root);
        // The queue comes from the playback part of the library, the same part leave writes back.
        state = MusicState.restore(library.playback);
        activity.leaveScreen = this::leave;
        activity.resumeScreen = () -> resumed = true;
        // Opening through open sets current, which rebuild later reruns.
        open(this::discover);
    }

    /**
     * The preference key is derived from both the panel base and the session, so each pair keeps
     * its own library.
     */
    String key() { return MusicLibrary.key(activity.repo.panelBase, activity.repo.session); }

    int px(float dp) { return DisneyUi.px(activity, dp); }

    /** Runs on pause and again on destroy: a call with no resume since the last one is the destroy. */
    void leave() {
        // The position is read only while playing. A paused track already had its position saved
        // when it was paused.
        if (player != null && "playing".equals(state.status)) state.position = player.getCurrentPosition();
        library.playback = state.json();
        // The library is saved on every call, pause included, not only on destroy.
        activity.repo.prefs.edit().putString(key(), library.json().toString()).apply();
        // Example: resume sets resumed, pause calls leave, which clears it and returns; the
        // destroy that follows finds it false and tears down.
        if (resumed) {
            resumed = false;
            return;
        }
        destroyed = true;
        // Every pending load is cancelled, play included, and the map is cleared, so any result
        // still posted fails the check in load.
        for (MusicApi.Scope scope : scopes.values()) scope.cancel();
        scopes.clear();
        release();
        api.close();
    }

    // ---- loads ----

    <T> void load(String kind, TextView status, Job<T> job, Done<T> done) {
        // Only one load per kind runs at a time; starting a new one cancels the older one of the
        // same kind.
        MusicApi.Scope old = scopes.remove(kind);
        if (old != null) old.cancel();
        // The fresh scope is created with 30_000L.
        MusicApi.Scope scope = new MusicApi.Scope(30_000L);
        scopes.put(kind, scope);
        if (status != null) status.setText("Carregando…");
        new Thread(() -> {
            Object result;
            // Any Exception from the job is carried to the UI thread as the value itself, and told
            // apart there with instanceof.
            try { result = job.run(scope); } catch (Exception e) { result = e; }
            Object value = result;
            ui.post(() -> {
                // Scopes are compared by identity. If a newer load of this kind replaced the
                // entry, or open or leave removed it, the result is dropped. Example: pressing the
                // next arrow twice drops the first page's late result.
                if (destroyed || scopes.get(kind) != scope) return;
                // Removing the entry marks the kind as idle; rebuild uses this to see whether a
                // search is still loading.
                scopes.remove(kind);
                if (value instanceof Exception) {
                    String message = ((Exception) value).getMessage();
                    // Only an IOException with a message is shown as is; any other exception, or
                    // one without a message, gets the generic text.
                    if (!(value instanceof IOException) || message == null)
                        message = "Não foi possível consultar a música. Tente novamente.";
                    // A failed stream lookup also leaves the player in the error state, so the
                    // player bar shows the message.
                    if (kind.equals("play")) {
                        state.pause();
                        state.status = "error";
                        state.error = message;
                        refreshPlayer();
                    }
                    if (status != null) status.setText(message);
                    activity.message(message);
                } else {
                    if (status != null) status.setText("");
                    @SuppressWarnings("unchecked") T typed = (T) value;
                    done.accept(typed);
                    // rebuild skipped restoring focus while the search was loading, so it is done
                    // here once the results exist.
                    if (kind.equals("search")) restoreFocus();
                }
            });
        }, "music-" + kind).start();
    }

    // ---- frame ----

    /** Shows a page: cancels the loads of the page left, then builds the new one. */
    void open(Runnable page) {
        // The keys are copied because entries are removed while looping. The play load is kept so
        // playback survives a page change.
        for (String kind : new ArrayList<>(scopes.keySet())) {
            if (!kind.equals("play")) scopes.remove(kind).cancel();
        }
        // current is set before the page runs, so a page that replaces current, as openAlbum does,
        // keeps its own value.
        current = page;
        page.run();
    }

    /**
     * Builds the current page again and puts the focus back on the control at the same place; the
     * search page loads its results again, so there the focus comes back once they show.
     */
    void rebuild() {
        View focused = activity.root == null ? null : activity.root.findFocus();
        // The focus is saved as a position among the root's forward focusables; a view that is not
        // found gives -1, which restoreFocus ignores.
        refocus = focused == null ? -1 : activity.root.getFocusables(View.FOCUS_FORWARD).indexOf(focused);
        current.run();
        // While a search is loading, the restore waits for load to deliver the results.
        if (!scopes.containsKey("search")) restoreFocus();
    }

    void restoreFocus() {
        List<View> now = activity.root.getFocusables(View.FOCUS_FORWARD);
        // The position is clamped to the last control. Example: position 12 with only 10 controls
        // left focuses index 9.
        if (refocus >= 0 && !now.isEmpty()) now.get(Math.min(refocus, now.size() - 1)).requestFocus();
        refocus = -1;
    }

    /** Lays out the top bar, a scrolling content column and the player bar; returns the column. */
    LinearLayout frame(String title, String icon, int tab) {
        activity.page(title, false);
        this.tab = tab;
        LinearLayout body = activity.body;
        body.setPadding(px(24), px(12), px(24), px(12));
        LinearLayout bar = activity.row();
        // Labels and actions are parallel arrays whose indexes match the tab numbers used by the
        // pages; index 5 leaves to the home screen instead of opening a page.
        String[] names = {"Início", "Buscar", "Fila", "Biblioteca", "Playlists", "Sair"};
        Runnable[] pages = {() -> open(this::discover), () -> open(this::search), () -> open(this::queue),
                () -> open(this::libraryPage), () -> open(this::playlists), () -> activity.home(true)};
        // Reset so a page with tab -1 highlights nothing and leaves no stale button to focus.
        tabButton = null;
        for (int i = 0; i < names.length; i++) {
            Button b = DisneyUi.button(activity, names[i], null, false, pages[i]);
            b.setBackground(DisneyUi.navigation(activity, i == tab));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, px(32));
            params.rightMargin = px(6);
            bar.addView(b, params);
            if (i == tab) tabButton = b;
        }
        body.addView(bar);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = activity.column();
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all the height left between the top bar and
        // the player bar.
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        content.addView(CinemaStyle.heading(activity, title, icon, CinemaStyle.CYAN));
        // The player bar is built anew on each frame, replacing nowPlaying and the buttons, so
        // refreshPlayer must fill them right after.
        body.addView(playerBar());
        refreshPlayer();
        if (tabButton != null) tabButton.requestFocus();
        return content;
    }

    LinearLayout playerBar() {
        LinearLayout bar = activity.row();
        bar.setBackground(DisneyUi.box(activity, DisneyUi.SURFACE, 0, 8));
        bar.setPadding(px(10), px(6), px(10), px(6));
        nowPlaying = DisneyUi.text(activity, "", 13);
        nowPlaying.setSingleLine(true);
        nowPlaying.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(nowPlaying, new LinearLayout.LayoutParams(0, px(30), 1));
        toggle = DisneyUi.button(activity, "Tocar", "play", true, this::togglePlay);
        shuffle = DisneyUi.button(activity, "", "swap", false, () -> {
            state.setShuffle(!state.shuffle, random);
            refreshPlayer();
        });
        repeat = DisneyUi.button(activity, "", "refresh", false, () -> {
            // Repeat cycles through 0, 1 and 2. refreshPlayer names REPEAT_ALL and REPEAT_ONE, and
            // shows any other value as off.
            state.repeat = (state.repeat + 1) % 3;
            refreshPlayer();
        });
        Button[] controls = {DisneyUi.button(activity, "Anterior", "previous", false, () -> skip(-1)), toggle,
                DisneyUi.button(activity, "Próxima", "next", false, () -> skip(1)), shuffle, repeat};
        for (Button b : controls) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, px(30));
            params.leftMargin = px(6);
            bar.addView(b, params);
        }
        return bar;
    }

    void refreshPlayer() {
        // Before the first frame there are no player views to update.
        if (nowPlaying == null) return;
        MusicModels.Track t = state.current();
        // An unknown status shows as an empty string; the error state shows the stored error text.
        String status = state.status.equals("playing") ? "Tocando" : state.status.equals("loading") ? "Carregando…"
                : state.status.equals("error") ? state.error : state.status.equals("paused") ? "Pausado" : "";
        nowPlaying.setText(t == null ? "Nada tocando" : t.name + " — " + t.artist + " · " + status);
        // The label follows wantsPlayback rather than status, so while a stream is still loading
        // the button already offers Pausar.
        toggle.setText(state.wantsPlayback ? "Pausar" : "Tocar");
        shuffle.setText(state.shuffle ? "Aleatório: sim" : "Aleatório: não");
        repeat.setText(state.repeat == MusicState.REPEAT_ALL ? "Repetir: todas"
                : state.repeat == MusicState.REPEAT_ONE ? "Repetir: uma" : "Repetir: não");
    }

    TextView line(LinearLayout parent, String text, float size) {
        TextView view = DisneyUi.text(activity, text, size);
        view.setTextColor(DisneyUi.MUTED);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    Button add(LinearLayout row, String label, Runnable action) {
        Button b = DisneyUi.button(activity, label, null, false, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, px(28));
        params.leftMargin = px(6);
        row.addView(b, params);
        return b;
    }

    /**
     * A library change may refuse with IllegalArgumentException, whose message is shown. The page
     * is rebuilt either way so the button labels match the library.
     */
    void guard(Runnable change) {
        try {
            change.run();
        } catch (IllegalArgumentException refused) {
            activity.message(refused.getMessage());
        }
        rebuild();
    }

    /**
     * Minutes are not split into hours: 185 gives "3:05", 3725 gives "62:05".
     */
    static String time(long seconds) { return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60); }

    /** One track with its actions: play from this list, queue, favorite, save, add to a playlist. */
    LinearLayout trackRow(LinearLayout parent, MusicModels.Track t, String prefix, Runnable play) {
        LinearLayout row = activity.row();
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView label = DisneyUi.text(activity, prefix + t.name + " — " + t.artist + " (" + time(t.duration) + ")", 14);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(label, new LinearLayout.LayoutParams(0, px(32), 1));
        add(row, "Tocar", play);
        add(row, "+ Fila", () -> {
            state.enqueue(t);
            activity.message("Adicionada à fila: " + t.name);
            refreshPlayer();
        });
        // The favorite and saved labels are computed when the row is built, which is why these go
        // through guard and its rebuild.
        add(row, library.favoriteIds.contains(t.id) ? "Desfavoritar" : "Favoritar", () -> guard(() -> library.toggleFavorite(t)));
        add(row, library.savedTrackIds.contains(t.id) ? "Remover dos salvos" : "Salvar", () -> guard(() -> library.toggleSaved(t)));
        // The playlist picker replaces the view and returns to the page that was current.
        add(row, "+ Playlist", () -> pickPlaylist(t));
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, px(36)));
        return row;
    }

    void tracks(LinearLayout parent, List<MusicModels.Track> tracks, boolean numbered) {
        for (int i = 0; i < tracks.size(); i++) {
            // The index is copied per iteration so each row plays the whole list from its own
            // position.
            int at = i;
            trackRow(parent, tracks.get(i), numbered ? tracks.get(i).number + ". " : "", () -> playList(tracks, at));
        }
    }

    // ---- player ----

    void playList(List<MusicModels.Track> tracks, int i) {
        // The track is played only when select reports a change to play.
        if (state.select(tracks, i)) play();
    }

    /** Starts the current track: a ticket from begin, the best stream from prepare, then MediaPlayer. */
    void play() {
        MusicModels.Track t = state.current();
        if (t == null) return;
        // The old player is released before the new ticket, so its late callbacks fail the player
        // check.
        release();
        long ticket = state.begin();
        refreshPlayer();
        // On the queue page the rows carry the playing marker, so they are rebuilt at once.
        if (tab == 2) rebuild();
        // The stream lookup runs as the play load. A newer play cancels it, and open leaves it
        // running.
        load("play", null, scope -> api.prepare(t.id, true, scope), url -> {
            // A URL that arrives after another track has begun is dropped by the ticket check.
            if (!state.accepts(ticket)) return;
            MediaPlayer p = new MediaPlayer();
            // The field is set before preparing so every listener below can tell whether its
            // player is still current.
            player = p;
            p.setOnPreparedListener(mp -> {
                if (player != mp || !state.accepts(ticket)) return;
                // A saved position resumes the track where it was paused.
                if (state.position > 0) mp.seekTo((int) state.position);
                mp.start();
                state.status = "playing";
                // History records a track only once it actually starts.
                library.record(t);
                refreshPlayer();
            });
            p.setOnCompletionListener(mp -> {
                if (player != mp) return;
                // At the end of a track advance picks the next one. When it refuses, the player
                // stops and the position returns to 0 so the next play starts from the beginning.
                if (state.advance(1, true, random)) {
                    play();
                } else {
                    release();
                    state.pause();
                    state.position = 0;
                    refreshPlayer();
                }
            });
            p.setOnErrorListener((mp, what, extra) -> {
                if (player == mp) failPlayback();
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener as well.
                return true;
            });
            try {
                // A data source that fails synchronously is handled the same way as an
                // asynchronous error.
                p.setDataSource(url.toString());
                p.prepareAsync();
            } catch (IOException | RuntimeException e) {
                failPlayback();
            }
        });
    }

    void failPlayback() {
        release();
        state.pause();
        state.status = "error";
        state.error = MusicApi.Failure.message(0, "");
        refreshPlayer();
        activity.message(state.error);
    }

    void release() {
        if (player == null) return;
        player.release();
        player = null;
    }

    void togglePlay() {
        if (state.wantsPlayback) {
            // The position is saved so the next play seeks back to it.
            if (player != null && state.status.equals("playing")) state.position = player.getCurrentPosition();
            release();
            state.pause();
            refreshPlayer();
        } else {
            play();
        }
    }

    void skip(int direction) {
        if (state.advance(direction, false, random)) play();
    }

    // ---- pages ----

    void discover() {
        LinearLayout content = frame("Início", "home", 0);
        // Each section gets its own cursors, status, arrows and load kind, so the rows load and
        // page independently.
        for (int i = 0; i < SECTIONS.length; i++) {
            MusicDiscoveryProvider.Section section = SECTIONS[i];
            List<Page> cursors = new ArrayList<>();
            // A stack of cursors whose top is the page shown; the null entry is the first page.
            // Example: two presses of the next arrow give [null, p2, p3] and "página 3", and back
            // pops to [null, p2].
            cursors.add(null);
            LinearLayout items = activity.row();
            LinearLayout info = activity.row();
            TextView status = DisneyUi.text(activity, "", 12);
            // One-element arrays act as mutable holders the lambdas can share; fetch refers to
            // itself through its holder.
            Page[] next = {null};
            Runnable[] fetch = new Runnable[1];
            fetch[0] = () -> load("discover" + section.kind, status,
                    scope -> discovery.fetch(section, cursors.get(cursors.size() - 1), scope), result -> {
                        // The next cursor is saved for the forward arrow.
                        next[0] = result.next;
                        fill(section, items, result);
                        info.removeAllViews();
                        TextView mark = DisneyUi.text(activity, "", 12);
                        BrandIcon.youtube(mark);
                        info.addView(mark);
                        // Formatted in the device's default time zone; only the hour, minutes and
                        // seconds are shown.
                        String when = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(result.time));
                        line(info, "  " + result.source + " · atualizado às " + when + " · página " + cursors.size(), 12);
                    });
            Button previous = CinemaStyle.arrow(activity, false, () -> {
                // On the first page the back arrow does nothing.
                if (cursors.size() < 2) return;
                cursors.remove(cursors.size() - 1);
                fetch[0].run();
            });
            Button following = CinemaStyle.arrow(activity, true, () -> {
                // Paging forward stops when the last result gave no valid next cursor.
                if (!Page.isValid(next[0])) return;
                cursors.add(next[0]);
                fetch[0].run();
            });
            content.addView(CinemaStyle.heading(activity, section.title, "explore", CinemaStyle.CYAN, previous, following));
            content.addView(items, new LinearLayout.LayoutParams(MATCH_PARENT, px(40)));
            content.addView(status);
            content.addView(info);
            fetch[0].run();
        }
    }

    void fill(MusicDiscoveryProvider.Section section, LinearLayout row, MusicDiscoveryProvider.Result result) {
        row.removeAllViews();
        List<MusicModels.Track> songs = new ArrayList<>();
        // The songs are collected first, so picking a song queues every song of the row and starts
        // at the one picked.
        for (MusicDiscoveryProvider.Item item : result.items) if (item.track != null) songs.add(item.track);
        for (MusicDiscoveryProvider.Item item : result.items) {
            String label = item.subtitle.isEmpty() ? item.title : item.title + " · " + item.subtitle;
            Runnable action = item.track != null ? () -> playList(songs, songs.indexOf(item.track))
                    : item.album != null ? () -> openAlbum(item.album.id)
                    : () -> { query = item.title; open(this::search); };
            Button b = DisneyUi.button(activity, label, null, false, action);
            b.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, px(34), 1);
            params.rightMargin = px(6);
            row.addView(b, params);
        }
        if (result.items.isEmpty()) line(row, "Nada encontrado.", 13);
    }

    void search() {
        LinearLayout content = frame("Buscar", "search", 1);
        LinearLayout row = activity.row();
        EditText field = new EditText(activity);
        field.setHint("Buscar músicas e álbuns");
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setTextColor(DisneyUi.WHITE);
        field.setHintTextColor(DisneyUi.MUTED);
        field.setText(query);
        row.addView(field, new LinearLayout.LayoutParams(0, px(40), 1));
        LinearLayout results = activity.column();
        Button submit = add(row, "Buscar", () -> {});
        // The click listener set here replaces the button's empty action and searches with the
        // field's text at the moment of the click.
        submit.setOnClickListener(v -> runSearch(field.getText().toString(), results));
        LoginKeyboardController.installSearch(field, tabButton, submit, submit);
        content.addView(row);
        content.addView(results);
        field.requestFocus();
        // Coming back to the search page runs the saved query again.
        if (!query.isEmpty()) runSearch(query, results);
    }

    void runSearch(String text, LinearLayout results) {
        // Saved first, so the text survives page changes even if the load fails.
        query = text;
        results.removeAllViews();
        TextView status = line(results, "", 14);
        LinearLayout songs = activity.column();
        LinearLayout albums = activity.column();
        results.addView(songs);
        results.addView(albums);
        // Album results start only after the song search succeeds, each time with a fresh cursor
        // stack.
        load("search", status, scope -> api.searchSongs(text, scope), found -> {
            songs.addView(CinemaStyle.heading(activity, "Músicas", "audio", CinemaStyle.CYAN));
            tracks(songs, found, false);
            if (found.isEmpty()) line(songs, "Nenhuma música encontrada.", 14);
            List<Page> cursors = new ArrayList<>();
            cursors.add(null);
            albumsPage(text, cursors, albums);
        });
    }

    /** Shows a page of album results; the arrows page on with the next cursor or back to the last one. */
    void albumsPage(String text, List<Page> cursors, LinearLayout albums) {
        // Albums load under their own kind, so paging them leaves the song results alone; a newer
        // album page cancels the older one.
        load("albums", null, scope -> api.albumsPage(text, cursors.get(cursors.size() - 1), scope), page -> {
            albums.removeAllViews();
            Button previous = CinemaStyle.arrow(activity, false, () -> {
                if (cursors.size() < 2) return;
                cursors.remove(cursors.size() - 1);
                albumsPage(text, cursors, albums);
            });
            Button following = CinemaStyle.arrow(activity, true, () -> {
                // The next cursor is captured from the page just shown.
                if (!Page.isValid(page.next)) return;
                cursors.add(page.next);
                albumsPage(text, cursors, albums);
            });
            albums.addView(CinemaStyle.heading(activity, "Álbuns · página " + cursors.size(), "layers",
                    CinemaStyle.CYAN, previous, following));
            for (MusicModels.Album album : page.albums) albumRow(albums, album);
            if (page.albums.isEmpty()) line(albums, "Nenhum álbum encontrado.", 14);
        });
    }

    void albumRow(LinearLayout parent, MusicModels.Album album) {
        LinearLayout row = activity.row();
        row.addView(DisneyUi.text(activity, album.name + " — " + album.artist, 14), new LinearLayout.LayoutParams(0, px(32), 1));
        add(row, "Abrir", () -> openAlbum(album.id));
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, px(36)));
    }

    void openAlbum(String id) {
        // The page first shows only a loading line. Once the album arrives, current is switched to
        // showAlbum, so later rebuilds redraw it without fetching again.
        open(() -> {
            LinearLayout content = frame("Álbum", "layers", -1);
            TextView status = line(content, "", 14);
            load("album", status, scope -> api.album(id, scope), album -> {
                current = () -> showAlbum(album);
                showAlbum(album);
            });
        });
    }

    void showAlbum(MusicModels.Album album) {
        LinearLayout content = frame(album.name, "layers", -1);
        line(content, album.artist + " · " + album.tracks.size() + " faixas", 14);
        LinearLayout actions = activity.row();
        Button all = add(actions, "Tocar tudo", () -> playList(album.tracks, 0));
        add(actions, library.savedAlbumIds.contains(album.id) ? "Remover álbum" : "Salvar álbum",
                () -> guard(() -> library.toggleAlbum(album)));
        content.addView(actions);
        tracks(content, album.tracks, true);
        // Focus starts on Tocar tudo, moving it off the top bar that frame focused.
        all.requestFocus();
    }

    void queue() {
        LinearLayout content = frame("Fila", "layers", 2);
        LinearLayout actions = activity.row();
        add(actions, "Limpar fila", () -> {
            state.clear();
            // The player is released after the queue is cleared, so nothing keeps sounding from a
            // removed track.
            release();
            rebuild();
        });
        content.addView(actions);
        if (state.queue.isEmpty()) line(content, "A fila está vazia.", 14);
        // Rows follow the play order, which may be shuffled, while at is the queue index. Example:
        // order [2, 0, 1] with index 0 makes the second row "▶ 2. ".
        for (int place = 0; place < state.order.size(); place++) {
            int at = state.order.get(place);
            LinearLayout row = trackRow(content, state.queue.get(at), (at == state.index ? "▶ " : "") + (place + 1) + ". ", () -> {
                state.index = at;
                state.position = 0;
                play();
            });
            add(row, "Subir", () -> { state.moveInOrder(at, -1); rebuild(); });
            add(row, "Descer", () -> { state.moveInOrder(at, 1); rebuild(); });
            add(row, "Remover", () -> {
                state.remove(at);
                // The player is released only if removing the track also ended the wish to play.
                if (!state.wantsPlayback) release();
                refreshPlayer();
                rebuild();
            });
        }
    }

    void libraryPage() {
        LinearLayout content = frame("Biblioteca", "bookmark", 3);
        MusicModels.Track playing = state.current();
        if (playing != null) {
            content.addView(CinemaStyle.heading(activity, "Tocando agora", "play", CinemaStyle.CYAN));
            // Plays the current track again without selecting, so it resumes at the saved
            // position.
            trackRow(content, playing, "", this::play);
        }
        content.addView(CinemaStyle.heading(activity, "Favoritas", "heart", CinemaStyle.CYAN));
        list(content, library.favorites());
        content.addView(CinemaStyle.heading(activity, "Músicas salvas", "bookmark", CinemaStyle.CYAN));
        list(content, library.saved());
        content.addView(CinemaStyle.heading(activity, "Álbuns salvos", "layers", CinemaStyle.CYAN));
        for (String id : library.savedAlbumIds) {
            MusicModels.Album album = library.albums.get(id);
            // Ids with no stored album are skipped, yet the empty text below checks the ids, so it
            // can be missing while no rows show.
            if (album != null) albumRow(content, album);
        }
        if (library.savedAlbumIds.isEmpty()) line(content, "Nenhum item.", 14);
        Button clear = DisneyUi.button(activity, "Limpar histórico", "trash", false, () -> {
            library.clearHistory();
            rebuild();
        });
        content.addView(CinemaStyle.heading(activity, "Histórico", "clock", CinemaStyle.CYAN));
        LinearLayout actions = activity.row();
        actions.addView(clear, new LinearLayout.LayoutParams(WRAP_CONTENT, px(28)));
        content.addView(actions);
        list(content, library.history());
    }

    void list(LinearLayout content, List<MusicModels.Track> tracks) {
        tracks(content, tracks, false);
        if (tracks.isEmpty()) line(content, "Nenhum item.", 14);
    }

    void playlists() {
        LinearLayout content = frame("Playlists", "grid", 4);
        LinearLayout row = activity.row();
        EditText name = new EditText(activity);
        name.setHint("Nome da playlist");
        name.setSingleLine(true);
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        name.setTextColor(DisneyUi.WHITE);
        name.setHintTextColor(DisneyUi.MUTED);
        row.addView(name, new LinearLayout.LayoutParams(0, px(40), 1));
        // Create reads the name field; a refused name is reported by guard.
        Button create = add(row, "Criar", () -> guard(() -> library.createPlaylist(name.getText().toString())));
        LoginKeyboardController.installSearch(name, tabButton, create, create);
        content.addView(row);
        for (MusicLibrary.Playlist list : library.playlists.values()) {
            LinearLayout item = activity.row();
            item.addView(DisneyUi.text(activity, list.name + " (" + list.ids.size() + ")", 14), new LinearLayout.LayoutParams(0, px(32), 1));
            add(item, "Abrir", () -> open(() -> playlist(list.id)));
            // Renaming takes its new name from the same field used for creating.
            add(item, "Renomear", () -> guard(() -> library.renamePlaylist(list.id, name.getText().toString())));
            add(item, "Excluir", () -> guard(() -> library.deletePlaylist(list.id)));
            content.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, px(36)));
        }
        if (library.playlists.isEmpty()) line(content, "Nenhuma playlist.", 14);
    }

    void playlist(String id) {
        MusicLibrary.Playlist list = library.playlists.get(id);
        // When the playlist no longer exists, the list of playlists is shown instead.
        if (list == null) {
            open(this::playlists);
            return;
        }
        LinearLayout content = frame(list.name, "grid", 4);
        // The tracks are read when the page is built; Tocar playlist plays that list.
        List<MusicModels.Track> tracks = library.playlistTracks(id);
        LinearLayout actions = activity.row();
        add(actions, "Tocar playlist", () -> playList(tracks, 0));
        content.addView(actions);
        for (int i = 0; i < tracks.size(); i++) {
            MusicModels.Track t = tracks.get(i);
            int at = i;
            add(trackRow(content, t, (i + 1) + ". ", () -> playList(tracks, at)), "Remover da playlist",
                    () -> guard(() -> library.removeFromPlaylist(id, t.id)));
        }
        if (tracks.isEmpty()) line(content, "Nenhum item.", 14);
    }

    void pickPlaylist(MusicModels.Track track) {
        // The page to go back to is taken before frame, and current is not changed here, so a
        // rebuild still redraws the calling page.
        Runnable back = current;
        LinearLayout content = frame("Adicionar a playlist", "plus", -1);
        line(content, track.name + " — " + track.artist, 14);
        for (MusicLibrary.Playlist list : library.playlists.values()) {
            LinearLayout row = activity.row();
            add(row, list.name, () -> {
                try {
                    library.addToPlaylist(list.id, track);
                    activity.message("Adicionada a " + list.name);
                } catch (IllegalArgumentException refused) {
                    activity.message(refused.getMessage());
                }
                // The calling page is reopened whether the add worked or was refused.
                open(back);
            });
            content.addView(row);
        }
        if (library.playlists.isEmpty()) line(content, "Crie uma playlist na página Playlists.", 14);
        LinearLayout actions = activity.row();
        add(actions, "Voltar", () -> open(back));
        content.addView(actions);
        // Voltar is added before this, so the content always has at least one focusable; the first
        // playlist button, or Voltar when there are none, gets the focus.
        content.getFocusables(View.FOCUS_FORWARD).get(0).requestFocus();
    }
}
