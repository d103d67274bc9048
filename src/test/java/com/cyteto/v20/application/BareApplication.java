package com.cyteto.v20.application;

import java.util.List;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

/**
 * A session without GUI whose container has a bare server container as parent, as the program
 * joins them: the server container holds the server components when asked to, the session
 * container the application components.
 */
public class BareApplication extends Application
{

    static {
        // The status logger thread of a session writes the server's lock and pid files into the
        // working directory, the project's root in tests.
        UsageLog.THREAD_DISABLED = true;
    }

    public BareApplication( boolean withServerComponents )
    {
        super( new ServerConfig(), serverContainer( withServerComponents ), GuiLevel.FIVE );
    }

    private static MutablePicoContainer serverContainer( boolean withServerComponents )
    {
        MutablePicoContainer container = new DefaultPicoContainer();
        if ( withServerComponents ) {
            new ServerConfig().getServerComponents().registerAll( container );
        }
        return container;
    }

    @Override
    public Document getCurrentDocument() { return null; }

    @Override
    public List<Document> getOpenDocuments() { return null; }

    @Override
    public List<View> getViews() { return null; }

    @Override
    public void showNavigator( Document document ) { }

    @Override
    public View getCurrentView() { return null; }

    @Override
    public void showView( View view, boolean newTab ) { }

    @Override
    public void replace( View oldView, View newView ) { }

}
