package com.cyteto.v20.background.async;

/**
 * Outcome of a {@link Task}: whether it succeeded and an optional message. A new response is
 * valid and has no message.
 */
public class Response {

    private boolean valid;

    private String message;


    public Response() {
        this( true, null );
    }


    public Response( boolean valid, String message ) {
        this.valid = valid;
        this.message = message;
    }


    public boolean isValid() {
        return valid;
    }


    public void setValid( boolean valid ) {
        this.valid = valid;
    }


    public String getMessage() {
        return message;
    }


    public void setMessage( String message ) {
        this.message = message;
    }

}
