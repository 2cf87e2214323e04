// Stand-in for the QuickBlox SDK: turns an error response body into error strings.
package com.quickblox.core.interfaces;

import com.quickblox.core.exception.QBResponseException;

import java.util.List;

public interface QBErrorParser {
    List<String> parseError(String responseBody) throws QBResponseException;
}
