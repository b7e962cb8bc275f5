/* Stand-in for the NewPipe extractor (not the real library): a page of items and the next page. */
package org.schabi.newpipe.extractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A final holder here, while NewPipe's ListExtractor is an abstract extractor.
 */
public final class ListExtractor {
    private ListExtractor() {}

    public static final class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        /** Reads a page of the stand-in server: {"items": [...], "next": path or absent}. */
        @SuppressWarnings("unchecked")
        public static <T extends InfoItem> InfoItemsPage<T> read(JSONObject page) throws JSONException {
            List<T> items = new ArrayList<>();
            JSONArray rows = page.getJSONArray("items");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String type = row.getString("type");
                items.add((T) (type.equals("stream") ? new StreamInfoItem(row)
                        : type.equals("playlist") ? new PlaylistInfoItem(row) : new ChannelInfoItem(row)));
            }
            String next = page.optString("next", "");
            // An empty next gives a null page; NewPipe's InfoItemsPage also keeps an errors list.
            return new InfoItemsPage<>(items, next.isEmpty() ? null : new Page(next));
        }

        public List<T> getItems() { return items; }

        public Page getNextPage() { return nextPage; }
    }
}
