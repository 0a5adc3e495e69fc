/*
 * Exposes C2D_MESSAGE, which holds the com.galnetra.ruroken_kengeki permission name, as a
 * constant.
 */
package jp.co.cyvitec.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galnetra.ruroken_kengeki.permission.C2D_MESSAGE";
    }
}
