/*
 * A plain holder for one row of TBDBRECORD: TBDBRecordDao fills it through the setters when
 * reading and reads it back through the getters when binding, one column per field. App's DAO
 * keeps a session identity scope, so a loaded record is one shared object per id. A change made
 * through a setter is seen by every holder of that object at once, but reaches the table only when
 * the DAO writes the record.
 */
package com.brisaria.database;

import java.util.Date;

/**
 * One driving record as stored by greenDAO (table TBDBRECORD, see TBDBRecordDao). The detail,
 * sharp turn and location lists are JSON array strings. uploadedToServer is 1 once the server has
 * it; lastRelyDate and lastMassageDate mark a rest or massage still running.
 */
public class TBDBRecord {

    /**
     * A Long rather than a long, so null can mean not inserted yet; the DAO's updateKeyAfterInsert
     * fills it with the new row id, and hasKey tests it for null.
     */
    private Long id;
    /**
     * Null leaves the START_DATE column NULL; otherwise it is stored as epoch milliseconds and
     * read back as a new Date.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Primitive ints map to NOT NULL columns, so a new record starts with 0 in every count rather
     * than a missing value.
     */
    private int distance;
    private int drivingTime;
    private int relyingTime;
    /**
     * Null stays NULL in the table; the DAO binds a text column only when the string is set.
     */
    private String relyingDetail;
    private int massageTime;
    private String massageDetail;
    private int heatingTime;
    private String heatingDetail;
    private int callingTime;
    private String callingDetail;
    private String sharpTurns;
    private int highestSpeed;
    private String locations;
    private String startLocation;
    private String endLocation;
    /**
     * A new record holds 0 here, so it counts as not uploaded until something sets it to 1.
     */
    private int uploadedToServer;
    /**
     * Both dates start as null on a new record and are stored as NULL until set.
     */
    private Date lastRelyDate;
    private Date lastMassageDate;

    /**
     * The DAO's readEntity calls this and then sets all 21 fields from the cursor, so a read
     * record is filled field by field rather than through a constructor.
     */
    public TBDBRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDrivingTime() {
        return drivingTime;
    }

    public void setDrivingTime(int drivingTime) {
        this.drivingTime = drivingTime;
    }

    public int getRelyingTime() {
        return relyingTime;
    }

    public void setRelyingTime(int relyingTime) {
        this.relyingTime = relyingTime;
    }

    public String getRelyingDetail() {
        return relyingDetail;
    }

    public void setRelyingDetail(String relyingDetail) {
        this.relyingDetail = relyingDetail;
    }

    public int getMassageTime() {
        return massageTime;
    }

    public void setMassageTime(int massageTime) {
        this.massageTime = massageTime;
    }

    public String getMassageDetail() {
        return massageDetail;
    }

    public void setMassageDetail(String massageDetail) {
        this.massageDetail = massageDetail;
    }

    public int getHeatingTime() {
        return heatingTime;
    }

    public void setHeatingTime(int heatingTime) {
        this.heatingTime = heatingTime;
    }

    public String getHeatingDetail() {
        return heatingDetail;
    }

    public void setHeatingDetail(String heatingDetail) {
        this.heatingDetail = heatingDetail;
    }

    public int getCallingTime() {
        return callingTime;
    }

    public void setCallingTime(int callingTime) {
        this.callingTime = callingTime;
    }

    public String getCallingDetail() {
        return callingDetail;
    }

    public void setCallingDetail(String callingDetail) {
        this.callingDetail = callingDetail;
    }

    public String getSharpTurns() {
        return sharpTurns;
    }

    public void setSharpTurns(String sharpTurns) {
        this.sharpTurns = sharpTurns;
    }

    public int getHighestSpeed() {
        return highestSpeed;
    }

    public void setHighestSpeed(int highestSpeed) {
        this.highestSpeed = highestSpeed;
    }

    public String getLocations() {
        return locations;
    }

    public void setLocations(String locations) {
        this.locations = locations;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public int getUploadedToServer() {
        return uploadedToServer;
    }

    public void setUploadedToServer(int uploadedToServer) {
        this.uploadedToServer = uploadedToServer;
    }

    public Date getLastRelyDate() {
        return lastRelyDate;
    }

    public void setLastRelyDate(Date lastRelyDate) {
        this.lastRelyDate = lastRelyDate;
    }

    public Date getLastMassageDate() {
        return lastMassageDate;
    }

    public void setLastMassageDate(Date lastMassageDate) {
        this.lastMassageDate = lastMassageDate;
    }
}
