/*
 * Adds no behaviour of its own: constructing it runs the parent constructor's complete
 * recalculation with the same client manager and figures configuration.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.multiclient.ClientManager;

public class RecalculateAllFiguresAction extends RecalculateFiguresAction {

  public RecalculateAllFiguresAction(
    ClientManager clientManager,
    FiguresConfig figuresConfig ) {

    super( clientManager, figuresConfig );

  }

}
