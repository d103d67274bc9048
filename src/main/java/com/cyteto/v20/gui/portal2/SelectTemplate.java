/*
 * Shows a dialog listing the portal templates the current user can reach, and lets a button press
 * install one. perform gathers templates from every role group of the client that contains the
 * user, then builds one button per template. loadTemplate hands the chosen name to
 * ManageTemplates, which installs it and switches to it after confirmation.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectTemplate extends GeneralAction implements ExtendedActionListener {

    @Override
    public void perform( Object source ) {

        View dialog = new View( application );

        Geometry g = new Geometry();

        LocalizeableObject title = Loc.capital( Phrase.load( Loc.name( "Portal-Template" ) ) );
        dialog.setCaption( title );

        dialog.addLabel( g, Loc.capital( Loc.name( 2, "Portal-Template" ) ) );

        int userId = application.getUserId();
        List<Group> groups = application.getAccessManager().getRoleGroups( application.getClientId() );
        // LinkedHashSet drops a template offered by several groups and keeps the order in which
        // templates were first seen, so groups {x,y} and {y,z} give the buttons x, y, z.
        Set<String> templates = new LinkedHashSet<>();
        for( Group group : groups ) {

            if( group.getUsers().contains( userId ) ) {
                templates.addAll( group.getPortalTemplates() );
            }
        }

        if( templates.size() == 0 ) {
            g = g.newLine();
            dialog.addLabel( g, Phrase.noEntriesFound );
        }
        else {
            for( String template : templates ) {

                g = g.newLine();

                // The action string carries the template name after the LoadTemplate_ prefix. The
                // blank label in the next cell pads out the row.
                dialog.addButton( g, template, null, null, "actionEvent:LoadTemplate_" + template );

                g = g.next();
                dialog.addLabel( g, " " );
            }
        }

        dialog.setActionListener( new ActionListenerHelper( this ) );

        application.showDialog( dialog );
    }


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
    }


    public void loadTemplate( ActionEvent actionEvent, View dialog, String template ) {

        ManageTemplates.installAndSwitchTemplateWithConfirmation( application, template );
    }

}
