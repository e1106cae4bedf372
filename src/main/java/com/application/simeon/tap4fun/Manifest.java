/*
 * Exposes one string constant holding a permission name scoped to the app's package.
 */
package com.application.simeon.tap4fun;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.application.simeon.tap4fun.permission.C2D_MESSAGE";
    }
}
