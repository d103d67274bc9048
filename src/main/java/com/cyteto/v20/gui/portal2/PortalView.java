/*
 * Renders a portal document as a grid of portlet sub-views and handles the portal's user actions.
 * install reads the numbered Content<i>/Geometry<i> fields in index order and builds each
 * portlet's view through createPortletView, which records Portlet2-based views in the portlets
 * map. performAction dispatches client actions by name. The dialogs it opens report back through
 * the action-sequence methods (renamePortal, renamePortlet, selectConfig, createPortlet,
 * changePortletConfig), which save documents and rebuild the view by closing it, running install
 * again and showing it. afterShow uses needUpdate to compare recorded creation times with current
 * ones and rebuilds when a portlet has newer data.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.viewbuilder.ViewBuilder;
import com.cyteto.v20.intro.access.IntroActionKey;
import com.cyteto.v20.intro.my.PluginRegistry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content view for a fixed set of portlets (mini views that may summarize some information).
 */

public class PortalView extends Gui5JavascriptView {

    /**
     * Portlet type ids offered by the type-choice dialogs here and in PortletSelectionDialog;
     * other registered portlet classes are left out of those dialogs.
     */
    public final static List<String> supportedPortletTypes = new ArrayList<String> ();
    static {
         supportedPortletTypes.add ( "Query" );
         supportedPortletTypes.add ( "Chart" );
    }

    /**
     * True from construction until the first afterShow call, so the show that follows creation
     * does not run the staleness check.
     */
    private boolean init;
    /**
     * Keyed by the cleaned link of each portlet document that got a Portlet2-based view;
     * needUpdate walks this map to find stale views.
     */
    private Map<DocumentLink, PortletView> portlets = new HashMap<DocumentLink, PortletView> ();

    public PortalView ( Document portal ){

        super ( portal );

        setRecreatable ( true );

        setType         ( "intro2js" );
        setJavascriptBaseClass ( "bsm.view.intro2.Intro2" );

        // Both access checks are passed to the client-side script as boolean properties.
        setJavascriptProperty ( "showConfigurePortlet", new Value ( hasAccess ( "ConfigurePortlet" )));
        setJavascriptProperty ( "showChangePortlet",    new Value ( hasAccess ( "ChangePortlet" )));

        setActionListener ( new ActionListenerHelper ( this ));

        init = true;

        // Wires the AfterShow view event to the AfterShow action event; together with init this
        // lets afterShow skip the first show.
        getDocument ().setProperty (
            ViewEvent.AfterShow.name (), "actionEvent:AfterShow" );

        // Builds the sub-views at once, so the view is populated before it is first shown.
        install ();

    }

    public void install (){

        // Clear the view, so we can start with a clean slate...

        clear ();

        /*
         * Iterate over all portlets...
         *
         * The order is defined by the "Content#" fields.
         */

        Document portal = getDocument ();
        // Stays true only if no slot has both a content link and a geometry string; a slot whose
        // portlet then fails to load still clears it, so such a slot shows neither a portlet nor
        // the empty label.
        boolean empty = true;

        // Placement follows this running geometry, advanced once per placed portlet; the stored
        // Geometry<i> strings are only checked for null here.
        Geometry geo = new Geometry ();
        // Comma-separated indices of slots whose portlet may not be reloaded, e.g. slots 1 and 3
        // give "1,3"; sent to the client as refreshHidden.
        StringBuilder hidden = new StringBuilder ();

        // The scan stops at the first index with no Content value, so slots after that index are
        // not read.
        for ( int i=0; portal.hasValue ( "Content"+i ); i++ ){

            DocumentLink content = getDocument ().documentLinkValue ( "Content"+i );
            String       geometry= getDocument ().stringValue      ( "Geometry"+i );

            if ( ( content != null ) && ( geometry != null )){

                empty = false;

                // A missing portlet document is skipped without adding a view or advancing geo.
                try {

                    Document portlet = application.load ( content );

                    // The reload check runs before the view is built, so a hidden slot still gets
                    // its view; it only appears in refreshHidden.
                    if ( !PortletReload.enabled ( application, portlet )){
                        if ( hidden.length () > 0 ){
                            hidden.append ( "," );
                        }
                        hidden.append ( i );
                    }

                    View portletView = createPortletView ( portlet );

                    addSubView ( geo, portletView, (String) null, (String)null );

                    geo = geo.next ();

                } catch ( DataNotFoundException e ){
                    // Portlet not found...
                }

            }

        }

        if ( empty ){
            addLabel ( new Geometry (), "Empty Portal View" );
        }

        // The property is set only when at least one slot was collected.
        if ( hidden.length () > 0 ){
            setJavascriptProperty ( "refreshHidden", new Value ( hidden.toString ()));
        }

    }

