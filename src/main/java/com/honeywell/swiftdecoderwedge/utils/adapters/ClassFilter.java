/*
 * Holds a fixed set of class names, filled once with the settings fragment's class name, and
 * answers membership checks against it.
 */
package com.honeywell.swiftdecoderwedge.utils.adapters;

import java.util.HashSet;

public final class ClassFilter {
    private static final HashSet<String> classNames = new HashSet<>();

    static {
        classNames.add(SettingsFragment.class.getName());
    }

    public static boolean isRegistered(String className) {
        return classNames.contains(className);
    }
}
