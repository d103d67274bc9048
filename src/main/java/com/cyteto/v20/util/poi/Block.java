/*
 * Fills placeholder cells of an HSSF sheet template from nested maps, treating a run of rows as a
 * block that can be repeated once per element of a collection. merge scans the block's rows: a
 * placeholder naming a plain key gets its value written into the cell, while one with a further
 * dot starts a child block, whose extent findBlockEnd finds and which is merged with its own
 * sub-context. For a collection, multiply and copy insert rows through insertRows, shift every
 * block in the tree with fix, and copy the template rows before each copy is merged. Blocks form a
 * tree through parent and the blocks map, and getPath gives the dotted prefix a placeholder must
 * carry to belong to a block.
 */
package com.cyteto.v20.util.poi;

import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.CellType;

public class Block {

    private String contextPath;

    private String name;

    private int startRow;
    private int endRow;

    private Block parent;

    /**
     * Child blocks keyed by getKey, which is the name plus the row range, so two children may
     * share a name if their rows differ; iteration order is unspecified.
     */
    private HashMap blocks = new HashMap();

    /**
     * Marker that begins a placeholder inside a cell's text; the word after it, up to whitespace,
     * is the placeholder.
     */
    private String placeHolderPrefix = "$";
    
    /**
     * When true, a missing context value is logged and replaced by an empty string; when false,
     * getData returns null for it.
     */
    private boolean logMissingData = true;

    /**
     * Top block spanning the sheet's first to last row, with an empty name and no parent, so its
     * path is empty.
     */
    public Block( HSSFSheet sheet ){
        this( sheet.getFirstRowNum(), sheet.getLastRowNum() );
    }
    
    public Block( int startRow, int endRow ){
        setName( "" );
        setStartRow( startRow );
        setEndRow( endRow );
    }

    protected Block( String name, int startRow, int endRow ){
        setName( name );
        setStartRow( startRow );
        setEndRow( endRow );
    }
    
    /**
     * Builds a copy of original shifted to start at position, with the same parent reference and
     * row count, and recursively copies its sub-blocks by the same offset. Example: original 5-6
     * with a child 6-6 and position 9 give diff 4, so the copy is 9-10 with a child 10-10. The
     * copy is not yet registered in the parent; copy does that through add.
     */
    protected Block( String name, Block original, int position ){
        setParent( original.getParent() );

        setName( name );

        int diff = position - original.getStartRow();

        setStartRow( position );
        setEndRow( original.getEndRow() + diff );
        
        Iterator i = original.getBlocks( false ).iterator();
        while( i.hasNext() ){
            Block originalSubBlock = (Block) i.next();
            
            add(
                new Block(
                    originalSubBlock.getName(),
                    originalSubBlock,
                    originalSubBlock.getStartRow() + diff
                )
            );
        }
    }

    /**
     * Fills this block's rows from context and returns the row after the block. Because the loop
     * reads the endRow field on each pass and fix may grow it, the result is endRow + 1 as it
     * stands after any inserted rows. Callers set r to that value minus one, so their scan resumes
     * right below the merged child.
     */
    public int merge( HSSFSheet sheet, Map context ){
        int r;
        
        for( r = startRow; r <= endRow; r++ ){
            HSSFRow row = sheet.getRow( r );
            if( row == null )
                continue;
            
            // getLastCellNum is one past the last cell, so the final step finds no cell and the
            // null check skips it.
            for( short c = row.getFirstCellNum(); c <= row.getLastCellNum(); c++ ){
                HSSFCell cell = row.getCell( c );
                if( cell == null )
                    continue;
                
                if( isSimple( cell ) ){
                    XlsUtils.setValue(
                        cell,
                        getData( cell, context )
                    );
                }
                else if( isBlock( cell ) ){
                    String blockName = getBlockName( cell );
                    // The child runs from the placeholder's row through the following rows that
                    // still carry its prefix.
                    int blockEnd = findBlockEnd( blockName, r, sheet );
                    
                    Block block = new Block( blockName, r, blockEnd );
                    // Registering the child before merging lets insertRows reach it through the
                    // tree and shift it.
                    add( block );
                    
                    Object blockContext = context.get( blockName );
                    // A missing sub-context is treated as an empty map, so the child's
                    // placeholders get empty strings, or null when logMissingData is off.
                    if( blockContext == null )
                        blockContext = new HashMap();
                    
                    if( blockContext instanceof Collection ){
                        Collection collection = (Collection) blockContext;
                        // One block per element: the first is the child itself, and the rest are
                        // fresh copies placed directly below it.
                        Block[] blocks = block.multiply( collection.size(), sheet );
                        int index = 0;
                        
                        Iterator i = collection.iterator();
                        while( i.hasNext() ){
                        	Map currentContext = null;
                        	try{
                        		// Elements that are not maps are logged and replaced by an empty
                        		// map, and null elements are replaced by one as well.
                        		currentContext = (Map) i.next();	
                        	}
                        	catch( ClassCastException ex ){
                        		Logger.getLogger("bsm.util.poi").warn("Context block '" + blockName + "' is of class " + blockContext.getClass() + " but should be a java.util.Map. We continue with empty map.");
                        	}
                        	
                        	if( currentContext == null )
                        		currentContext = new HashMap();
                        		
                        	// Each copy's merge returns the row after that copy, so r ends just
                        	// below the last copy.
                        	r = blocks[ index++ ].merge( sheet, currentContext ) - 1;
                        }
                    }
                    else if( blockContext instanceof Map ){
                        r = block.merge( sheet, (Map) blockContext ) - 1;
                    }
                    else {
                    	// Any other type is only logged, and the child is not merged.
                    	Logger.getLogger("bsm.util.poi").warn("Context block '" + blockName + "' is of class " + blockContext.getClass() + " but should be a java.util.Map. We continue with empty map.");
                    }
                }
            }
        }
        
        return r;
    }
    
