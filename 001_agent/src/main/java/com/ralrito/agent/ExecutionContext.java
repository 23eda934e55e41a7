/*
 * Gives task executors their environment: paths, subscription and host data, system token lookup,
 * packages and agent commands. Most calls forward to the agent core and turn failures into null.
 * getTaskWorkingDir and getOutputDir build on the working-dir root and job execution id set
 * through their setters.
 */
package com.ralrito.agent;

import com.ralrito.agent.extension.AgentCommand;
import com.ralrito.agent.extension.AgentCommandRejectedException;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.IHostInfo;
import com.ralrito.agent.extension.IJobPackage;
import com.ralrito.agent.extension.ITestExecutionToken;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ExecutionContext implements IExecutionContext {
    private String mWorkingDirRoot;
    private HashMap<String, String> mSystemTokens;
    private String mJobExecutionId;
    private AgentCore mAgentCore;

    
    /**
     * Leaves system tokens unset; setSystemTokens must run before getSystemToken is given a
     * non-blank name.
     */
    ExecutionContext(AgentCore agentCore){
    	mAgentCore = agentCore;
    }
    
    ExecutionContext(AgentCore agentCore, HashMap<String, String> systemTokens){
    	mAgentCore = agentCore;
    	mSystemTokens = systemTokens;
    }
    
    void setSystemTokens(HashMap<String, String> systemTokens){
    	mSystemTokens = systemTokens;
    }
    
    @Override
    public String getApplicationRoot() {
        return mAgentCore.getApplicationRoot();
    }
    
    @Override
    public String getWorkingDirRoot() {    	
    	return mWorkingDirRoot;
    }
    
    public void setWorkingDirRoot(String value) {    	
    	mWorkingDirRoot = value;
    }
        
    public void setJobExecutionId(String value) {    	
    	mJobExecutionId = value;
    }
    
    @Override
    public String getTaskWorkingDir() {
        
    	// A root of /data and job execution id 42 give /data/executions/42, and getOutputDir then
    	// gives /data/executions/42/output.
    	File executionsDir = new File(this.mWorkingDirRoot, "executions");
    	return new File(executionsDir, this.mJobExecutionId).getAbsolutePath();
    }

    @Override
    public String getSubscriptionId() {
        return mAgentCore.getSubscriptionId();
    }

    @Override
    public String getOutputDir() {
        return new File(this.getTaskWorkingDir(), "output").getAbsolutePath();
    }

    @Override
    public AutoExpiringActionRefreshToken sendAgentCommand(AgentCommand command, String deviceId, Object parameter) throws AgentCommandRejectedException {
    	
    	// A missing device id is rejected before any token is made.
    	if (deviceId == null || deviceId.isEmpty())
    		throw new AgentCommandRejectedException("Invalid argument. Device Id cannot be null or empty.");
    	
    	AutoExpiringActionRefreshToken token = new AutoExpiringActionRefreshToken(3000);
 	   
		// A new token is returned for every accepted command, but only
		// SuppressDeviceConnectionStateMonitor hands it to the agent core; other commands get the
		// token back with no other effect.
		if (command == AgentCommand.SuppressDeviceConnectionStateMonitor){
			mAgentCore.suppressDeviceStateMonitorForPeriod(deviceId, token);
		}
    	
    	return token;
    }

	@Override
	public String getSystemToken(String token) {
		
		// Null or blank names return null.
		if (token == null || token.trim().length() == 0)
			return null;
		
		// Names match case-insensitively by linear scan, so "PATH" finds a "path" entry. When keys
		// differ only in case, whichever the map yields first wins.
		for(String key : this.mSystemTokens.keySet()){

			if (token.equalsIgnoreCase(key)){
				return this.mSystemTokens.get(key);
			}
		}
		
		return null;
	}

	@Override
	public ITestExecutionToken getExecutionToken(String deviceHardwareId) {
		if (deviceHardwareId == null || deviceHardwareId.length() == 0){
			return null;
		}
		
		// Any failure from the agent core is returned as null.
		try {
			return mAgentCore.getExecutionToken(deviceHardwareId);
			
		} catch (Exception e) {
			return null;
		}
	}

	public String getPackageAccessString(IJobPackage pkg, boolean writeMode){
		// A null package, or any failure from the agent core, yields null.
		if (pkg == null){
			return null;
		}
		
		try {
			return mAgentCore.getPackageAccessString(pkg, writeMode);
			
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public IJobPackage getPackage(String packageName) throws IOException {
		if (packageName == null || packageName.length() == 0){
			return null;
		}
		
		// An I/O failure is thrown; any other failure is returned as null.
		try {
			return mAgentCore.getPackage(packageName);
			
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public IHostInfo getHostInfo() {
		return mAgentCore.getHostInfo();
	}
}
