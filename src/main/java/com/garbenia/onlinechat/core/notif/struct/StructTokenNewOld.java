/*
 * Holds a new string and an old string together in two public, mutable fields.
 */
package com.garbenia.onlinechat.core.notif.struct;

public class StructTokenNewOld {
    public String sNew;
    public String sOld;

    public StructTokenNewOld(String sNew, String sOld) {
        this.sNew = sNew;
        this.sOld = sOld;
    }
}
