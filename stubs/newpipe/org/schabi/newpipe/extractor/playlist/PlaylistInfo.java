/*
 * Stand-in for the NewPipe extractor (not the real library): an album or playlist and its first
 * page of tracks, read from the stand-in server's /playlist.
 */
package org.schabi.newpipe.extractor.playlist;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.util.List;

public final class PlaylistInfo {
    private final String name;
    private final String uploaderName;
    private final List<Image> thumbnails;
    private final ListExtractor.InfoItemsPage<StreamInfoItem> first;

    private PlaylistInfo(JSONObject info) throws JSONException {
        name = info.getString("name");
        uploaderName = info.optString("uploader", "");
        thumbnails = InfoItem.images(info.optJSONArray("thumbnails"));
        first = ListExtractor.InfoItemsPage.read(info);
    }

    public static PlaylistInfo getInfo(YoutubeService service, String url) throws Exception {
        return new PlaylistInfo(NewPipe.get("/playlist?id=" + NewPipe.encode(NewPipe.id(url))));
    }

    /**
     * Ignores the service and the url, reading only the page's URL.
     */
    public static ListExtractor.InfoItemsPage<StreamInfoItem> getMoreItems(YoutubeService service, String url,
                                                                          Page page) throws Exception {
        return ListExtractor.InfoItemsPage.read(NewPipe.get(page.getUrl()));
    }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<StreamInfoItem> getRelatedItems() { return first.getItems(); }

    public Page getNextPage() { return first.getNextPage(); }
}
