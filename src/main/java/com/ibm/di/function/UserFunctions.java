package com.ibm.di.function;

/** String helpers for scripts and components. */
public class UserFunctions {

    /** @return true if s ends with suffix, ignoring case */
    public static boolean endsWithIC(String s, String suffix) {
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
