/*
 * Response listing the PostFilterMember entries for a post filter.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PostFilterMembersResponse extends CommonResponse {
    public ArrayList<PostFilterMember> members;
}
