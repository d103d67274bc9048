/*
 * Displays one portlet filling a whole portal view, backed by a "SinglePortal" document whose
 * "Content" link names a "Portlet" document with "PortletType" and "PortletConfig" values. The of
 * factories either create and save both documents for a query or chart configuration, or wrap an
 * existing portal document; both paths go through the constructor into install. install builds the
 * caption, the CSS classes, the portlet subview from Portlets and an optional description.
 * performAction routes button actions to the rename, change, configure, reload and delete
 * handlers, and afterShow re-installs the portlet when it reports a creation time newer than the
 * previous show.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.viewbuilder.ViewBuilder;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Set;

public class SinglePortalView extends Gui5JavascriptView {


    /**
     * Time of the previous afterShow call. It stays null until the first show, so that first call
     * only records the time.
     */
    private DateTime lastAfterShow;


    private SinglePortalView( final Document portal ) {

        super( portal );

        setActionListener( new ActionListenerHelper( this ) );

        install( portal.followLinkSilent( "Content" ) );
    }


    public static SinglePortalView of( final Application application, String type, Document config ) {

        // Invalid input gives null rather than an exception, as does a save failure below, so
        // callers must check for null.
        if( application == null || type == null || config == null ) {
            return null;
        }

        type = type.trim();

        // The type is trimmed and must then match exactly, case included: " Chart " is accepted as
        // "Chart", while "chart" or "Report" give null.
        if( !type.matches( "^(Query|Chart)$" ) ) {
            return null;
        }

        SinglePortalView view;

        try {

            // The configuration's caption becomes the title of both the new portlet and the new
            // portal.
            String caption = config.getCaption( false );

            // create and save Portlet
            Document portlet = application.create( "UserPref", "Portlet" );
            portlet.setValue( "Title", new Value( caption ) );
            portlet.setValue( "PortletType", new Value( type ) );
            portlet.setValue( "PortletConfig", new Value( config ) );
            PortalUtils.setAccessRights( portlet );
            // The portlet is saved first and then linked as the portal's "Content". Each document
            // gets its access rights before its own save.
            portlet.save( true, false );

            // create and save new Portal
            Document portal = application.create( "UserPref", "SinglePortal" );
            portal.setValue( "Content", new Value( portlet ) );
            portal.setValue( "Title", new Value( caption ) );
            PortalUtils.setAccessRights( portal );
            portal.save( true, false );

            view = new SinglePortalView( portal );

        }
        catch( DatastoreException | ApplicationException ex ) {
            application.log( ex );
            view = null;
        }

        return view;
    }


    public static SinglePortalView of( final Document portal ) {

        // Only documents of type "SinglePortal" are wrapped; null or any other type gives null,
        // which SinglePortalViewCreator passes on.
        if( portal != null && portal.getType().equals( "SinglePortal" ) ) {
            return new SinglePortalView( portal );
        }

        return null;
    }


    /**
     * Install the portlet to this single portal view. If this is
     * called after the view has already been displayed, then
     * it has to be hidden and re-showed afterwards, so use this
     * method in sparingly.
     * @param portlet
     */
    public void install( Document portlet ) {

        // Clearing first lets install run again on the same view, as rename, change, reload and
        // afterShow do, without stacking old components.
        clear();

        try {

            Document document = getDocument();

            setCaption( document.stringValue( "Title" ) );

            // do not pad, we fill the whole area
            getClasses().add( "bsm-nopadding" );
            getClasses().add( "bsm-singleportal" );

            // no reload/refresh feature?
            if( !PortletReload.enabled( application, portlet ) ) {
                getClasses().add( "bsm-noreload" );
            }

            // listen to after show to auto-refresh
            document.setProperty( ViewEvent.AfterShow.name(), "actionEvent:AfterShow" );

            // does the view have a description?
            boolean hasDescription = document.isAvailable( "Description" );

            //
            // Display portlet
            //

            TableComponent portletTable = null;
            // With a description, the portlet and the description each get a named table. Without
            // one, a null table places the subview directly in the view.
            if( hasDescription ) {

                // if there is a description, wrap portlet view into table
                portletTable = addTable( "Portlet", new Geometry().newLine() );
            }

            // Portlets.createView builds a fresh portlet of the stored type. An unregistered type
            // or a reflection failure raises an exception that lands in the catch below.
            View portletView = Portlets.createView(
                    portlet.stringValue( "PortletType" ),
                    portlet
            );

            SubViewComponent subview = addSubView( new Geometry().newLine(), portletView, portletTable, null );

            // ensure that the subview has full height
            Set<String> portletClasses = subview.getSubView().getClasses();
            portletClasses.add( "bsm-fullheight" );

            //
            // Display description
            //

            if( hasDescription ) {

                addTable( "Description", new Geometry() );

                Geometry geom = new Geometry();
                addLabel( geom, document.stringValue( "Description" ), "Description", false );
            }
        }
        catch( Exception ex ) {

            // Clearing again drops whatever was added before the failure. A message and two
            // recovery buttons are then shown; their configPortal and reloadPortal actions are
            // handled by performAction.
            clear();

            addTable( "message", new Geometry() );
            addTable( "buttons", new Geometry().newLine() );

            // uses table "message" as designated above
            Geometry geom = new Geometry();

            // The $0 placeholder is replaced by the localized name of the portlet type; for type
            // Chart it becomes the localized name of Chart.
            LocalizedString caption = Loc.system( "$0 cannot be used to create portal." );
            String type = portlet.stringValue("PortletType");
            caption.addReplacement( Loc.name(type) );
            addLabel( geom, caption.toString( application ), "message" );

            geom = geom.newLine();
            addButton( geom, Loc.system( "Configure Portal" ), null, null, "actionEvent:configPortal", "buttons" );

            geom = geom.next();
            addButton( geom, Loc.system( "Reload Portal" ), null, null, "actionEvent:reloadPortal", "buttons" );

            application.log( ex, "Could not open portlet: ." + portlet );
        }

    }


    @Override
    public void performAction(
            final Gui5Application application,
            final String action,
            final Gui5Ref ref,
            final String fieldName,
            final Map<String,Value> params,
            final Reply reply ) {

        ButtonComponent button = findButton(action);
        String action2 = action;
        if (button != null) {
            // For a known button, the action is the text between the first colon of its onAction
            // and the next one, so "actionEvent:configPortal" gives "configPortal". Other actions
            // are used as received.
            action2 = button.getOnAction().split(":")[1];
        }

        switch( action2 ) {

            case "renamePortal" :
                renamePortal();
                break;

            case "changePortal" :
                changePortal();
                break;

            case "configPortal" :
                configurePortal();
                break;

            case "reloadPortal" :
                reloadPortal();
                break;

            case "deletePortal" :
                deletePortal();
                break;

            default :
                super.performAction( application, action2, ref, fieldName, params, reply );
                break;
        }
    }


    public void renamePortal() {

        Document document = getDocument();
        Value title = document.getValue("Title");
        Value description = document.getValue("Description");

        ViewBuilder vb = ViewBuilder.from(application);
        // The dialog starts with the current title and description, and its confirm button sends
        // the "confirm" action event.
        final View dialog = vb.build(
                vb.field("Title", title).caption().property("TextRows", 1).property("Size", 50),
                vb.newline(),
                vb.field("Description", description).caption().property( "TextRows", 2 ).property( "Size", 256 ),
                vb.newline(),
                vb.button(Loc.system("Confirm")).actionEvent("confirm"),
                vb.cancelButton()
        );
        dialog.setCaption( Loc.system("Rename Portal" ) );

        final SinglePortalView portal = this;
        dialog.setActionListener((ExtendedActionListener) event -> {

            // The handler acts only when the portal had a Title value when the dialog was opened.
            if (title != null) {

                try {

                    Document diaDoc = dialog.getDocument();
                    document.setValue("Title", diaDoc.getValue("Title"));
                    document.setValue("Description", diaDoc.getValue("Description"));
                    document.save(true, false);
                }
                catch (DatastoreException | ApplicationException ex) {

                    LocalizedString message = Loc.system("Could not rename portal.");
                    // A failed save only shows an error bubble. The dialog is still closed and the
                    // portal redrawn from the document's current, possibly unsaved, values.
                    application.bubble(Severity.Error, message);
                }

                // close and re-show this portal
                application.close(dialog);
                Refs.updateCaption(portal);

                Document portlet = document.followLinkSilent( "Content" );
                if( portlet != null ) {

                    portal.clear();
                    portal.install(portlet);

                    // Closing and showing again is needed because install replaced the content of
                    // a view that was already displayed.
                    application.close(portal);
                    application.show(portal);
                }
            }
        });

        application.showDialog(dialog);
    }


    public void changePortal() {

        final Document portlet = getDocument().followLinkSilent( "Content" );

        PortletSelectionDialog dialog = new PortletSelectionDialog( application, portlet );
        // The callback receives the chosen portlet type and configuration value. A failed save is
        // only logged, and the view is still rebuilt with the new values.
        dialog.setCallback( (type,value) -> {

            portlet.setValue( "PortletType", new Value( type ) );
            portlet.setValue( "PortletConfig", value );

            try {
                portlet.save( true, false );
            } catch( Exception ex ) {
                BsmLogger.log( "Could not change portlet: " + portlet, ex );
            }

            install( portlet );

            redisplay( true, true );
        } );

        application.showDialog( dialog );
    }


    public void configurePortal() {

        Document portlet = getDocument().followLinkSilent( "Content" );

        Document configuration = null;

        if( portlet != null ) {
            configuration = portlet.followLinkSilent( "PortletConfig" );
        }

        // Nothing happens when either the portlet or its configuration link is missing. Otherwise
        // the configuration document is opened on its own, and a failure to show it becomes a
        // message dialog.
        if( configuration != null ) {

            try {
                application.show( configuration );
            }
            catch( Exception ex ) {

                View messageView = application.createMessageView( ex, ex.getMessage() );
                application.showDialog( messageView );
            }
        }
    }


    public void reloadPortal() {

        Document portlet = getDocument().followLinkSilent( "Content" );
        if( portlet == null ) {
            return;
        }

        String type = portlet.stringValue( "PortletType" );
        try {
            // The portlet is reloaded through a fresh Portlet2 instance of its type, then the view
            // is hidden, rebuilt and shown again. Only reflection failures are caught and logged.
            Portlets.reloadPortlet( type, portlet );

            application.close( this );
            install( portlet );
            application.show( this );
        }
        catch( IllegalAccessException | InstantiationException ex ) {

            application.log( ex, "Could not reload query/report in single portal." );
        }
    }


    public void deletePortal() {

        final View portal = this;
        // This view must run inside a Gui5Application, since the field is cast to one for the
        // bubble call.
        final Gui5Application application = (Gui5Application) this.application;

        BSM.answer(
                application,
                Phrase.reallyDelete( Loc.name( "Portal" ) ),
                answer -> {

                    // Only a YES answer followed by a successful delete closes the view and shows
                    // the confirmation. CANCEL or a failed delete leaves the portal open.
                    if( answer == BSM.Answer.YES &&
                            PortalUtils.deletePortalAndUpdatePortalConfig( portal.getDocument() ) ) {
                        portal.close();
                        application.bubble(
                                Phrase.wasDeleted( Loc.name( "SinglePortal" ) )
                        );
                    }
                },
                BSM.Answer.YES,
                BSM.Answer.CANCEL );
    }


    public void afterShow( ActionEvent event, View view ) throws Exception {

        if( lastAfterShow != null ) {

            Document portlet = getDocument().followLinkSilent( "Content" );
            String portletType = portlet.stringValue( "PortletType" );
            DateTime last = Portlets.getLastCreated( portletType, portlet );
            // A refresh needs a strictly newer time. If the previous show was at time T, a portlet
            // created after T is re-installed and one created at or before T is not. A null time,
            // which QueryPortlet2 always gives, never triggers a refresh.
            if( last != null && last.compare( lastAfterShow ) > 0 ) {

                application.close( this );
                install( portlet );
                application.show( this );
            }
        }

        // remember now as last after show
        lastAfterShow = new DateTime();
    }

}