    /**
     * Resolves a portlet's view in three stages: a Portlet2 made by Portlets.createPortlet for its
     * PortletType, then the application's generic document view, then a placeholder label. A
     * caught exception at one stage moves on to the next.
     */
    private View createPortletView ( Document portlet ){
        if ( portlet != null ){
            String portletType = portlet.stringValue ( "PortletType" );
            if ( J.notNull ( portletType )){
                try {
                    Portlet2 portlet2 = Portlets.createPortlet ( portletType, portlet );
                    PortletView view = new PortletView ( portlet, portlet2 );
                    // Recording the view lets needUpdate later compare its creation time with the
                    // portlet's latest one.
                    portlets.put ( portlet.createDocumentLink ().clean (), view );
                    return view;
                } catch ( InstantiationException e ){
                    // Ignored
                } catch ( IllegalAccessException e ){
                    // Ignored
                }
            }
            // Reached when PortletType is empty or the Portlet2 could not be instantiated.
            try {
                return application.createDocumentView ( portlet );
            } catch ( ApplicationException e ){
                // Ignored
            }
        }

        // Also returned for a null portlet.
        View view = new View ( application );
        view.addLabel ( new Geometry (), "Empty Portlet View" );
        return view;

    }

    /**
     * Asks the application's ACL about an IntroActionKey for the given action, passing true as the
     * second argument.
     */
    private boolean hasAccess ( String action ){
        return application.getAcl ().enabledOrNull (
            new IntroActionKey ( action ), true );
    }

