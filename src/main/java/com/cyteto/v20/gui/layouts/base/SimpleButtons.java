/*
 * Records which toolbar buttons are switched on as a set of Button values: a button is on exactly
 * when it is in the set. Every named getter and setter, like the generic get and set, only tests,
 * adds or removes one member, so all of them share that one set. An instance starts from the
 * buttons whose isDefault is true, from a copy of another Buttons, or from a parsed text list
 * applied on top of the defaults.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;

import java.util.HashSet;
import java.util.Set;

public class SimpleButtons extends AbstractButtons {


  // Buttons that are switched on
  private Set< Button > buttons = new HashSet<>();



  /**
   * Switches on exactly the buttons flagged isDefault; all others start off.
   */
  public SimpleButtons() {
    for ( Button button : Button.values() ) {
      if ( button.isDefault() ) {
        buttons.add( button );
      }
    }
  }



  /**
   * Every Button value is read from the source and set here, so the result matches the source
   * button for button and the defaults play no part.
   */
  public SimpleButtons( Buttons buttons ) {
    for ( Button button : Button.values() ) {
      set( button, buttons.get( button ) );
    }
  }



  @Override
  public boolean getNew() {
    return buttons.contains( Button.New );
  }



  @Override
  public void setNew( boolean nu ) {
    if ( nu ) {
      buttons.add( Button.New );
    } else {
      buttons.remove( Button.New );
    }
  }



  @Override
  public boolean getCut() {
    return buttons.contains( Button.Cut );
  }



  @Override
  public void setCut( boolean cut ) {
    if ( cut ) {
      buttons.add( Button.Cut );
    } else {
      buttons.remove( Button.Cut );
    }
  }



  @Override
  public boolean getCopy() {
    return buttons.contains( Button.Copy );
  }



  @Override
  public void setCopy( boolean copy ) {
    if ( copy ) {
      buttons.add( Button.Copy );
    } else {
      buttons.remove( Button.Copy );
    }
  }



  @Override
  public boolean getPaste() {
    return buttons.contains( Button.Paste );
  }



  @Override
  public void setPaste( boolean paste ) {
    if ( paste ) {
      buttons.add( Button.Paste );
    } else {
      buttons.remove( Button.Paste );
    }
  }



  @Override
  public boolean getRemove() {
    return buttons.contains( Button.Remove );
  }



  @Override
  public void setRemove( boolean remove ) {
    if ( remove ) {
      buttons.add( Button.Remove );
    } else {
      buttons.remove( Button.Remove );
    }
  }



  /**
   * Adding a button already present, or removing one that is absent, leaves the set unchanged, so
   * repeating a call has no further effect.
   */
  @Override
  public void set( Button button, boolean set ) {
    if ( set ) {
      buttons.add( button );
    } else {
      buttons.remove( button );
    }
  }



  @Override
  public boolean get( Button button ) {
    return buttons.contains( button );
  }



  /**
   * Starts from the defaults and applies each token that J.tokenize splits on space, tab, newline
   * or carriage return, left to right. A plain name switches that button on; a name prefixed with
   * '-' switches it off. For example, "Print -New" yields the defaults plus Print, without New,
   * and in "New -New" the later token wins. A name that is not a Button constant makes valueOf
   * throw IllegalArgumentException, which is not caught here.
   */
  public static Buttons parse( String buttonsString ) {
    SimpleButtons buttons = new SimpleButtons();
    for ( String name : J.tokenize( buttonsString, " \t\n\r" ) ) {
      boolean set = true;
      if ( name.charAt( 0 ) == '-' ) {
        set = false;
        name = name.substring( 1 );
      }
      Button button = Button.valueOf( name );
      buttons.set( button, set );
    }
    return buttons;
  }



  /**
   * The accessors from here on go through get and set rather than the set itself, with the same
   * effect as the ones above.
   */
  @Override
  public boolean getNavigator() {
    return get( Button.Navigator );
  }



  @Override
  public boolean getSort() {
    return get( Button.Sort );
  }



  @Override
  public boolean getUpload() {
    return get( Button.Upload );
  }



  @Override
  public void setNavigator( boolean navigator ) {
    set( Button.Navigator, navigator );
  }



  @Override
  public void setSort( boolean sort ) {
    set( Button.Sort, sort );
  }



  @Override
  public void setUpload( boolean upload ) {
    set( Button.Upload, upload );

  }



  @Override
  public boolean getFind() {
    return get( Button.Find );
  }



  @Override
  public void setFind( boolean find ) {
    set( Button.Find, find );
  }



  @Override
  public boolean getGoto() {
    return get( Button.Goto );
  }



  @Override
  public void setGoto( boolean goTo ) {
    set( Button.Goto, goTo );
  }



  @Override
  public boolean getInvert() {
    return get( Button.Invert );
  }



  @Override
  public void setInvert( boolean invert ) {
    set( Button.Invert, invert );
  }



  @Override
  public boolean getReport() {
    return get( Button.Report );
  }



  @Override
  public void setReport( boolean report ) {
    set( Button.Report, report );
  }



  @Override
  public boolean getPrint() {
    return get( Button.Print );
  }



  @Override
  public void setPrint( boolean print ) {
    set( Button.Print, print );
  }



  @Override
  public boolean getListToDock() {
    return get( Button.ListToDock );
  }



  @Override
  public void setListToDock( boolean listToDock ) {
    set( Button.ListToDock, listToDock );
  }



  @Override
  public boolean getToOverview() {
    return get( Button.ToOverview );
  }



  @Override
  public void setToOverview( boolean toOverview ) {
    set( Button.ToOverview, toOverview );
  }

}
