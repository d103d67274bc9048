/*
 * Passes action events whose source is a Document to the subclass's handle as an Event of command
 * and document; if handle returns false, the inherited DefaultTemplateActionListener dispatch runs
 * instead.
 */
package com.cyteto.v20.action.listener;

import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

public abstract class DocumentActionListener
extends DefaultTemplateActionListener {


    public final class Event {


        public final String command;
        public final Document document;


        /**
         * Private, so only this listener creates events, and both fields are non-null once built.
         */
        private Event( String command, Document document )
        throws NullPointerException {
            if ( command == null || document == null ) {
                throw new NullPointerException();
            }
            this.command = command;
            this.document = document;
        }


    }


    @Override
    public void actionPerformed( ActionEvent ae ) throws Exception {

        String command = ae.getActionCommand();
        // Events without a command, or whose source is not a Document, are dropped and reach
        // neither handle nor the inherited dispatch.
        if ( command == null ) {
            return;
        }

        Object source = ae.getSource();
        if ( source == null || !( source instanceof Document ) ) {
            return;
        }

        Document document = ( Document )source;
        Event event = new Event( command, document );

        if ( !handle( event ) ) {
            super.actionPerformed( ae );
        }
    }


    /**
     * Handle the given event.
     * @return true if the command could be handled, false otherwise. If false,
     *          the super method will be called.
     */
    public abstract boolean handle( Event event );


}
