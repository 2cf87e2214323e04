// Stand-in for the QuickBlox SDK: a stored file.
package com.quickblox.content.model;

public class QBFile {
    private Integer id;
    private Integer size;
    private String publicUrl;

    public Integer getId() {
        return id;
    }

    public Integer getSize() {
        return size;
    }

    public String getPublicUrl() {
        return publicUrl;
    }
}
