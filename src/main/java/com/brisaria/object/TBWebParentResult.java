package com.brisaria.object;

/**
 * Fields every web API answer carries: success is 1 when the call worked, errCode is 0 then.
 */
public class TBWebParentResult
{
    private int success;
    private int errCode;

    public TBWebParentResult()
    {
    }

    public int getSuccess()
    {
        return success;
    }

    public void setSuccess(int success)
    {
        this.success = success;
    }

    public int getErrCode()
    {
        return errCode;
    }

    public void setErrCode(int errCode)
    {
        this.errCode = errCode;
    }
}
