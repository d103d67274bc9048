/*
 * Passes action events whose source is a View to the subclass's handle as an Event of command and
 * view; if handle returns false, the inherited DefaultViewActionListener dispatch runs instead.
 */
package com.cyteto.v20.action.listener;

import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public abstract class ViewActionListener
extends DefaultViewActionListener {


    public final class Event {


        public final String command;
        public final View view;


        /**
         * Private, so only this listener creates events; a null command or view throws here.
         */
        private Event( String command, View view )
        throws NullPointerException {
            if ( command == null || view == null ) {
                throw new NullPointerException();
            }
            this.command = command;
            this.view = view;
        }


    }


    @Override
    public void actionPerformed( ActionEvent ae ) throws Exception {

        String command = ae.getActionCommand();
        // Events without a command, or whose source is not a View, are dropped without reaching
        // either handler.
        if ( command == null ) {
            return;
        }

        Object source = ae.getSource();
        if ( source == null || !( source instanceof View ) ) {
            return;
        }

        View view = ( View )source;
        Event event = new Event( command, view );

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
