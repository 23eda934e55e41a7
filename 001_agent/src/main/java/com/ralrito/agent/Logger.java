/*
 * Logging contract with one method that takes a level, plus shortcuts for Verbose through Fatal,
 * each in plain-message and format-with-arguments forms; it has no Debug shortcut.
 */
package com.ralrito.agent;

public interface Logger
{
  void log(LogLevel logLevel, String message);

  void log(LogLevel logLevel, String format, Object... args);

  void logVerbose(String message);

  void logVerbose(String format, Object... args);

  void logInformation(String message);

  void logInformation(String format, Object... args);

  void logWarning(String message);

  void logWarning(String format, Object... args);

  void logError(String message);

  void logError(String format, Object... args);

  void logFatal(String message);

  void logFatal(String format, Object... args);

}
