/*
 * Defines the JPush message permission name as a string constant.
 */
package com.lanrinex.sgzclient;

public final class Manifest { 
    public static final class permission { 
        public static final String JPUSH_MESSAGE="packagename.permission.JPUSH_MESSAGE"; 
    } 
}
