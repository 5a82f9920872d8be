/*
 * Holds the permission names as constants so code can use them without repeating the strings.
 */
package com.dalvoria.livroc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalvoria.livroc.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
