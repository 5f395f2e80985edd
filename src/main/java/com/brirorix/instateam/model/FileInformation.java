package com.brirorix.instateam.model;

/**
 * An attached file as the server describes it: id, name, address, size and caption.
 */
public class FileInformation {

    public String id;
    public String name;
    public String url;
    public String caption;
    public long length;

    public String getFileUrl() {
        return url;
    }
}
