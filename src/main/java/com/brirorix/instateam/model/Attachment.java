package com.brirorix.instateam.model;

public class Attachment {
    public String url;
    public String name;
    public int length;
    public byte type;

    /**
     * A null source leaves url and name null and length and type 0.
     */
    public Attachment(Attachment attachment) {
        if (attachment == null) {
            return;
        }
        url = attachment.url;
        name = attachment.name;
        length = attachment.length;
        type = attachment.type;
    }

    public Attachment() {
    }
}
