/*
 * Wraps a list of PostAddManager entries as one request body.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class RequestManagerHolder {

    public ArrayList<PostAddManager> managers;

    public RequestManagerHolder() {
    }

    /**
     * Keeps the caller's list object itself, so later edits to that list show up here.
     */
    public RequestManagerHolder(ArrayList<PostAddManager> managerList) {
        managers = managerList;
    }
}
