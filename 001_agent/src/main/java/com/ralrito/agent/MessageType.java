/*
 * Message severities, each with a priority from 1 to 5, a display name and a one-letter code, plus
 * reverse lookups by name or letter that return null when nothing matches.
 */
package com.ralrito.agent;

public enum MessageType
{
  Debug(1, "Debug", 'D'),
  Info(2, "Info", 'I'),
  Warning(3, "Warning", 'W'),
  Error(4, "Error", 'E'),
  Fatal(5, "Fatal", 'F');

  /**
   * Matches the exact, case-sensitive name: 'Error' finds Error, but 'error' or a null name gives
   * null.
   */
  public static MessageType getByString(String name)
  {
    for (MessageType mode : MessageType.values())
    {
      if (mode.mStringValue.equals(name))
        return mode;
    }
    return null;
  }

  public static MessageType getByLetter(char letter)
  {
    for (MessageType mode : MessageType.values())
    {
      if (mode.mPriorityLetter == letter)
        return mode;
    }
    return null;
  }

  /**
   * Uses only the first character, so 'Warn' resolves to Warning; an empty string gives null and a
   * null string throws.
   */
  public static MessageType getByLetterString(String letterString)
  {
    if (!letterString.isEmpty())
    {
      return getByLetter(letterString.charAt(0));
    }
    return null;

  }

  private char mPriorityLetter;
  private int mPriorityLevel;
  private String mStringValue;

  MessageType(int intPriority, String stringValue, char priorityChar)
  {
    mPriorityLevel = intPriority;
    mStringValue = stringValue;
    mPriorityLetter = priorityChar;
  }

  public char getPriorityLetter()
  {
    return mPriorityLetter;
  }

  public int getPriority()
  {
    return mPriorityLevel;
  }

  public String getStringValue()
  {
    return mStringValue;
  }
}
