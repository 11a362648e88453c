package io.realm;

/**
 * Stand-in for the Realm library's sort order (the real library needs Android native code and a
 * bytecode enhancer, so it can't run here).
 */
public enum Sort {
    ASCENDING, DESCENDING
}
