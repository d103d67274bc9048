/*
 * Parses a text layout description, read through a RavFileSource, into property maps for
 * grid-placed components, and later installs them onto a View. Every constructor ends in the
 * four-argument one, which seeds the define set, builds the type-name lookup and calls parse().
 * parse() reads line by line while tracking a column ruler, per-tab row counters and a stack of
 * ifdef conditions, and fills parsedComponents, parsedTabs and viewProperties. install(View)
 * applies the view properties first and then creates the components. When a definitions set is
 * passed in, that same set is stored and changed here, both by the built-in defines and by
 * define/undefine lines.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.ImageServlet;
import com.cyteto.v20.gui.rav.RavFileSource;
import com.cyteto.v20.gui.util.ViewUtils;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.collections.StrictArrayList;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictList;
import com.cyteto.v20.util.collections.StrictMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

/** A "Rapid view" (rav file) based view.
 *
 */

public class RapidView
{

    /**
     * Used for logging, module and gui5 checks, caption lookup and property setting during
     * install.
     */
    private Application application;

    /** Definitions that have been registered (predefined and through "define").
     */

    private Set<String> defines;

    /**
     * Maps type names to legacy numeric type codes. It holds every ViewComponentType constant name
     * plus short aliases, so "F" and "FIELD" give the same code.
     */
    private Map<String,Integer> componentTypes;
    /**
     * Keyed by the Location string of each component's top-left cell. Each value holds Type, Name,
     * Location, Rows and Columns, plus the parameters and key=value properties as Strings.
     */
    private StrictMap< String,StrictMap<String,Object> >  parsedComponents;
    /**
     * Tab names in order of first appearance, without duplicates. It may contain null when a tab
     * line has an empty name.
     */
    private StrictList<String> parsedTabs;
    /**
     * Properties from the [VIEW] section, plus a computed Tabs entry when tabs exist and none was
     * given.
     */
    private StrictMap<String,Object> viewProperties;

    /**
     * Read only when ifdef conditions of the form field==value are evaluated. When it is null,
     * such conditions are false.
     */
    private Document document;

    private RavFileSource ravFileSource;

    public RapidView( Application application, String filename )
    throws IOException
    {
        // The FileReader is opened here and handed on to the Reader constructor.
        this(application,new FileReader(filename));
    }

    public RapidView( Application application, String filename, Set<String> definitions )
        throws IOException
    {
        this(application,new FileReader(filename),definitions);
    }

    public RapidView( Application application, String filename, Document document )
        throws IOException
    {
        this(application,new FileReader(filename),document);
    }

    public RapidView( Application application, Reader rav )
    throws IOException
    {
        this(application,new RavFileSource(rav),(Document)null,null);
    }

    public RapidView( Application application, Reader rav, Set<String> definitions )
        throws IOException
    {
        this(application,new RavFileSource(rav),(Document)null,definitions);
    }

    public RapidView( Application application, Reader rav, Document document )
        throws IOException
    {
        this(application,new RavFileSource(rav),document,null);
    }

    public RapidView( Application application, InputStream rav )
    throws IOException
    {
        this(application,new InputStreamReader(rav));
    }

    public RapidView( Application application, InputStream rav, Set<String> definitions )
        throws IOException
    {
        this(application,new InputStreamReader(rav),definitions);
    }

    public RapidView( Application application, InputStream rav, Document document )
        throws IOException
    {
        this(application,new InputStreamReader(rav),document);
    }

    /**
     * Loads the text as a stream resource located relative to caller through
     * FileUtils.getFileResource.
     */
    public RapidView( Application application, Object caller, String name )
    throws IOException
    {
        this(application,FileUtils.getFileResource(caller,name));
    }

    public RapidView( Application application, Object caller, String name, Set<String> definitions )
        throws IOException
    {
        this(application,new InputStreamReader(FileUtils.getFileResource(caller,name)),definitions);
    }

    public RapidView( Application application, Object caller, String name, Document document )
        throws IOException
    {
        this(application,FileUtils.getFileResource(caller,name),document);
    }

