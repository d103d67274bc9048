/*
 * Holds one calendar event for iCalendar input and output. Its fields are either filled by setters
 * after one of the date-and-subject constructors or read from a parsed ical4j VEvent. Icalendar
 * reads these fields back when it builds a calendar, and uses the absence flag to choose
 * busy-status properties instead of a duration. Attendees collect in a list that the getter hands
 * out directly, so callers share that list with the event.
 */
package com.cyteto.v20.collab.icalendar;

import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fortuna.ical4j.model.TextList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;

public class Event implements Component {

    private Date start;
    private String summary;
    private String location;
    /**
     * Null unless it is set or read from a VEvent; Icalendar writes a DURATION property only when
     * this is non-null.
     */
    private Integer durationMinutes;

    private Date end;

    private CalAddress organizer;

    private List<CalAddress> attendees = new ArrayList<>();

    private String description;

    private String uid;

    private String category; // primary category (from CATEGORIES property)

    public Event(DateTime start, String subject) {
        this(start.getTime(), subject);
    }

    /**
     * Copies start, end, summary, description, uid and the first category. Location, organizer and
     * attendees stay unset, and any missing text property becomes null.
     */
    public Event(VEvent ical) {
        start = ical.getStartDate().getDate();
        end = ical.getEndDate().getDate();

        Description descriptionProp = ical.getDescription();
        description = descriptionProp == null ? null : descriptionProp.getValue();

        Summary summaryProp = ical.getSummary();
        summary = summaryProp == null ? null : summaryProp.getValue();

        // IcalUtils gives milliseconds from start over the VEvent duration, and integer division
        // by 60000 truncates to whole minutes; e.g. 5,430,000 ms gives 90.
        durationMinutes = (int)(IcalUtils.getMillis( start, ical.getDuration() ) / 60000);

        Uid uidProp = ical.getUid();
        uid = uidProp == null ? null : uidProp.getValue();

        Categories categoriesProp = (Categories)ical.getProperty("CATEGORIES");
        if(categoriesProp != null) {
            net.fortuna.ical4j.model.TextList texts = categoriesProp.getCategories();
            if(texts != null && texts.size() > 0) {
                // Only the first entry of CATEGORIES is kept; e.g. a list of Meeting and Travel
                // yields Meeting.
                category = texts.iterator().next();
            }
        }
    }


    /**
     * End, duration, location and uid stay null here; with no end, Icalendar uses the start
     * instant as the end.
     */
    public Event(Date start, String subject) {
        this.start = start;
        this.summary = subject;
    }


    @Override
    public ComponentType.Id getType() {
        return ComponentType.Id.Event;
    }


    public Date getStart() {
        return start;
    }


    public void setStart(Date start) {
        this.start = start;
    }


    public String getSummary() {
        return summary;
    }


    public void setSummary(String summary) {
        this.summary = summary;
    }


    public String getLocation() {
        return location;
    }


    public void setLocation(String location) {
        this.location = location;
    }


    public Integer getDurationMinutes() {
        return durationMinutes;
    }


    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }


    public Date getEnd() {
        return end;
    }


    public void setEnd(Date end) {
        this.end = end;
    }


    public CalAddress getOrganizer() {
        return organizer;
    }


    public void setOrganizer(CalAddress organizer) {
        this.organizer = organizer;
    }


    public void addAttendee(CalAddress attendee) {
        attendees.add(attendee);
    }


    public List<CalAddress> getAttendees() {
        return attendees;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * When true, Icalendar writes both Microsoft status properties as WORKINGELSEWHERE and leaves
     * out the DURATION property.
     */
    private boolean isAbsence = false; // default is Event - not Absence

    public boolean isAbsence() {
        return isAbsence;
    }

    public void setAbsence(boolean absence) {
        isAbsence = absence;
    }
}
