/*
 * Response that carries the list of team documents alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamDocumentResponse extends CommonResponse {
    public ArrayList<TeamDocument> documents;
}
