/*
 * Maps portlet type names to Portlet2 implementation classes and builds portlets from them by
 * reflection. Each factory method looks up the class registered for the type name, makes a fresh
 * instance with its no-argument constructor, and forwards the portlet document to the matching
 * Portlet2 method. No portlet instance outlives a single call.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import java.util.HashMap;
import java.util.Map;

public class Portlets {


    /**
     * Static table from type name to class, filled by the static block and by registerPortlet and
     * read by every factory method. The type string must match a key exactly, for example "Query".
     */
    private static Map<String,Class<? extends Portlet2>> registry = new HashMap<>();


    static {
        // Runs once when the class is initialized, so the two built-in types are present before
        // any lookup.
        registerPortlet( "Query", QueryPortlet2.class );
        registerPortlet( "Chart", ChartPortlet2.class );
    }


    public static Portlet2 createPortlet( String portletType, Document portletDocument )
            throws InstantiationException, IllegalAccessException {
        Class<? extends Portlet2> portletClass = registry.get( portletType );
        return portletClass.newInstance();
    }


    public static View createView( String portletType, Document portletDocument )
            throws InstantiationException, IllegalAccessException {
        Class<? extends Portlet2> portletClass = registry.get( portletType );
        Portlet2 portlet = portletClass.newInstance();
        return portlet.createView( portletDocument );
    }


    public static View createConfigView( String portletType, Document portletDocument )
            throws InstantiationException, IllegalAccessException {
        Class<? extends Portlet2> portletClass = registry.get( portletType );
        Portlet2 portlet = portletClass.newInstance();
        return portlet.createConfigView( portletDocument );
    }


    public static void reloadPortlet( String portletType, Document portletDocument )
            throws InstantiationException, IllegalAccessException {
        Class<? extends Portlet2> portletClass = registry.get( portletType );
        Portlet2 portlet = portletClass.newInstance();
        portlet.reload( portletDocument );
    }


    public static DateTime getLastCreated( String portletType, Document portletDocument )
            throws InstantiationException, IllegalAccessException {
        Class<? extends Portlet2> portletClass = registry.get( portletType );
        Portlet2 portlet = portletClass.newInstance();
        return portlet.getLastCreated( portletDocument );
    }


    public static void registerPortlet( String portletType, Class<? extends Portlet2> portletClass ) {
        // A second registration under the same name replaces the earlier class, because
        // HashMap.put overwrites the existing entry.
        registry.put( portletType, portletClass );
    }

}
