// Stand-in for the QuickBlox SDK: page number (from 1) and page size of a list request.
package com.quickblox.core.request;

public class QBPagedRequestBuilder {
    private int perPage = 10;
    private int page = 1;

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String toQuery() {
        return "&page=" + page + "&per_page=" + perPage;
    }
}
