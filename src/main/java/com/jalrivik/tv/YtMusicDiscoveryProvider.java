/*
 * Fills a discovery section with YouTube Music search results. The section kind picks a search
 * filter, and the query runs through the YouTube search extractor inside api.nativeCall. Each
 * returned item becomes a song, a collection or an artist Item. A null cursor fetches the first
 * page, and any other cursor fetches that page. The Result carries the page's next-page token for
 * the following call, the source label and the fetch time.
 */
package com.jalrivik.tv;

import okhttp3.HttpUrl;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class YtMusicDiscoveryProvider implements MusicDiscoveryProvider {
    final MusicApi api;
    YtMusicDiscoveryProvider(MusicApi api) { this.api = api; }
    @Override public String source() { return "YouTube Music · recomendações de busca"; }
    @Override public Result fetch(Section section, Page cursor, MusicApi.Scope scope) throws Exception {
        return api.nativeCall(scope, () -> {
            // Any kind other than song, artist or playlist falls back to the album filter.
            String filter = section.kind.equals("song") ? "music_songs"
                    : section.kind.equals("artist") ? "music_artists"
                    : section.kind.equals("playlist") ? "music_playlists" : "music_albums";
            YoutubeService y = ServiceList.YouTube;
            SearchExtractor q = y.getSearchExtractor(y.getSearchQHFactory()
                    .fromQuery(section.query, Collections.singletonList(filter), ""));
            ListExtractor.InfoItemsPage<?> page;
            if (cursor == null) {
                // fetchPage must run before getInitialPage can return the first page.
                q.fetchPage();
                page = q.getInitialPage();
            } else {
                page = q.getPage(cursor);
            }
            List<Item> items = new ArrayList<>();
            for (InfoItem raw : page.getItems()) {
                if (raw instanceof StreamInfoItem) {
                    MusicModels.Track t = MusicApi.track((StreamInfoItem) raw, "", "", 0);
                    if (!t.unavailable) items.add(Item.song(t));
                } else if (raw instanceof PlaylistInfoItem) {
                    PlaylistInfoItem p = (PlaylistInfoItem) raw;
                    HttpUrl u = HttpUrl.parse(p.getUrl());
                    // Prefer the "list" query parameter, falling back to the last path segment.
                    String id = u == null ? null : u.queryParameter("list");
                    if (id == null && u != null && !u.pathSegments().isEmpty())
                        id = u.pathSegments().get(u.pathSize() - 1);
                    // Only ids that MusicModels.albumId accepts become collections, tagged with
                    // the section's kind; others are dropped.
                    if (MusicModels.albumId(id)) items.add(Item.collection(MusicModels.Album.summary(new JSONObject()
                            .put("id", id).put("name", p.getName())
                            .put("artist", p.getUploaderName())
                            .put("cover", MusicApi.image(p.getThumbnails()))), section.kind));
                } else if (raw instanceof ChannelInfoItem)
                    items.add(new Item(raw.getUrl(), raw.getName(), "",
                            MusicApi.image(raw.getThumbnails()), "artist", null, null));
            }
            return new Result(items, page.getNextPage(), source(), System.currentTimeMillis());
        });
    }
}
