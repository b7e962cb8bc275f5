/* Stand-in for the NewPipe extractor (not the real library): builds search extractors. */
package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.search.SearchExtractor;

public final class YoutubeService {
    private final SearchQueryHandlerFactory factory = new SearchQueryHandlerFactory();

    public SearchQueryHandlerFactory getSearchQHFactory() { return factory; }

    public SearchExtractor getSearchExtractor(SearchQueryHandler query) { return new SearchExtractor(query); }
}
