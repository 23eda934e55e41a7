/*
 * Log severities from Debug to Fatal; LoggerImpl filters by this declaration order.
 */
package com.ralrito.agent;

public enum LogLevel
{
  Debug,
  Verbose,
  Information,
  Warning,
  Error,
  Fatal
}
