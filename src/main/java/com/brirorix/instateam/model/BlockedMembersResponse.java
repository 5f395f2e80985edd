/*
 * Response listing blocked accounts on top of the common response fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class BlockedMembersResponse extends CommonResponse {
    public ArrayList<BlockedMember> accounts;
}
