/* Stand-in for the NewPipe extractor (not the real library): one thumbnail. */
package org.schabi.newpipe.extractor;

public final class Image {
    private final String url;

    public Image(String url) { this.url = url; }

    public String getUrl() { return url; }
}
