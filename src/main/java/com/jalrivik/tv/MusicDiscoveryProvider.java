/*
 * A source of discovery sections for the music home page. fetch loads one page of a section's
 * items; a null cursor asks for the first page, and the Result's next page is the cursor for the
 * page after it. Items are songs, collections (albums and playlists) or artists.
 */
package com.jalrivik.tv;

import org.schabi.newpipe.extractor.Page;

import java.util.List;

interface MusicDiscoveryProvider {
    String source();

    Result fetch(Section section, Page cursor, MusicApi.Scope scope) throws Exception;

    /** A home row: its title, the kind of items it shows and the query that fills it. */
    final class Section {
        final String title;
        final String kind;
        final String query;

        Section(String title, String kind, String query) {
            this.title = title;
            this.kind = kind;
            this.query = query;
        }
    }

    /** One entry of a row; track is set for songs and album for collections. */
    final class Item {
        final String id;
        final String title;
        final String subtitle;
        final String image;
        final String kind;
        final MusicModels.Track track;
        final MusicModels.Album album;

        Item(String id, String title, String subtitle, String image, String kind,
             MusicModels.Track track, MusicModels.Album album) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.image = image;
            this.kind = kind;
            this.track = track;
            this.album = album;
        }

        static Item song(MusicModels.Track track) {
            return new Item(track.id, track.name, track.artist, track.cover, "song", track, null);
        }

        static Item collection(MusicModels.Album album, String kind) {
            return new Item(album.id, album.name, album.artist, album.cover, kind, null, album);
        }
    }

    /** One fetched page: its items, the cursor of the next page (null after the last), the source and when. */
    final class Result {
        final List<Item> items;
        final Page next;
        final String source;
        final long time;

        Result(List<Item> items, Page next, String source, long time) {
            this.items = items;
            this.next = next;
            this.source = source;
            this.time = time;
        }
    }
}
