package com.ralrito.agent.extension;

import java.util.HashMap;

/**
 * Work item addressed to one device by id.
 */
public interface IDeviceTask {
	String getId();
	
	String getName();
	
	String getDeviceId();

	HashMap<String, String> getParameters();
	
	/**
	 *
	 * Duration allotted for this task to finish.
	 * 
	 */
	int getTimeout();
}