    /**
     * Attaches block as a child only if it lies within this block's rows and shares no row with an
     * existing child. A breach of either throws ArrayIndexOutOfBoundsException, and an equal key
     * throws RuntimeException.
     */
    protected void add( Block block ){
        if( block.getStartRow() < getStartRow() || block.getEndRow() > getEndRow() ){
            throw new ArrayIndexOutOfBoundsException(
                "Block defined ouside of parent block. Parent block: " + toString() + " This block: " + block.toString()
            );
        }
        
        Iterator i = blocks.values().iterator();
        while( i.hasNext() ){
            Block other = (Block) i.next();
            
            if( block.overlaps( other ) ){
                throw new ArrayIndexOutOfBoundsException(
                    "Block overlaps with other block. Other block: " + other.toString() + " This block: " + block.toString()
                );
            }
        }
        
        if( blocks.get( block.getKey() ) != null ){
            throw new RuntimeException( "Duplicate block name: " + block.toString() );
        }
        
        block.setParent( this );
        
        blocks.put( block.getKey(), block );
    }
    
    /**
     * Returns number blocks laid back to back: this one, followed by number - 1 copies. Example:
     * rows 5-6 and number 3 give 5-6, 7-8 and 9-10, with each copy inserting its own rows. Copies
     * are made in increasing order, so each lands right after the previous one.
     */
    protected Block[] multiply( int number, HSSFSheet sheet ){
        Block[] result = new Block[ number ];
        result[ 0 ] = this;
        
        int newRows = getRowCount() * ( number - 1 );
        int insertPosition = endRow + 1;
        
        //
        //  Create the other blocks
        //
        for( int i = 1; i < number; i++ ){
            result[ i ] = copy( this.name, startRow + i * getRowCount() , sheet );
        }
        
        return result;
    }
    
    protected Block copy( String name, int position, HSSFSheet sheet ){
    	
    	// A copy directly after the parent's last row lies outside the parent, so the parent is
    	// briefly extended to include position. Inserting with before false then grows it by the
    	// row count, and the extra row is taken back. Example: parent ends at 8 and a 2-row copy
    	// goes to 9, so the end becomes 9, then 11, then 10.
    	if( position == parent.getEndRow() + 1 ){
	    	// Special case end + 1

    		parent.setEndRow( position );
    		
	    	parent.insertRows( getRowCount(), position, sheet, false );
	    	
    		parent.setEndRow( parent.getEndRow() - 1 );
    	}
    	else if( position > parent.getEndRow() ){
    		
    		throw new ArrayIndexOutOfBoundsException(
    				"Cannot copy block to a position > end + 1 of parent: " + parent
    		);
    		
    	}
    	else
    		parent.insertRows( getRowCount(), position, sheet, true );
        
        // Built after the rows are inserted, so fix does not shift the new block's rows.
        Block result = new Block( name, this, position );
        
        // add rejects the copy if it would overlap the original or a sibling, that is, if the
        // insert did not make room.
        parent.add( result );
        
        // The template rows lie above position, so they keep their row numbers through the insert
        // and can be copied afterwards.
        for( int i = 0; i < getRowCount(); i++ ){
            XlsUtils.copyRow( sheet.getRow( startRow + i ), sheet.getRow( position + i ) );
        }
        
        return result;
    }

