package com.cyteto.v20.util.diffpatch.impl;

/**
 * Names and markers used in stored diff definitions.
 */
public class DiffPatch {


    /**
     * Property of a definition field or property that tells how it is applied: REMOVE or
     * SETVALUE.
     */
    public static final String DIFF_PATCH_PROPERTY = "DiffPatch";

    /**
     * Property of a definition field that holds the name of its new predecessor.
     */
    public static final String MOVE_PROPERTY = "DiffPatchMove";

    /**
     * Marks a removal. Also used as a prefix in tab lists: "#REMOVE#Address" removes the tab
     * Address.
     */
    public static final String REMOVE = "#REMOVE#";

    /**
     * Marks a field whose stored value is to be set.
     */
    public static final String SETVALUE = "#SETVALUE#";


}
