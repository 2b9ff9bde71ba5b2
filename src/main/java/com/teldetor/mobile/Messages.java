/*
 * Holds integer codes in separate numeric ranges: VISIO_ codes from 0 to 35, WEB_ codes from 50 to
 * 59 and MESSAGE_ codes from 60 to 64. Every value is distinct across the class, so a code
 * identifies exactly one constant.
 */
package com.teldetor.mobile;

public final class Messages {
    /**
     * Within the VISIO_ range the values do not follow declaration order, and 6 and 17 to 19 are
     * unassigned; a new constant needs a value not used anywhere in the class.
     */
    public static final int VISIO_INIT = 0;
    public static final int VISIO_DESTROY = 1;
    public static final int VISIO_SET_SERVER = 2;
    public static final int VISIO_START = 3;
    public static final int VISIO_CONNECT = 4;
    public static final int VISIO_DISCONNECT = 5;
    public static final int VISIO_CALL = 7;
    public static final int VISIO_CALL_MULTI = 8;
    public static final int VISIO_UNCALL = 9;
    public static final int VISIO_JOIN = 10;
    public static final int VISIO_GET_CAMERA_PARAMETERS = 11;
    public static final int VISIO_SET_CAMERA_PARAMETERS = 12;
    public static final int VISIO_SEND_VIDEO_BUFFER = 13;
    public static final int VISIO_SEND_IMAGE = 14;
    public static final int VISIO_USE_WHITEBOARD = 15;
    public static final int VISIO_SET_VIDEO = 16;
    /**
     * VISIO_ERROR (25) is declared before VISIO_RESPONSE (24); only the numbers matter, not the
     * order of declaration.
     */
    public static final int VISIO_ERROR = 25;
    public static final int VISIO_RESPONSE = 24;
    public static final int VISIO_CALLED = 26;
    public static final int VISIO_PROGRESS = 27;
    public static final int VISIO_PICTURE_TAKEN = 28;
    public static final int VISIO_ZOOM = 29;
    public static final int VISIO_RESET = 30;
    public static final int VISIO_PHOTO = 31;
    public static final int VISIO_FLASH = 32;
    public static final int VISIO_SERVER_LOST = 33;
    public static final int VISIO_DISCONNECTED = 34;
    public static final int VISIO_UPDATE_VIDEO_PREVIEWS = 35;
    /**
     * These four take 20 to 23, below VISIO_RESPONSE, though they are declared after
     * VISIO_UPDATE_VIDEO_PREVIEWS (35).
     */
    public static final int VISIO_UPDATE_CONTACT = 20;
    public static final int VISIO_SESSION_SHOULD_JOIN = 21;
    public static final int VISIO_SESSION_SHOULD_CLOSE = 22;
    public static final int VISIO_SESSION_CLOSED = 23;

    /**
     * WEB_ codes run without gaps from 50 to 59.
     */
    public static final int WEB_LOGIN = 50;
    public static final int WEB_LOGOUT = 51;
    public static final int WEB_MESSAGE =52;
    public static final int WEB_CLEAR_MESSAGE =53;
    public static final int WEB_SEND_COORDINATES =54;
    public static final int WEB_CONFIRM =55;
    public static final int WEB_ERROR =56;
    public static final int WEB_DISPLAY =57;
    public static final int WEB_DEVICE_INFORMATION =58;
    public static final int WEB_CHECK_CONNECTION =59;

    /**
     * MESSAGE_ codes continue from 60 to 64, right after the WEB_ range.
     */
    public static final int MESSAGE_SHOW_HANGUP = 60;
    public static final int MESSAGE_HIDE_HANGUP = 61;
    public static final int MESSAGE_SHOW_PHOTOS = 62;
    public static final int MESSAGE_HIDE_PHOTOS = 63;
    public static final int MESSAGE_HANGUP_TIMEOUT = 64;
}
