/*
 * Shared constants: preference keys for the user's notification settings and the push token,
 * message codes for the socket handler, and agreement values.
 */
package com.selraria.aptraderplus;

public class Defines {
    public static final String CFG_VIBRATE = "ATHENASYSTEM_SETTING_VIBRATE";
    public static final String CFG_SOUND = "ATHENASYSTEM_SETTING_SOUND";
    public static final String CFG_NOTIFICATION = "ATHENASYSTEM_SETTING_NOTIFICATiON";
    public static final String CFG_SHOW_POPUP = "ATHENASYSTEM_SETTING_SHOW_POPUP";
    public static final String TOKEN_ID = "ATHENASYSTEM_TOKEN_ID";

    //socket 상태
    public static final int CONNECTED = 0;
    /**
     * These are the Message.what codes MainActivity's handler dispatches on: SEND_MESSAGE writes a
     * packet to the socket and RECV_MESSAGE passes one to the page.
     */
    public static final int DISCONNECTED = -1;
    public static final int SEND_MESSAGE = 1;
    public static final int RECV_MESSAGE = 2;
    //알람 하시겠습니까?
    public static final String AGREE = "AGREE";
    public static final int AGREE_NONE = 0;
    public static final int AGREE_YES = 1;


}
