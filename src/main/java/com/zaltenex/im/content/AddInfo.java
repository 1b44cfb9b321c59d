/*
 * Mutable public-field holder for a notification record: Avatar, FUID and FNickname plus
 * NotifyType, Msg, MsgCode and MsgId, with no behavior.
 */
package com.zaltenex.im.content;

public class AddInfo {
    public static final String SHARE_ROOM_NOTIFY = "share_room_notify";

    public String Avatar;
    public long FUID;
    public String FNickname;
    public String NotifyType;
    public String Msg;
    public int MsgCode;
    public long MsgId;
}
