/*
 * Carries the massage routines as a single String on top of TBWebParentResult; the field stays
 * null until setMassageRoutines is called.
 */
package com.brisaria.object;

public class TBWebMassageRoutineResult extends TBWebParentResult
{
    public TBWebMassageRoutineResult()
    {
    }

    private String massageRoutines;
    public String getMassageRoutines()
    {
        return massageRoutines;
    }

    public void setMassageRoutines(String massageRoutines)
    {
        this.massageRoutines = massageRoutines;
    }
    
    
}
