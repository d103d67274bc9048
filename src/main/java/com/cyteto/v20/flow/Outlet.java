package com.cyteto.v20.flow;

/**
 * The last step of a flow, which writes the items somewhere.
 */
public interface Outlet extends Target {

}
