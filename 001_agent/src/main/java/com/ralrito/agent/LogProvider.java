/*
 * An output sink for finished log messages, with init, flush and close steps.
 */
package com.ralrito.agent;

public interface LogProvider
{
  public void log(String message);

  public void flush();

  public void init();

  public void close();
}
