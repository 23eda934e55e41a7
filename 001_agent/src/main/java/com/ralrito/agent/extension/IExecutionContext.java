/*
 * Services a task gets from the agent: directories, tokens, subscription, host details, job
 * packages and agent commands.
 */
package com.ralrito.agent.extension;

import java.io.IOException;

public interface IExecutionContext {
	String getWorkingDirRoot();
	
	String getTaskWorkingDir();
	
	String getOutputDir();
	
	String getApplicationRoot();
	
	String getSystemToken(String id);
	
	String getSubscriptionId();
	
	ITestExecutionToken getExecutionToken(String tokenName);
	
	/**
	 * Answers with an AutoExpiringActionRefreshToken and signals a refusal with
	 * AgentCommandRejectedException.
	 */
	AutoExpiringActionRefreshToken sendAgentCommand(AgentCommand command, String deviceId, Object parameter) throws AgentCommandRejectedException;
	
	IJobPackage getPackage(String jobPackageId) throws IOException;
	
	IHostInfo getHostInfo();
}
