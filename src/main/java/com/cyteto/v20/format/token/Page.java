/*
 * Token for one page, carrying orientation, paper size, optional header and footer token streams,
 * and page-number settings. Fields stay null while they hold their default, and the getters
 * restore it.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

/**
 * References a page.
 */
public class Page extends NestedToken {

    private Boolean landscape;
    private TokenStream header;
    private TokenStream footer;
    /**
     * A paper size of 0 means none is set, so it is stored as null and read back as 0.
     */
    private Byte paperSize;
    private Boolean showPageNumber;
    /**
     * Null means no prefix; unlike the other fields, it has no default to restore.
     */
    private String pageNumberPrefix;   

    public boolean getLandscape() {
        return landscape == null ? false : landscape;
    }
    
    
    public void setLandscape( boolean _landscape ) {
        landscape = _landscape == false ? null : _landscape;
    }
    
    
    public TokenStream getHeader() {
        return header;
    }
    
    
    public void setHeader( TokenStream _header ) {
        header = _header;
    }
    
    
    public TokenStream getFooter() {
        return footer;
    }
    
    
    public void setFooter( TokenStream _footer ) {
        footer = _footer;
    }
    
    
    public byte getPaperSize() {
        return paperSize == null ? 0 : paperSize;
    }
    
    
    public void setPaperSize( byte _paperSize ) {
        paperSize = _paperSize == 0 ? null : _paperSize;
    }
    
    
    public boolean getShowPageNumber() {
        // Page numbers are shown by default. Unlike the other flags, here true is the value kept
        // as null, and only false is stored.
        return showPageNumber == null ? true : showPageNumber;
    }
    
    
    public void setShowPageNumber( boolean _showPageNumber ) {
        showPageNumber = _showPageNumber ? null : _showPageNumber;
    }
    
    
    public String getPageNumberPrefix() {
        return pageNumberPrefix;
    }
    
    
    public void setPageNumberPrefix( String _pageNumberPrefix ) {
        pageNumberPrefix = _pageNumberPrefix;
    }


}
