/*
 * Lists the reply frame types; REGISTER, the only constant, has ordinal 0.
 */
package cn.jpush.android;

/** The frame types of the push server's replies, by ordinal. */
public enum CommandType {
    REGISTER
}
