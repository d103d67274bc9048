/*
 * Holds the column switches and output format that ReportLogView reads when it builds a log
 * report. Each column flag has a get and an is accessor returning the same field, plus a setter.
 * By default the entity, tag and exception columns are shown, the stack trace is hidden, and the
 * report renders as a view.
 */
package com.cyteto.v20.log.gui;

import com.cyteto.v20.report.OutputFormat;

/**
 * The config for the report log layout.
 * 
 *
 */
public class ReportLogViewConfig {

    /**
     * ReportLogView reads this once to declare the column and again for every row, so it should
     * not change while a report is being built.
     */
    public boolean getShowEntityColumn () {
        return showEntityColumn;
    }

    
    public boolean isShowEntityColumn () {
        return showEntityColumn;
    }

    
    public void setShowEntityColumn ( boolean showEntityColumn ) {
        this.showEntityColumn = showEntityColumn;
    }


    public boolean getShowTagColumn () {
        return showTagColumn;
    }

    
    public boolean isShowTagColumn () {
        return showTagColumn;
    }

    
    public void setShowTagColumn ( boolean showTagColumn ) {
        this.showTagColumn = showTagColumn;
    }


    public boolean getShowExceptionColumn () {
        return showExceptionColumn;
    }

    
    public boolean isShowExceptionColumn () {
        return showExceptionColumn;
    }

    
    public void setShowExceptionColumn ( boolean showExceptionColumn ) {
        this.showExceptionColumn = showExceptionColumn;
    }

    
    public boolean getShowStackTraceColumn () {
        return showStackTraceColumn;
    }

    
    public boolean isShowStackTraceColumn () {
        return showStackTraceColumn;
    }

    
    public void setShowStackTraceColumn ( boolean showStackTraceColumn ) {
        this.showStackTraceColumn = showStackTraceColumn;
    }

    
    /**
     * Passed to the report when it is rendered.
     */
    public OutputFormat getFormat () {
        return format;
    }

    
    public void setFormat ( OutputFormat format ) {
        this.format = format;
    }


    private boolean showEntityColumn = true;
    private boolean showTagColumn = true;
    private boolean showExceptionColumn = true;
    /**
     * Off by default; when on, each row carries the full stack trace text.
     */
    private boolean showStackTraceColumn = false;
    private OutputFormat format = OutputFormat.VIEW;
}
