/* Stand-in for the NewPipe extractor (not the real library): an album or playlist. */
package org.schabi.newpipe.extractor.playlist;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public final class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;

    public PlaylistInfoItem(JSONObject item) {
        super(item);
        uploaderName = item.optString("uploader", "");
    }

    public String getUploaderName() { return uploaderName; }
}
