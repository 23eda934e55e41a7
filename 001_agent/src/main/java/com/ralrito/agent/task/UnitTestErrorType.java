/*
 * Gives per-test outcomes a one-byte code; the UiAutomator executor sends Ok for a passed test,
 * Error for status -1 and Failure for status -2. fromByte returns null for unknown codes.
 */
package com.ralrito.agent.task;

public enum UnitTestErrorType {
    Ok((byte)0),
    Failure((byte)1),
    Error((byte)2)
    ;
    
    private byte mValue;
    UnitTestErrorType(byte value) { mValue = value; }
    public byte value() { return mValue; }
    
    public static UnitTestErrorType fromByte(byte value)
    {
        for (UnitTestErrorType type : values())
        {
            if (type.mValue == value)
            {
                return type;
            }
        }
        
        return null;
    }
}
