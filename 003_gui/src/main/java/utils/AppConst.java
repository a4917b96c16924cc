/*
 * Key strings shared across the program for storing settings: local and client address and port,
 * the device's local COM port, whether that port must be checked, and how new devices are handled.
 */
package utils;

public class AppConst {
    public static final String LOCAL_ADDRESS_PROPERTIES_KEY = "LOCAL_ADDRESS";
    public static final String LOCAL_PORT_PROPERTIES_KEY = "LOCAL_PORT";
    public static final String CLIENT_ADDRESS_PROPERTIES_KEY = "CLIENT_ADDRESS";
    public static final String CLIENT_PORT_PROPERTIES_KEY = "CLIENT_PORT";
    public static final String DEVICE_LOCAL_COM_PORT_PROPERTIES_KEY = "DEVICE_LOCAL_COM_PORT";
    public static final String NEED_CHECK_DEVICE_LOCAL_COM_PORT_PROPERTIES_KEY = "NEED_CHECK_DEVICE_LOCAL_COM_PORT";
    public static final String NEW_DEVICES_BEHAVIOUR_PROPERTIES_KEY = "NEW_DEVICES_BEHAVIOUR";
}
