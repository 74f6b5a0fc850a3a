package com.brisaria.object;

/**
 * One point of a record: when it was taken (TBUtil date string), where, and the course.
 */
public class TBLocationModel
{
    private String time;
    private double lat;
    private double lng;
    private double course;

    public TBLocationModel()
    {
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public double getLng()
    {
        return lng;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }

    public double getCourse()
    {
        return course;
    }

    public void setCourse(double course)
    {
        this.course = course;
    }
}
