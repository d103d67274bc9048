package com.cyteto.v20.flyer;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of folder names separated by '/'. A path starting with '/' is absolute (from the root
 * folder), any other is relative; "." and ".." name the current and the parent folder.
 */
public class Path {

    private final boolean relative;
    private final List<String> components = new ArrayList<String>();

    public Path( String path ) {
        String p = path == null ? "" : path.trim();
        relative = !p.startsWith( "/" );
        for ( String component : p.split( "/" ) ) {
            if ( component.trim().length() > 0 )
                components.add( component.trim() );
        }
    }

    public boolean isRelative() {
        return relative;
    }

    public int size() {
        return components.size();
    }

    public String getComponent( int index ) {
        return components.get( index );
    }

}
