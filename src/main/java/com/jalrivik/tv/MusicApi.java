/*
 * Runs music searches, album loads and audio-stream lookups on YouTube through the NewPipe
 * extractor, whose HTTP traffic goes through a downloader installed once for the whole process. A
 * Scope carries a deadline and a cancel flag. nativeCall stores the Scope in a thread-local so the
 * downloader can register each request with it, cap the request at the remaining time and abort it
 * on cancel. Results become Track and Album models, and items whose ids fail the model checks are
 * dropped. Every operation also fails once the API is closed or the session predicate reports
 * false.
 */
package com.jalrivik.tv;

import com.jalrivik.tv.MusicModels.Album;
import com.jalrivik.tv.MusicModels.Track;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import static com.jalrivik.tv.MusicModels.albumId;
import static com.jalrivik.tv.MusicModels.trackId;

final class MusicApi {

    interface DeviceCredential { String get() throws IOException; }

    /**
     * 10 s to connect and 25 s per read, with no overall limit per call; a Scope with a deadline
     * adds that limit to each call it registers.
     */
    static final OkHttpClient DIRECT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build();
    /**
     * Derived from DIRECT, so it shares that client's settings; the zero call timeout lets long
     * audio downloads run, while each single read still times out after 25 s.
     */
    static final OkHttpClient STREAMS = DIRECT.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .build();
    /**
     * Holds the calling thread's scope only while nativeCall runs, because the downloader receives
     * no scope parameter and must look it up here.
     */
    static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    /**
     * Every method is synchronized, so a cancel from another thread and a registration on the
     * worker thread cannot interleave.
     */
    final static class Scope {
        final long deadlineNanos;
        private final Set<Call> calls = new HashSet<>();
        private boolean cancelled;

        Scope(long timeoutMs) {
            // A zero or negative timeout means no deadline; for example, 30_000 ms gives a
            // deadline of now plus 30,000,000,000 ns.
            deadlineNanos = timeoutMs <= 0 ? Long.MAX_VALUE
                    : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        }

        Scope() {
            this(0L);
        }

        /**
         * Throws InterruptedIOException, an IOException subtype, so callers that handle
         * IOException also catch cancellation and expiry.
         */
        synchronized void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Música cancelada");
            if (System.nanoTime() > deadlineNanos)
                throw new InterruptedIOException("Tempo de preparação esgotado");
        }

