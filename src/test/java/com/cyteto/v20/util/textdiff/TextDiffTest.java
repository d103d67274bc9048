package com.cyteto.v20.util.textdiff;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.history.report.HistoryReport;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * The history shows each changed field as the difference of its old and new text: removed words
 * in del, added words in ins, the rest as it was.
 */
public class TextDiffTest
{

    @Test
    public void changedWordsAreMarked()
    {
        Assert.assertEquals( "The <del>quick</del><ins>slow</ins> fox<ins> jumps</ins>",
                TextDiff.diffToHtml( new Value( "The quick fox" ), new Value( "The slow fox jumps" ), null, null, true, null ) );
        // A new value where there was none is added as a whole, escaped.
        Assert.assertEquals( "<ins>a&lt;b &amp; c</ins>",
                TextDiff.diffToHtml( new Value( (byte) 0 ), new Value( "a<b & c" ), null, null, true, null ) );
        Assert.assertEquals( "<del>42</del>",
                TextDiff.diffToHtml( new Value( 42 ), null, null, null, true, null ) );
    }

    @Test
    public void multiValueFieldsCompareLineByLine()
    {
        ValueList oldList = new ValueList( Arrays.asList( new Value( "red" ), new Value( "green" ) ) );
        ValueList newList = new ValueList( Arrays.asList( new Value( "red" ), new Value( "blue" ), new Value( "green" ) ) );

        Assert.assertEquals( "red\ngreen", HistoryReport.formatValueForReport( new Value( oldList ), null, null, true, null ) );
        Assert.assertEquals( "red<br><ins>blue<br></ins>green",
                TextDiff.diffToHtml( new Value( oldList ), new Value( newList ), null, null, true, null ) );
    }
}
