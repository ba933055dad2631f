/*
 * Holds the app's custom permission name as a string constant.
 */
package com.quavovio.diet.calorie;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quavovio.diet.calorie.permission.C2D_MESSAGE";
    }
}
