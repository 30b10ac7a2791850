/*
 * The four home tabs, each with a fixed position index from 0 to 3.
 */
package com.obvetro.mythcall.ui.home;

public enum HomeTabType {
    DIALER(0), PHONEBOOK(1), FIND(2), WO(3);

     public final int index;

    HomeTabType(int index) {
        this.index = index;
    }
}
