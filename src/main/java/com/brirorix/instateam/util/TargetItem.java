/*
 * A selectable entry built from a name and count, a Group, or a Person. Each constructor sets only
 * its own fields and leaves the rest at Java defaults: null, false and 0.
 */
package com.brirorix.instateam.util;

import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.Person;

public class TargetItem {
    public String name;
    public boolean selected;
    public int count;
    public Group group;
    public Person person;
    public TargetItem(String name, int count){
        this.name = name;
        this.selected = false;
        this.count = count;
    }
    public TargetItem(String name, boolean selected,int count){
        this.name = name;
        this.selected = selected;
        this.count = count;
    }
    public TargetItem(Group group){
        this.group = group;
    }
    public TargetItem(Person person){
        this.person = person;
    }
}
