/*
 * Holds the host's OS family and machine name for IHostInfo readers; the setters are
 * package-private, so only this package fills them in.
 */
package com.ralrito.agent;

import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.IHostInfo;

public class HostInfo implements IHostInfo
{
  private HostOSFamily mOSFamily;
  private String mMachineName;

  public HostOSFamily getOSFamily()
  {
    return mOSFamily;
  }

  void setOSFamily(HostOSFamily osFamily)
  {
    mOSFamily = osFamily;
  }

  public String getMachineName()
  {
    return mMachineName;
  }

  void setMachineName(String machineName)
  {
    mMachineName = machineName;
  }
}
