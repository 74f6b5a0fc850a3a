package com.brisaria.object;

/**
 * The signed-in user's profile, stored as JSON under WECHAT_PROFILE. iconUrl is empty for guests.
 */
public class TBWeChatProfile
{
    private String name;
    private String iconUrl;
    private String unionid;

    public TBWeChatProfile()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public String getUnionid()
    {
        return unionid;
    }

    public void setUnionid(String unionid)
    {
        this.unionid = unionid;
    }
}
