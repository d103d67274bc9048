/*
 * Offers a choice of supported portlet types, then a picker for the chosen type's configuration,
 * and hands the picked type and configuration to a callback. install adds one button per supported
 * type, whose command is selectConfig_ plus the type id. selectConfig builds the picker; when the
 * dialog was given a portlet document, the picker also shows that portlet's current configuration
 * read-only. onConfirm closes the picker and calls the callback, so setCallback has to run before
 * a selection is confirmed.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.intro.my.PluginRegistry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.function.BiConsumer;

public class PortletSelectionDialog extends View {

    private BiConsumer<String, Value> callback;
    /**
     * Null when built through the one-argument constructor, in which case no current configuration
     * is shown.
     */
    private final Document portlet;

    public PortletSelectionDialog ( Application application, Document portals ){
        super ( application );
        portlet = portals;
        install ();
    }

    public PortletSelectionDialog ( Application application ){
        this ( application, null );
    }

    private void install () {

        Geometry geo = new Geometry ();

        setCaption ( Phrase.select ( Loc.name ( "Type" )));

        setActionListener ( new ActionListenerHelper ( this ));

        Map<String, PortletClass> classes = PluginRegistry.getInstance ( application ).getPortletClasses ();
        for ( PortletClass portletClass : classes.values () ){
            String name = portletClass.getId ();
            if ( PortalView.supportedPortletTypes.contains ( name ) ) { // Temporarilly...
                LocalizeableObject caption = portletClass.getDisplayName ();
                String icon = portletClass.getIcon () + "_i1_16.gif";
                String cmd = "actionEvent:selectConfig_" + name;
                addButton ( geo, caption, icon,
                        Phrase.create ( caption ), cmd, null );
                geo = geo.next ();
            }
        }

    }

    /**
     * The link field is built on the new dialog's own document; both its confirm and the Create
     * button fire onConfirm, which this dialog handles through the shared action listener.
     */
    public void  selectConfig ( ActionEvent event, View view, String type ){

        View dialog = new View ( application );
        dialog.setActionListener ( getActionListener () );

        Document document = dialog.getDocument ();

        if ( type.equals ( "Query" ) ){
            document.addValue ( "Query", (byte) 8 );
            document.setProperty ( "Query", FieldProperty.Query, "idql: Settings.IDQLQuery:" );
            document.setProperty ( "Query", FieldProperty.AllowedDocumentType, "Settings.IDQLQuery" );
            document.setProperty ( "Query", FieldProperty.OnConfirm, "actionEvent:onConfirm" );
            if ( portlet != null ) {
                document.addValue     ( "CurrentQuery", (byte) 0 );
                document.setProperty ( "CurrentQuery", FieldProperty.AllowedDocumentType, "Settings.IDQLQuery" );
            }
        } else if ( type.equals ( "Chart" ) ){
            document.addValue ( "Chart", (byte) 8 );
            document.setProperty ( "Chart", FieldProperty.Query, "AllCharts" );
            document.setProperty ( "Chart", FieldProperty.UnspecifiedLinkType, true );
            document.setProperty ( "Chart", FieldProperty.OnConfirm, "actionEvent:onConfirm" );
            if ( portlet != null ) {
                document.addValue     ( "CurrentChart", (byte) 0 );
                document.setProperty ( "CurrentChart", FieldProperty.AllowedDocumentType, "Settings.IDQLQuery" );
            }
        }


        dialog.setCaption ( Phrase.select ( Loc.name ( type )));

        Geometry geo = new Geometry ();

        if ( portlet != null ) {
            // The current-value field is disabled and filled with the display name of the
            // portlet's PortletConfig document. It sits on a row labelled Current, above the row
            // labelled New that holds the picker field.
            document.setProperty ( "Current"+type, "Enabled", false );
            Document config = portlet.followLinkSilent ( "PortletConfig" );
            document.setValue     ( "Current"+type, config.getDisplayName () );
            dialog.addLabel       ( geo, Loc.system ( "Current" ) );
            geo = geo.next        ();
            dialog.addField       ( geo, "Current"+type );
            geo = geo.newLine     ();
            dialog.addLabel       ( geo, Loc.system ( "New" ) );
            geo = geo.next        ();
        }

        dialog.addField       ( geo, type );

        geo = geo.newLine     ();

        dialog.addButton      ( geo, Loc.name ( "Create" ), null,
                null,
                "actionEvent:onConfirm", null );

        geo = geo.next        ();

        dialog.addButton      ( geo, Loc.system ( "Cancel" ), null,
                null,
                "application.close(\""+dialog.getRef ()+"\");", null );

        application.showDialog ( dialog );


    }


    /**
     * Identifies the type by which field the picker has, with Query checked first. A missing or
     * null selection leaves the picker open and skips the callback.
     */
    public void onConfirm ( ActionEvent event, View view ){
        String type = null;
        Value config = null;
        if ( view.hasField ( "Query" ) ){
            type = "Query";
            config = view.getFieldValue ( "Query" );
        } else if ( view.hasField ( "Chart" ) ){
            type = "Chart";
            config = view.getFieldValue ( "Chart" );
        }
        if ( config != null && !config.isNull() ) {
            application.close ( view );
            callback.accept( type, config );
        }
    }

    public void setCallback(BiConsumer<String, Value> callback) {
        this.callback = callback;
    }
}