    public RapidView( Application application, RavFileSource ravFileSource, Document document, Set<String> definitions )
    {
        this.application = application;
        this.ravFileSource = ravFileSource;
        this.document = document;

        // A null set is replaced by a fresh one. Otherwise the caller's own set is kept and will
        // receive V3, HasReports, gui5 and any names from define lines.
        if( definitions==null )
            definitions = new HashSet<String>();

        this.defines = definitions;
        // V3 is always defined, so rav files can test for it. HasReports is added only when the
        // Report module is present, and gui5 only when the application reports gui5.
        defines.add("V3");

        if(application.hasModule("Report"))
            defines.add("HasReports");

        if(application.gui5())
        {
            defines.add("gui5");
        }

        parsedComponents = new StrictHashMap<String,StrictMap<String,Object>>();

        componentTypes = new HashMap<String,Integer>();
        // Each enum constant's name maps to its legacy byte code, widened to int.
        for( ViewComponentType type: ViewComponentType.values() )
            componentTypes.put(type.toString(),(int) type.getLegacy());

        // old notations:
        componentTypes.put("B",(int) ViewComponentType.BUTTON.getLegacy());
        componentTypes.put("E",(int) ViewComponentType.EMPTY.getLegacy());
        componentTypes.put("F",(int) ViewComponentType.FIELD.getLegacy());
        componentTypes.put("L",(int) ViewComponentType.LABEL.getLegacy());
        componentTypes.put("T",(int) ViewComponentType.TABLE.getLegacy());
        componentTypes.put("SUBVIEW",(int) ViewComponentType.SUB_VIEW.getLegacy());

        // Parsing runs at construction, so a RapidView is ready to install right away. An
        // IOException is only logged, which leaves the maps partly filled. The
        // NullPointerException and RuntimeException syntax errors thrown by parse() still
        // propagate to the caller.
        try
        {
            parse();
        }
        catch( IOException ex )
        {
            application.log(ex);
        }
    }

    /** Registers a define.
     */

    public void define( String define )
    {
        defines.add(define);
    }

    /** Removes a define.
     *  @param define A register define
     */

    public void undefine( String define )
    {
        defines.remove( define );
    }

    /** Removes all defines. Use with care.
     */

    public void undefine()
    {
        defines.clear();
    }

    /** Tests whether the given define is defined.
     */

    public boolean isDefined( String define )
    {
        return defines.contains(define);
    }

