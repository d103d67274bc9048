/*
 * Reacts to saves of a personal-settings record. Before insert it ties the record to the current
 * user, and before insert or update it makes sure a timed action exists when the record has
 * Watch1. After update it syncs the dock buttons with the DisabledAreas collection by comparing
 * the saved values with the record's state before the update.
 */
package com.cyteto.v20.userpref.listener;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.dock.Dock;
import com.cyteto.v20.watch.WatchUtils;

import java.awt.event.ActionEvent;
import java.util.List;

public class BackendListener_PersonalSettings extends DefaultTemplateActionListener {

    @Override
    public void afterUpdate( ActionEvent event, Document record ) {

        // Current values are the areas to disable; the pre-update values start as the candidates
        // to re-enable.
        List<Value> disable = record.collectionValue( "DisabledAreas" ).toList();
        List<Value> enable = record.getDocumentBeforeUpdate().collectionValue( "DisabledAreas" ).toList();

        Application application = record.getApplication();

        // Dock buttons are touched only for a Gui5Application that has a dock; otherwise nothing
        // changes.
        if (application instanceof Gui5Application) {

            Gui5Application gui5application = (Gui5Application) application;

            Dock dock = gui5application.getDock();

            if (dock != null) {

                for (Value disableDock : disable) {
                    dock.disableButton( disableDock.toString() );
                    // Removing each still-disabled value leaves only the areas this update
                    // dropped; e.g. old [A,B] and new [B,C] disables B and C and re-enables A.
                    enable.remove( disableDock );
                }

                for (Value enableDock : enable) {
                    dock.enableButton( enableDock.toString() );
                }

            }
        }
    }

    @Override
    public void beforeInsert( ActionEvent event, Document doc ) {

        Application application = doc.getApplication();

        // Stores the current user's id as a link into Rights/User, overwriting any User value the
        // record carried.
        doc.setValue( "User", new DocumentLink( "Rights", "User", new Value( (long) application.getUserId() ) ) );

        if (doc.has( "Watch1" )) {
            WatchUtils.ensureTimedActionExists( application );
        }

    }

    @Override
    public void beforeUpdate( ActionEvent event, Document doc ) {

        Application application = doc.getApplication();

        if (doc.has( "Watch1" )) {
            WatchUtils.ensureTimedActionExists( application );
        }

    }
}
