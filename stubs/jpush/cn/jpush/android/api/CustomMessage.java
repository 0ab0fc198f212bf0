/*
 * Stand-in for the JPush push SDK: a custom (pass-through) message as the receiver gets it.
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    /** JSON text sent along with the message. */
    public String extra;
}
