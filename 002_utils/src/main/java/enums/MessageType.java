/*
 * Lists the eight message kinds as a serializable enum.
 */
package enums;

import java.io.Serializable;

public enum MessageType implements Serializable {
    AUTHENTICATION, DATA, KEEPALIVE, PAGEREQUEST, TC65SETTINGS, ATMSETTINGS, DEVICESENTINFO, DISPCOMMAND
}
