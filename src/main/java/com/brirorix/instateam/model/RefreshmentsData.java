/*
 * Pairs the refreshment volunteer list with a boxed Boolean flag, where null stays distinct from
 * false.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class RefreshmentsData {
    public List<RefreshmentVolunteer> refreshmentVolunteers;

    public Boolean refreshmentVolunteer;
}
