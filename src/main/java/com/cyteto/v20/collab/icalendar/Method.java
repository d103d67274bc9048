package com.cyteto.v20.collab.icalendar;

/**
 * iCalendar METHOD values (RFC 5546); the constant names are written as they are.
 */
public enum Method {

    PUBLISH, REQUEST, REPLY, ADD, CANCEL, REFRESH, COUNTER, DECLINECOUNTER

}
