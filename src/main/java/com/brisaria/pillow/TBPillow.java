/*
 * Holds one pillow's settings and last massage state, works out remaining massage time from the
 * stored start date and duration, and persists itself as JSON. Getters and setters move field
 * values in and out. getRemainedMassageTime and isMassaging both parse lastMassageDate through
 * TBUtil and compare it with the current clock. save picks a storage key from pillowIndex and
 * writes the JSON through the shared TBSharedPreferenceManager instance.
 */
package com.brisaria.pillow;

import com.alibaba.fastjson.JSON;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.TBUtil;

import java.util.Date;

public class TBPillow
{  
    /**
     * These are named values 0, 1 and -1, static but not final; nothing in this class reads them.
     */
    public static int UNPAIRED = 0;
    public static int PAIRED = 1;
    public static int WAITING_FOR_RESTORE = -1;
    
    int autoMassageDuration;
    int autoMassageInterval;
    int fm;
    /**
     * The Boolean wrapper fields start as null, so their getters return null until set, and
     * unboxing that result into a boolean throws NullPointerException. Only
     * isReadyForCommunication starts as false.
     */
    Boolean isAutoMassageEnabled;
    Boolean isPowerOnMassageEnabled;
    Boolean isReminderEnabled;
    int lastMassageAction;
    String lastMassageDate;
    int lastMassageDuration;
    int lastMassageTime;
    String lastReminderDate;
    String macAddress;
    String pillowID;
    int pillowIndex;
    String pillowVersion;
    int restLevel;
    int soundMode;
    int state;

  
    private String TAG = "TBPillow";
    Boolean isReadyForCommunication = false;
    
    public int getAutoMassageDuration()
    {
        return this.autoMassageDuration;
    }

    public int getAutoMassageInterval()
    {
        return this.autoMassageInterval;
    }

    public int getFm()
    {
        return this.fm;
    }

    public Boolean getIsAutoMassageEnabled()
    {
        return this.isAutoMassageEnabled;
    }

    public Boolean getIsPowerOnMassageEnabled()
    {
        return this.isPowerOnMassageEnabled;
    }

    public Boolean getIsReadyForCommunication()
    {
        return this.isReadyForCommunication;
    }

    public Boolean getIsReminderEnabled()
    {
        return this.isReminderEnabled;
    }

    public int getLastMassageAction()
    {
        return this.lastMassageAction;
    }

    public String getLastMassageDate()
    {
        return this.lastMassageDate;
    }

    public int getLastMassageDuration()
    {
        return this.lastMassageDuration;
    }

    public int getLastMassageTime()
    {
        // A stored 0 is treated as unset and replaced with 300 in the field itself, so this getter
        // changes the object and every later read sees 300.
        if (this.lastMassageTime == 0)
        {
            this.lastMassageTime = 300;
        }
        return this.lastMassageTime;
    }

    public String getLastReminderDate()
    {
        return this.lastReminderDate;
    }

    public String getMacAddress()
    {
        return this.macAddress;
    }

    public String getPillowID()
    {
        return this.pillowID;
    }

    public int getPillowIndex()
    {
        return this.pillowIndex;
    }

    public String getPillowVersion()
    {
        return this.pillowVersion;
    }

    // Remaining massage time in seconds
    public long getRemainedMassageTime()
    {
        // No start date means no massage is in progress, so the method returns 0 before any
        // parsing.
        if(null == getLastMassageDate()){
            return 0L;
        }
        
        Date lastMassageDate = TBUtil.getDateFromString(getLastMassageDate());
        Long timeSpent = (new Date()).getTime() - lastMassageDate.getTime();
        // Duration is in seconds and the clock difference is in milliseconds, so the duration is
        // scaled by 1000 first. For example, a 600 s massage started 120.5 s ago gives 600000 -
        // 120500 = 479500 ms, and the integer division below turns that into 479.
        Long timeMassageRequired = getLastMassageDuration() * 1000 - timeSpent;
        // A massage that has ended, or ends exactly now, reports 0 rather than a negative count.
        if (timeMassageRequired <= 0)
        {
            return 0L;
        }
       return timeMassageRequired / 1000L;
    }

    public int getRestLevel()
    {
        return this.restLevel;
    }

    public int getSoundMode()
    {
        return this.soundMode;
    }

    public int getState()
    {
         return this.state;
    }

    public Boolean isMassaging()
    {
        if (null == getLastMassageDate())
        {
            return false;
        }
        Date lastMassageDate = TBUtil.getDateFromString(getLastMassageDate());
        // The end instant is the start plus the duration in milliseconds; for example, a 300 s
        // massage started at 10:00:00 ends at 10:05:00.
        Long needEndTime = lastMassageDate.getTime() + getLastMassageDuration() * 1000;
        Long nowTime = (new Date()).getTime();
        // With >=, the exact millisecond of the end still counts as massaging, even though
        // getRemainedMassageTime already returns 0 at that instant.
        if (needEndTime >= nowTime)
        {
            return true;
        }
        return false;
    }

    public void save()
    {
        // Index 0 writes under MAIN_PILLOW, and every other index, not just 1, writes under
        // SECOND_PILLOW. Two pillows with non-zero indexes therefore overwrite each other's stored
        // entry.
        if (pillowIndex == 0)
        {
            TBSharedPreferenceManager.getInstance().write("MAIN_PILLOW", JSON.toJSONString(this));
        }
        else
        {
            TBSharedPreferenceManager.getInstance().write("SECOND_PILLOW", JSON.toJSONString(this));
        }
    }

    public void setAutoMassageDuration(int autoMassageDuration)
    {
        this.autoMassageDuration = autoMassageDuration;
    }

    public void setAutoMassageInterval(int autoMassageInterval)
    {
        this.autoMassageInterval = autoMassageInterval;
    }

    public void setFm(int fm)
    {
        this.fm = fm;
    }

    public void setIsAutoMassageEnabled(Boolean isAutoMassageEnabled)
    {
        this.isAutoMassageEnabled = isAutoMassageEnabled;
    }

    public void setIsPowerOnMassageEnabled(Boolean isPowerOnMassageEnabled)
    {
        this.isPowerOnMassageEnabled = isPowerOnMassageEnabled;
    }

    public void setIsReadyForCommunication(Boolean isReadyForCommunication)
    {
        this.isReadyForCommunication = isReadyForCommunication;
    }

    public void setIsReminderEnabled(Boolean isReminderEnabled)
    {
        this.isReminderEnabled = isReminderEnabled;
    }

    public void setLastMassageAction(int lastMassageAction)
    {
        this.lastMassageAction = lastMassageAction;
    }

    public void setLastMassageDate(String lastMassageDate)
    {
        this.lastMassageDate = lastMassageDate;
    }

    public void setLastMassageDuration(int lastMassageDuration)
    {
        this.lastMassageDuration = lastMassageDuration;
    }

    public void setLastMassageTime(int lastMassageTime)
    {
        this.lastMassageTime = lastMassageTime;
    }

    public void setLastReminderDate(String lastReminderDate)
    {
        this.lastReminderDate = lastReminderDate;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public void setPillowID(String pillowID)
    {
        this.pillowID = pillowID;
    }

    public void setPillowIndex(int pillowIndex)
    {
        this.pillowIndex = pillowIndex;
    }

    public void setPillowVersion(String pillowVersion)
    {
        this.pillowVersion = pillowVersion;
    }

    public void setRestLevel(int restLevel)
    {
        this.restLevel = restLevel;
    }

    public void setSoundMode(int soundMode)
    {
        this.soundMode = soundMode;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
