/*
 * Maps values to colors from the server's dashboard palette, choosing by hash so that equal values
 * get the same color while the palette stays the same.
 */
package com.cyteto.v20.gui.gui5.chart2;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.VisualConfig;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Colors {


    public static Color color( String value ) {
        ValueList colors = getVisualDefaultColors();

        return color( colors, value.hashCode() );
    }

    private static Color color( ValueList colors, int index ) {
        // Math.abs keeps the index non-negative for negative hashes; e.g. hash -7 with 5 palette
        // colors gives index 2. An empty palette makes the modulo throw ArithmeticException.
        index = Math.abs( index ) % colors.size();
        return colors.get( index ).colorValue();
    }

    public static List< Color > color( Iterable values ) {
        ValueList colors = getVisualDefaultColors();

        ArrayList< Color > result = new ArrayList<>();
        Color previous = null;
        for ( Object value : values ) {
            // Null is treated as the empty string so that hashCode can be called.
            if ( value == null ) {
                value = "";
            }
            int index = value.hashCode();
            Color color = color( colors, index );
            // When two neighbours would get the same color, the later one takes the next palette
            // slot, so adjacent entries differ unless the palette has a single color.
            if ( color.equals( previous ) ) {
                color = color( colors, index + 1 );
            }

            result.add( color );
            previous = color;
        }

        return result;
    }

    /**
     * Looked up on each call, so a palette change shows on the next call.
     */
    private static ValueList getVisualDefaultColors() {
        Server server = Server.getServer();

        VisualConfig visual = VisualConfig.getInstance( server );

        return visual.getDashboardColors();
    }

}
