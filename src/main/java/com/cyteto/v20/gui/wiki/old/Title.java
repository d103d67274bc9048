/*
 * Holds a heading's text and level and renders it three ways: as an HTML heading through Html or
 * Tag, as a label in a wiki view followed by a line break, and back into the bracketed source
 * markup.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

/**
 * Represents a "[title ...]" element in the text and the according HTML representation.
 */
public class Title implements Element
{
  private String text;
  private int size = 1;
  
  public Title (String text, int size)
  {
    this.text = text;
    this.size = size;
  }

  public void html (Html html)
  {
    html.h (size, text);
  }

  @Override
  public void html (Tag tag)
  {
    tag.add ("h" + size, "").add (text);
  }
  
  public Geometry view (WikiView view, Geometry geom, TableComponent ragged)
  {
    view.addLabel (geom, "<h" + size + ">" + text + "<h" + size + ">", ragged);
    // The returned geometry starts a new line, so content placed after the heading lands below it;
    // callers must continue with this value.
    geom = geom.newLine ();
    return geom;
  }
  
  public void text (StringBuilder sb, Translator trans, boolean localize)
  {
    sb.append ("[title:").append (text);
    // Size 1 is left out: text "Intro" at size 2 gives [title:Intro;size:2], at size 1 just
    // [title:Intro].
    if (size != 1) sb.append (";size:").append (size);
    sb.append ("]");  
  }
}
