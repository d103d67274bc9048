package com.cyteto.v20.collab.icalendar;

/**
 * Calendar user address of an organizer or attendee, written as "mailto:" URI.
 */
public class CalAddress {

    private String email;


    /**
     * @param email the address, with or without "mailto:"
     */
    public CalAddress(String email) {
        this.email = email;
    }


    /**
     * @return the address as "mailto:" URI text
     */
    public String getEmail() {
        if(email == null || email.regionMatches(true, 0, "mailto:", 0, 7)) {
            return email;
        }
        return "mailto:" + email;
    }

}
