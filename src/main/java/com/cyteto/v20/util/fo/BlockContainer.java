/*
 * Models a block container positioned by its absolute-position, top and left attributes, holding
 * only Block children that XStream writes directly inside it. deepClone copies the attributes and
 * clones each block in turn.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:block-container" )
public class BlockContainer extends StaticContentElement {

    @XStreamAlias( "absolute-position" )
    @XStreamAsAttribute
    private AbsolutePosition absolutePosition;

    @XStreamAsAttribute
    private String top;

    @XStreamAsAttribute
    private String left;

    @XStreamImplicit
    private List<Block> blocks = new ArrayList<Block>();

    public List<Block> getElements() {
        // Recreates the list when a deserialized instance leaves it null.
        if( blocks == null ) {
            blocks = new ArrayList<Block>();
        }
        return blocks;
    }

    @Override
    public BlockContainer deepClone() {
        BlockContainer copy = new BlockContainer();
        copy.absolutePosition = absolutePosition;
        copy.top = top;
        copy.left = left;
        for( Block block : getElements() ) {
            copy.getElements().add( block.deepClone() );
        }
        // The inherited helper receives the copy after its children are filled in.
        clonePropertiesToCopy( copy );
        return copy;
    }
}
