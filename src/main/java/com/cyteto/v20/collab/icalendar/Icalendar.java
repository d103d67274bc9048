/*
 * Builds or parses iCalendar data with ical4j. add buffers components, and the first format call
 * after an add turns them into a Calendar through toIcal, which caches the result until the next
 * add. Each event becomes a VEVENT with date or date-time bounds from createDates, optional text,
 * status and duration properties, and organizer and attendee addresses; a VTIMEZONE for the JVM
 * default zone is appended last. An instance built from a Reader or String holds the parsed
 * calendar and no method, and it is formatted as is until something is added.
 */
package com.cyteto.v20.collab.icalendar;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.collab.icalendar.properties.XMicrosoftCdoBusystatus;
import com.cyteto.v20.collab.icalendar.properties.XMicrosoftCdoIntendedstatus;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import org.apache.commons.lang3.tuple.Pair;

public class Icalendar {


	/**
	 * Cache of the built or parsed calendar; null means toIcal must rebuild it from the buffer.
	 */
	private Calendar calendar;

	private Method method;

	private List<Component> buffer = new ArrayList<Component>();

	private Set<String> recipients = new HashSet<>();


	public Icalendar(Method method) {
		this.method = method;
	}


	public Icalendar(Reader icalData) throws IOException, ParserException {
		CalendarBuilder calendarBuilder = new CalendarBuilder();
		calendar = calendarBuilder.build(icalData);
	}

	public Icalendar(String icalData) throws IOException, ParserException {
        this(new StringReader(icalData));
    }


	public void add(Component component) {
		buffer.add(component);
		// Dropping the cache makes the next format include this component.
		calendar = null;
	}


	private Calendar toIcal() {
		if(calendar == null) {
			calendar = new Calendar();

			calendar.getProperties().add(new ProdId("-//Example Vendor//bsm-" + BsmVersion.getName() + "//EN"));
			calendar.getProperties().add(Version.VERSION_2_0);
			calendar.getProperties().add(CalScale.GREGORIAN);


			calendar.getProperties().add(new net.fortuna.ical4j.model.property.Method(method.name()));

			for(Component component : buffer) {


			    // Only events become VEVENTs; other component types in the buffer are left out.
			    if(component.getType() == ComponentType.Id.Event) {

			        Event event = (Event)component;

			        Date startDate = event.getStart();
                    Date end = event.getEnd();

                    // An event without a start is skipped entirely.
                    if(startDate == null) {
                        continue;
                    }

                    // With no end, the end gets the start's instant, so the event has zero length
                    // before createDates runs.
                    if(end == null) {
                        java.util.Calendar cal = java.util.Calendar.getInstance();
                        cal.setTime(startDate);
                        end = new DateTime(cal.getTimeInMillis());
                    }

					Pair<net.fortuna.ical4j.model.Date, net.fortuna.ical4j.model.Date> dates = createDates(startDate.getTime(), end.getTime());

					VEvent vEvent = new VEvent(dates.getKey(), dates.getValue(), event.getSummary());

					PropertyList<Property> properties = vEvent.getProperties();

					if(event.getLocation() != null) {
                        properties.add(new net.fortuna.ical4j.model.property.Location(event.getLocation()));
                    }

					if(event.isAbsence()) {
                        properties.add(new XMicrosoftCdoBusystatus("WORKINGELSEWHERE"));
                        properties.add(new XMicrosoftCdoIntendedstatus("WORKINGELSEWHERE"));
                    } else {
                        if (event.getDurationMinutes() != null) {
                            Duration duration = new Duration(createDurFromMinutes(event.getDurationMinutes()));
                            vEvent.getProperties().add(duration);
                        }
                    }

                    if( event.getDescription() != null ) {
                        properties.add(new Description(event.getDescription()));
                    }

                    if( event.getUid() != null ) {
                        properties.add(new Uid(event.getUid()));
                    }


					CalAddress organizer = event.getOrganizer();
					if(organizer != null) {
						// A malformed organizer address is logged and left out, and the rest of
						// the calendar is still built.
						try {
							properties.add( new Organizer( organizer.getEmail() ) );
						} catch (URISyntaxException ex) {
							BsmLogger.logger.fatal("Invalid email address: '" + organizer.getEmail() + "'", ex);
						}
					}

					// Each attendee is tried separately, so one bad address drops only that
					// attendee.
					for(CalAddress calAddress : event.getAttendees()) {
						try {

							Attendee attendee = new Attendee(calAddress.getEmail());

							properties.add(attendee);
						} catch (URISyntaxException ex) {
							BsmLogger.logger.error("Invalid email address: '" + calAddress.getEmail() + "'", ex);
						}
					}

					calendar.getComponents().add(vEvent);
				}

			}


			// The zone is looked up by the JVM default zone id, which is the same zone that
			// java.util.Calendar uses in createDates.
			TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
			TimeZone timezone = TimeZone.getDefault();
			VTimeZone tz = registry.getTimeZone(timezone.getID()).getVTimeZone();
			calendar.getComponents().add(tz);

		}

		return calendar;
	}


