/*
 * Turns a JSON tile template into a list of tiles for the current user, and later serves the
 * tiles' JSON and runs their actions. parse wraps a bare object list in brackets, reads the three
 * display switches from the visual config, and keeps only tiles whose "condition" holds. For each
 * kept tile, the create and query actions are stored only if their own conditions hold. Kept tiles
 * get consecutive ids starting at 0, so an id equals the tile's index in the list. handleAction
 * relies on that index when a "TilesAction_" request arrives. json sends the same ids to the
 * client.
 */
package com.cyteto.v20.gui.gui5.tiles;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.ViewComponentType;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;
import com.cyteto.v20.locale.Captions;

import java.util.ArrayList;
import java.util.Map;

/**
 * Generic tiles component.
 */
public class TilesComponent extends AbstractViewComponent implements JsonProducer {
    
    // Operational
    private final ArrayList< Tile > tiles = new ArrayList<>();
    
    
    // Props
    private Boolean isBackgroundEnabled = true;
    /**
     * These defaults hold only until parse runs, which replaces all three flags from the visual
     * config.
     */
    private Boolean isColorEnabled = true;
    private Boolean isHeaderEnabled = true;
    
    
    /**
     * Constructor.
     * 
     * @param name Name.
     * @param geo Geometry.
     */
    private TilesComponent( String name, Geometry geo ) {
        super( ViewComponentType.TILES, name, geo );
    }

    
    /**
     * Creates instance.
     * 
     * @param name Name.
     * @param geo Geometry.
     * @return Instance.
     */
    public static TilesComponent getInstance( String name, Geometry geo ) {

        // There is no other setup here: tiles stay empty and the flags keep their defaults until
        // parse is called.
        TilesComponent result = new TilesComponent( name, geo );

        return result;
    }
    

    
    