    /**
     * For the portlet actions, fieldName names a portal slot field such as "Content3".
     * substring(7) strips the seven letters of "Content" to get the index "3", which addresses the
     * matching Geometry3 and Description3 fields. Actions not listed here go to the superclass.
     */
    @Override
    public void performAction ( Gui5Application application, String action, Gui5Ref ref, String fieldName,
                                Map<String, Value> params, Reply reply ){

        Document portal = getDocument ();

        if ( action.equals ( "configurePortlet" )){

            try {

                // Opens the type-specific configuration view; any failure is shown to the user.
                Document portlet = portal.followLink ( fieldName );

                View view = Portlets.createConfigView (
                    portlet.stringValue ( "PortletType" ), portlet );

                application.show ( view );

            } catch ( Exception e ){

                application.show ( e );

            }

        } else if ( action.equals ( "changePortlet" )){

            try {

                Document portlet = portal.followLink ( fieldName, false );

                // The dialog carries the portlet as a value, so that changePortletConfig can load
                // it and replace its PortletConfig; its confirm fires changePortletConfig.
                showConfigSelection ( portlet.stringValue ( "PortletType" ),
                        new Value ( portlet ), "actionEvent:changePortletConfig" );

            } catch ( Exception e ){

                application.log ( e );
                application.show ( e );

            }

        } else if ( action.equals ( "refreshPortlet" )){

            try {

                Document portlet = portal.followLink ( fieldName );

                // Reloads only if PortletReload allows it; otherwise a localized message is shown
                // and the view is left unchanged.
                if ( PortletReload.enabled ( application, portlet )){
                    Portlets.reloadPortlet ( portlet.stringValue ( "PortletType" ), portlet );
                    // The whole portal is rebuilt, not only this portlet.
                    refreshPortlet ();
                } else {

                    String caption = "This portlet may not be refreshed.";

                    LocalizeableObject message = Loc.local ( "Document", caption );
                    application.showMessage ( message );

                }

            } catch ( Exception e ){

                application.show ( e );

            }

        } else if ( action.equals ( "closePortlet" )){

            String index = fieldName.substring ( 7 );

            DocumentLink portlet = portal.documentLinkValue ( fieldName );

            try {
                // The portlet document is deleted before its slot is cleared; a failed delete is
                // logged and the slot is still cleared.
                application.load ( portlet ).delete ( "Shredder" );
            } catch ( Exception e ){
                // Portlet may already be deleted, nothing to do...
                application.log ( e );
            }

            // Remove portlet...

            portal.setValue ( fieldName, new Value ( (byte) 8 ));
            // Both the Content and Geometry fields of the slot are overwritten rather than
            // removed.
            portal.setValue ( "Geometry" + index, new Value ( (byte) 0 ));

            try {
                // Only the document is saved; this view is not rebuilt here.
                portal.save ( false );
            } catch ( Exception e ){
                application.show ( e );
            }

        } else if ( action.equals ( "renamePortlet" )){

            DocumentLink link = portal.documentLinkValue ( fieldName );

            String index = fieldName.substring ( 7 );

            try {

                // The dialog's field sizes copy the Size property of the target fields, so input
                // fits what can be stored.
                Document portlet = application.load ( link );

                ViewBuilder vb = ViewBuilder.from ( application );

                Value titleSize = portlet.getProperty ( "Title",       FieldProperty.Size );
                String description = "Description" + index;
                Value descriptionSize = portal.getProperty ( description, FieldProperty.Size );

                View dialog = vb.build (
                    vb.field ( "Title",portlet.getValue ( "Title" )).caption ()
                        .property ( "TextRows",1 )
                        .property ( FieldProperty.Size, titleSize )
                        .property ( "OnConfirm", "actionEvent:renamePortlet" ),
                    vb.newline (),
                    vb.field ( "Description", portal.getValue ( description ) ).caption ()
                        .property ("TextRows", 2 )
                        .property ( FieldProperty.Size, descriptionSize )
                        .property ( "OnConfirm", "actionEvent:renamePortlet" ),
                    vb.newline (),
                    vb.button ( "System", "Ok" ).actionEvent ( "renamePortlet" ),
                    vb.cancelButton () );

                // These hidden values are read back by renamePortlet when the dialog is confirmed
                // or OK is pressed.
                dialog.setFieldValue ( "Portal", new Value ( portal ));
                dialog.setFieldValue ( "Portlet", new Value ( portlet ));
                dialog.setFieldValue ( "DescriptionField", new Value ( description ));

                dialog.setActionListener ( getActionListener ());

                application.showDialog ( dialog );

            } catch ( DataNotFoundException e ){
                application.log ( e );
                application.show ( e );
            }

        } else if ( action.equals ( "sort" )){

            // Each param key is a slot field such as "Content2", and its value becomes the new
            // Geometry2. The change is saved, but the view is not rebuilt.
            for ( String field : params.keySet () ){
                String index = field.substring ( 7 );
                portal.setValue ( "Geometry" + index, params.get ( field ));
            }

            try {
                portal.save ( false );
            } catch ( Exception e ){
                application.show ( e );
            }

        } else if ( action.equals ( "addPortlet" )){

            // Each button's command is selectConfig_ followed by the type id, e.g.
            // selectConfig_Chart, and the dialog shares this view's action listener.
            View dialog = new View ( application );
            dialog.setActionListener ( getActionListener ());
            dialog.setCaption ( Phrase.select ( Loc.name ( "Type" )));

            Geometry geo = new Geometry ();

            Map<String, PortletClass> classes = PluginRegistry.getInstance ( application ).getPortletClasses ();
            for ( PortletClass portletClass : classes.values ()){

                String name = portletClass.getId ();

                if ( supportedPortletTypes.contains ( name )){ // Temporarilly...

                    LocalizeableObject caption = portletClass.getDisplayName ();
                    // The icon file name is the class's icon base with "_i1_16.gif" appended.
                    String icon = portletClass.getIcon () + "_i1_16.gif";
                    String cmd = "actionEvent:selectConfig_" + name;

                    dialog.addButton ( geo, caption, icon,
                        Phrase.create ( caption ), cmd, null );

                    geo = geo.next ();

                }

            }

            application.showDialog ( dialog );

        } else if ( action.equals ( "renamePortal" )){

            ViewBuilder vb = ViewBuilder.from ( application );

            Value titleSize = portal.getProperty ( "Title", FieldProperty.Size );
            View dialog = vb.build (
                vb.field ( "Title",portal.getValue ( "Title" )).caption ()
                    .property ( "TextRows",1 )
                    .property ( FieldProperty.Size, titleSize )
                    .property ( "OnConfirm", "actionEvent:renamePortal" ),
                vb.newline (),
                vb.button ( "System", "Ok" ).actionEvent ( "renamePortal" ),
                vb.cancelButton () );

            dialog.setCaption ( Loc.system ( "Rename Portal" ));
            dialog.setActionListener ( getActionListener ());
            // renamePortal reloads the portal from this link instead of using the view's document
            // directly.
            dialog.setFieldValue ( "Portal", new Value ( getDocument ()));

            application.showDialog ( dialog );

        } else if ( action.equals ( "deletePortal" )){

            // Asks for confirmation. Only on YES, and only when PortalUtils reports that the
            // deletion succeeded, is this view closed and a notice shown.
            BSM.answer ( application, Phrase.reallyDelete ( Loc.name ( "Portal" )),
                new AnswerListener (){
                    @Override
                    public void afterAnswer ( BSM.Answer answer ){
                        if ( answer == BSM.Answer.YES ){
                            if ( PortalUtils.deletePortalAndUpdatePortalConfig ( portal )){
                                PortalView.this.close ();
                                application.bubble ( Phrase.wasDeleted ( Loc.name ( "Portal" )));
                            }
                        }
                    }
                },
                BSM.Answer.YES, BSM.Answer.CANCEL );

        } else {
            super.performAction ( application, action, ref, fieldName, params, reply );
        }

    }

