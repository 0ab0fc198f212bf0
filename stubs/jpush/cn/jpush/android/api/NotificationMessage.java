/*
 * Stand-in for the JPush push SDK: a notification as the receiver gets it.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    /** JSON text sent along with the notification. */
    public String notificationExtras;
}
