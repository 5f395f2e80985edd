/*
 * Extends PaidEvent with images, sale and check-in counts, the viewer's role as an int, an event
 * link and effective adult and student prices.
 */
package com.brirorix.instateam.model;

public class PaidEventView extends PaidEvent {

    public String bigImage;
    public int saleItemsCount;
    public String thumbnail;
    public int ticketsSold;
    public int membersCheckedIn;
    public int role;
    public String eventUrl;
    public double adultEffectivePrice;
    public double studentEffectivePrice;

    /**
     * The static role checks take the role as an argument instead of reading the role field, so
     * callers must pass view.role themselves.
     */
    public static boolean isOwner(int role){
        return role == UserRole.OWNER;
    }

    public static boolean isManager(int role){
        return role == UserRole.MANAGER;
    }
    public static boolean isMember(int role){
        return role == UserRole.MEMBER;
    }

    public static boolean isAdmin(int role){
        return role == UserRole.ADMIN;
    }

    /**
     * Role codes are member 0, manager 1, owner 2 and admin 3; an unset role field is 0 and so
     * reads as member.
     */
    public interface UserRole{
        int MEMBER = 0;
        int MANAGER = 1;
        int OWNER = 2;
        int ADMIN = 3;
    }
}
