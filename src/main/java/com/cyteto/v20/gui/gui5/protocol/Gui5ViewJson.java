package com.cyteto.v20.gui.gui5.protocol;

/**
 * The structure of a view and the actions it offers, built once when the view is laid out and
 * copied into each reply that shows the view. Sub views add theirs to the parent's.
 */
public class Gui5ViewJson {

    private final Structures structures = new Structures();

    private final Actions actions = new Actions();


    public Structures getStructures() {
        return structures;
    }


    public Actions getActions() {
        return actions;
    }


    /**
     * Copies the structures and actions into the reply.
     */
    public void addToReply( Reply reply ) {
        structures.addToReply( reply );
        if ( actions.size() > 0 ) {
            reply.getActions().addAll( actions.getActions() );
        }
    }


    /**
     * Copies the structures and actions of a sub view into the json of its parent view.
     */
    public void addToParent( Gui5ViewJson parent ) {
        parent.getStructures().putAll( structures );
        parent.getActions().addAll( actions.getActions() );
    }

}
