package com.cyteto.v20.format.token;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * References the whole document: the first page's settings plus the document's meta data. A
 * writer holds exactly one Document, opened before any other token.
 */
@XStreamAlias( "Document" )
public class Document extends Page {

    private static final long serialVersionUID = 1L;

    private String title;
    private String author;
    private String created;
    private String formatted;
    private String keywords;


    public String getTitle() {
        return title;
    }


    public void setTitle( String _title ) {
        title = _title;
    }


    public String getAuthor() {
        return author;
    }


    public void setAuthor( String _author ) {
        author = _author;
    }


    public String getCreated() {
        return created;
    }


    public void setCreated( String _created ) {
        created = _created;
    }


    public String getFormatted() {
        return formatted;
    }


    public void setFormatted( String _formatted ) {
        formatted = _formatted;
    }


    public String getKeywords() {
        return keywords;
    }


    public void setKeywords( String _keywords ) {
        keywords = _keywords;
    }

}
