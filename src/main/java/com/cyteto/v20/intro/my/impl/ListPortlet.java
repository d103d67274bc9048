/*
 * Base class for portlets that show a list whose entries a subclass supplies through getListData.
 * The constructor loads a view layout resource, installs an action listener helper built on this
 * portlet and stores the list under the document key "List" with its display flags, then
 * redisplays. reloadPortlet fetches the list again, replaces the stored value and redisplays, and
 * reload lets an action event trigger the same refresh.
 */
package com.cyteto.v20.intro.my.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.ViewBasedPortlet;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * A list portlet is displaying a list of entries.
 *
 */
public abstract class ListPortlet extends ViewBasedPortlet {

   // *************************************************************************
   // **** CONSTANTS **********************************************************
   // *************************************************************************

   private static final String RAV_FILE = "AbstractDocumentListPlugin.rav";


   // *************************************************************************
   // **** MEMBERS ************************************************************
   // *************************************************************************

   private ActionListenerHelper actionHelper;


   // *************************************************************************
   // **** CONSTRUCTORS *******************************************************
   // *************************************************************************

   public ListPortlet(
      Application application,
      PortalView portalView,
      PortletConfig portletConfig
   ) {
      super( application, portalView, portletConfig );

      try {
         // If the layout resource cannot be read, the IOException is only logged and construction
         // continues, so the portlet still gets its document values.
         RapidView rapidView = new RapidView( application, ListPortlet.class, RAV_FILE );
         rapidView.install( this );
      }
      catch ( IOException ex ) {
         application.log( ex );
      }

      actionHelper = new ActionListenerHelper( ListPortlet.this );
      setActionListener( actionHelper );

      // getListData is called here, during the superclass part of a subclass's construction, so at
      // this point the subclass's own field initializers and constructor body have not yet run and
      // the override must not depend on them.
      Document document = getDocument();
      document.addValue( "List", new Value( getListData() ), false );
      document.setProperty( "List", "ShowListTag", new Value( true ) );
      document.setProperty( "List", "ShowCaption", true );
      document.setProperty( "List", "ShowNew", false );
      document.setProperty( "List", "FullWidth", true );

      redisplay();
   }


   // *************************************************************************
   // **** METHODS ************************************************************
   // *************************************************************************

   protected abstract ValueList getListData();

   @Override
   public void reloadPortlet() {
      // This replaces the value that the constructor added, and redisplay must follow or the view
      // keeps showing the old entries.
      getDocument().setValue( "List", new Value( getListData() ) );
      redisplay();
   }

   public View createView() {
      // The portlet serves as its own view.
      return ListPortlet.this;
   }

   public void reload( ActionEvent e, View view ) {
      reloadPortlet();
   }

}
