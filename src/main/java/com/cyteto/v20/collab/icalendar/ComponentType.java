package com.cyteto.v20.collab.icalendar;

/**
 * Kinds of calendar components.
 */
public class ComponentType {

    /**
     * The component kinds as iCalendar names them (VEVENT, ...).
     */
    public static enum Id {
        Event
    }

}
