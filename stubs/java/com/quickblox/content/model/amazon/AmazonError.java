// Stand-in for the QuickBlox SDK: the file store's XML error (<Error><Code/><Message/>...).
package com.quickblox.content.model.amazon;

public class AmazonError {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
