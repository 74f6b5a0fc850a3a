/*
 * A plain data holder that adds two integer settings to the TBWebParentResult base. Its setters
 * store any value unchecked, and both fields read 0 until set.
 */
package com.brisaria.object;

public class TBWebConfigResult extends TBWebParentResult
{    
    private int showDrivingRecord;
    private int showGuessLogin;
    
    public TBWebConfigResult()
    {
        
    }

    public int getShowDrivingRecord()
    {
        return showDrivingRecord;
    }

    public int getShowGuessLogin()
    {
        return showGuessLogin;
    }

    public void setShowDrivingRecord(int showDrivingRecord)
    {
        this.showDrivingRecord = showDrivingRecord;
    }

    public void setShowGuessLogin(int showGuessLogin)
    {
        this.showGuessLogin = showGuessLogin;
    }
}
