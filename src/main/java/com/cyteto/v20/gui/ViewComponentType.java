package com.cyteto.v20.gui;

/**
 * Component types of views.
 * Component is the name for containers (e.g. TABS, TABLE) and UI components like e.g.
 * buttons and text fields.
 *
 */
public enum ViewComponentType {

    /**
     * Legacy codes are not in declaration order, and 10, 15 and 17 are unused. Keep each code
     * unique, because forLegacy returns the first match.
     */
    EMPTY((byte) 0),
    LABEL((byte) 1),
    BUTTON((byte) 2),
    FIELD((byte) 3),
    SUB_VIEW((byte) 4),
    TOOLBAR((byte) 5),
    TABS((byte) 6),
    TABLE((byte) 7),
    BROWSE((byte) 9),
    CONTAINER((byte) 11),
    WEB_PAGE((byte) 12),
    VELOCITY((byte) 13),
    HYPERGRID((byte) 8),
    HTML((byte) 14),
    WATCH((byte) 19),
    TREE((byte) 16),
    PORTAL((byte) 18),
    JSON((byte) 20),
    TILES((byte) 21),
    SEARCH_AND_CREATE_DOCUMENTS((byte) 22);


    private byte legacy;


    ViewComponentType( byte legacy ) {
        this.legacy = legacy;
    }


    /**
     * Get the type from its legacy imlementation
     * @param type The type
     * @return the type
     */
    public static ViewComponentType forLegacy( byte type ) {
        // A linear scan over all constants; an unknown code yields null, not an exception.
        for ( ViewComponentType s : ViewComponentType.values() ) {
            if ( s.legacy == type ) {
                return s;
            }
        }
        return null;
    }


    public byte getLegacy() {
        return legacy;
    }
}