    /**
     * Parses a JSON template.
     * 
     * @param app Application.
     * @param template Template.
     */
    public void parse( Application app, String template ) {
        
        // Whitespace-only templates get no brackets added
        boolean startsWithBracket = true;
        
        // Finds the first non-whitespace character. For example, the template {"text":"A"} starts
        // with '{', so an opening bracket is added.
        for( int i = 0; i < template.length(); i++ ) {
            char c = template.charAt( i );
            
            if( Character.isWhitespace( c ) ) continue;
            
            startsWithBracket = ( c == '[' );
            break;
        }
        
        boolean endsWithBracket = true;
        
        // The same scan runs from the end. A template without a closing ']' gets one appended, so
        // {"text":"A"},{"text":"B"} becomes a valid array.
        for( int i = template.length() - 1; i >= 0; i-- ) {
            
            char c = template.charAt( i );
            
            if( Character.isWhitespace( c ) ) continue;
            
            endsWithBracket = ( c == ']' );
            break;
            
        }
        
        // A template already written as [ ... ] is used unchanged. A whitespace-only template is
        // also left unchanged, because both flags stay true.
        String root = ( startsWithBracket ? "" : "[" ) + template + ( endsWithBracket ? "" : "]" );

        
        VisualConfig cfg = VisualConfig.getInstance( app );
        
        // A missing setting counts as false, so each switch is on only when explicitly set to
        // true.
        isBackgroundEnabled = ( cfg.getEnableTileBackground() != null && cfg.getEnableTileBackground() );
        isColorEnabled = ( cfg.getEnableTileColor() != null && cfg.getEnableTileColor() );
        isHeaderEnabled = ( cfg.getEnableTileHeader() != null && cfg.getEnableTileHeader() );
        
        if( isHeaderEnabled ) {
            // A header and a background exclude each other: an enabled header turns the background
            // off even if it is configured.
            isBackgroundEnabled = false;
        }
        
        
        
        // Now we have a valid JSON string, but it must be parsed in order to eliminate any tile
        // that is not applicable for the current user
        
        try {
            
            JSONArray arr = new JSONArray( root );
            // The id counter advances only for tiles that are kept. Skipping tiles therefore
            // leaves no gaps, and each id stays equal to its list index.
            int curId = 0;
            
            for( int i = 0; i < arr.length(); i++ ) {
            
                JSONObject obj = arr.getJSONObject( i );
                
                // Check for condition
                
                boolean conditionFulfilled = evaluateCondition( app, optional( obj, "condition" ) );
            
                // A missing "condition" property gives null, which evaluateCondition treats as
                // fulfilled, so such a tile is always shown.
                if( conditionFulfilled ) {
                    
                    // Add tile
                    
                    Tile tile = new Tile( curId++ );
                    tile.text = optional( obj, "text" );
                    // Captions.parse localizes the text for this application before it is stored
                    // on the tile.
                    tile.text = Captions.parse( tile.text ).toString( app );
                    tile.background = optional( obj, "background" );                
                    tile.icon = optional( obj, "icon" );
                    tile.setPrimaryAction(  optional( obj, "action" ) );

                    // The create action is stored only when its own condition passes. Otherwise
                    // the tile is sent without the create flag, and a create request does nothing.
                    if( evaluateCondition( app, optional( obj, "createCondition" ) ) ) {
                        tile.setCreateAction( optional( obj, "create" ) );
                    }
                    
                    if( evaluateCondition( app, optional( obj, "queryCondition" ) ) ) {
                        tile.setQueryAction( optional( obj, "query" ) );
                    }
                    
                    // A malformed template or entry stops the loop with a JSONException. Tiles
                    // added before the error remain in the list.
                    tiles.add( tile );
                }
                
            }
            
            
        }
        
        catch( JSONException ex ) {
            
            // Parse errors are only logged, so the component still renders with whatever tiles
            // were collected.
            app.log( ex );
            
            
        }
        
        
    }
    
    
    /**
     * Evaluate given condition.
     * 
     * In the current session context.
     * 
     * @param app Application.
     * @param name Name of condition.
     * @return True if no name is given, or if condition was found and evaluates to true.
     */
    public boolean evaluateCondition( Application app, String name ) {
        
        // A missing condition name means the tile has no restriction.
        if( name == null ) return true;
        
        ConditionManager mgr = app.getConditionManager();
        String sessionId = app.getClientId();
        
        // Conditions are looked up per client session id, so the same name can resolve differently
        // for different sessions.
        Condition cond = mgr.get( sessionId, name );
        
        // A name that finds no condition gives false, so the tile or action is hidden.
        boolean result = false;
        
        if( cond != null ) {
        
            SimpleContext ctx = new SimpleContext( app, null, null );

            // Evaluation never shows messages to the user, and only a result of type True counts
            // as fulfilled.
            EvaluationResult res = cond.evaluate( ctx, ShowMessage.If.Never );
            
            result = ( res.getResult() == ConditionResult.Type.True );
            
        }
        
        return result;
    }

    
    /**
     * Gets optional string property from a JSON object.
     * 
     * @param obj Object.
     * @param name Property name.
     * @return Value or null.
     */
    private String optional( JSONObject obj, String name ) {
        
        String result = null;
        
        // A null object or name gives null, the same as an absent property.
        if( obj != null && name != null ) {
            
            if( obj.has( name ) ) {
                
                try {
                    // A JSONException from getString is swallowed, so the property is treated as
                    // absent.
                    result = obj.getString( name );
                    
                } catch( JSONException ex ) {
                    // Ignore
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * Handles a tile action.
     * 
     * @param app Application.
     * @param action Action name.
     * @param data Parameters.
     */
    public void handleAction( Application app, String action, Map< String, Value > data ) {
        
        // Every early return below leaves the request unhandled without any error or log entry.
        if( app == null || action == null || data == null ) return;
        
        final String prefix = "TilesAction_";
        
        if( ! action.startsWith( prefix ) ) return;
        
        
        if( ! data.containsKey( "id" ) ) {
            return;
        }
        
        // The id is the tile's list index assigned in parse. For example, id 2 selects the third
        // kept tile.
        int id = data.get( "id" ).intValue();
        
        // Ids from the client outside the current list are ignored.
        if( id < 0 || id >= tiles.size() ) {
            return;
        }
        
        Tile tile = tiles.get( id );
        
        
        // For "TilesAction_query", the suffix is "query". Any suffix other than the three handled
        // cases does nothing.
        String actionName = action.substring( prefix.length() );
        
        try {
            
            switch( actionName ) {
                
                case "primary": tile.performPrimaryAction( app ); break;
                case "create": tile.performCreateAction( app ); break;
                case "query": tile.performQueryAction( app ); break;
            }
            
        }
        
        catch( Exception ex ) {
            
            // Failures while performing an action are logged and not passed on to the caller.
            app.log( ex );
            
        }

    }
    
    
    
    
    

    /**
     * Converts to JSON.
     * 
     * @return JSON.
     */
    @Override
    public JsonObject json() {
        
        JsonBuilder jb = JsonBuilder.getInstance();
        
        // This local array shadows the field, which is why the loop reads this.tiles explicitly.
        JsonArray tiles = new JsonArray();
        
        for( Tile t : this.tiles ) {
            
            tiles.add( t.jsonObject() );
        }
        
        // The three display flags are sent once for the whole component, not per tile.
        JsonObject result = jb.object(  
                jb.entry( "xtype", "TILES" ),
                jb.entry( "name", getName() ),
                jb.entry( "background", isBackgroundEnabled ),
                jb.entry( "color", isColorEnabled ),
                jb.entry( "header", isHeaderEnabled ),
                jb.entry( "tiles", tiles ) );

        
        return result;
    }
    

    



    /**
     * Tile.
     */
    private final static class Tile {
        
        private final int id;
        private String text;
        private String background;
        private String icon;
        private String primaryAction;
        private String createAction;
        private String queryAction;
        
        public Tile( int id ) {
            this.id = id;
        }

        
        
        public JsonObject jsonObject() {
         
            JsonBuilder jb = JsonBuilder.getInstance();
            
            JsonObject result = jb.object( 
                    jb.entry( "id", id ) );
            
            if( text != null ) result.put( 
                    jb.entry( "text", jb.value( text ) ) );
            
            // A missing background is replaced by the default gray and stored on the tile, so
            // later calls see it as already set.
            if( background == null ) background = "#484848";
            
            result.put( jb.entry( "background", jb.value( background ) ) );

            if( icon != null ) result.put( 
                    jb.entry( "icon", icon ) );
            
            // Only flags are sent for actions. The action strings stay on the server and are run
            // through handleAction by tile id.
            if( primaryAction != null ) result.put(
                    jb.entry( "primary", true ) );
            
            if( createAction != null ) result.put(
                    jb.entry( "create", true ) );
            
            if( queryAction != null ) result.put(
                    jb.entry( "query", true ) );
                    
            return result;
        }
        
        
        /**
         * Sets primary action.
         * 
         * @param action Action, or null.
         */
        public void setPrimaryAction( String action ) {
            
            if( action != null ) {
                
                // Blank or whitespace-only actions leave primaryAction null, so the tile shows no
                // primary flag.
                action = action.trim();
                
                if( ! action.isEmpty() ) {
                    primaryAction = action.trim();
                }
            }

        }

        
        
        /**
         * Performs primary action.
         * 
         * @param app Application.
         * @throws Exception on problem.
         */
        public void performPrimaryAction( Application app ) throws Exception {
                
            if( primaryAction != null  ) {

                app.performAction( primaryAction );
            }            
        }

        
        
        
        /**
         * Sets create action.
         * 
         * @param action Action;
         */
        public void setCreateAction( String action ) {

            if( action == null ) {
                return;
            }
            
            action = action.trim();
            
            // An action without a colon is given the "create: " prefix. For example, "Invoice"
            // becomes "create: Invoice", while "create:Invoice" is kept as it is.
            if( ! action.contains( ":" ) ) {
                
                // "create" prefix is missing
                
                action = "create: " + action;
            }

            createAction = action.trim();            
        }

        
        
        /**
         * Performs create action.
         * 
         * @param app Application.
         * @throws Exception on problem.
         */
        public void performCreateAction( Application app ) throws Exception {
                
            if( createAction != null  ) {

                app.performAction( createAction );
            }            
        }
        
        
        
        
        /**
         * Sets query action.
         * 
         * @param query Query.
         */
        public void setQueryAction( String query ) {
            
            if( query != null ) {
                
                query = query.trim();
                
                // As with the primary action, an empty query leaves queryAction null, so no query
                // flag is sent.
                if( ! query.isEmpty() ) {
                    queryAction = query.trim();
                }
            }

            
        }

        
        
        /**
         * Performs query action.
         * 
         * @param app Application.
         * @throws Exception on problem.
         */
        public void performQueryAction( Application app ) throws Exception {
                
            if( queryAction != null  ) {

                app.performAction( queryAction );
            }            
        }

        
        
        
        
    }



    
    
}
