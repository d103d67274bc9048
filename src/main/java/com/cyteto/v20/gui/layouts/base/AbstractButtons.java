package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Common part of the Buttons implementations: iteration and formatting both go through
 * get( Button ), so subclasses only decide where the flags are kept.
 */
public abstract class AbstractButtons implements Buttons {



  /**
   * Iterates the buttons that are switched on, in the order of the Button constants.
   */
  @Override
  public Iterator< Button > iterator() {
    List< Button > on = new ArrayList<>();
    for ( Button button : Button.values() ) {
      if ( get( button ) ) {
        on.add( button );
      }
    }
    return on.iterator();
  }



  /**
   * The reverse of SimpleButtons.parse: only the buttons that differ from their default are
   * written, space separated, a switched off one with a leading '-'. For example, the defaults
   * without New and with Upload give "-New Upload"; the defaults alone give "".
   */
  @Override
  public String format() {
    StringBuilder result = new StringBuilder();
    for ( Button button : Button.values() ) {
      boolean on = get( button );
      if ( on != button.isDefault() ) {
        if ( result.length() > 0 ) {
          result.append( ' ' );
        }
        if ( !on ) {
          result.append( '-' );
        }
        result.append( button.name() );
      }
    }
    return result.toString();
  }



  @Override
  public String toString() {
    return format();
  }

}
