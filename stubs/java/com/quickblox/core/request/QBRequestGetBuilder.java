// Stand-in for the QuickBlox SDK: paging, sorting and field conditions of a list request (sent as query parameters).
package com.quickblox.core.request;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK builder also offers conditions such as gt, in and eq, which are absent here.
 */
public class QBRequestGetBuilder {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void setPagesLimit(int limit) {
        params.put("limit", String.valueOf(limit));
    }

    public void setPagesSkip(int skip) {
        params.put("skip", String.valueOf(skip));
    }

    public void sortDesc(String field) {
        params.put("sort_desc", field);
    }

    public void lte(String field, Object value) {
        params.put(field + "[lte]", String.valueOf(value));
    }

    public String toQuery() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append('&').append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }
}
