/*
 * Lists the operating-system kinds Windows, MacOS, Linux and Other.
 */
package com.ralrito.agent.task;

public enum OSType
{
    Windows,
    MacOS,
    Linux,
    Other,
}
