/*
 * Holds the string name of the app's custom provider-access permission.
 */
package com.almero.app.memo;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String ACCESS_PROVIDER="com.almero.app.memo.permission.ACCESS_PROVIDER";
    }
}
