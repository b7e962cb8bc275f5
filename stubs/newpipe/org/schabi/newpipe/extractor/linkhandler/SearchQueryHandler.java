/* Stand-in for the NewPipe extractor (not the real library): a query and its filter. */
package org.schabi.newpipe.extractor.linkhandler;

public final class SearchQueryHandler {
    public final String query;
    public final String filter;

    SearchQueryHandler(String query, String filter) {
        this.query = query;
        this.filter = filter;
    }
}
