/*
 * Builds the start page and picks its content once, in the constructor. On a mobile client, or
 * when the visual config asks for tiles, a wiki page from the config directory is rendered into
 * this view. Otherwise a BeanShell script file is run with this view passed in its parameters. The
 * choice is stored in isTiles. It later decides whether getValues adds the standard values and
 * whether a padding and background style is set.
 */
package com.cyteto.v20.gui.gui5.start;

import bsh.EvalError;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.wiki.WikiPage;
import com.cyteto.v20.gui.wiki.WikiViewWrapper;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Start View.
 */
public class StartView extends Gui5StandardView {


    /** Reference object. */
    public final static Gui5Ref REF = new Gui5Ref( "Start" );

    /** Title. */
    public static LocalizeableObject CAPTION = Loc.capital( Loc.system( "start page" ) );
    
    
    /** If true, show tiles, else, default view. */
    private final boolean isTiles;

    
    /**
     * Contructor.
     * 
     * @param app
     *        Application.
     */
    public StartView( Application app ) {
        
        super( app, REF );
        
        // The start page stays open when the user logs out.
        setCloseOnLogout( false );
        
        VisualConfig cfg = VisualConfig.getInstance( app );
        
        // A mobile client always gets the tile layout, whatever the configuration says.
        isTiles = app.isMobile() || cfg.getStartViewTiles();
        
        try {
            
            if( isTiles ) {

                // The wiki file is named start.wiki and sits in the directory that Fullname
                // resolves for "config".
                File wiki = new File( Fullname.fullname( "config" ) + "/start.wiki" );
                
                WikiPage page = WikiPage.load( wiki );
                WikiViewWrapper wrapper = WikiViewWrapper.getInstance( this, page );
                page.view( wrapper );
                
            } else {
                ContextParameters params = new ContextParameters( this );
                File script = new File( Fullname.fullname( "scripts/CreateIntroView.java" ) );
                
                // The script receives this view through ContextParameters, and its evaluation
                // errors arrive as EvalError.
                BshUtils.runAsClass( script, params );
            }
            
        } catch( IOException | EvalError ex ) {
            // Load and script failures are shown to the user but not rethrown. Caption, icon and
            // style are still applied afterwards, so the view opens even if its content could not
            // be built.
            app.show( ex );
        }

        
        findActionListener();
        setCaption( CAPTION );
        setIcon( "fff_flag_blue" );
        
        if( ! isTiles ) {
            
            StringBuilder style = new StringBuilder();

            // Only non-mobile clients get the 80px top and left indent.
            if( ! app.isMobile() ) {
                // Indent content
                style.append( "padding: 80px 0px 0px 80px;" );
            }

            // Link background image with the build number appended
            style.append( "background-image: url( '" ).append( cfg.getStartViewBackground() ).append( "?bsm=" ).append( BsmVersion.getBuildNumber() ).append( "' );" );

            // With cover, the background image is scaled to fill the whole view area.
            if( cfg.getStartViewBackgroundCover() ) {
                style.append( "background-size: cover;" );
            }

            setCssStyle( style.toString() );
        }
        
    }

    
    /** {@inheritDoc} */
    @Override
    public void getValues( 
            Gui5Application client, 
            Gui5Ref syncRef, 
            List< String > parentNames, 
            Reply reply ) throws JSONException {

        // In tile mode nothing is added to the reply. Only the script-built view forwards to the
        // standard values.
        if( !isTiles ) {
            super.getValues( client, syncRef, parentNames, reply );
        }

    }
    
}