    // -------------------------------------------------------------------------------------------
    // Action Sequences...
    // -------------------------------------------------------------------------------------------

    public void renamePortal ( ActionEvent event, View view ) throws Exception {
        // Reloads the portal from the link stored in the dialog and saves the new title. It then
        // rebuilds and updates the caption so the new title shows.
        Value title = view.getFieldValue ( "Title" );
        Value link = view.getFieldValue ( "Portal" );
        Document portal = application.load ( link.documentLinkValue () );
        portal.setValue ( "Title", title );
        portal.save ( false );
        refreshPortal ();
        Refs.updateCaption ( this );
    }

    /**
     * Rebuild cycle: close, re-run install, show again; refreshPortlet below runs the same steps.
     */
    public void refreshPortal (){
        application.close ( this );
        install ();
        application.show ( this );
    }

    public void refreshPortlet () {
        application.close ( this );
        install ();
        application.show ( this );
    }

    public void renamePortlet ( ActionEvent event, View view ) throws Exception {
        // Reads the values placed by the renamePortlet dialog. Title goes to the portlet document,
        // and Description goes to the portal field named by DescriptionField, e.g. "Description3".
        // Both documents are saved before the rebuild.
        Document document = view.getDocument ();
        Document portlet = document.followLink ( "Portlet" );
        portlet.setValue ( "Title", document.get ( "Title" ));
        portlet.save ( false );

        Document portal = document.followLink ( "Portal" );
        String description = document.stringValue ( "DescriptionField" );
        portal.setValue ( description, document.get ( "Description" ));
        portal.save ( false );

        refreshPortlet ( event, view );
    }

    public void refreshPortlet ( ActionEvent event, View view ) throws Exception {
        refreshPortlet ();
    }

    /**
     * The first call after construction only clears init; later calls rebuild only when needUpdate
     * finds a stale portlet.
     */
    public void afterShow ( ActionEvent event, View view ) throws Exception {
        if ( init ){
            init = false;
        } else {
            if ( needUpdate ()){
                refreshPortal ();
            }
        }
    }

    /**
     * Returns true as soon as a recorded view's creation time is earlier than the time Portlets
     * reports for its portlet, e.g. a view created at t1 with a reported time t2 later than t1
     * gives compare < 0. A null time on either side, or any exception while loading, skips that
     * entry.
     */
    private boolean needUpdate () {
        for ( DocumentLink link : portlets.keySet ()) {
            try {
                Document portlet = application.load ( link );
                DateTime last = Portlets.getLastCreated ( portlet.stringValue ( "PortletType" ), portlet );
                PortletView view = portlets.get ( link );
                DateTime created = view.getCreated ();
                if ( created != null && last != null ){
                    if ( created.compare ( last ) < 0 ){
                        return true;
                    }
                }
            } catch (Exception e) {
                // Continue
            }
        }
        return false;
    }

    /**
     * Infomarket creates, saves and adds a portlet at once without configuration. Query and Chart
     * open a configuration picker whose choice reaches createPortlet. Any other type does nothing.
     */
    public void selectConfig ( ActionEvent event, View view, String type ) throws Exception {
        if ( type.equals ( "Infomarket" )){

            Document portlet = application.create ( "UserPref", "Portlet" );
            portlet.setValue ( "PortletType", type );
            portlet.save ( false );

            view.close ();
            addPortlet ( new Value ( portlet ));

        } else if ( type.equals ( "Query" ) || type.equals ( "Chart" )){

            showConfigSelection ( type, null, "actionEvent:createPortlet" );

        }
    }

