/*
 * Single callback that receives each fired event as its base EventArgs type.
 */
package com.ralrito.agent.common;

public interface IEventListener 
{
	void onEvent(EventArgs args);
}