    public int getStartRow(){
        return startRow;
    }
    
    private void setStartRow( int startRow ){
        this.startRow = startRow;
    }

    public int getEndRow(){
        return endRow;
    }
    
    private void setEndRow( int endRow ){
        this.endRow = endRow;
    }
    
    @Override
    public String toString(){
        return 
            name +": " + startRow + "-" + endRow
        ;
    }
    
    public String debug(){
        return debug( "" );
    }
    
    public String debug( String indent ){
        StringBuffer result = new StringBuffer();

        result.append( indent + "Block " + toString() + "\n" );
        
        Iterator i = blocks.values().iterator();
        while( i.hasNext() ){
            Block block = (Block) i.next();
            
            result.append( block.debug( "  " + indent ) );
        }
        
        return result.toString();
    }

    public String getName(){
        return name;
    }

    /**
     * Identity used in the parent's blocks map; it reads the current rows, so a block shifted by
     * fix yields a different key.
     */
    public String getKey(){
        return name + ":" + startRow + "-" + endRow;
    }
    
    private void setName( String name ){
        this.name = name;
    }
    
    /**
     * True when the inclusive ranges share any row. Example: 5-6 and 6-8 overlap, while 5-6 and
     * 7-8 do not.
     */
    public boolean overlaps( Block other ){
        if( 
            startRow >= other.getStartRow() && startRow <= other.getEndRow() ||
            endRow >= other.getStartRow() && endRow <= other.getEndRow() ||
            other.getStartRow() >= startRow && other.getStartRow() <= endRow ||
            other.getEndRow() >= startRow && other.getEndRow() <= endRow
        )
            return true;
        else
            return false;
    }
    
    public int getRowCount(){
        return endRow - startRow + 1;
    }

    public Block getParent(){
        return parent;
    }
    
    private void setParent( Block parent ){
        this.parent = parent;
    }
    
    /**
     * Dotted prefix that placeholders in this block must start with: empty for the top block, name
     * plus '.' for its children, and the parent's path plus name plus '.' further down. Example:
     * block items under order under the top gives order.items.
     */
    protected String getPath(){
        if( parent == null )
            return "";
        
        String path = parent.getPath();
        
        if( path.length() == 0 )
            return name + '.';
        else 
            return parent.getPath() + name + '.';
    }
    
    /**
     * Calls XlsUtils.insertRow number times at position, then adjusts every block of the whole
     * tree, not only this one, because rows below the insert move for all of them.
     */
    protected void insertRows( int number, int position, HSSFSheet sheet, boolean before ){
        
        for( int i = 0; i < number; i++ ){
            XlsUtils.insertRow( sheet, (short) position);
        }
        
        Iterator i = getAllBlocks().iterator();
        while( i.hasNext() ){
            Block block = (Block) i.next();
            
            block.fix( number, position, before );
        }
    }
    
    /**
     * Fixes the start/end row in case of inserted rows
     */
    protected void fix( int number, int position, boolean before ){
        // With before true, an insert at or above a block's first row pushes the block down. With
        // before false, an insert at the first row extends the block instead, and only an insert
        // above startRow shifts it. Example: block 5-6 with 2 rows inserted at 5 becomes 7-8 with
        // before true, and 5-8 with before false.
        if( before ){
            if( position <= startRow ){
                startRow += number;
                endRow += number;
            }
            else if( position > startRow && position <= endRow ){
                endRow += number;
            }
        }
        else {
            if( position < startRow ){
                startRow += number;
                endRow += number;
            }
            else if( position >= startRow && position <= endRow ){
                endRow += number;
            }
        }
    }
    
    /**
     * The whole tree, root first, so that insertRows can fix every block.
     */
    protected Collection getAllBlocks(){
        ArrayList result = new ArrayList();
        
        result.add( getTop() );
        result.addAll( getTop().getBlocks( true ) );
        
        return result;
    }
    
    protected Block getTop(){
        if( parent == null )
            return this;
        else
            return parent.getTop();
    }

    /**
     * Direct children, or, with deep true, each child followed by all its descendants.
     */
    public Collection getBlocks( boolean deep ){
        ArrayList result = new ArrayList();
        
        Iterator i = blocks.values().iterator();
        while( i.hasNext() ){
            Block block = (Block) i.next();
            
            result.add( block );
            
            if( deep ){
                result.addAll( block.getBlocks( true ) );
            }
        }
        
        return result;
    }
    
