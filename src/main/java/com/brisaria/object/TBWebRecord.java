/*
 * Describes one trip: scalar totals, start and end text, and six lists that collect per-event
 * detail. The constructor gives every list an empty ArrayList so the add methods can append
 * straight away. The getters hand back those same live lists, and the list setters swap in the
 * caller's list object. Totals and lists are stored separately, so nothing keeps, for example,
 * callingTime consistent with the entries in callingDetail.
 */
package com.brisaria.object;

import java.util.ArrayList;
import java.util.List;

public class TBWebRecord
{
    /**
     * All int totals start at 0 and change only through their setters.
     */
    private int callingTime;
    private int distance;
    private int drivingTime;
    /**
     * Start and end dates and locations are plain Strings with no parsing, so their format is
     * whatever the caller put in.
     */
    private String endDate;
    private String endLocation;
    private int heatingTime;
    private int highestSpeed;
    private int massageTime;
    private int relyingTime;
    private String startDate;
    private String startLocation;
    /**
     * Four lists hold TBWebDrivingState entries, one per activity, and two hold TBLocationModel
     * points: sharpTurns and locations.
     */
    private List<TBWebDrivingState> relyingDetail;
    private List<TBWebDrivingState> massageDetail;
    private List<TBWebDrivingState> heatingDetail;
    private List<TBWebDrivingState> callingDetail;
    private List<TBLocationModel> sharpTurns;
    private List<TBLocationModel> locations;

    /**
     * Creating all six lists up front is what lets addCallingDetail and the other add methods work
     * on a fresh record; without it the first add would throw NullPointerException.
     */
    public TBWebRecord()
    {
        this.relyingDetail = new ArrayList<>();
        this.massageDetail = new ArrayList<>();
        this.heatingDetail = new ArrayList<>();
        this.callingDetail = new ArrayList<>();
        this.sharpTurns = new ArrayList<>();
        this.locations = new ArrayList<>();
    }

    /**
     * Each add method appends to whatever list the field currently points at, including a list
     * passed in earlier through the matching setter. If a setter has stored null, the add throws
     * NullPointerException.
     */
    public void addCallingDetail(TBWebDrivingState callingState)
    {
        this.callingDetail.add(callingState);
    }

    public void addHeatingDetail(TBWebDrivingState heatingState)
    {
        this.heatingDetail.add(heatingState);
    }

    public void addLocations(TBLocationModel location)
    {
        this.locations.add(location);
    }

    public void addMassageDetail(TBWebDrivingState massageState)
    {
        this.massageDetail.add(massageState);
    }

    public void addRelyingDetail(TBWebDrivingState relyingState)
    {
        this.relyingDetail.add(relyingState);
    }

    public void addSharpTurns(TBLocationModel location)
    {
        this.sharpTurns.add(location);
    }

    /**
     * Returns the live list, not a copy, so a caller who adds or removes entries changes this
     * record.
     */
    public List<TBWebDrivingState> getCallingDetail()
    {
        return this.callingDetail;
    }

    public int getCallingTime()
    {
        return this.callingTime;
    }

    public int getDistance()
    {
        return this.distance;
    }

    public int getDrivingTime()
    {
        return this.drivingTime;
    }

    public String getEndDate()
    {
        return this.endDate;
    }

    public String getEndLocation()
    {
        return this.endLocation;
    }

    public List<TBWebDrivingState> getHeatingDetail()
    {
        return this.heatingDetail;
    }

    public int getHeatingTime()
    {
        return this.heatingTime;
    }

    public int getHighestSpeed()
    {
        return this.highestSpeed;
    }

    public List<TBLocationModel> getLocations()
    {
        return this.locations;
    }

    public List<TBWebDrivingState> getMassageDetail()
    {
        return this.massageDetail;
    }

    public int getMassageTime()
    {
        return this.massageTime;
    }

    public List<TBWebDrivingState> getRelyingDetail()
    {
        return this.relyingDetail;
    }

    public int getRelyingTime()
    {
        return this.relyingTime;
    }

    public List<TBLocationModel> getSharpTurns()
    {
        return this.sharpTurns;
    }

    public String getStartDate()
    {
        return this.startDate;
    }

    public String getStartLocation()
    {
        return this.startLocation;
    }

    /**
     * Stores the caller's list reference as it is, so later adds through addCallingDetail also
     * change the caller's list.
     */
    public void setCallingDetail(List<TBWebDrivingState> callingDetail)
    {
        this.callingDetail = callingDetail;
    }

    public void setCallingTime(int callingTime)
    {
        this.callingTime = callingTime;
    }

    public void setDistance(int distance)
    {
        this.distance = distance;
    }

    public void setDrivingTime(int drivingTime)
    {
        this.drivingTime = drivingTime;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public void setEndLocation(String endLocation)
    {
        this.endLocation = endLocation;
    }

    public void setHeatingDetail(List<TBWebDrivingState> heatingDetail)
    {
        this.heatingDetail = heatingDetail;
    }

    public void setHeatingTime(int heatingTime)
    {
        this.heatingTime = heatingTime;
    }

    public void setHighestSpeed(int highestSpeed)
    {
        this.highestSpeed = highestSpeed;
    }

    public void setLocations(List<TBLocationModel> locations)
    {
        this.locations = locations;
    }

    public void setMassageDetail(List<TBWebDrivingState> massageDetail)
    {
        this.massageDetail = massageDetail;
    }

    public void setMassageTime(int massageTime)
    {
        this.massageTime = massageTime;
    }

    public void setRelyingDetail(List<TBWebDrivingState> relyingDetail)
    {
        this.relyingDetail = relyingDetail;
    }

    public void setRelyingTime(int relyingTime)
    {
        this.relyingTime = relyingTime;
    }

    public void setSharpTurns(List<TBLocationModel> sharpTurns)
    {
        this.sharpTurns = sharpTurns;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public void setStartLocation(String startLocation)
    {
        this.startLocation = startLocation;
    }
}
