/*
 * Base for event payloads that carries one flag; it starts false and, once preventDefault sets it,
 * never resets.
 */
package com.ralrito.agent.common;

public abstract class EventArgs
{
    protected EventArgs()
    {
    }
    
    private boolean mPreventDefault = false;
    public void preventDefault()
    {
        mPreventDefault = true;
    }
    
    public boolean isDefaultPrevented()
    {
        return mPreventDefault;
    }
}