        /**
         * The check runs first, so nothing is registered once the scope is cancelled or expired.
         */
        synchronized void add(Call call) throws IOException {
            check();
            calls.add(call);
            if (deadlineNanos != Long.MAX_VALUE) {
                // The check above guarantees the remaining time is zero or more, and the max of 1
                // ns keeps it from being 0, which Okio reads as no timeout; for example, 4 s
                // remaining gives a 4,000,000,000 ns limit.
                call.timeout().timeout(
                        Math.max(1, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
            }
        }

        synchronized void remove(Call call) { calls.remove(call); }

        /**
         * The flag stays set, so any later add fails in check; the loop cancels a snapshot copy of
         * the registered calls before the set is cleared.
         */
        synchronized void cancel() {
            cancelled = true;
            for (Call c : new ArrayList<>(calls)) c.cancel();
            calls.clear();
        }
    }

    static {
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request request) throws IOException {
                Scope scope = CURRENT.get();
                // A request made outside nativeCall gets its own 30-second scope that no caller
                // can cancel.
                if (scope == null) scope = new Scope(30_000L);
                scope.check();
                okhttp3.Request.Builder builder =
                        new okhttp3.Request.Builder().url(request.url());
                for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
                    // Each value of a repeated header is added separately, so multi-valued headers
                    // are sent in full.
                    for (String value : header.getValue()) builder.addHeader(header.getKey(), value);
                }
                byte[] body = request.dataToSend();
                // A null body sends the request without a body; a non-null body is sent without a
                // media type.
                builder.method(request.httpMethod(), body == null ? null : RequestBody.create(body, null));
                Call call = DIRECT.newCall(builder.build());
                // Registered before execution so that a cancel from another thread aborts the
                // request; if the scope is already dead, add throws and the call never runs.
                scope.add(call);
                try (okhttp3.Response response = call.execute()) {
                    // The body is read fully into a string inside try-with-resources, so the
                    // response is closed before the extractor sees it; a missing body becomes "".
                    String payload = response.body() == null ? "" : response.body().string();
                    // Checked again after reading, so a payload that arrives after the deadline or
                    // a cancel is discarded.
                    scope.check();
                    return new Response(response.code(), response.message(), response.headers().toMultimap(),
                            payload, response.request().url().toString());
                } finally {
                    // Deregistered on success and on failure alike, so the scope holds only calls
                    // that are in flight.
                    scope.remove(call);
                }
            }
        });
    }

    interface Work<T> { T run() throws Exception; }

    /**
     * One page of album results, plus the extractor's token that the caller passes back to
     * albumsPage to get the following page.
     */
    static final class AlbumPage {
        final List<MusicModels.Album> albums;
        final Page next;

        AlbumPage(List<MusicModels.Album> albums, Page next) {
            this.albums = albums;
            this.next = next;
        }
    }

    /**
     * The message is chosen in order: status 401 or 403, then 429, then the SOURCE_RESTRICTED
     * code, then 503 and 504. For example, a 503 with code SOURCE_RESTRICTED gets the
     * restricted-track text. code must not be null once the status checks pass.
     */
    static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(message(status, code));
            this.status = status;
            this.code = code;
        }

        static String message(int status, String code) {
            if (status == 401 || status == 403) return "Acesso à música não autorizado. Atualize sua sessão ou fale com o suporte.";
            if (status == 429) return "Muitas solicitações. Aguarde um pouco e tente novamente.";
            if (code.equals("SOURCE_RESTRICTED")) return "Esta faixa está indisponível na fonte de áudio.";
            if (status == 503) return "O serviço de música está indisponível ou ocupado. Tente novamente.";
            if (status == 504) return "O serviço de música demorou a responder. Tente novamente.";
            return "Não foi possível carregar esta música. Verifique a conexão e tente novamente.";
        }
    }

    final MusicConfig config;
    final BooleanSupplier validSession;
    /**
     * Volatile so that close() on one thread is seen by checks on the worker threads.
     */
    volatile boolean closed;

    MusicApi(MusicConfig config, DeviceCredential eagerlyIgnored, String origin,
             BooleanSupplier validSession) {
        this.config = config;
        this.validSession = validSession;
    }

    MusicApi(MusicConfig config, DeviceCredential eagerlyIgnored, String origin,
             BooleanSupplier validSession, OkHttpClient unusedNativeClient) {
        this(config, eagerlyIgnored, origin, validSession);
    }

    /**
     * Scope state is checked first, so cancellation and expiry raise InterruptedIOException before
     * the closed or session test raises a plain IOException.
     */
    void check(Scope scope) throws IOException {
        scope.check();
        if (closed || !validSession.getAsBoolean()) {
            throw new IOException("Sessão de música encerrada.");
        }
    }

    <T> T nativeCall(Scope scope, Work<T> work) throws IOException {
        // Nothing runs, and no thread-local is set, if the scope or session is already invalid.
        check(scope);
        CURRENT.set(scope);
        try {
            T value = work.run();
            // A result that arrives after a cancel, the deadline or close() is thrown away.
            check(scope);
            return value;
        } catch (IOException error) {
            // IOExceptions, including the scope's InterruptedIOException and the input-length
            // error, pass through unchanged.
            throw error;
        } catch (Exception error) {
            // Extractor and JSON errors are wrapped under one generic message, with the original
            // kept as the cause.
            throw new IOException("Não foi possível consultar a música. Tente novamente.", error);
        } finally {
            // Cleared even on failure, so a pooled thread does not carry a stale scope into its
            // next task.
            CURRENT.remove();
        }
    }

    /**
     * The length limit applies to the trimmed text, and a violation is rejected before any
     * request; for example, "  a " trims to "a", length 1, and fails. fetchPage performs the
     * network request, so this must run inside nativeCall for the scope to apply.
     */
    SearchExtractor search(String text, String filter) throws Exception {
        String query = text.trim();
        if (query.length() < 2 || query.length() > 150) {
            throw new IOException("Digite entre 2 e 150 caracteres.");
        }
        YoutubeService service = ServiceList.YouTube;
        SearchExtractor extractor = service.getSearchExtractor(service.getSearchQHFactory()
                .fromQuery(query, Collections.singletonList(filter), ""));
        extractor.fetchPage();
        return extractor;
    }

    static String image(List<Image> items) {
        // Returns the URL of the last image in the list, or "" for an empty list.
        return items.isEmpty() ? "" : items.get(items.size() - 1).getUrl();
    }

    static Track track(StreamInfoItem item, String albumId, String albumName, int number) {
        // The track id is the "v" query parameter, so a watch URL with v=abc yields "abc"; an
        // unparsable URL or a missing parameter yields "".
        HttpUrl url = HttpUrl.parse(item.getUrl());
        String id = url == null ? "" : url.queryParameter("v");
        return new Track(id == null ? "" : id, item.getName(), item.getUploaderName(),
                image(item.getThumbnails()), albumId, albumName, item.getDuration(), false, number);
    }

    List<Track> searchSongs(String text, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            List<Track> result = new ArrayList<>();
            // Reads only the first result page and keeps only stream items, with blank album
            // fields and number 0.
            for (InfoItem item : search(text, "music_songs").getInitialPage().getItems()) {
                if (item instanceof StreamInfoItem) result.add(track((StreamInfoItem) item, "", "", 0));
            }
            return result;
        });
    }

    List<Album> searchAlbums(String text, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            List<Album> result = new ArrayList<>();
            for (InfoItem item : search(text, "music_albums").getInitialPage().getItems()) {
                if (!(item instanceof PlaylistInfoItem)) continue;
                PlaylistInfoItem playlist = (PlaylistInfoItem) item;
                HttpUrl url = HttpUrl.parse(playlist.getUrl());
                // Takes the "list" query parameter if present, otherwise the last path segment, so
                // a browse path ending in an id also works; ids rejected by albumId are skipped.
                String id = url == null ? null : url.queryParameter("list");
                if (id == null && url != null) id = url.pathSegments().get(url.pathSize() - 1);
                if (!albumId(id)) continue;
                result.add(Album.summary(new JSONObject().put("id", id).put("name", playlist.getName())
                        .put("artist", playlist.getUploaderName()).put("cover", image(playlist.getThumbnails()))));
            }
            return result;
        });
    }

    /**
     * Builds a new extractor on each call, so the text must match the query that produced page.
     * Unlike search, the text is not checked for length. A null page fetches the first page;
     * otherwise only the given page is loaded.
     */
    AlbumPage albumsPage(String text, Page page, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            YoutubeService service = ServiceList.YouTube;
            SearchExtractor extractor = service.getSearchExtractor(service.getSearchQHFactory().fromQuery(
                    text.trim(), Collections.singletonList("music_albums"), ""));
            ListExtractor.InfoItemsPage<?> loaded;
            if (page == null) {
                extractor.fetchPage();
                loaded = extractor.getInitialPage();
            } else {
                loaded = extractor.getPage(page);
            }

            List<Album> albums = new ArrayList<>();
            for (Object value : loaded.getItems()) {
                if (!(value instanceof PlaylistInfoItem)) continue;
                PlaylistInfoItem item = (PlaylistInfoItem) value;
                HttpUrl url = HttpUrl.parse(item.getUrl());
                String id = url == null ? null : url.queryParameter("list");
                if (id == null && url != null) {
                    id = url.pathSegments().get(url.pathSize() - 1);
                }
                if (!albumId(id)) continue;
                albums.add(Album.summary(new JSONObject().put("id", id).put("name", item.getName())
                        .put("artist", item.getUploaderName())
                        .put("cover", image(item.getThumbnails()))));
            }
            return new AlbumPage(albums, loaded.getNextPage());
        });
    }

    Album album(String id, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            if (!albumId(id)) throw new IOException("Álbum indisponível.");
            // Ids starting with "MPRE" are opened as browse pages; all other ids are opened as
            // playlists.
            String url = (id.startsWith("MPRE")
                    ? "https://music.youtube.com/browse/" : "https://music.youtube.com/playlist?list=") + id;
            PlaylistInfo info = PlaylistInfo.getInfo(ServiceList.YouTube, url);
            List<Track> tracks = new ArrayList<>();
            for (StreamInfoItem item : info.getRelatedItems()) {
                // Tracks are numbered from 1 in load order, with numbering continuing across
                // pages.
                tracks.add(track(item, id, info.getName(), tracks.size() + 1));
            }
            Page next = info.getNextPage();
            int pages = 0;
            while (Page.isValid(next)) {
                // Checked before each extra page, so a cancel or close stops the loop between page
                // fetches.
                check(scope);
                // Up to 50 extra pages are fetched; a 51st valid page token fails before its
                // fetch.
                if (++pages > 50) throw new IOException("Álbum muito extenso.");
                ListExtractor.InfoItemsPage<StreamInfoItem> page =
                        PlaylistInfo.getMoreItems(ServiceList.YouTube, url, next);
                for (StreamInfoItem item : page.getItems()) {
                    tracks.add(track(item, id, info.getName(), tracks.size() + 1));
                }
                next = page.getNextPage();
                // Checked after a page has been added, so an album whose total tracks pass 1000
                // fails rather than being cut short.
                if (tracks.size() > MusicModels.MAX_TRACKS) throw new IOException("Álbum muito extenso.");
            }
            if (tracks.isEmpty()) throw new IOException("Álbum sem faixas disponíveis.");
            JSONObject raw = new JSONObject().put("id", id).put("name", info.getName())
                    .put("artist", info.getUploaderName()).put("cover", image(info.getThumbnails()));
            return new Album(raw, true, tracks);
        });
    }

    HttpUrl prepare(String id, boolean high, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            if (!trackId(id)) throw new IOException("Faixa indisponível.");
            StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube,
                    "https://www.youtube.com/watch?v=" + id);
            AudioStream best = null;
            // Only streams with direct URLs count, and the highest average bitrate wins; on a tie
            // the first stream found is kept.
            for (AudioStream stream : info.getAudioStreams()) {
                if (stream.isUrl() && (best == null
                        || stream.getAverageBitrate() > best.getAverageBitrate())) {
                    best = stream;
                }
            }
            HttpUrl result = best == null ? null : HttpUrl.parse(best.getContent());
            // A missing stream, an unparsable URL or a non-HTTPS URL all end in the same error.
            if (result == null || !result.isHttps()) {
                throw new IOException("Áudio indisponível para esta faixa.");
            }
            return result;
        });
    }

    Call.Factory audioFactory(Scope scope) {
        // Newpipe calls run on a copy of the STREAMS client, without the Authorization and
        // X-App-Connection headers, and are registered with the scope so a cancel stops playback
        // downloads. A scope with a deadline also caps each call at the remaining time. A call
        // that ends or fails leaves the scope again, so the scope holds only calls in flight.
        OkHttpClient client = STREAMS.newBuilder().eventListener(new EventListener() {
            @Override public void callEnd(Call call) { scope.remove(call); }
            @Override public void callFailed(Call call, IOException error) { scope.remove(call); }
        }).build();
        return request -> {
            Call call = client.newCall(request.newBuilder()
                    .removeHeader("Authorization")
                    .removeHeader("X-App-Connection")
                    .build());
            try {
                check(scope);
                scope.add(call);
            } catch (IOException error) {
                // A factory cannot throw a checked exception here, so a dead scope or session
                // instead returns the call already cancelled, and executing it fails.
                call.cancel();
            }
            return call;
        };
    }

    /**
     * Only sets the flag; calls already in flight keep running until their next check.
     */
    void close() { closed = true; }
}
