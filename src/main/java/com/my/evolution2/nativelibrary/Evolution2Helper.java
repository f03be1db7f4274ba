package com.my.evolution2.nativelibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;

public class Evolution2Helper {
    /**
     * Only logs the current MRGS user; it does not sign anyone in.
     */
    public static void LoginUser() {
        MRGSUsers users = MRGSUsers.getInstance();
        MRGSLog.vp("currentUser = " + users.getCurrentUser());
    }
}
