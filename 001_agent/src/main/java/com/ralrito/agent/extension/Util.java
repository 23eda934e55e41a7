/*
 * Supplies CRLF as the line separator, whatever the local platform uses.
 */
package com.ralrito.agent.extension;

public class Util {

    public static String serverLineSeparator() {
        return "\r\n";
    }

}
