/*
 * Immutable record of a message type with one int and one object parameter, all fixed at
 * construction.
 */
package com.teldetor.mobile;

public class VisioMessage {

    public final int type;
    public final int paramInt;
    public final Object paramObj;

    public VisioMessage(int type, int paramInt, Object paramObj) {
        this.type = type;
        this.paramInt = paramInt;
        this.paramObj = paramObj;
    }

}
