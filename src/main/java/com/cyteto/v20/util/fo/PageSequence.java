/*
 * The page sequence of a document. It holds the master reference, the starting page number, a list
 * of side regions and a separately kept body region. The constructor creates the four side regions
 * start, end, before and after. Callers reach these through the getters, which search the list by
 * flow name, while the body has its own field. FoUtils.replaceRoot goes through the list first and
 * the body last.
 */
package com.cyteto.v20.util.fo;

import com.cyteto.v20.J;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class PageSequence {
    
    @XStreamAsAttribute
    @XStreamAlias( "master-reference" )
    String masterReference = "master-sequence";
    
    @XStreamAsAttribute
    @XStreamAlias( "initial-page-number" )
    Integer initialPageNumber = 1;
    
    @XStreamImplicit
    List<StaticContent> regions = new ArrayList<>();
    
    /**
     * Body is separated from other regions.
     */
    @XStreamAlias( "fo:flow" )
    private StaticContent body = new StaticContent( "xsl-region-body" );
    


    /**
     * Package-private, so trees are created through Root, which builds one sequence with these
     * four regions.
     */
    PageSequence() {
        regions.add( new StaticContent( "xsl-region-start" ) );
        regions.add( new StaticContent( "xsl-region-end" ) );
        regions.add( new StaticContent( "xsl-region-before" ) );
        regions.add( new StaticContent( "xsl-region-after" ) );
    }
    
    
    /**
     * Appends after the defaults; because getRegion returns the first match, a region with a flow
     * name that already exists is never returned by the getters.
     */
    void addElement( StaticContent element ) {
        regions.add( element );
    }
    
    
    public void setMasterReference( String masterReference ) {
        this.masterReference = masterReference;
    }
    
    
    public StaticContent getRegionBody() {
        return body;
    }
    
    
    public StaticContent getRegionStart() {
        return getRegion( "xsl-region-start" );
    }
    
    
    public StaticContent getRegionBefore() {
        return getRegion( "xsl-region-before" );
    }
    
    
    public StaticContent getRegionAfter() {
        return getRegion( "xsl-region-after" );
    }
    
    
    public StaticContent getRegionEnd() {
        return getRegion( "xsl-region-end" );
    }
    
    
    /**
     * Searches the list in order and returns the first region whose flowName matches, or null when
     * none does.
     */
    private StaticContent getRegion( String flowName ) {
        for ( StaticContent element : regions ) {
            if ( J.equal( flowName, element.flowName ) ) {
                return element;
            }
        }
        return null;
    }
    

}
