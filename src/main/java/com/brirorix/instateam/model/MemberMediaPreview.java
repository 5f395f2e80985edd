/*
 * Preview of one media item: id, thumb and big images, url, a byte type code, caption and length.
 */
package com.brirorix.instateam.model;

public class MemberMediaPreview {

    public String id;
    public String thumb;
    public String big;
    public String url;
    public byte type;
    public String caption;
    public String name;
    public String original;
    public int length;
}
