/* Stand-in for the NewPipe extractor (not the real library): the address of one page of results. */
package org.schabi.newpipe.extractor;

public final class Page {
    private final String url;

    public Page(String url) { this.url = url; }

    public String getUrl() { return url; }

    public static boolean isValid(Page page) { return page != null && page.url != null && !page.url.isEmpty(); }
}
