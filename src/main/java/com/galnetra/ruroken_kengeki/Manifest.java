/*
 * Exposes a single permission name constant, C2D_MESSAGE, as a string.
 */
package com.galnetra.ruroken_kengeki;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galnetra.ruroken_kengeki.permission.C2D_MESSAGE";
    }
}
