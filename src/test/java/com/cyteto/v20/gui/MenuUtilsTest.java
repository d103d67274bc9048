/*
 * Builds small menu trees and checks that MenuUtils.getPath names an entry from the root down, and
 * that followPath walks a path below the root back to that entry. followPath returns null for a
 * missing segment, and with access control on it also returns null at a hidden entry.
 */
package com.cyteto.v20.gui;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.locale.Loc;

/**
 * Menu paths: MenuUtils.getPath names an entry, followPath finds it again below the root.
 */
public class MenuUtilsTest
{

    /**
     * The root is created with no parent. Every other entry is also added to its parent, since
     * followPath searches the parents' children.
     */
    private static SimpleMenuEntry entry( MenuEntry parent, String name )
    {
        SimpleMenuEntry entry = new SimpleMenuEntry( parent, null, name, Loc.name( name ) );
        if ( parent != null ) {
            parent.add( entry );
        }
        return entry;
    }

    @Test
    public void pathLeadsBackToTheEntry()
    {
        SimpleMenuEntry root = entry( null, "Main" );
        SimpleMenuEntry file = entry( root, "File" );
        SimpleMenuEntry open = entry( file, "Open" );
        entry( file, "Close" );

        // The path starts with the root's own name.
        String path = MenuUtils.getPath( open, "/" );
        Assert.assertEquals( "Main/File/Open", path );

        // The path below the root; the last segment ends the walk (no remainder after it).
        Assert.assertSame( open, MenuUtils.followPath( root, path.substring( "Main/".length() ), "/", false ) );
        Assert.assertSame( file, MenuUtils.followPath( root, "File", "/", false ) );
        // Print does not exist under File, so the walk ends with null.
        Assert.assertNull( MenuUtils.followPath( root, "File/Print", "/", false ) );
    }

    @Test
    public void hiddenEntryEndsThePathUnderAccessControl()
    {
        SimpleMenuEntry root = entry( null, "Main" );
        SimpleMenuEntry admin = entry( root, "Admin" );
        SimpleMenuEntry users = entry( admin, "Users" );
        // Hiding Admin also cuts off Users below it, but only when access control is on.
        admin.setVisible( false );

        Assert.assertNull( MenuUtils.followPath( root, "Admin/Users", "/", true ) );
        Assert.assertSame( users, MenuUtils.followPath( root, "Admin/Users", "/", false ) );
    }

}