    /**
     * Chooses date-only or date-time bounds. Each counter sums hour, minute and second in the
     * default zone, so it is zero only at exact local midnight; milliseconds are not checked. When
     * both bounds are at midnight, the result is a pair of ical4j Dates with start moved one day
     * later and end two days later; e.g. start at midnight of day D and end at midnight of D+1
     * give D+1 and D+3. Otherwise both become DateTimes at the original instants.
     */
    private static Pair<net.fortuna.ical4j.model.Date, net.fortuna.ical4j.model.Date> createDates(long start, long end) {
	    Object startResult;
	    Object endResult;

        java.util.Calendar startCalendar = java.util.Calendar.getInstance();
        startCalendar.setTimeInMillis(start);
        int startMidnightCounter = startCalendar.get(java.util.Calendar.HOUR_OF_DAY);
        startMidnightCounter += startCalendar.get(java.util.Calendar.MINUTE);
        startMidnightCounter += startCalendar.get(java.util.Calendar.SECOND);

        java.util.Calendar endCalendar = java.util.Calendar.getInstance();
        endCalendar.setTimeInMillis(end);
        int endMidnightCounter = endCalendar.get(java.util.Calendar.HOUR_OF_DAY);
        endMidnightCounter += endCalendar.get(java.util.Calendar.MINUTE);
        endMidnightCounter += endCalendar.get(java.util.Calendar.SECOND);

        if (startMidnightCounter == 0 && endMidnightCounter == 0) {
            startCalendar.add(java.util.Calendar.DATE, 1);
            endCalendar.add(java.util.Calendar.DATE, 2);

            startResult = new net.fortuna.ical4j.model.Date(startCalendar.getTimeInMillis());
            endResult = new net.fortuna.ical4j.model.Date(endCalendar.getTimeInMillis());
        } else {
            startResult = new net.fortuna.ical4j.model.DateTime(startCalendar.getTimeInMillis());
            endResult = new net.fortuna.ical4j.model.DateTime(endCalendar.getTimeInMillis());
        }
        return Pair.of((net.fortuna.ical4j.model.Date)startResult,(net.fortuna.ical4j.model.Date)endResult);
    }

	/**
	 * Splits minutes into days, hours and minutes; e.g. 1570 gives 1 day, 2 hours and 10 minutes.
	 */
	private Dur createDurFromMinutes( int durationMinutes ) {
		int days = durationMinutes / 1440;
		if( days > 0 ) {
			durationMinutes -= days * 1440;
		}

		int hours = durationMinutes / 60;
		if(hours > 0) {
			durationMinutes -= hours * 60;
		}
		return new Dur( days, hours, durationMinutes, 0 );
	}


	public void format(OutputStream out) throws IOException {
		// The OutputStreamWriter uses the platform default charset, and the flush in the Writer
		// overload pushes the text through to the stream.
		format(new OutputStreamWriter(out));
	}

	/**
	 * Flushes but does not close the writer, so the caller keeps ownership of it.
	 */
	public void format(Writer writer) throws IOException {
		writer.write(toIcal().toString());
		writer.flush();
	}

	public String format() {
		StringWriter out = new StringWriter();
		try {
			format(out);
		} catch (IOException ex) {
			BSM.fatal(ex, "Error writing icalendar data");
		}
		return out.toString();
	}


	/**
	 * Reads only the buffer and joins the distinct event summaries with commas. The HashSet drops
	 * duplicates and keeps no order, and a null summary appears as the text null.
	 */
	public String createSummary() {
		HashSet<String> summaries = new HashSet<>();
		for(Component component : buffer) {
			if(component instanceof Event) {
				Event event = (Event)component;
				summaries.add(event.getSummary());
			}
		}
		StringBuilder result = new StringBuilder();
		for(String summary : summaries) {
			if(result.length() > 0) {
				result.append( ", " );
			}
			result.append(summary);
		}
		return result.toString();
	}



	public Method getMethod() {
		return method;
	}


	/**
	 * Null after add until toIcal runs, and null on a new method-based instance.
	 */
	public Calendar getCalendar() {
		return calendar;
	}


	public Set<String> getRecipients() {
		return recipients;
	}


	public void setRecipients(Set<String> recipients) {
		this.recipients = recipients;
	}
}
