/*
 * Wraps a list of DeleteMember pairs in a private data field that only the constructor sets.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class DeleteMemberList {
    private ArrayList<DeleteMember> data;

    public DeleteMemberList() {
    }

    public DeleteMemberList(ArrayList<DeleteMember> data) {
        this.data = data;
    }
}
