/*
 * Describes one signup item, with fields used to create an item and fields used to list it
 * together with its schedule, volunteers and member ids. The copy constructor gives a new object
 * whose lists are separate from the source's lists.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;
import java.util.List;

public class SignupItem {
    /*For signup Item creation*/
    public String signupItemId;
    public String name;
    public String time;
    public String endTime;
    public String count;
    public String notes;
    public boolean volunteer;

    /*
     * For Signup Item listing
     * */
    public boolean signupClosed;
    public String notesUrl;
    public int openCount;
    public String scheduleId;
    public String scheduleName;
    public String type;
    public String sport;
    public String defaultMsg;
    public String date;
    public String startType;
    public String scheduleStartTime;
    public String scheduleEndTime;
    public boolean customStart;
    public String startTime;
    public int attendance;
    public int duration;
    public int signupItemCount;

    public List<Person> volunteers;
    public List<String> memberIds;
    public String externalUrl;

    /**
     * Copies every field. Volunteers are rebuilt one by one through Person's copy constructor, and
     * memberIds go into a new list, so adding or removing entries in the copy leaves the source
     * unchanged.
     */
    public SignupItem(SignupItem copy){
        this.signupItemId=copy.signupItemId;
        this.name=copy.name;
        this.count=copy.count;
        this.time=copy.time;
        this.endTime=copy.endTime;
        this.notes=copy.notes;
        this.volunteer=copy.volunteer;
        this.signupClosed=copy.signupClosed;
        this.notesUrl=copy.notesUrl;
        this.openCount=copy.openCount;
        this.scheduleId=copy.scheduleId;
        this.scheduleName=copy.scheduleName;
        this.type=copy.type;
        this.sport=copy.sport;
        this.defaultMsg=copy.defaultMsg;
        this.date=copy.date;
        this.startType=copy.startType;
        this.scheduleStartTime=copy.scheduleStartTime;
        this.scheduleEndTime=copy.scheduleEndTime;
        this.customStart=copy.customStart;
        this.startTime=copy.startTime;
        this.attendance=copy.attendance;
        this.duration=copy.duration;
        this.signupItemCount=copy.signupItemCount;
        // A null source list becomes an empty list here, so a copy always has non-null volunteers
        // and memberIds. For example, a source with volunteers null yields a copy with an empty
        // list.
        this.volunteers=new ArrayList<>();
        if (copy.volunteers != null) {
            int size = copy.volunteers.size();
            for (int i = 0; i < size; i++) {
                this.volunteers.add(new Person(copy.volunteers.get(i)));
            }
        }
        this.memberIds=new ArrayList<>();
        if(copy.memberIds != null){
            for(String item:copy.memberIds){
                this.memberIds.add(item);
            }
        }
        this.externalUrl=copy.externalUrl;
    }

    public SignupItem(){}
}
