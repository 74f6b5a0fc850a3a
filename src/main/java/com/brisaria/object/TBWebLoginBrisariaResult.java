package com.brisaria.object;

/**
 * Answer to /auth/login: the token sent as x-access-token on every later call, and the user id.
 */
public class TBWebLoginBrisariaResult extends TBWebParentResult
{
    private String token;
    private String userid;

    public TBWebLoginBrisariaResult()
    {
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getUserid()
    {
        return userid;
    }

    public void setUserid(String userid)
    {
        this.userid = userid;
    }
}
