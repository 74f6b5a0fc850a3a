package com.brisaria.object;

/**
 * One entry of a record's detail list: state 1 (on) or 0 (off) from the given time on.
 */
public class TBWebDrivingState
{
    private int state;
    private String time;

    public TBWebDrivingState()
    {
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }
}
