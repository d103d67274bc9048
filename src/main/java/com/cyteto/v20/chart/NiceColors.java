/*
 * Hands out chart colors by rank, cycling through either a list of colors configured through
 * system properties or a built-in table of 33 fixed colors. A lazily created shared instance loads
 * the configured list once, then registers itself with ReloadManager so that reload() can rebuild
 * the list later. findColor wraps a rank into the chosen list with a modulo, so any int rank maps
 * to a color and equal ranks with the same type and list get equal colors. An optional type
 * narrows the configured colors to those whose document carries that type.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.Colors;
import com.cyteto.v20.util.CollectionUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class NiceColors implements Colors, ReloadHook {

    /**
     * Shared instance, created on the first getInstance call and not replaced afterwards.
     */
    private static NiceColors instance = null;

    /**
     * Fallback palette used while no configured colors are present; its size of 33 is also the
     * modulo used in findColor.
     */
    private Color[] fixColors = null;

    public static NiceColors getInstance() {
        if ( instance == null ) {
            instance = new NiceColors();
            // Colors are loaded before registering, so the instance is filled before any reload
            // can reach it.
            instance.loadColors();
            ReloadManager.register( instance );
        }

        return instance;
    }

    /**
     * Replaced as a whole by loadColors rather than edited in place, so a lookup sees either the
     * old list or the new one.
     */
    private List<ColorObject> configuredColors = new ArrayList<>();

    public NiceColors() {

        fixColors = new Color[ 33 ];

        fixColors[ 0 ] = new Color( 141,216, 122 );
        fixColors[ 1 ] = new Color( 235, 181, 141 );
        fixColors[ 2 ] = new Color( 184, 162, 225 );
        fixColors[ 3 ] = new Color( 241, 158, 213 );
        fixColors[ 4 ] = new Color( 231, 228, 143 );
        fixColors[ 5 ] = new Color( 123, 200, 225 );
        fixColors[ 6 ] = new Color( 219, 83, 83 );
        fixColors[ 7 ] = new Color( 203, 117, 75 );
        fixColors[ 8 ] = new Color( 135, 138, 241 );
        fixColors[ 9 ] = new Color( 78, 176, 30 );
        fixColors[ 10 ] = new Color( 243, 202, 58 );
        fixColors[ 11 ] = new Color( 180, 5, 145 );
        fixColors[ 12 ] = new Color( 71, 91, 116 );
        fixColors[ 13 ] = new Color( 255, 72, 72 );
        fixColors[ 14 ] = new Color( 157, 79, 79 );
        fixColors[ 15 ] = new Color( 61, 109, 239 );
        fixColors[ 16 ] = new Color( 57, 205, 50 );
        fixColors[ 17 ] = new Color( 230, 230, 0 );
        fixColors[ 18 ] = new Color( 250, 48, 209 );
        fixColors[ 19 ] = new Color( 88, 112, 190 );
        fixColors[ 20 ] = new Color( 0, 168, 168 );

        fixColors[ 21 ] = new Color( 140, 183, 94 );
        fixColors[ 22 ] = new Color( 211, 1, 64 );
        fixColors[ 23 ] = new Color( 0, 0, 155 );
        fixColors[ 24 ] = new Color( 0, 102, 51 );
        fixColors[ 25 ] = new Color( 206, 206, 0 );
        fixColors[ 26 ] = new Color( 140, 0, 140 );
        fixColors[ 27 ] = new Color( 244, 80, 0 );
        fixColors[ 28 ] = new Color( 94, 203, 255 );
        fixColors[ 29 ] = new Color( 174, 255, 174 );
        fixColors[ 30 ] = new Color( 253, 240, 153 );
        fixColors[ 31 ] = new Color( 255, 182, 147 );
        fixColors[ 32 ] = new Color( 185, 185, 255 );
    }

    public static Color getColor( int numberOfTheRank ) {

        return getColor( numberOfTheRank, null );
    }

    /**
     * A null type uses every configured color; the fixed table ignores the type altogether.
     */
    public static Color getColor( int numberOfTheRank, String type ) {
        NiceColors instance = NiceColors.getInstance();
        return instance.findColor( numberOfTheRank, type );

    }

    private Color findColor( int numberOfTheRank, String type ) {

        // Negative ranks are mirrored so the modulo below yields a valid index; for example rank
        // -35 becomes 35, and with no configured colors 35 % 33 gives index 2.
        if ( numberOfTheRank < 0 ) {
            numberOfTheRank = -numberOfTheRank;
        }

        if ( !configuredColors.isEmpty() ) {

            // With a type, only matching entries count, so the index wraps over that smaller list:
            // rank 5 with three matching colors picks the third one (5 % 3 = 2).
            List<Color> colors = filterColors( type );

            int i = numberOfTheRank % colors.size();
            return colors.get( i );

        } else {

            int i = numberOfTheRank % 33;
            return fixColors[ i ];
        }

    }

    private List<Color> filterColors( String type ) {

        List<Color> colors = new ArrayList<>();

        for ( ColorObject co : configuredColors ) {

            if ( type != null ) {
                // Entries without a type never match a non-null type.
                if ( co.getType() == null || !co.getType().equals( type ) ) {
                    continue;
                }
            }

            colors.add( co.getColor() );
        }

        return colors;
    }

    private void loadColors() {

        List<ColorObject> newList = new ArrayList<>();

        Application application = Server.getServer();

        Properties p = System.getProperties();

        // Every system property whose key starts with "NiceColors." names one color entry, and its
        // value is read as a document link.
        List<String> niceColorCollection = (List) CollectionUtils.getEntriesStartingWith( p.keySet(), "NiceColors." );

        // Reversed, so the configured list runs in the opposite order to the one returned by
        // getEntriesStartingWith.
        Collections.reverse( niceColorCollection );

        for ( String key : niceColorCollection ) {

            String raw = p.getProperty( key );
            try {
                DocumentLink link = new DocumentLink( raw );

                // The linked document supplies the color in its "Color" field and an optional
                // filter key in its "Type" field.
                Document document = application.load( link );

                Color color = document.getValue( "Color" ).colorValue();
                String type = document.stringValue( "Type" );
                newList.add( new ColorObject( color, type ) );
            } catch ( Exception ex ) {
                // skip color entries that cannot be loaded
            }
        }

        configuredColors = newList;

    }

    private class ColorObject {

        private Color color;
        private String type;

        public ColorObject( Color color, String type ) {
            super();
            this.color = color;
            this.type = type;
        }

        public Color getColor() {
            return color;
        }

        public String getType() {
            return type;
        }
    }

    @Override
    public String getUniqueId() {
        return getClass().getName();
    }

    @Override
    public int compareTo( ReloadHook o ) {
        return Integer.MAX_VALUE;
    }

    /**
     * Called through ReloadManager; rereads the properties and linked documents and replaces the
     * configured list.
     */
    @Override
    public void reload() {

        loadColors();
    }
}
