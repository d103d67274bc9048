/*
 * Builds events, formats them with Icalendar into iCalendar text, and parses that text back to
 * compare the events field by field. All dates come from at(), which gives one fixed day in the
 * default time zone, so the round trip only has to keep hours and minutes. only() insists that a
 * calendar holds exactly one VEVENT and returns it, which is how the tests detect that an event
 * was dropped.
 */
package com.cyteto.v20.collab.icalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Assert;
import org.junit.Test;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * Calendar invitations: the iCalendar text built from events reads back as the same events, with
 * organizer and attendees as mailto addresses, durations in days, hours and minutes, and absences
 * marked as working elsewhere.
 */
public class IcalendarTest
{

    private static Date at( int hour, int minute )
    {
        // GregorianCalendar months are zero-based, hence Calendar.MARCH rather than 3. Seconds and
        // milliseconds are zero, which keeps equals exact after the round trip.
        return new GregorianCalendar( 2024, Calendar.MARCH, 5, hour, minute ).getTime();
    }

    private static VEvent only( Icalendar calendar )
    {
        // The test fails unless exactly one event is present.
        Assert.assertEquals( 1, calendar.getCalendar().getComponents( Component.VEVENT ).size() );
        return (VEvent) calendar.getCalendar().getComponents( Component.VEVENT ).get( 0 );
    }

    @Test
    public void requestReadsBackAsTheSameEvent() throws Exception
    {
        Event event = new Event( at( 10, 0 ), "Review" );
        event.setEnd( at( 11, 30 ) );
        event.setLocation( "Room 2" );
        event.setDescription( "Quarterly review" );
        event.setUid( "uid-4711" );
        // The duration is set independently of start and end, which span only 90 minutes, so the
        // round trip must keep the stated duration rather than derive it.
        event.setDurationMinutes( 1500 );
        event.setOrganizer( new CalAddress( "boss@example.org" ) );
        event.addAttendee( new CalAddress( "a@example.org" ) );
        // This address already carries an uppercase MAILTO: prefix, which the output keeps as is.
        // The unprefixed address above gains a lowercase mailto: instead.
        event.addAttendee( new CalAddress( "MAILTO:b@example.org" ) );
        Icalendar request = new Icalendar( Method.REQUEST );
        request.add( event );
        // The cast to Date selects the constructor with a start; only() on the reread text below
        // shows that this event was dropped.
        request.add( new Event( (Date) null, "No start" ) );

        String text = request.format();
        Assert.assertTrue( text, text.contains( "METHOD:REQUEST" ) );
        Assert.assertTrue( text, text.contains( "ORGANIZER:mailto:boss@example.org" ) );
        Assert.assertTrue( text, text.contains( "ATTENDEE:mailto:a@example.org" ) );
        Assert.assertTrue( text, text.contains( "ATTENDEE:MAILTO:b@example.org" ) );
        Assert.assertTrue( text, text.contains( "LOCATION:Room 2" ) );

        // The event without start is left out.
        Event read = new Event( only( new Icalendar( text ) ) );
        Assert.assertEquals( "Review", read.getSummary() );
        Assert.assertEquals( at( 10, 0 ), read.getStart() );
        Assert.assertEquals( at( 11, 30 ), read.getEnd() );
        Assert.assertEquals( "Quarterly review", read.getDescription() );
        Assert.assertEquals( "uid-4711", read.getUid() );
        // 1500 minutes are written as one day and one hour.
        Assert.assertEquals( Integer.valueOf( 1500 ), read.getDurationMinutes() );
    }

    @Test
    public void absenceIsWorkingElsewhereWithoutDuration() throws Exception
    {
        Event absence = new Event( at( 9, 15 ), "Trade fair" );
        absence.setAbsence( true );
        // A duration is given, yet the absence must be written without a DURATION property.
        absence.setDurationMinutes( 90 );
        Icalendar publish = new Icalendar( Method.PUBLISH );
        publish.add( absence );

        String text = publish.format();
        Assert.assertTrue( text, text.contains( "X-MICROSOFT-CDO-BUSYSTATUS:WORKINGELSEWHERE" ) );
        Assert.assertTrue( text, text.contains( "X-MICROSOFT-CDO-INTENDEDSTATUS:WORKINGELSEWHERE" ) );

        // This inspects the ical4j component directly instead of reading it back into an Event.
        VEvent written = only( publish );
        Assert.assertNull( written.getProperty( "DURATION" ) );
        // Without an end the event ends at its start.
        Assert.assertEquals( at( 9, 15 ), written.getEndDate().getDate() );
        // For a calendar with one event, createSummary yields that event's summary.
        Assert.assertEquals( "Trade fair", publish.createSummary() );
    }

}
