/*
 * Holds one user's profile and running totals as a TBWebParentResult subclass, with a getter and
 * setter for each field and no logic beyond storing values. Totals and speed are plain ints, and
 * joinDate and profilePic are Strings kept exactly as given. Nothing here parses, checks or
 * derives one field from another, so each value is only as valid as whatever filled it in.
 */
package com.brisaria.object;

public class TBWebProfileResult extends TBWebParentResult
{
    private String account;
    private int historyHighestSpeed;
    /**
     * isMale is an int, not a boolean, so any number can be stored, and the meaning of each value
     * rests with whoever fills or reads it.
     */
    private int isMale;
    /**
     * joinDate is kept as raw text; no date parsing or format check happens in this class.
     */
    private String joinDate;
    private String profilePic;
    /**
     * The totals are independent ints with no unit attached here. Nothing sums per-trip data into
     * them, so they change only through their setters.
     */
    private int totalCallingTime;
    private int totalDistance;
    private int totalDrivingTime;
    private int totalHeatingTime;
    private int totalMassageTime;
    private int totalRelyingTime;
    private int totalSharpTurns;
    /**
     * The String fields, such as account, userid and username, stay null until set, while the int
     * fields start at 0.
     */
    private String userid;
    private String username;

    public TBWebProfileResult()
    {
    }

    public String getAccount()
    {
        return account;
    }

    public int getHistoryHighestSpeed()
    {
        return historyHighestSpeed;
    }

    public int getIsMale()
    {
        return isMale;
    }

    public String getJoinDate()
    {
        return joinDate;
    }

    public String getProfilePic()
    {
        return profilePic;
    }

    public int getTotalCallingTime()
    {
        return totalCallingTime;
    }

    public int getTotalDistance()
    {
        return totalDistance;
    }

    public int getTotalDrivingTime()
    {
        return totalDrivingTime;
    }

    public int getTotalHeatingTime()
    {
        return totalHeatingTime;
    }

    public int getTotalMassageTime()
    {
        return totalMassageTime;
    }

    public int getTotalRelyingTime()
    {
        return totalRelyingTime;
    }

    public int getTotalSharpTurns()
    {
        return totalSharpTurns;
    }

    public String getUserid()
    {
        return userid;
    }

    public String getUsername()
    {
        return username;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    public void setHistoryHighestSpeed(int historyHighestSpeed)
    {
        this.historyHighestSpeed = historyHighestSpeed;
    }

    public void setIsMale(int isMale)
    {
        this.isMale = isMale;
    }

    public void setJoinDate(String joinDate)
    {
        this.joinDate = joinDate;
    }

    public void setProfilePic(String profilePic)
    {
        this.profilePic = profilePic;
    }

    public void setTotalCallingTime(int totalCallingTime)
    {
        this.totalCallingTime = totalCallingTime;
    }

    public void setTotalDistance(int totalDistance)
    {
        this.totalDistance = totalDistance;
    }

    public void setTotalDrivingTime(int totalDrivingTime)
    {
        this.totalDrivingTime = totalDrivingTime;
    }

    public void setTotalHeatingTime(int totalHeatingTime)
    {
        this.totalHeatingTime = totalHeatingTime;
    }

    public void setTotalMassageTime(int totalMassageTime)
    {
        this.totalMassageTime = totalMassageTime;
    }

    public void setTotalRelyingTime(int totalRelyingTime)
    {
        this.totalRelyingTime = totalRelyingTime;
    }

    public void setTotalSharpTurns(int totalSharpTurns)
    {
        this.totalSharpTurns = totalSharpTurns;
    }

    public void setUserid(String userid)
    {
        this.userid = userid;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
}
