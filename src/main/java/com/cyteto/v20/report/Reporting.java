/*
 * Shared report constants: two caption suffixes, deprecated byte codes for aggregation and output
 * formats, total kinds, data styles and cell types.
 */
package com.cyteto.v20.report;

public interface Reporting {

    public static final String LINKING_SUFFIX = "...";

    public static final String FIGURE_SUFFIX = " *";

    @Deprecated
    public static final byte AGG_NO = 0;

    @Deprecated
    public static final byte AGG_SUM = 1;

    @Deprecated
    public static final byte AGG_AVG = 2;

    @Deprecated
    public static final byte AGG_MIN = 3;

    @Deprecated
    public static final byte AGG_MAX = 4;

    /**
     * Values 0 to 2 recur in the other groups, so a byte code only has meaning together with the
     * group it is used for.
     */
    public static final byte TOTAL = 0;

    public static final byte SUBTOTAL = 1;
    
    public static final byte NUMBER = 2;
    
    /**
     * The deprecated format codes run from 0 to 9 in order of declaration.
     */
    @Deprecated
    public static final byte FORMAT_HTML = 0;

    @Deprecated
    public static final byte FORMAT_XML = 1;

    @Deprecated
    public static final byte FORMAT_CSV = 2;

    @Deprecated
    public static final byte FORMAT_PDF = 3;

    @Deprecated
    public static final byte FORMAT_RTF = 4;

    @Deprecated
    public static final byte FORMAT_VIEW = 5;

    @Deprecated
    public static final byte FORMAT_EDIT = 6;

    @Deprecated
    public static final byte FORMAT_XLS = 7;

    @Deprecated
    public static final byte FORMAT_CHART = 8;

    @Deprecated
    public static final byte FORMAT_XLSX = 9;
    
    public static final byte DATASTYLE_DEFAULT = 0;

    public static final byte DATASTYLE_TABLEHEADING = 1;

    /**
     * Alias of DATASTYLE_TABLEHEADING with the same value 1, so both names compare equal.
     */
    public static final byte DATASTYLE_TABLEHEADER = DATASTYLE_TABLEHEADING;

    public static final byte DATASTYLE_TABLEINDEX = 2;

    public static final byte DATASTYLE_TITLE = 3;

    public static final byte DATASTYLE_CAPTION = 4;

    public static final byte DATASTYLE_VALUE = 5;

    public static final byte CELLTYPE_TEXT = 0;

    public static final byte CELLTYPE_IMAGE = 1;

    public static final byte CELLTYPE_PAGENO = 2;

}
