package com.cyteto.v20.util.thread;

/**
 * What a thread works for, as found by ThreadUtils.getThreadType from its stack.
 */
public enum ThreadType {

    /** Serves a user request. */
    Foreground,

    /** Runs this product's code outside a user request. */
    Background,

    /** Any other thread, e.g. of the JVM or the container. */
    Other

}
