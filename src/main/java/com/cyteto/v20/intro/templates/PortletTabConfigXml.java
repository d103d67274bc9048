package com.cyteto.v20.intro.templates;

import com.cyteto.v20.gui.gui5.intro.Tab;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of an intro template as stored in XML: its caption and portlets.
 */
@XStreamAlias( "Tab" )
public class PortletTabConfigXml {

   @XStreamAsAttribute
   private String caption;

   @XStreamImplicit
   private List<PortletConfigXml> portlets = new ArrayList<>();

   public PortletTabConfigXml( Tab tab ) {
      this.caption = tab.caption;
      for ( String ref : tab.refs ) {
         portlets.add( new PortletConfigXml( ref ) );
      }
   }

   public Tab createTab() {
      Tab tab = new Tab( caption );
      // XStream leaves the list null when the tab had no portlets.
      if ( portlets != null ) {
         for ( PortletConfigXml portlet : portlets ) {
            tab.refs.add( portlet.getRef() );
         }
      }
      return tab;
   }

}
