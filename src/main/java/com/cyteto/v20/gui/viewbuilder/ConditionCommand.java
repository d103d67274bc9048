/*
 * Picks one of two command chains using a boolean fixed at construction. Both the document phase
 * and the view phase run only the chosen chain. Commands are appended to each branch through
 * ifTrue and orElse, which can be called repeatedly and in either order.
 */
package com.cyteto.v20.gui.viewbuilder;

import java.util.Collections;

public final class ConditionCommand implements Command {
  private final boolean isTrue;
  private final CommandChain truePath;
  private final CommandChain falsePath;

  /**
   * The caller evaluates the condition once, so state changes after construction do not switch the
   * branch.
   */
  public ConditionCommand( boolean condition ) {
    this.isTrue = condition;
    this.truePath = CommandChain.of();
    this.falsePath = CommandChain.of();
  }


  public ConditionCommand ifTrue( Command... commands ) {
    Collections.addAll( truePath, commands );
    return this;
  }

  public ConditionCommand orElse( Command... commands ) {
    Collections.addAll( falsePath, commands );
    return this;
  }


  @Override
  public void document( ViewBuilder.DocumentContext context ) {
    if ( isTrue ) {
      truePath.document( context );
    } else {
      falsePath.document( context );
    }
  }

  @Override
  public void view( ViewBuilder.ViewContext context ) {
    if ( isTrue ) {
      truePath.view( context );
    } else {
      falsePath.view( context );
    }
  }

}
