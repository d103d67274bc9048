package com.cyteto.v20.gui.gui5.protocol;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;

/**
 * The row actions of a grid row, as JSONMaker adds the conditional actions (e.g. mark a mail
 * read) to the values of the row's ref: they are sent once each, under "_actions".
 */
public class ValuesForRefTest
{

    @Test
    public void conditionalRowActionsGoIntoTheRowValues() throws Exception
    {
        Values values = new Values();
        Gui5Ref row = new Gui5Ref( "^.|Mail|Mail|=7" );
        Action markRead = new Action( ActionString.fieldAction( new Gui5Ref( "Mailer" ), "Entries", "MarkAsRead" ) );

        // JSONMaker asks for the row's actions after the row's field values were added.
        Value subject = new Value();
        subject.name = "Subject";
        subject.value = "Hello";
        values.addValue( row, subject );
        values.get( row ).getActions( false ).addAction( markRead );
        // A second pass over the same row adds to the same actions.
        values.get( row ).getActions( false ).addAction( markRead );

        JSONArray sent = (JSONArray) values.getValue( row, ValuesForRef.ACTIONS ).value;
        Assert.assertEquals( 1, sent.length() );
        Assert.assertEquals( markRead.getActionString().toString(), sent.getString( 0 ) );
        Assert.assertEquals( 2, values.get( row ).size() );
    }

}
