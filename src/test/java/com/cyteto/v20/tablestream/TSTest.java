package com.cyteto.v20.tablestream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.tablestream.tsfile.TSReader;
import com.cyteto.v20.tablestream.tsfile.TSWriter;
import com.cyteto.v20.tablestream.util.SplitWriter;

/**
 * Sorting report rows on disk, as the report's file stream does: SplitWriter writes sorted part
 * files, TS.join merges them into one sorted file, TSReader reads it back.
 */
public class TSTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Row row( int index, String name, Integer amount )
    {
        Row row = new Row();
        row.add( new Cell( name ) );
        row.add( new Cell( amount ) );
        row.setOriginalIndex( index );
        return row;
    }

    @Test
    public void partsSortedApartMergeIntoOneSortedFile() throws Exception
    {
        File parts = folder.newFolder( "parts" );
        // By name, then by amount descending, then in the order written.
        SortIndex sortIndex = SortIndex.fromString( "1,-2" );
        SplitWriter writer = new SplitWriter( 2, new TSWriter(), parts, "report-${num}.ts", sortIndex );
        String[] names = { "b", "A", "c", "a", "B", "a", null, "a" };
        Integer[] amounts = { 1, 5, 3, 9, 2, 10, 4, 9 };
        for ( int i = 0; i < names.length; i++ ) {
            writer.write( row( i, names[ i ], amounts[ i ] ) );
        }
        writer.close();
        Assert.assertEquals( 4, parts.listFiles().length );

        // Two open files at most: the four parts are merged in two rounds.
        File sorted = folder.newFile( "sorted.ts" );
        new TS().join( parts, sorted, sortIndex, 2 );

        List<Integer> order = new ArrayList<Integer>();
        TSReader reader = new TSReader( sorted );
        for ( Row row = reader.next(); row != null; row = reader.next() ) {
            order.add( row.getOriginalIndex() );
        }
        reader.close();
        // null first; "a" and "A" alike, 10 before 9 before 5; equal rows 3 and 7 keep their order.
        Assert.assertEquals( "[6, 5, 3, 7, 1, 4, 0, 2]", order.toString() );
    }

    @Test
    public void emptyDirectoryGivesAnEmptyFile() throws Exception
    {
        File sorted = folder.newFile( "sorted.ts" );
        new TS().join( folder.newFolder( "none" ), sorted, new SortIndex( 1 ), 5 );
        TSReader reader = new TSReader( sorted );
        Assert.assertNull( reader.next() );
        reader.close();
    }

    @Test
    public void cellsCompareByTheirTypes()
    {
        Assert.assertTrue( new Cell( 10 ).compareTo( new Cell( 9 ) ) > 0 );
        Assert.assertTrue( new Cell( 10.5 ).compareTo( new Cell( 9.75 ) ) > 0 );
        Assert.assertTrue( new Cell( false ).compareTo( new Cell( true ) ) < 0 );
        Assert.assertEquals( 0, new Cell( "abc" ).compareTo( new Cell( "ABC" ) ) );
        // Different types compare by their text.
        Assert.assertTrue( new Cell( 10 ).compareTo( new Cell( "9" ) ) < 0 );
        Assert.assertTrue( new Cell( (String) null ).compareTo( new Cell( "" ) ) < 0 );
    }

    @Test
    public void sortIndexRefusesTheSameColumnTwice()
    {
        Assert.assertEquals( "1,-3", SortIndex.fromString( "1,-3" ).toString() );
        try {
            SortIndex.fromString( "2,-2" );
            Assert.fail( "took column 2 twice" );
        } catch ( RuntimeException expected ) {
            Assert.assertTrue( expected.getMessage().contains( "Duplicate" ) );
        }
    }

}
