/*
 * Request body listing the ids of the live messages to delete.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class DeleteLiveMessage {
    public List<String> ids;
}
