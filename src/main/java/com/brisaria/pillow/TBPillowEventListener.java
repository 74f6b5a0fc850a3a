/*
 * Listener whose protected callbacks report pillow events, most of them by pillow index. Each
 * callback does nothing or only writes an info log line, so subclasses override the ones they
 * need. Because the callbacks are protected, they can be called only from this package or from
 * subclasses.
 */
package com.brisaria.pillow;

import android.util.Log;

public class TBPillowEventListener
{
    /**
     * Log tag shared by the logging callbacks below.
     */
    private String TAG= "TBPillowEventListener";
    
    public TBPillowEventListener()
    {

    }
    
      //FM
    protected void onFMChanged(int fm, int pillowIndex)
    {
        
    }
    
    //restLevel
    protected void onRestLevelChanged(int restLevel, int pillowIndex)
    {
        
    }
    
    //soundMode
    protected void onSoundModeChanged(int soundMode, int pillowIndex)
    {
        
    }
    
    //reminder
    protected void onReminderChanged(int isOn, int pillowIndex)
    {
        
    }

    //powerOnMassageChanged
    protected void onPowerOnMassageChanged(int isOn, int pillowIndex)
    {
        
    }
    
    //AutoMassageChanged
    protected void onAutoMassageChanged(int isOn, int interval, int duration, int pillowIndex)
    {
        
    }
    
    //Massage State Changed
    protected void onMassageStateChanged(Boolean isMassaging, int elapsed, int duration, int pillowIndex)
    {
        
    }
    
    //Pillow Unpaired
    protected void onPillowUnpaired(int pillowIndex)
    {
        Log.i(TAG, "onPillowUnpaired");
    }
    
    //Get Pillow ID and Version
    protected void onPillowGotIDAndVersion(String pillowID, String pillowVersion)
    {
        // Unlike most callbacks, this one carries no pillowIndex, so the receiver cannot tell from
        // the arguments which pillow sent the ID and version.
        Log.i(TAG, "onPillowGotIDAndVersion");
    }

    //Pillow Disconnected
    protected void onPillowDisconnected(int pillowIndex)
    {
        // This is the only log line that includes the index. The index follows the text with no
        // separator, for example onPillowDisconnected1.
        Log.i(TAG, "onPillowDisconnected" + pillowIndex);
    }

    //Pillow Released
    protected void onPillowReleaseed()
    {
        Log.i(TAG, "onPillowReleaseed");
    }
    
    //Pillow relyed
    protected void onPillowRelyed()
    {
        Log.i(TAG, "onPillowRelyed");
    }
    
    //Pillow Traditional BT connected
    protected void onPillowTraditionalBTConnected(int pillowIndex)
    {
        Log.i(TAG, "onPillowTraditionalBTConnected");
    }
    
    //Pillow Ready For Communication
    protected void onPillowReadyForCommunication(int pillowIndex)
    {
        
    }
    
    //RSP 确认按摩方式
    protected void onMassageRoutineCofirmed(String routineValue, int pillowIndex)
    {
        
    }
    
}
