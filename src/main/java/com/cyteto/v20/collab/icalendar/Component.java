package com.cyteto.v20.collab.icalendar;

/**
 * A component of an Icalendar, e.g. an Event.
 */
public interface Component {

    public ComponentType.Id getType();

}
