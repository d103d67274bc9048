/*
 * Holds one wiki page: its source text, the node tree parsed from it, and per-page registries of
 * fields, context fields, search result fields, idql texts and toolbar actions that other code
 * fills through the setters. The static load, save and delete methods map a page name to name.wiki
 * under the data/wiki directory and refuse names whose canonical path lies outside it. load parses
 * the file, creating it first when it is missing. parse has to run before view or toString, since
 * both read the tree it builds. view then sets up the view's actions and a Content table and hands
 * the tree to ViewInterpreter.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.interpreter.Field;
import com.cyteto.v20.gui.wiki.interpreter.ViewInterpreter;
import com.cyteto.v20.gui.wiki.parser.Node;
import com.cyteto.v20.gui.wiki.parser.Parser;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Load and provide methods to create the wiki page object.
 */
public class WikiPage {

    /**
     * Resolved once through Fullname when the class loads.
     */
    private static final String WIKI_FILE_PATH = Fullname.fullname( "data/wiki" );

    private String source;



    /**
     * Load a wiki page or create it if it doesn't yet exist.
     *
     * @param page page name, or null for the index page
     * @return page
     */
    public static WikiPage load( String page ) throws IOException {
        // A null name stands for the index page.
        if ( page == null ) {
            page = "index";
        }
        File dir = new File( WIKI_FILE_PATH );
        if ( ! dir.exists() ) {
            dir.mkdir();
        }
        File file = new File( dir, page + ".wiki" );
        // Compares canonical paths, so a name such as ../other that resolves outside the wiki
        // directory is rejected with an IOException before any file is read or created.
        if ( ! isInWikiDir( file ) ) {
            throw new IOException( "Invalid wiki page name: " + page );
        }

        return load( file );
    }



    private static boolean isInWikiDir( File file ) throws IOException {
        File dir = new File( WIKI_FILE_PATH ).getCanonicalFile();
        // Path.startsWith compares whole path elements, so a sibling directory whose name merely
        // begins with wiki does not count as inside.
        return file.getCanonicalFile().toPath().startsWith( dir.toPath() );
    }



    /**
     * Load a wiki page from given file.
     */
    public static WikiPage load( File file ) throws IOException {
        // A null file falls back to index.wiki and logs an error instead of failing.
        if ( file == null ) {
            file = new File( WIKI_FILE_PATH + "/index.wiki" );
            BsmLogger.getLogger().error( "WikiPage: falling back to index.wiki due to null reference." );
        }
        
        WikiPage wiki = new WikiPage();

        if ( file.exists() ) {
            StringBuffer buffer = FileUtils.readFile( file );
            wiki.parse( buffer.toString() );
        } else {
            // A missing page is written to disk at once, either empty or, for index.wiki, with a
            // starter link to help, so the file exists from then on.
            String text = "";
            if ( "index.wiki".equals( file.getName() ) ) {
                text = "<link=help;text=Hilfe>";
            }
            FileUtils.setText( file, text );
            wiki.parse( text );
        }
        return wiki;         
    }



    public static void save( String page, String source ) throws IOException {
        // A null source is saved as an empty page.
        if ( source == null ) {
            source = "";
        }
        File file = new File( Fullname.fullname( "data/wiki/" + page + ".wiki" ) );
        if ( ! isInWikiDir( file ) ) {
            throw new IOException( "Invalid wiki page name: " + page );
        }
        FileUtils.setText( file, source );
    }



    public static void delete( String page ) {
        File file = new File( Fullname.fullname( "data/wiki/" + page + ".wiki" ) );
        try {
            // Names outside the wiki directory, and paths that cannot be resolved, are skipped
            // without any report.
            if ( ! isInWikiDir( file ) ) {
                return;
            }
        } catch ( IOException ex ) {
            return;
        }
        file.delete();
    }



    public String getSource() {
        return source;
    }



    public void setSource(String source) {
        this.source = source;
    }


    /**
     * Counter behind createId; neither parse nor clear resets it, so ids keep rising across
     * reparses of the same object.
     */
    private int ids = 0;
    private Node root;

    public int createId() {
        return ids++;
    }


    public void parse( String content ) {
        root = Parser.createTree( content );
        // clear also sets source to null, so it has to run before setSource; root is assigned
        // first and clear does not touch it.
        clear();
        setSource( content );
    }

    private Map<String,Field> fields = new HashMap<String,Field>();
    private Map<String,Field> contextFields = new HashMap<String,Field>();
    private Map<String,List<Field>> resultFields = new HashMap<String,List<Field>>();
    private Map<String,String> idqls = new HashMap<String,String>();
    private List<Action> actions = new ArrayList<Action>();

    private void clear() {
        source = null;
        fields.clear();
        contextFields.clear();
        resultFields.clear();
        idqls.clear();
        actions.clear();
    }

    /**
     * Returns the internal list itself, so the caller sees later additions and the clearing that
     * parse does.
     */
    public List<Action> getToolbarActions() {
        return actions;
    }

    public void addToolbarAction( Gui5Ref ref, String action, String text, String icon, boolean iconOnly ) {
        ActionString as = ActionString.viewAction( ref, action );
        Action a = new Action( as );
        a.setIconOnly( iconOnly );
        // Icon and caption are optional; a null leaves the Action's own setting in place.
        if ( icon != null ) {
            a.setIcon( GUI5.iconUrl( icon, false ) );
        }
        if ( text != null ) {
            a.setCaption( text );
        }
        actions.add( a );
    }

    public Field getField( String name ) {
        return fields.get( name );
    }

    public void setField( Field field ) {
        fields.put( field.getName(), field );
    }

    public Map<String, Field> getContextFields() {
        return contextFields;
    }

    public void setContextField( String name, Field field ) {
        contextFields.put( name, field );
    }

    /**
     * Returns null, not an empty list, for a search field that has no result fields yet.
     */
    public List<Field> getSearchResultFields( String searchField ) {
        return resultFields.get( searchField );
    }

    public void addSearchResultField( String searchField, Field resultField ) {
        // Creates the list with the first result field for a search field; later calls append in
        // call order.
        List<Field> fields = resultFields.get( searchField );
        if ( fields == null ) {
            fields = new ArrayList<Field>();
            resultFields.put( searchField, fields );
        }
        fields.add( resultField );
    }


    public String getIdql( String name ) {
        return idqls.get( name );
    }

    public void setIdql( String name, String idql ) {
        idqls.put( name, idql );
    }


    /**
     * Generate GUI view into the view of the given wrapper.
     */
    public void view( WikiViewWrapper wrapper ) {
        Geometry geometry = new Geometry();
        View view = wrapper.getView();

        // The application has to be a Gui5Application, otherwise this cast throws
        // ClassCastException.
        Gui5Application gui5Application = (Gui5Application) view.getApplication();
        view.createActions( gui5Application, view.getRef(), gui5Application.getCurrentTransaction() );

        TableComponent content = view.addTable( "Content", geometry );

        ViewInterpreter.create( wrapper, content, root );

    }

    @Override
    public String toString() {
        // The root is an artificial tag, so the page is rendered from its children.
        StringBuilder sb = new StringBuilder();
        // WikiTest.testToString expects this output to equal the exact source the page was parsed
        // from.
        for ( Node node : root ) {
            sb.append( node.format() );
        }
        return sb.toString();
    }

}
