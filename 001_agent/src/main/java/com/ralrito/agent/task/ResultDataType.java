/*
 * Tags a kind of result data with a one-byte code from 1 to 4; fromByte scans the constants in
 * order and returns null for a code that matches none.
 */
package com.ralrito.agent.task;

public enum ResultDataType
{
    AndroidDeviceBootPerfData((byte)1),
    AndroidAppStartupPerfData((byte)2),
    AndroidDeviceMonkeySummaryData((byte)3),
    AndroidAppMonkeySummaryData((byte)4)
    ;
    
    private byte mValue;
    ResultDataType(byte value) { mValue = value; }
    public byte value() { return mValue; }
    
    public static ResultDataType fromByte(byte value)
    {
        for (ResultDataType type : values())
        {
            if (type.mValue == value)
            {
                return type;
            }
        }
        
        return null;
    }
}
