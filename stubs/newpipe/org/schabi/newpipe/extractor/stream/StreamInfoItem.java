/* Stand-in for the NewPipe extractor (not the real library): a song. */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public final class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration;

    public StreamInfoItem(JSONObject item) {
        super(item);
        uploaderName = item.optString("uploader", "");
        duration = item.optLong("duration", -1);
    }

    public String getUploaderName() { return uploaderName; }

    public long getDuration() { return duration; }
}
