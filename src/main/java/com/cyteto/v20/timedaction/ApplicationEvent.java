package com.cyteto.v20.timedaction;

/**
 * An event of the application (e.g. a document saved) for which timed actions can be configured.
 * Actions are found by the event's name.
 */
public class ApplicationEvent {

  private final String event;


  public ApplicationEvent( String event ) {
    this.event = event;
  }


  public String getEvent() {
    return event;
  }

}
