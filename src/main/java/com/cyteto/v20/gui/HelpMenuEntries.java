/*
 * Single shared registry of help menu links, read from HelpMenuEntry documents in the Config
 * datastore. The cache is filled on the first lookup that has the flag raised and is refilled only
 * after reload() clears it. getEntries then returns sorted entries keyed by document type or by a
 * HelpMenuViews name. addMenu turns such a list into a Help menu of view actions on a toolbar.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Menu;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HelpMenuEntries {

    /**
     * Prefix that keeps view keys apart from document-type keys in the cache.
     */
    private static final String HELP_MENU_VIEWS_KEY_PREFIX = "__HELP_MENU_VIEW__";

    /**
     * Lists are sorted by name after each load and handed out only as unmodifiable views.
     */
    private final HashMap<String, ArrayList<Entry>> cache;

    /**
     * True when the next reload(Application) must query the config store.
     */
    private boolean reload;


    private HelpMenuEntries() {
        this.cache = new HashMap<>();
        this.reload = true;
        // Only clears the cache and raises the flag; loading waits for the first lookup.
        reload();
    }


    public static HelpMenuEntries getInstance() {
        // The nested holder class creates the instance on first access, through class
        // initialisation.
        return Holder.INSTANCE;
    }


    /**
     * Adds help menu entries to a Toolbar
     *
     * @param application Application
     * @param toolbar     Toolbar
     * @param ref         Gui5Ref
     * @param entries     Entries
     */
    public void addMenu( Application application,
                         Toolbar toolbar,
                         Gui5Ref ref,
                         List<Entry> entries ) {

        // Nothing is added when ObjectUtils.areNull reports the arguments as null.
        if ( ObjectUtils.areNull( application, toolbar, ref, entries ) ) {
            return;
        }

        // An empty list adds no Help menu at all.
        if ( !entries.isEmpty() ) {
            Menu helpMenu = toolbar.addMenu();
            String caption = Loc.system( "Help" ).toString( application );
            helpMenu.setCaption( caption );

            for ( Entry entry : entries ) {
                // The action name embeds the entry's URL, with reserved URL characters encoded.
                String actionName = "HelpAction_Url_" + HtmlUtils.encodeReservedCharsInUrl( entry.url );

                ActionString actionString = ActionString.viewAction( ref, actionName );
                Action action = new Action( actionString );
                action.setCaption( entry.name );

                action.setIcon( GUI5.iconUrl( "fff_help", false ) );
                helpMenu.addAction( action );
            }
        }

    }


    /**
     * Get entries for provided HelpMenuViews
     *
     * @param application Application
     * @param view        HelpMenuView
     * @return List<Entry>
     */
    public List<Entry> getEntries( Application application, HelpMenuViews view ) {
        reload( application );

        if ( cache.isEmpty() ) {
            return Collections.emptyList();
        }

        // View entries are cached under the prefixed enum name, e.g.
        // "__HELP_MENU_VIEW__TimeTracker".
        String key = HELP_MENU_VIEWS_KEY_PREFIX + view.name();
        List<Entry> result = cache.get( key );

        if ( result == null ) {
            result = Collections.emptyList();
        } else {
            result = Collections.unmodifiableList( result );
        }

        return result;
    }


    /**
     * Get list of entries for provided document
     *
     * @param document Document
     * @return List<Entry>
     */
    public List<Entry> getEntries( Document document ) {
        Application application = document.getApplication();

        reload( application );

        if ( cache.isEmpty() ) {
            return Collections.emptyList();
        }

        // Types from the "Default" datastore use the bare type name; others are qualified, so
        // datastore Sales with type Order gives "Sales.Order".
        String key = document.getType();
        String datastore = document.getDatastoreName();

        if ( !"Default".equals( datastore ) ) {
            key = datastore + "." + key;
        }

        List<Entry> result = cache.get( key );

        if ( result == null ) {
            result = Collections.emptyList();
        } else {
            result = Collections.unmodifiableList( result );
        }

        return result;
    }


    /**
     * Reload HelpMenuEntries
     *
     * @param application Application
     */
    public void reload( Application application ) {
        // The flag drops before the query runs, so a null application or a missing template still
        // marks the cache as loaded, and nothing is retried until reload() is called.
        if ( reload ) {
            reload = false;

            if ( application != null && application.hasTemplate( "Config", "HelpMenuEntry" ) ) {
                Query query = Query.create( "HelpMenuEntry" );
                query.setDatastore( "Config" );
                query.setAccessControl( false );

                CollectionDocument configs = query.perform( application );

                for ( Document config : configs ) {
                    String key = config.stringValue( "Type" );

                    // A config without a Type is filed under its View, with the prefix getEntries
                    // expects.
                    if ( key == null || key.isEmpty() ) {
                        key = config.stringValue( "View" );
                        key = HELP_MENU_VIEWS_KEY_PREFIX + key;
                    }

                    String name = config.stringValue( "Name" );
                    String url = config.stringValue( "URL" );

                    // A missing name falls back to the URL as the caption.
                    if ( name == null ) {
                        name = url;
                    }

                    ArrayList<Entry> entries = cache.computeIfAbsent( key, s -> new ArrayList<>() );

                    Entry entry = new Entry( name, url );
                    entries.add( entry );
                }

                // Every cached list is re-sorted by name after loading.
                Comparator<Entry> comparator = Comparator.comparing( o -> o.name );

                for ( ArrayList<Entry> list : cache.values() ) {
                    list.sort( comparator );
                }
            }
        }
    }


    /**
     * Reload HelpMenuEntries
     */
    public void reload() {
        // The next lookup triggers a fresh query.
        cache.clear();
        reload = true;
    }


    private static final class Holder {

        private static final HelpMenuEntries INSTANCE = new HelpMenuEntries();

    }


    public static final class Entry {

        public final String name;
        public final String url;


        /**
         * Instances are created only while loading.
         */
        private Entry( String name, String url ) {
            this.name = name;
            this.url = url;
        }

    }
}
