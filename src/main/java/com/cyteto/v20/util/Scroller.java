package com.cyteto.v20.util;

/**
 * Scroller for long lists of menu children. Menu entries that show their children without a
 * scroller return null instead of an instance.
 */
public class Scroller {

}
