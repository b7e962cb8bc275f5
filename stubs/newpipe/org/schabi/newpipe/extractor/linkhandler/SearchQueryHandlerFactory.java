/* Stand-in for the NewPipe extractor (not the real library): turns a query into a handler. */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public final class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query, List<String> filters, String sort) {
        return new SearchQueryHandler(query, filters.isEmpty() ? "" : filters.get(0));
    }
}
