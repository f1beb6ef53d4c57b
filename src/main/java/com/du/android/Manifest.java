package com.du.android;

/**
 * Wrapper for Manifest.xml custom permissions.
 */
public final class Manifest {
    /**
     * Referenced as Manifest.permission.MAPS_RECEIVE, following the platform's lowercase nested
     * naming.
     */
    public static final class permission {
        /**
         * Allows an application to receive maps data.
         */
        public static final String MAPS_RECEIVE="com.du.android.permission.MAPS_RECEIVE";
    }
}
