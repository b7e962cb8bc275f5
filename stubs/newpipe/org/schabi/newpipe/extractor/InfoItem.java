/* Stand-in for the NewPipe extractor (not the real library): one search or list result. */
package org.schabi.newpipe.extractor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class InfoItem {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    /**
     * Fields are read from a server JSON row. NewPipe's InfoItem instead takes them as constructor
     * arguments.
     */
    protected InfoItem(JSONObject item) {
        url = item.optString("url");
        name = item.optString("name");
        thumbnails = images(item.optJSONArray("thumbnails"));
    }

    public static List<Image> images(JSONArray urls) {
        List<Image> out = new ArrayList<>();
        for (int i = 0; urls != null && i < urls.length(); i++) out.add(new Image(urls.optString(i)));
        return out;
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getThumbnails() { return thumbnails; }
}
