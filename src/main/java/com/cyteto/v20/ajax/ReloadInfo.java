package com.cyteto.v20.ajax;

/**
 * Tells the client what to reload after an ajax action has been performed.
 */
public enum ReloadInfo {


    /** The action changed nothing the client has to load again. */
    NoReload


}
