/*
 * Holds a named entry with an optional Person and an optional list of string values. The Person
 * constructor and the copy constructor create new Person and ArrayList objects from their source
 * instead of keeping the same references.
 */
package com.brirorix.instateam.util;

import com.brirorix.instateam.model.Person;

import java.util.ArrayList;

public class PersonRecord {
    public String name;
    public Person person;
    public ArrayList<String> values;

    public PersonRecord(){

    }
    public PersonRecord(String name,ArrayList<String> values){
        this.name = name;
        this.values = values;
    }

    public PersonRecord(String name){
        this.name = name;
    }

    public PersonRecord(Person person){
        this.person = new Person(person);
    }

    public PersonRecord(PersonRecord original){
        this.name = original.name;
        this.person = original.person != null?new Person(original.person):null;
        this.values = original.values != null? new ArrayList<String>(original.values):null;
    }


}
