package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;

import groovy.lang.Closure;

import java.awt.event.ActionEvent;

/**
 * Hands the action events of a view to a groovy closure, which gets the event as its argument.
 */
public class ClosureActionListener
implements ExtendedActionListener {


    private final Closure<?> closure;


    public ClosureActionListener( Closure<?> closure ) {
        this.closure = closure;
    }


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        closure.call( actionEvent );
    }


}
