/*
 * Response listing SearchMember results.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SearchMemberResponse extends CommonResponse {
    public ArrayList<SearchMember> members;
}
