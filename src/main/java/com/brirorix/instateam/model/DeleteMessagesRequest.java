/*
 * Request body naming the ids of the messages to delete.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class DeleteMessagesRequest {
    public ArrayList<String> messageIds;

}
