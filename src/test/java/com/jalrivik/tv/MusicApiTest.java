package com.jalrivik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.schabi.newpipe.extractor.Page;

import ytmusic.YtMusicServer;

/** MusicApi and YtMusicDiscoveryProvider against the YouTube Music stand-in. */
public class MusicApiTest {
    static YtMusicServer server;
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own MusicApi,
     * built with an empty JSON config and a supplier that always answers true.
     */
    final MusicApi api = new MusicApi(new MusicConfig(new org.json.JSONObject(), "", false), null, "", () -> true);

    @BeforeClass public static void start() throws Exception {
        server = YtMusicServer.start(0);
        // This must be set before any call, because NewPipe.base reads the property on every
        // request and falls back to its default base when it is absent.
        System.setProperty("youtube.stub", server.address());
    }

    @AfterClass public static void stop() { server.stop(); }

    @Test public void searchesFindTheCatalogueAndRejectShortQueries() throws Exception {
        List<MusicModels.Track> songs = api.searchSongs("forró", new MusicApi.Scope());
        assertEquals(4, songs.size());
        assertEquals("forroSerr01", songs.get(0).id);
        assertEquals("Forró Serrano", songs.get(0).artist);
        assertEquals("Forró de Serra", api.searchAlbums("forró", new MusicApi.Scope()).get(0).name);
        try {
            // This is rejected although the padded string has three characters, so the spaces do
            // not count toward the 2 to 150 range.
            api.searchSongs(" a ", new MusicApi.Scope());
            fail();
        } catch (IOException e) {
            assertEquals("Digite entre 2 e 150 caracteres.", e.getMessage());
        }
    }

    @Test public void albumsPageWalksToTheLastPage() throws Exception {
        // A null page asks for the first page. Its next is handed back to reach the following
        // page, here the last one, which holds one album and no valid next.
        MusicApi.AlbumPage first = api.albumsPage(MusicScreen.MIX, null, new MusicApi.Scope());
        assertEquals(4, first.albums.size());
        MusicApi.AlbumPage last = api.albumsPage(MusicScreen.MIX, first.next, new MusicApi.Scope());
        assertEquals(1, last.albums.size());
        assertFalse(Page.isValid(last.next));
    }

    @Test public void albumLoadsEveryPageNumbered() throws Exception {
        MusicModels.Album album = api.album("MPREb_RodaNoCerrado", new MusicApi.Scope());
        // Twelve tracks means the loader followed every page of the album, and the last track
        // still carries number 12 and the album name.
        assertEquals(12, album.tracks.size());
        assertEquals(12, album.tracks.get(11).number);
        assertEquals("Roda no Cerrado", album.tracks.get(11).albumName);
        // A playlist id loads through the same call and gives its three tracks.
        assertEquals(3, api.album("PLrockNaEstrada001", new MusicApi.Scope()).tracks.size());
    }

    @Test public void prepareTakesTheBestUrlStreamAndFailsForUnknownIds() throws Exception {
        // Of the streams the server lists for this id, the 160 m4a URL is the one expected to be
        // picked.
        assertEquals("https://audio.music.stub/mareRock001/160.m4a",
                api.prepare("mareRock001", true, new MusicApi.Scope()).toString());
        try {
            // An id the server does not know ends in an IOException with the general lookup
            // message, not in an empty result.
            api.prepare("unknownSong", true, new MusicApi.Scope());
            fail();
        } catch (IOException e) {
            assertEquals("Não foi possível consultar a música. Tente novamente.", e.getMessage());
        }
    }

    @Test public void cancelledScopeStopsACall() throws Exception {
        MusicApi.Scope scope = new MusicApi.Scope();
        // Cancelling before the call makes it throw InterruptedIOException with the cancel message
        // instead of searching.
        scope.cancel();
        try {
            api.searchSongs("samba", scope);
            fail();
        } catch (InterruptedIOException e) {
            assertEquals("Música cancelada", e.getMessage());
        }
    }

    @Test public void discoveryFetchesEachKindAndPagesOn() throws Exception {
        MusicDiscoveryProvider provider = new YtMusicDiscoveryProvider(api);
        String[] kinds = {"song", "album", "artist", "playlist"};
        // Every kind must give a non-empty first page whose items all carry that same kind.
        for (String kind : kinds) {
            MusicDiscoveryProvider.Result page = provider.fetch(
                    new MusicDiscoveryProvider.Section("", kind, MusicScreen.MIX), null, new MusicApi.Scope());
            assertFalse(page.items.isEmpty());
            for (MusicDiscoveryProvider.Item item : page.items) assertEquals(kind, item.kind);
        }
        MusicDiscoveryProvider.Section songs = new MusicDiscoveryProvider.Section("", "song", MusicScreen.MIX);
        MusicDiscoveryProvider.Result first = provider.fetch(songs, null, new MusicApi.Scope());
        // Passing first.next moves on, so the second page starts with a different id.
        MusicDiscoveryProvider.Result second = provider.fetch(songs, first.next, new MusicApi.Scope());
        assertTrue(first.items.get(0).track != null);
        assertFalse(first.items.get(0).id.equals(second.items.get(0).id));
        // The artist section offers no further page, so its next is null.
        assertNull(provider.fetch(new MusicDiscoveryProvider.Section("", "artist", MusicScreen.MIX), null,
                new MusicApi.Scope()).next);
    }
}
