package com.cyteto.v20.ajax.drill;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Data that a user can drill down into with the browser: once registered with the
 * {@link DrillManager}, the ajax servlet shows its pages under
 * "ajax?cmd=drill&amp;sub=page&amp;drillId=...".
 */
public interface DrillData {


    /**
     * Writes the HTML of a drill page.
     *
     * @param sub        what to show, "page" for the start page
     * @param parameters all parameters of the request
     * @param out        receives the HTML
     */
    void drill( String sub, Map<String, String[]> parameters, PrintWriter out ) throws Exception;


}
