package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.v20.gui.View;

/**
 * Will add an entire other view to our view.
 *
 */
class ViewCommand implements Command {

    View view;

    @Override
    public void view( ViewBuilder.ViewContext context ) {
        context.view.addSubView( context.geometry, view, context.peekTable(), context.tab );
        // Geometry advances so the next command gets the following cell.
        context.geometry = context.geometry.next();
    }

}
