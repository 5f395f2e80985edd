/*
 * Chat group details: name, ids, members, images, privilege code, creation date, creator, and
 * whether it is a system group.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class ChatGroupDetail {

    public ChatGroupDetail() {
    }

    public String name;

    public String groupId;

    public ArrayList<Person> members;

    public String thumbnail;

    public String teamId;
    public String bigImage;
    public int privilege;
    public String createdDate;
    public Person creator;
    public boolean systemGroup;
}
