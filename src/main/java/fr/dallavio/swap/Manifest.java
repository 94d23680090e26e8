/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package fr.dallavio.swap;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "fr.dallavio.swap.permission.C2D_MESSAGE";
    }
}
