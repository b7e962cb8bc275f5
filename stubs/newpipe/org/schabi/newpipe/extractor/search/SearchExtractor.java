/*
 * Stand-in for the NewPipe extractor (not the real library): asks the stand-in server's /search
 * for the query and filter, a page at a time.
 */
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

public final class SearchExtractor {
    private final SearchQueryHandler query;
    private ListExtractor.InfoItemsPage<InfoItem> initial;

    public SearchExtractor(SearchQueryHandler query) { this.query = query; }

    public void fetchPage() throws Exception {
        initial = getPage(new Page("/search?q=" + NewPipe.encode(query.query) + "&filter=" + NewPipe.encode(query.filter)));
    }

    public ListExtractor.InfoItemsPage<InfoItem> getInitialPage() {
        if (initial == null) throw new IllegalStateException("fetchPage() was not called");
        return initial;
    }

    public ListExtractor.InfoItemsPage<InfoItem> getPage(Page page) throws Exception {
        return ListExtractor.InfoItemsPage.read(NewPipe.get(page.getUrl()));
    }
}
