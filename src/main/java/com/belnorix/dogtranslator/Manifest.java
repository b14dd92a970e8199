/*
 * Holds a single constant: the package-scoped C2D_MESSAGE permission name.
 */
package com.belnorix.dogtranslator;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.belnorix.dogtranslator.permission.C2D_MESSAGE";
    }
}
