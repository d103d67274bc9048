package com.cyteto.v20.gui.view;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;

/**
 * Components as View.add creates them from a type code: each carries that code as its type (the
 * renderers dispatch on it), and one added without a name is found again by its default name.
 */
public class AbstractViewComponentTest
{

    @Test
    public void viewCreatesTheComponentOfEachTypeCode()
    {
        View view = new View( new BareApplication( false ) );
        byte[] codes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14 };
        for ( int i = 0; i < codes.length; i++ ) {
            ViewComponent component = view.add( codes[i], "c" + i, new Geometry( 1, 1, i, 0 ), null );
            Assert.assertEquals( "code " + codes[i], codes[i], component.getType() );
            Assert.assertSame( component, view.get( "c" + i ) );
        }
        Assert.assertTrue( view.get( "c1" ) instanceof LabelComponent );
        Assert.assertTrue( view.get( "c2" ) instanceof ButtonComponent );
        Assert.assertTrue( view.get( "c3" ) instanceof FieldComponent );
        Assert.assertTrue( view.get( "c7" ) instanceof TableComponent );
    }

    @Test
    public void unnamedComponentIsNamedByItsPlace()
    {
        View view = new View( new BareApplication( false ) );
        ViewComponent label = view.add( (byte) 1, null, new Geometry( 2, 1, 0, 3 ), "Main" );
        Assert.assertEquals( "_Main_0_3", label.getName() );
        Assert.assertSame( label, view.get( "_Main_0_3" ) );
        Assert.assertEquals( "LABEL '_Main_0_3' 2x1+0+3 in table Main", label.debug() );

        Assert.assertEquals( "_0_t2_4_5", AbstractViewComponent.defaultName( new Geometry( 1, 1, 4, 5 ), null, "t2" ) );
        // A component without geometry is a 1x1 cell at 0,0.
        FieldComponent field = new FieldComponent( "Name", null );
        Assert.assertEquals( "FIELD 'Name' 1x1+0+0 in table 0", field.debug() );
        Assert.assertEquals( "TYPE_99", AbstractViewComponent.typeName( (byte) 99 ) );
    }

}
