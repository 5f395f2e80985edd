/*
 * Response listing unlinked players as Person objects.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class UnlinkedPlayerListResponse extends CommonResponse {
    public List<Person> players;
}
