/*
 * Exposes the app's custom permission names as string constants in a nested permission class.
 */
package kr.co.dalrino.starg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="kr.co.dalrino.starg.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="kr.co.dalrino.starg.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
