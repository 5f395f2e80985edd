/*
 * Request body listing message ids and account ids for a block action.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MessagingBlockRequest {

    public ArrayList<String> messageIds;
    public ArrayList<String> accountIds;
}
