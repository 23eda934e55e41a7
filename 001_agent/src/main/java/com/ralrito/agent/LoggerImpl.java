/*
 * Process-wide logger that drops messages below a minimum level and passes each accepted message
 * to every registered provider, flushing each one after it writes. The single instance starts at
 * Information and is reached through getLogger. Providers are added with addProvider and are
 * flushed and closed together by close. The format overloads build the text with String.format
 * before the level is checked.
 */
package com.ralrito.agent;

import java.util.Enumeration;
import java.util.Vector;

public class LoggerImpl implements Logger
{
  /**
   * Created eagerly when the class loads, so getLogger never returns null.
   */
  private static LoggerImpl sLogger = new LoggerImpl();

  public static LoggerImpl getLogger()
  {
    return sLogger;
  }

  private LogLevel mLevel;
  /**
   * Vector's methods are synchronized, so concurrent addProvider calls cannot corrupt the list.
   */
  private final Vector<LogProvider> mLogProviders;

  private LoggerImpl()
  {
    this(LogLevel.Information);
  }

  private LoggerImpl(LogLevel logLevel)
  {
    mLevel = logLevel;
    mLogProviders = new Vector<LogProvider>();
  }

  public void setLogLevel(LogLevel logLevel)
  {
    mLevel = logLevel;
  }

  public void addProvider(LogProvider provider)
  {
    if (provider == null)
      throw new IllegalArgumentException("'provider' cannot be null.");

    mLogProviders.add(provider);
  }

  public void log(LogLevel logLevel, String message)
  {
    // Passes when the message level is at or above the threshold in LogLevel order: at the default
    // Information, Warning passes while Verbose and Debug are dropped.
    if (mLevel.compareTo(logLevel) <= 0)
    {
      if (!mLogProviders.isEmpty())
      {
        for (Enumeration<LogProvider> e = mLogProviders.elements(); e.hasMoreElements(); )
        {
          LogProvider provider = e.nextElement();
          provider.log(message);
          // Flushing after every message keeps each provider's output current, at the cost of one
          // flush per call.
          provider.flush();
        }
      }
    }
  }

  public void log(LogLevel logLevel, String format, Object... args)
  {
    // Formatting happens before the level check, so a dropped message still pays for
    // String.format, and a format string that does not fit its arguments throws even when nothing
    // is logged.
    log(logLevel, String.format(format, args));
  }

  public void logDebug(String message)
  {
    log(LogLevel.Debug, message);
  }

  public void logDebug(String format, Object... args)
  {
    log(LogLevel.Debug, String.format(format, args));
  }

  public void logVerbose(String message)
  {
    log(LogLevel.Verbose, message);
  }

  public void logVerbose(String format, Object... args)
  {
    log(LogLevel.Verbose, String.format(format, args));
  }

  public void logInformation(String message)
  {
    log(LogLevel.Information, message);
  }

  public void logInformation(String format, Object... args)
  {
    log(LogLevel.Information, String.format(format, args));
  }

  public void logWarning(String message)
  {
    log(LogLevel.Warning, message);
  }

  public void logWarning(String format, Object... args)
  {
    log(LogLevel.Warning, String.format(format, args));
  }

  public void logError(String message)
  {
    log(LogLevel.Error, message);
  }

  public void logError(String format, Object... args)
  {
    log(LogLevel.Error, String.format(format, args));
  }

  public void logFatal(String message)
  {
    log(LogLevel.Fatal, message);
  }

  public void logFatal(String format, Object... args)
  {
    log(LogLevel.Fatal, String.format(format, args));
  }

  /**
   * Flushes and then closes each provider; the providers remain in the list afterwards.
   */
  public void close()
  {
    if (!mLogProviders.isEmpty())
    {
      for (Enumeration<LogProvider> e = mLogProviders.elements(); e.hasMoreElements();)
      {
        LogProvider provider = e.nextElement();
        provider.flush();
        provider.close();
      }
    }
  }
}
