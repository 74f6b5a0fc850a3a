/*
 * Wraps a list of TBWebRecord trips on a TBWebParentResult. addRecordsList appends to the list
 * currently held, and setRecordsList replaces that list.
 */
package com.brisaria.object;

import java.util.ArrayList;
import java.util.List;

public class TBWebRecordResult extends TBWebParentResult
{  
    /**
     * Starting with an empty list lets addRecordsList work on a fresh result without a prior
     * setRecordsList call.
     */
    private List<TBWebRecord> recordsList = new ArrayList<>();

    public TBWebRecordResult()
    {
    }
    
    public void addRecordsList(TBWebRecord record)
    {
        recordsList.add(record);
    }
    
    public List<TBWebRecord> getRecordsList()
    {
        return this.recordsList;
    }

    public void setRecordsList(List<TBWebRecord> recordsList)
    {
        this.recordsList = recordsList;
    }
}
