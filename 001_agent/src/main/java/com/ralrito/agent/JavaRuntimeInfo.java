/*
 * Captures the running JVM's vendor and version from the java.vendor and java.version system
 * properties.
 */
package com.ralrito.agent;

class JavaRuntimeInfo
{
  private String mVendor;
  private String mVersion;

  public static JavaRuntimeInfo getCurrent()
  {
    JavaRuntimeInfo jri = new JavaRuntimeInfo();
    jri.setVendor(System.getProperty("java.vendor"));
    jri.setVersion(System.getProperty("java.version"));
    return jri;
  }

  /**
   * Private, so instances come only from getCurrent, which fills both fields when it creates one.
   */
  private JavaRuntimeInfo()
  {
  }

  public String getVendor()
  {
    return mVendor;
  }

  public void setVendor(String vendor)
  {
    mVendor = vendor;
  }

  public String getVersion()
  {
    return mVersion;
  }

  public void setVersion(String version)
  {
    mVersion = version;
  }
}
