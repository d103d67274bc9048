/*
 * Groups the DocumentProtocolLines logged under one id, in the order they were added; getLines
 * hands out the list itself, so callers see later additions.
 */
package com.cyteto.v20.report.simple;

import java.util.ArrayList;
import java.util.List;

/**
 * A protocol entry.
 *
 */
public class DocumentProtocolEntry
{


    private String id;
    private List<DocumentProtocolLine> lines = new ArrayList<>();


    public DocumentProtocolEntry( String id )
    {
        this.id = id;
    }


    public String getId()
    {
        return id;
    }


    public List<DocumentProtocolLine> getLines()
    {
        return lines;
    }
    
    
    public void addLine( DocumentProtocolLine line )
    {
        lines.add( line );
    }


}
