/*
 * Groups one member with linked parents and players as Person lists.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class MemberFamilyDetails {

    public Person member;
    public List<Person> parents;
    public List<Person> players;
}
