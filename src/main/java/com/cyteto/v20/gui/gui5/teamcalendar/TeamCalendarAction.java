/*
 * Provides the team calendar as a timeline view action. Its name, caption and icon are fixed, and
 * access comes from the ACL entry for the "TeamCalendar" menu key. createView applies two gates:
 * an inactive "Appointments" module yields no view, and a missing "Appointments" feature logs an
 * expired license and throws. Otherwise it returns the client's team calendar, reloading it in the
 * current transaction when one was already held.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Group calendar.
 */
public class TeamCalendarAction implements TimelineViewAction {

    
    /** {@inheritDoc} */
    @Override
    public Gui5Ref getName() {
        return TeamCalendar.REF;
    }


    /** {@inheritDoc} */
    @Override
    public String getIcon( ActionString action ) {
        return "calendar";
    }


    /** {@inheritDoc} */
    @Override
    public LocalizeableObject getCaption( Application application, ActionString action ) {
        return TeamCalendar.CAPTION;
    }


    /** {@inheritDoc} */
    @Override
    public Gui5EnabledView createView( Gui5Application client, Gui5Ref name ) {

        if( client.isModuleActive( "Appointments" ) ) {

            if( client.getAccessManager().hasFeature( "Appointments" ) ) {

                // This is checked before getTeamCalendar is called, so only a calendar the client
                // already held is reloaded. The result of this call is what decides the reload.
                boolean cached = client.hasTeamCalendar( "ID" );

                TeamCalendar calendar = client.getTeamCalendar( "ID" );

                if( calendar == null ) {
                    // A client that returns no calendar under "ID" makes view creation fail rather
                    // than return null.
                    throw new RuntimeException( "No team calendar available" );
                } else {

                    if( cached ) {
                        calendar.reloadAll( client.getCurrentTransaction() );
                    }

                    return calendar;
                }

            } else {

                // The health log entry is written before the exception, so the expiry is recorded
                // even if the caller swallows the error.
                SystemHealthLogger.logLicenseExpired( "TeamCalendar", client );
                throw new BsmRuntimeException( Loc.system( "Feature license expired: $0", "TeamCalendar" ) );
            }

        } else {
            // With the module inactive, no view is produced, and the caller receives null instead
            // of an exception.
            return null;
        }
        
    }


    /** {@inheritDoc} */
    @Override
    public Area getArea( Areas areas, ActionString action ) {
        return null;
    }


    /** {@inheritDoc} */
    @Override
    public boolean getAccess( Application application, Gui5Ref name, DocumentLink doc ) {
        return application.getAcl().enabledOrNull( new MenuEntryKey( "TeamCalendar" ), true );
    }


}
