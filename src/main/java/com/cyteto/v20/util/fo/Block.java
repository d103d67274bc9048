/*
 * Models a block that holds an ordered list of child elements, which XStream writes directly
 * inside the block element. Children are added directly, or as text wrapped in a new Inline.
 * deepClone copies the whole subtree. removeHiddenElements prunes the tree using the
 * DataProvider's hidden decision.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:block" )
public class Block extends StaticContentElementWithText
        implements BlockElement {

    @XStreamAsAttribute
    @XStreamAlias( "xml:lang" )
    String language;

    @XStreamAsAttribute
    @XStreamAlias( "hyphenate" )
    boolean hyphenate;

    @XStreamAlias( "white-space" )
    @XStreamAsAttribute
    Whitespace whitespace;

    /**
     * FoEnumConverter reads and writes this through toString, so hyphenated FO spellings
     * round-trip.
     */
    @XStreamAsAttribute
    @XStreamAlias( "linefeed-treatment" )
    @XStreamConverter( value = FoEnumConverter.class, types = LinefeedTreatment.class )
    LinefeedTreatment linefeedTreatment;

    @XStreamImplicit
    private List<BlockElement> elements = new ArrayList<BlockElement>();

    public void add( BlockElement element ) {
        getElements().add( element );
    }

    int size() {
        return getElements().size();
    }

    public BlockElement get( int index ) {
        return getElements().get( index );
    }

    public void addText( String text ) {
        Inline inline = new Inline( text );
        add( inline );
    }

    @Override
    public Block deepClone() {
        Block copy = new Block();
        copy.language = language;
        copy.hyphenate = hyphenate;
        copy.linefeedTreatment = linefeedTreatment;
        copy.whitespace = whitespace;
        for( BlockElement blockElement : getElements() ) {
            copy.getElements().add( (BlockElement)blockElement.deepClone() );
        }
        clonePropertiesToCopy( copy );
        return copy;
    }

    public List<BlockElement> getElements() {
        // A deserialized instance can arrive with a null list, so the list is created on first
        // access.
        if( elements == null ) {
            elements = new ArrayList<BlockElement>();
        }
        return elements;
    }

    public void removeHiddenElements( DataProvider dataProvider ) {
        // Builds a new list rather than removing in place, so a list obtained earlier from
        // getElements keeps the old children. Only StaticContentElement children are tested, and
        // only kept Blocks are pruned recursively. For example, children A (hidden) and B (a shown
        // Block) leave just B, and then B's own children are pruned the same way.
        ArrayList<BlockElement> newElements = new ArrayList<BlockElement>();
        for( BlockElement element : getElements() ) {
            if( element instanceof StaticContentElement ) {
                if( !dataProvider.isHidden( (StaticContentElement)element ) ) {
                    newElements.add( element );
                    if( element instanceof Block ) {
                        ((Block)element).removeHiddenElements( dataProvider );
                    }
                }
            }
            else {
                newElements.add( element );
            }
        }
        elements = newElements;
    }
}
