package com.cyteto.v20.importing.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * HTML snippets for the previews of import data and configurations.
 */
public class PreviewUtils
{

    /**
     * Start of a table with borders.
     */
    public static String table()
    {
        return "<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">";
    }


    /**
     * A cell holding the text, escaped.
     */
    public static String cell (String text)
    {
        return cell() + (text == null ? "" : StringEscapeUtils.escapeHtml4 (text)) + "</td>";
    }


    /**
     * Start of a cell, to be closed by the caller.
     */
    public static String cell()
    {
        return "<td valign=\"top\">";
    }

}
