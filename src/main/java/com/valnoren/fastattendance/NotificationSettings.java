/*
 * Holds the notification hub name, listen connection string and sender id as mutable public static
 * strings.
 */
package com.valnoren.fastattendance;

public class NotificationSettings {

    public static String HubName = "<Your HubName>";

    public static String HubListenConnectionString = "<Enter your DefaultListenSharedAccessSignature connection string>";

    //Android
    public static String SenderId = "<Your project number>";

}