    /**
     * Re-reads the whole source. parsedComponents is cleared and the tab list and view properties
     * are recreated, but defines added by earlier define lines stay in effect.
     */
    public void parse()
        throws IOException
    {
        BufferedReader in = new BufferedReader(ravFileSource.getReader());

        parsedComponents.clear();

        // Stays null until the first line starting with '+'. Any '|' line seen before that is a
        // syntax error.
        SortedMap<Integer,Integer> ruler = null;
        int lineNo = 0;
        String currentTab = null;
        // The "" key counts rows of the default tab, and "$newtab" is the starting point for a tab
        // seen for the first time. Both start at -1, so the first row is 0.
        Map<String,Integer> rowCounters = new HashMap<String,Integer>();
        rowCounters.put("",-1);
        rowCounters.put("$newtab",-1);

        // Each entry is a define name or a field==value test, optionally prefixed with '!'. A line
        // is active only if every entry holds.
        Stack<String> ifs = new Stack<String>();

        // Local to this parse. It detects duplicate names and resolves [TYPE=Name] sections back
        // to grid components.
        StrictMap<String,StrictMap<String,Object>> parsedComponentsByName = new StrictHashMap<String,StrictMap<String,Object>>();

        parsedTabs = new StrictArrayList<String>();

        // Receives the key=value lines. It stays null until a [VIEW] or [TYPE=Name] section header
        // is seen.
        StrictMap<String,Object> currentProperties = null;
        viewProperties = new StrictHashMap<String,Object>();
        String currentTable = null;

        String line = null;
        while( ( line = in.readLine() ) != null )
        {
            ++lineNo;

            // The result is computed before this line is classified, so it reflects only
            // conditions opened on earlier lines. The ifdef, else and endif branches below do not
            // test it, so nesting is still tracked inside inactive blocks.
            boolean defined = evaluateIfs( document, defines, ifs );

            line = line.trim();

            // This must come before the '/' tab check, otherwise "//" lines would be read as tab
            // definitions.
            if( line.startsWith("//") )
            {
                // Comment

                continue;
            }

            if( line.length()==0 )
            {
                // empty line
            }
            else if( defined && line.startsWith("+") )
            {
                // Ruler

                ruler = createRuler( line );
                // The table name is the ruler with '+' and '-' turned into spaces and then
                // trimmed. For example, "+---+ Main +--+" gives "Main", and a bare ruler gives
                // "0".
                currentTable = line.replace('+',' ').replace('-',' ').trim();

                if( currentTable.length()==0 )
                    currentTable = "0";

                // Each new ruler starts a new table, so row numbering restarts at 0 for the
                // default tab and for every other tab.
                rowCounters = new HashMap<String,Integer>();
                rowCounters.put("",-1);
                rowCounters.put("$newtab",-1);
            }
            else if( defined && line.startsWith("|") )
            {
                // "Interactive" line with on-screen components

                if( ruler==null )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  No ruler defined sofar.");

                // A row number is used up for every active '|' line, even one that holds no
                // brackets.
                int row = incrementRow(rowCounters,currentTab);

                // Starts after the leading '|'. Bracket positions are measured in the trimmed
                // line, which is why rulers and grid lines must line up after trimming.
                int c = 1;

                while( c!=-1 && c<line.length() )
                {
                    c = line.indexOf("[",c);
                    if( c!=-1 )
                    {
                        // Found a new component

                        int cEnd = line.indexOf("]",c);

                        if( cEnd==-1 )
                        {
                            throw new RuntimeException( "']' missing in line "+lineNo + ": " + line );
                        }

                        // This is the text between the brackets, for example "F=Amount" from
                        // "[F=Amount]".
                        String componentString = line.substring(c+1,cEnd).trim();

                        // Character positions map to ruler columns. With ruler "+----+----+", the
                        // '+' marks at 0, 5 and 10 are columns 0, 1 and 2. A '[' at 6 gives column
                        // 1 and a ']' at 12 gives column 2, so Columns becomes 2+1-1 = 2.
                        int column = getColumn( ruler, c );
                        int columnEnd = getColumn( ruler, cEnd );
                        Location location = new Location( column, row, currentTable, currentTab );

                        Parameters params = new Parameters( componentString );

                        // A known type name as the first parameter starts a new component. Any
                        // other bracket continues the nearest component above it in the same
                        // column.
                        if( params.size()!=0 && componentTypes.get(params.getName(0))!=null )
                        {
                            // It's a new component (indicated by the component type
                            // given in the first parameter)

                            Integer type = componentTypes.get(params.getName(0));
                            String name = params.getValue(0);

                            // An unnamed component is named after its location string, which keeps
                            // it unique for the duplicate check.
                            if( name==null )
                            {
                                name = location.toString();
                            }

                            if( parsedComponentsByName.get(name)!=null )
                                throw new NullPointerException("Error in rav file (line "+lineNo+" Duplicate component name '" + name + "'.");

                            StrictMap<String,Object> component = new StrictHashMap<String,Object>();
                            component.put("Type",type);
                            component.put("Name",name);
                            component.put("Location",location);

                            // Rows starts at 1. Each continuation bracket further down stretches
                            // it.
                            component.put("Rows",1);
                            component.put("Columns",columnEnd+1-column);

                            addParameters( component, params );

                            parsedComponents.put( location.toString(), component );
                            parsedComponentsByName.put( name, component );
                        }
                        else
                        {
                            // It's an extension of an existing component

                            StrictMap<String,Object> realComponent = findAbove( parsedComponents, location );
                            if( realComponent==null )
                                throw new NullPointerException("Error in rav file (line "+lineNo+")\n Cannot find top corner of component.");

                            addParameters( realComponent, params );

                            Location realLocation = (Location) realComponent.get("Location");
                            realComponent.put("Rows",row+1-realLocation.getY());
                        }

                        // Scanning resumes after the closing bracket, so several components can
                        // share one line.
                        c = cEnd+1;
                    }
                }
            }
            else if( defined && line.startsWith("/") )
            {
                // Tab definition or new tab

                if( line.indexOf('\\')==-1 )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing \\ in \"/ tabname \\\".");

                // The tab name is the text between the leading '/' and the first backslash, so "/
                // Details \" selects Details. An empty name selects the default tab, stored as
                // null.
                currentTab = line.substring(1,line.indexOf('\\')).trim();
                if( currentTab.length()==0 )
                    currentTab = null;

                if( !parsedTabs.contains(currentTab) )
                    parsedTabs.add(currentTab);
            }
            else if( line.toLowerCase().startsWith("ifdef") )
            {
                // A new "ifdef" block begins

                if( line.indexOf(' ')==-1 )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing name in \"ifdef name\".");

                // The condition is everything after the first space. It may be a plain define or a
                // field==value test against the document.
                String define = line.substring(line.indexOf(' ')+1).trim();
                if( define.startsWith("!") )
                {
                    if( line.indexOf(' ',1)==-1 )
                        throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing name in \"ifdef !name\".");

                    define = "!"+define.substring( define.indexOf(' ')+1 );
                }
                ifs.push( define );
            }
            else if( line.toLowerCase().startsWith("else") )
            {
                // "else" after "ifdef"

                if( ifs.size()==0 )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  'else' without 'ifdef'.");

                // 'else' inverts the innermost condition by adding or removing a leading '!', so
                // "HasReports" becomes "!HasReports".
                String currentIf = (String) ifs.pop();
                if( currentIf.startsWith("!") )
                {
                    ifs.push(currentIf.substring(1));
                }
                else
                {
                    ifs.push("!"+currentIf);
                }
            }
            else if( line.toLowerCase().startsWith("endif") )
            {
                // End of an "ifdef" block

                if( ifs.size()==0 )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  'endif' without 'ifdef'.");

                ifs.pop();
            }
            else if( defined && line.toLowerCase().startsWith("define") )
            {
                // define

                if( line.indexOf(' ')==-1 )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing name in \"define name\".");

                String define = line.substring(line.indexOf(' ')+1).trim();
                // The name applies to all following lines and stays in the define set after
                // parsing.
                define( define );
            }
            else if( defined && line.toLowerCase().startsWith("undefine") )
            {
                // undefine

                if( line.indexOf(' ')==-1 )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing name in \"undefine name\".");

                String define = line.substring(line.indexOf(' ')+1).trim();
                undefine( define );
            }
            else if( defined && line.startsWith("[") )
            {
                // Beginning of a section describing an
                // existing component

                if( !line.endsWith("]") )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing ']' at the end of the line.");

                // The brackets are stripped, leaving for example "F=Amount" or "VIEW".
                line = line.substring(1,line.length()-1).trim();

                Parameters parameters = new Parameters(line);

                if( parameters.size()==0 )
                    throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing component type and name in [TYPE=Name ...]\n");

                // VIEW is matched case-insensitively, and the lines that follow go to
                // viewProperties.
                if( parameters.getName(0).toUpperCase().equals("VIEW") )
                {
                    currentProperties = viewProperties;
                }
                else
                {
                    if( componentTypes.get( parameters.getName(0) )==null )
                        throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Invalid component type '"+parameters.getName(0)+"'");

                    Integer type = (Integer) componentTypes.get( parameters.getName(0) );
                    String name = parameters.getValue(0);

                    if( name==null )
                        throw new NullPointerException("Syntax error in rav file (line "+lineNo+"):  Missing component name in [TYPE=Name ...]\n");

                    // A section can only describe a component already placed on a grid line above
                    // it, with the same type code.
                    StrictMap<String,Object> properties = (StrictMap<String,Object>) parsedComponentsByName.get(name);

                    if( properties==null )
                        throw new NullPointerException("Error in rav file (line "+lineNo+"):  Component '"+name+"' is not defined.");

                    if( !((Integer)properties.get("Type")).equals(type) )
                        throw new NullPointerException("Error in rav file (line "+lineNo+"):  Component '"+name+"' is has different type: '"+properties.get("Type")+"'.");

                    currentProperties = properties;
                }
            }
            else if( defined && line.indexOf('=')!=-1 )
            {
                // Only the first '=' splits the line, so a value may contain further '=' signs.
                // The value is stored as a String and overrides any bracket parameter of the same
                // name.
                if( currentProperties==null )
                    throw new NullPointerException("Error in rav file (line "+lineNo+"):  No current component defined.");

                String propertyName = line.substring(0,line.indexOf('=')).trim();
                String propertyValue = line.substring(line.indexOf('=')+1).trim();

                currentProperties.put(propertyName,propertyValue);
            }
        }

        // When the VIEW section sets no Tabs property, the view gets a comma-separated list of the
        // non-null tab names in order of appearance.
        if( parsedTabs.size()>0 )
        {
            StringBuffer tabList = new StringBuffer();
            for( int i=0; i<parsedTabs.size(); i++ )
            {
                String tab = parsedTabs.get(i);
                if( tab!=null )
                {
                    if( i>0 )
                        tabList.append(',');

                    tabList.append(tab);
                }
            }

            if( viewProperties.get("Tabs")==null )
                viewProperties.put("Tabs",tabList.toString());
        }
    }

    /** Installs a view.
     */

    public void install( View view )
    {
        // View properties are applied before any component is created. Caption is first looked up
        // through application.getCaption under the "Document" category.
        for( Map.Entry<String,Object> entry: viewProperties.entrySet() )
        {
            String propertyName = entry.getKey();
            Object propertyValue = entry.getValue();

            if( propertyName.equals("Caption") )
            {
                propertyValue = application.getCaption("Document",""+propertyValue);
            }

            try
            {
                if( propertyName.equals("BackgroundColor") )
                {
                    // The colour text goes through ViewUtils.substitute before it is converted
                    // with colorValue.
                    view.setBackgroundColor(
                        ViewUtils.substitute(application,Value.create(""+propertyValue)).colorValue()
                    );
                }
                else
                {
                    setProperty( view, propertyName, new Value(""+propertyValue) );
                }
            }
            catch( Exception ex )
            {
                // Any failure is logged and then reported as an invalid property name. Names that
                // setProperty does not recognise are ignored without error.
                application.log(ex);
                throw new NullPointerException("Error in rav file:  Invalid view property name '"+propertyName+"'");
            }
        }

        for( StrictMap<String,Object> properties: parsedComponents.values() )
        {
            // A copy is passed on because installViewComponent removes keys from its map. This
            // keeps parsedComponents intact, so install can run again.
            installViewComponent( view, new StrictHashMap<String,Object>(properties) );
        }
    }

    /**
     * Handles a fixed set of view property names and silently ignores all others. Booleans and
     * strings are converted through Value.
     */
    private void setProperty( View view, String name, Value value )
    {
        if( name.equals("Transient") )
            view.setTransient( value.booleanValue() );
        else if( name.equals("Caption") )
            view.setCaption( value.stringValue() );
        else if( name.equals("Name") )
            view.setName( value.stringValue() );
        else if( name.equals("OnInit") )
            view.setOnInit( value.stringValue() );
        else if( name.equals("OnExit") )
            view.setOnExit( value.stringValue() );
        else if( name.equals("ReuseParentTable") )
            view.setReuseParentTable( value.booleanValue() );
        else if( name.equals("Opaque") )
            view.setOpaque( value.booleanValue() );
        else if( name.equals("Tabs") )
            view.setTabs( value.stringValue() );
        else if( name.equals("Icon") )
            view.setIcon( value.stringValue() );
    }

    /**
     * Walks left from position to the nearest ruler mark and returns that mark's column index.
     * Position 0 is always a mark, so any position of 0 or more finds one.
     */
    public static int getColumn( SortedMap<Integer,Integer> ruler, int position )
    {
        for( int i=position; i>-1; i-- )
        {
            Integer column = (Integer) ruler.get(i);
            if( column!=null )
                return column.intValue();
        }

        return 0;
    }

    /**
     * Checks rows y-1 down to 0 at the same x, table and tab, and returns the nearest component
     * whose top-left cell is there. Continuation rows are never keys, so the hit is the
     * component's origin. It returns null when nothing is found.
     */
    public static StrictMap<String,Object> findAbove( StrictMap<String,StrictMap<String,Object>> parsedComponents, Location location )
    {
        for( int i=location.getY()-1; i>-1; i-- )
        {
            Location currentLocation = new Location( location.getX(), i, location.getTable(), location.getTab() );
            StrictMap<String,Object> component = (StrictMap<String,Object>) parsedComponents.get( currentLocation.toString() );

            if( component!=null )
                return component;
        }

        return null;
    }

    /**
     * Returns the next row for a tab while keeping the counters consistent. Suppose two
     * default-tab lines set "" and $newtab to 1. A first line on tab A then starts from $newtab
     * and gets row 2, and "" rises to the maximum of the other counters, 2. A later default-tab
     * line gets row 3 and also raises A to 3 and $newtab to 2, so shared rows stay below every
     * tab's own rows.
     */
    public static int incrementRow( Map<String,Integer> rowCounters, String currentTab )
    {
        if( currentTab==null )
            currentTab = "";

        Integer row = (Integer) rowCounters.get(currentTab);
        if( row==null )
        {
            Integer newTab = (Integer) rowCounters.get("$newtab");

            row = newTab.intValue();
        }

        row = row.intValue()+1;
        rowCounters.put(currentTab,row);

        if( !currentTab.equals("") )
        {
            // Check whether we can increment the row counter
            // of the default tab ("")

            int maxRow = -1;

            for( String tab: rowCounters.keySet() )
            {
                if( !tab.equals("") )
                {
                    int currentRow = ((Integer) rowCounters.get(tab)).intValue();
                    if( currentRow>maxRow )
                        maxRow = currentRow;
                }
            }

            // The maximum includes $newtab, so the default tab never falls behind any tab.
            rowCounters.put("",maxRow);
        }
        else
        {
            // default tab:  if a row is added to the main tab,
            // we must also increment the row counters specific
            // to other tabs

            for( String tab: rowCounters.keySet() )
            {
                if( !tab.equals("") )
                    rowCounters.put( tab, ((Integer) rowCounters.get(tab)).intValue() + 1 );
            }
        }

        return row;
    }

    private static boolean evaluateIfs( Document document, Set<String> defines, Stack<String> ifs )
    {
        // Conditions are checked from the bottom of the stack upward. An empty stack gives true.
        Iterator<String> i = ifs.iterator();
        while( i.hasNext() )
        {
            String currentIf = (String) i.next();

            boolean not = false;
            if( currentIf.startsWith("!") )
            {
                not = true;
                currentIf = currentIf.substring(1);
            }

            if( currentIf.indexOf("==")!=-1 )
            {
                // document field value

                String field = currentIf.substring(0,currentIf.indexOf("==")).trim();
                String value = currentIf.substring(currentIf.indexOf("==")+2).trim();

                // A missing document or field gives false whether or not the test is negated. The
                // comparison value is built from the text using the field's own type.
                if( document!=null && document.hasValue(field) )
                {
                    Value fieldValue = document.getValue(field);
                    if( not )
                        return !fieldValue.equals( new Value( value, document.getValue(field).getType() ) );
                    else
                        return fieldValue.equals( new Value( value, document.getValue(field).getType() ) );
                }
                else
                {
                    return false;
                }
            }
            else
            {
                // define

                if( not )
                {
                    // A negated define fails when the name is present, and a plain define fails
                    // when it is absent.
                    if( defines.contains(currentIf) )
                    {
                        return false;
                    }
                }
                else
                {
                    if( !defines.contains(currentIf) )
                        return false;
                }
            }
        }

        // ifs processed and result is true

        return true;
    }

    private void installViewComponent( View view, StrictMap<String,Object> properties )
    {
        // The structural keys are removed, so only settable properties remain for the loop below.
        byte type = ((Integer)properties.remove("Type")).byteValue();
        String name = (String) properties.remove("Name");
        Location location = (Location) properties.remove("Location");
        Object property = properties.remove("Columns");
        int columns = 1;
        // Rows and Columns become Strings when a key=value line or parameter overrides them, for
        // example "Rows=3", so both forms are accepted.
        if( property instanceof String )
            columns = Integer.parseInt((String)property);
        else
            columns = ((Integer)property).intValue();

        property = properties.remove("Rows");

        int rows = 1;
        if( property instanceof String )
            rows = Integer.parseInt((String)property);
        else
            rows = ((Integer)property).intValue();

        StrictList<String> ontoTabs = new StrictArrayList<String>();
        // A component with no tab is created once on each parsed tab. When the file defines no
        // tabs, it is created once with a null tab.
        if( location.getTab()==null )
        {
            if( parsedTabs.size()==0 )
                ontoTabs.add(null);
            else
                ontoTabs.addAll(parsedTabs);
        }
        else
        {
            ontoTabs.add(location.getTab());
        }

        Iterator<String> i = ontoTabs.iterator();
        while( i.hasNext() )
        {
            String ontoTab = i.next();

            ViewComponent c = null;

            // Take region from BorderView, if possible

            if( view instanceof BorderView && type==7 && properties.containsKey("Region") )
        	{
        		try
        		{
    				View.Region region = View.Region.valueOf((String)properties.get("Region"));
        			if( region!=null )
        			{
        				c = ((BorderView)view).getRegion(region);
        			}
        		}
        		catch( Exception ex )
        		{
        		}
        	}

            if( c==null )
                c = view.createViewComponent( type, name, location.getX(), location.getY(), columns, rows, ontoTab, location.getTable() );

            for( String propertyName: properties.keySet() )
            {
        		// Type-name keys such as "F" remain from parameters like "F=Amount" and are not
        		// component properties, so they are skipped.
        		if( propertyName.equals("Region") ||
        		    componentTypes.get( propertyName )!=null )
        		{
        			// special property for component type
        			// (don't need to set here)

        			continue;
        		}


                String value = (String) properties.get(propertyName);

                // Create cache busting url for images

                if( propertyName.equals("Image") )
                {
                    // A version query is appended to image URLs, so the URL changes whenever the
                    // version does.
                    value += "?v="+ImageServlet.getCacheBustingVersion();
                }

                // Unlike view properties, an unknown component property aborts the install.
                boolean isValid = ViewUtils.setProperty( application, c, propertyName, new Value(value) );
                if( !isValid )
                {
                    throw new NullPointerException("Error in rav file:  Invalid property name '"+propertyName+"' for component "+c.getName() + " ("+c+")");
                }
            }

            if( c instanceof LocalizeableComponent )
            {
                LocalizeableComponent localizeableComponent = (LocalizeableComponent) c;
                // Components that carry a captions category are switched to automatic translation.
                if( localizeableComponent.getCaptionsCategory()!=null )
                {
                    ((LocalizeableComponent)c).setAutoTranslate(true);
                }
            }
        }
    }

    /**
     * Copies bracket parameters into the component map, overwriting earlier values of the same
     * name.
     */
    private void addParameters( StrictMap<String,Object> component, Parameters parameters )
    {
        byte type = ((Integer)component.get("Type")).byteValue();

        for( int i=0; i<parameters.size(); i++ )
        {
            String name = parameters.getName(i);
            String value = parameters.getValue(i);

            if( value==null )
            {
                // The leading type word is skipped only when it has no value and matches this
                // component's type.
                if( i==0 &&  componentTypes.get(name)!=null && ((Integer)componentTypes.get(name)).byteValue()==type )
                {
                    // Component type (ignore)
                    continue;
                }

                // Any other parameter without a value is stored under its own name. For type codes
                // 1 and 2 it is stored as Caption instead, so the last such word becomes the
                // caption.
                value = name;

                if( type==1 )
                {
                    name = "Caption";
                }
                else
                if( type==2 )
                {
                    name = "Caption";
                }
            }

            component.put(name,value);
        }
    }

    /**
     * Maps the index of each '+' to its ordinal column. Index 0 is always column 0, and each later
     * '+' gets the next number.
     */
    private static SortedMap<Integer,Integer> createRuler( String line )
    {
        SortedMap<Integer,Integer> ruler = new TreeMap<Integer,Integer>();
        ruler.put( Integer.valueOf(0), Integer.valueOf(0) );
        for( int i=1; i<line.length(); i++ )
            if( line.charAt(i)=='+' )
                ruler.put( Integer.valueOf(i), Integer.valueOf(ruler.size()) );
        return ruler;
    }

}
