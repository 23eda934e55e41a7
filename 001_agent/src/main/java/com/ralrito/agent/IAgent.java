package com.ralrito.agent;

import com.ralrito.client.Agent;
import com.ralrito.client.ResourceNotFoundException;
import com.ralrito.client.ServerException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Agent contract: init with serial number, hardware id, app id and secret, then start or stop, plus
 * lifecycle and message listeners.
 */
public interface IAgent
{
  Agent getAgentInfo();

  void setLogger(LogProvider logger);

  boolean isInitialized();

  boolean isStarted();

  void init(String serialNumber, String agentHardwareId, String appId, String appSecret)
          throws SecurityException, ResourceNotFoundException, ServerException, IOException, TimeoutException;

  void startAsync();

  void stop();

  void addOnApplicationStartingListener(OnApplicationStartingListener listener);

  void addOnApplicationStartedListener(OnApplicationStartedListener listener);

  void addOnApplicationStoppingListener(OnApplicationStoppingListener listener);

  void addOnApplicationStoppedListener(OnApplicationStoppedListener listener);

  void addOnApplicationMessageListener(OnApplicationMessageListener listener);
}
