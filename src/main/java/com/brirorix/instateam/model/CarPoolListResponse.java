/*
 * Carpool listing for a schedule: seat counts, the caller's pooling type, and people grouped as
 * drivers, riders, assigned, members, transports and others. The two checks below compare
 * poolingType with CarPoolingType codes.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class CarPoolListResponse extends CommonResponse {

    public int poolingType;
    public int totalSeats;

    public int openSeats;

    public ArrayList<CarPoolUser> drivers;

    public ArrayList<CarPoolUser> riders;
    public ArrayList<String> parentRiders;

    public ArrayList<CarPoolUser> assigned;
    public ArrayList<CarPoolUser> members;
    public ArrayList<CarPoolUser> transports;
    public ArrayList<CarPoolUser> others;

    /**
     * True only when poolingType is 1; 0 or any other code counts as neither driving nor riding.
     */
    public boolean isDriving() {
        return poolingType == CarPoolingType.DRIVING;
    }

    public boolean isRider() {
        return poolingType == CarPoolingType.RIDER;
    }

    public interface CarPoolingType {
        int DRIVING = 1;
        int RIDER = 2;
    }
}
