/*
 * Mirrors the settings of up to two pillows as flat fields on a TBWebParentResult subclass, one
 * group prefixed main and one prefixed second. Each field has a matching getter and setter that
 * copy the value in or out with no checks or conversion. Nothing here links the two groups, so
 * callers must keep them consistent themselves.
 */
package com.brisaria.object;

/**
 *
 * 枕头存储在远程服务器中的信息
 */
public class TBWebPillowInfoResult extends TBWebParentResult
{  
    /**
     * The main group has seven fields but the second group has only four, so FM, reminder and
     * sound mode exist for the main pillow alone.
     */
    private int mainPillowAutoMassage;
    private int mainPillowFM;
    /**
     * The two ID fields are the only Strings here and stay null until set. Every int field reads 0
     * until set, so a stored 0 cannot be told apart from a value that was never filled in.
     */
    private String mainPillowID;
    private int mainPillowIsEng;
    private int mainPillowReminder;
    private int mainPillowRestLevel;
    private int mainPillowSoundMode;
    private int secondPillowAutoMassage;
    private String secondPillowID;
    private int secondPillowIsEng;
    private int secondPillowRestLevel;
    
    public TBWebPillowInfoResult()
    {
        // The explicit super() call changes nothing, because Java inserts the same call to the
        // TBWebParentResult no-argument constructor anyway.
        super();
    }

    public int getMainPillowAutoMassage()
    {
        return mainPillowAutoMassage;
    }

    public int getMainPillowFM()
    {
        return mainPillowFM;
    }

    public String getMainPillowID()
    {
        return mainPillowID;
    }

    public int getMainPillowIsEng()
    {
        return mainPillowIsEng;
    }

    public int getMainPillowReminder()
    {
        return mainPillowReminder;
    }

    public int getMainPillowRestLevel()
    {
        return mainPillowRestLevel;
    }

    public int getMainPillowSoundMode()
    {
        return mainPillowSoundMode;
    }

    public int getSecondPillowAutoMassage()
    {
        return secondPillowAutoMassage;
    }

    public String getSecondPillowID()
    {
        return secondPillowID;
    }

    public int getSecondPillowIsEng()
    {
        return secondPillowIsEng;
    }

    public int getSecondPillowRestLevel()
    {
        return secondPillowRestLevel;
    }

    public void setMainPillowAutoMassage(int mainPillowAutoMassage)
    {
        this.mainPillowAutoMassage = mainPillowAutoMassage;
    }

    public void setMainPillowFM(int mainPillowFM)
    {
        this.mainPillowFM = mainPillowFM;
    }

    public void setMainPillowID(String mainPillowID)
    {
        this.mainPillowID = mainPillowID;
    }

    public void setMainPillowIsEng(int mainPillowIsEng)
    {
        this.mainPillowIsEng = mainPillowIsEng;
    }

    public void setMainPillowReminder(int mainPillowReminder)
    {
        this.mainPillowReminder = mainPillowReminder;
    }

    public void setMainPillowRestLevel(int mainPillowRestLevel)
    {
        this.mainPillowRestLevel = mainPillowRestLevel;
    }

    public void setMainPillowSoundMode(int mainPillowSoundMode)
    {
        this.mainPillowSoundMode = mainPillowSoundMode;
    }

    public void setSecondPillowAutoMassage(int secondPillowAutoMassage)
    {
        this.secondPillowAutoMassage = secondPillowAutoMassage;
    }

    public void setSecondPillowID(String secondPillowID)
    {
        this.secondPillowID = secondPillowID;
    }

    public void setSecondPillowIsEng(int secondPillowIsEng)
    {
        this.secondPillowIsEng = secondPillowIsEng;
    }

    public void setSecondPillowRestLevel(int secondPillowRestLevel)
    {
        this.secondPillowRestLevel = secondPillowRestLevel;
    }
    
}
