/*
 * Identity, version, file name and compression flag of a job package.
 */
package com.ralrito.agent.extension;

public interface IJobPackage {
	
	String getId();
	
	String getSubscriptionId();
	
	String getName();
	
	String getFileName();

	String getVersion();
	
	boolean isCompressed();
}
