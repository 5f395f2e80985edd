/*
 * Response carrying a list of Person entries under remPlayers.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class RemovedPlayersResponse extends CommonResponse {
    public List<Person> remPlayers;
}
