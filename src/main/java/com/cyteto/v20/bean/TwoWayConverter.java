package com.cyteto.v20.bean;

/**
 * Converts a property between the type it has outside (in the API or the transferred data) and
 * the type it has on the server's own beans.
 */
public interface TwoWayConverter {

    Object toInternal( Object externalValue );

    Object toExternal( Object internalValue );

}
