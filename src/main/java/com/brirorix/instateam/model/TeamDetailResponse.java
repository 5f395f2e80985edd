/*
 * Response that carries one Team alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

public class TeamDetailResponse extends CommonResponse {
    public Team team;
}
