/*
 * Integer status codes kept as constants: success is 0 and an unknown error is -1. The others are
 * fixed values, most with their hex form noted beside them.
 */
package com.ralrito.agent;

public class ExitCode {
    public final static int ERROR_UNKNOWN = -1;
    public final static int ERROR_SUCCESS = 0;
    public final static int ERROR_INVALID_ARGUMENTS = 160; /*0xA0L*/
    public final static int ERROR_INVALID_CREDENTIALS = 5; /*0x5L*/
    public final static int ERROR_BAD_NET_RESP = 58; /*0x3AL*/
    public final static int ERROR_UNEXP_NET_ERR = 59; /*0x3BL*/
    public final static int WAIT_TIMEOUT = 0x00000102;
    public final static int ERROR_DEV_NOT_EXIST = 55; /*0x37L*/  
}
