/*
 * Lets a caller ask whether an object currently has no work in progress.
 */
package com.evvera.common.utils;

public interface Idleable {
    public boolean isIdle();
}
