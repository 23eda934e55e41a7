/*
 * Jackson-bound data holder for a market: the JSON keys "name" and "apps" map onto the private
 * fields, and the accessors return the stored array itself.
 */
package com.ralrito.agent.task;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Market
{
    @JsonProperty("name")
    private String mName;
    @JsonProperty("apps")
    private App[] mApps;

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public App[] getApps()
    {
        return mApps;
    }

    public void setApps(App[] apps)
    {
        this.mApps = apps;
    }
}