    /**
     * Builds a picker with one link field named after the type, whose confirm and Create button
     * both fire onSelect. When portlet is given, it is stored as a Portlet field so that
     * changePortletConfig can find the document to update.
     */
    private void showConfigSelection ( String type, Value portlet, String onSelect ) {

        View dialog = new View ( application );
        dialog.setActionListener ( getActionListener () );

        Document document = dialog.getDocument ();

        if ( type.equals ( "Query" )) {
            document.addValue ( "Query", (byte) 8 );
            document.setProperty ( "Query", FieldProperty.Query, "idql: Settings.IDQLQuery:" );
            document.setProperty ( "Query", FieldProperty.AllowedDocumentType, "Settings.IDQLQuery" );
            document.setProperty ( "Query", FieldProperty.OnConfirm, onSelect );
        } else if ( type.equals ( "Chart" )) {
            document.addValue ( "Chart", (byte) 8 );
            document.setProperty ( "Chart", FieldProperty.Query, "AllCharts" );
            document.setProperty ( "Chart", FieldProperty.UnspecifiedLinkType, true );
            document.setProperty ( "Chart", FieldProperty.OnConfirm, onSelect );
        }

        if ( portlet != null ){
            document.addValue ( "Portlet", portlet );
            document.setProperty ( "Portlet", FieldProperty.AllowedDocumentType, "UserPref.Portlet" );
        }

        dialog.setCaption ( Phrase.select ( Loc.name ( type ) ) );

        Geometry geo = new Geometry ();

         dialog.addField ( geo, type );

        geo = geo.newLine ();

        dialog.addButton ( geo, Loc.name ( "Create" ), null,
            null,
            onSelect, null );

        geo = geo.next ();

        // Cancel closes the dialog on the client side through its reference, without a server
        // action.
        dialog.addButton ( geo, Loc.system ( "Cancel" ), null,
            null,
            "application.close(\"" + dialog.getRef () + "\");", null);

        application.showDialog ( dialog );

    }


    /**
     * Detects the type from which field the dialog has. With no selection nothing is created and
     * the dialog stays open. Otherwise a new UserPref Portlet gets type, config and access rights,
     * is saved, and is then placed by addPortlet.
     */
    public void createPortlet ( ActionEvent event, View view ) throws Exception {
        String type = null;
        Value config = null;
        if ( view.hasField ( "Query" )) {
            type = "Query";
            config = view.getFieldValue ( "Query" );
        } else if ( view.hasField ( "Chart" )) {
            type = "Chart";
            config = view.getFieldValue ( "Chart" );
        }
        if ( J.notNull ( config )) {
            Document portlet = application.create ( "UserPref", "Portlet" );
            portlet.setValue ( "PortletType", type );
            portlet.setValue ( "PortletConfig", config );
            PortalUtils.setAccessRights ( portlet );
            portlet.save ( false );
            view.close ();
            addPortlet ( new Value ( portlet ) );
        }
    }

    /**
     * Uses the same field detection as createPortlet; an empty selection leaves the dialog open
     * and the portlet unchanged.
     */
    public void changePortletConfig ( ActionEvent event, View view ) throws Exception {
        Value config = null;
        if ( view.hasField ( "Query" )) {
            config = view.getFieldValue ( "Query" );
        } else if ( view.hasField ( "Chart" )) {
            config = view.getFieldValue ( "Chart" );
        }
        if ( J.notNull ( config )) {
            Document portlet = application.load ( view.getFieldValue ( "Portlet" ).documentLinkValue () );
            portlet.setValue ( "PortletConfig", config );
            portlet.save ( false );
            view.close ();
            refreshPortlet ();
        }
    }

    /**
     * Puts the portlet into the first scanned slot whose Content link is null, on a row below
     * every occupied slot. lastRow ends one past the largest occupied y; e.g. rows 0 and 2 in use
     * give lastRow 3 and geometry "12x1+0+3". If no scanned slot has a null link, the portal is
     * not saved and the view is not rebuilt.
     */
    private void addPortlet ( Value portlet ) throws DatastoreException, ApplicationException {
        if ( J.notNull ( portlet )) {
            Document portal = getDocument ();
            int geoIndex = -1;
            int lastRow = 0;
            for (int i = 0; portal.hasValue ( "Content"+i ); i++) {
                DocumentLink content = getDocument ().documentLinkValue ( "Content"+i );
                String geometry = getDocument ().stringValue ( "Geometry"+i );
                if ( content == null ) {
                    if ( geoIndex == -1 ) {
                        portal.setValue ( "Content"+i, portlet );
                        geoIndex = i;
                    }
                } else {
                    int row = new Geometry ( geometry ).getY ();
                    if ( row >= lastRow ) {
                        lastRow = row + 1;
                    }
                }
            }
            if ( geoIndex != -1 ){
                portal.setValue ( "Geometry"+geoIndex, "12x1+0+"+lastRow );
                portal.save ( false );
                application.close ( this );
                install ();
                application.show ( this );
            }
        }
    }

}