    /**
     * A simple placeholder is this block's path followed by a key with no dot past its first
     * character. Example: in block order, $order.sum is simple and $order.items.qty is not.
     */
    protected boolean isSimple( HSSFCell cell ){
        String text = getPlaceHolder( cell );
        
        String path = getPath();
        
        if( text == null || text.startsWith( path ) == false ){
        	return false;
        }
        	
        text = StringUtils.after( text, path );
        
        if( text == null || text.length() == 0 ){
            return false;
        }
            
        return text.indexOf('.', 1) == -1;
    }
    
    /**
     * Counterpart for nested keys: a dot after the first character means the placeholder belongs
     * to a child block.
     */
    protected boolean isBlock( HSSFCell cell ){
        String text = getPlaceHolder( cell );
        
        String path = getPath();
        
        if( text == null || text.startsWith( path ) == false ){
        	return false;
        }
        	
        text = StringUtils.after( text, path );
        
        if( text == null || text.length() == 0 ){
            return false;
        }
            
        return text.indexOf('.', 1) != -1;
    }
    
    /**
     * Text between the path and the next dot, relying on isBlock having found that dot. Example:
     * path order. and placeholder order.items.qty give items.
     */
    protected String getBlockName( HSSFCell cell ){
        String text = getPlaceHolder( cell );
        
        String path = getPath();

        text = StringUtils.after( text, path );
        
        return text.substring( 0, text.indexOf( '.', 1 ) );
    }
    
    /**
     * Extracts the word after the first prefix in a string cell, cut at the first space, tab, line
     * feed or carriage return. Example: Total: $order.sum EUR gives order.sum. Non-string cells,
     * text without the prefix and a prefix with nothing after it give null.
     */
    protected String getPlaceHolder( HSSFCell cell ){
        if( cell == null )
            return null;
        
        if( cell.getCellType() != CellType.STRING ){
            return null;
        }
        
        String text = cell.getStringCellValue();

        if( text == null )
        	return null;
                
        int start = text.indexOf( placeHolderPrefix );
        
        if( start == -1 )
            return null;
        
        text = text.substring( start + placeHolderPrefix.length() ).trim();
        
        if( text.length() == 0 )
            return null;
            
        int index = text.indexOf( ' ' );
        
        if( index != -1 )
            text = text.substring( 0, index );
        
        index = text.indexOf( (char) 9 );
        
        if( index != -1 )
            text = text.substring( 0, index );
        
        index = text.indexOf( (char) 10 );
        
        if( index != -1 )
            text = text.substring( 0, index );
        
        index = text.indexOf( (char) 13 );
        
        if( index != -1 )
            text = text.substring( 0, index );
        
        return text;
    }

    public String getPlaceHolderPrefix(){
        return placeHolderPrefix;
    }

    public void setPlaceHolderPrefix( String placeHolderPrefix ){
        this.placeHolderPrefix = placeHolderPrefix;
    }
    
    /**
     * Scans down from the row below start and stops at the first row with no placeholder for this
     * block name, returning the row before it, or endRow if every row matches. Example: with start
     * 4, rows 5 and 6 matching and row 7 not, the result is 6.
     */
    protected int findBlockEnd( String blockName, int start, HSSFSheet sheet ){
    	for( int i = start + 1; i <= endRow; i++ )
    		if( isBlockOnRow( blockName, i, sheet ) == false )
    			return i - 1;
    
    	return endRow;
    }
    
    protected boolean isBlockOnRow( String blockName, int rowNumber, HSSFSheet sheet ){
    	// A null row counts as not belonging to the block and so ends it.
    	HSSFRow row = sheet.getRow( rowNumber );
    	
    	if( row == null )
    		return false;
    	
    	String path = getPath() + blockName;
    	
        for( short c = row.getFirstCellNum(); c <= row.getLastCellNum(); c++ ){
            String placeHolder = getPlaceHolder( row.getCell( c ) );
            
            if( placeHolder != null && placeHolder.startsWith( path ) )
            	return true;
        }
    	
    	return false;
    }
    
    /**
     * Looks up the placeholder minus this block's path in context; a missing value becomes an
     * empty string only when logMissingData is set.
     */
    protected Object getData( HSSFCell cell, Map context ){
        String placeHolder = getPlaceHolder( cell );
        
        placeHolder = StringUtils.after( placeHolder, getPath() );
        
        Object data = context.get( placeHolder );
        
        if( data == null && logMissingData ){
        	Logger.getLogger("bsm.util.poi").info("No data found for placeholder '" + placeHolder + "' in context " + context + ". We will continue with empty string.");
        	data = "";
        }
        	
        return data;
    }

	public boolean getLogMissingData(){
		return logMissingData;
	}

	public void setLogMissingData( boolean logMissingData ){
		this.logMissingData = logMissingData;
	}
    
}
