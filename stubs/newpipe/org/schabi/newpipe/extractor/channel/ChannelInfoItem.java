/* Stand-in for the NewPipe extractor (not the real library): an artist. */
package org.schabi.newpipe.extractor.channel;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public final class ChannelInfoItem extends InfoItem {
    public ChannelInfoItem(JSONObject item) { super(item); }
}
