package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.DateTime;

/**
  * The content view for a portlet (a mini view which e.g., visualizes an
  * aggregation of object (e.g., a Bar Chart)
  */

public class PortletView extends View {

      private DateTime created;

      /**
       * Records the portlet's last-created time before building its content, so PortalView can
       * later tell whether newer content exists.
       */
      public PortletView ( Document portlet, Portlet2 portlet2 ){

          super ( portlet.getApplication ());
          // Ties this view's ref to the portlet document.
          setRef ( new Gui5Ref ( portlet ));

          created = portlet2.getLastCreated ( portlet );
          View content = portlet2.createView ( portlet );

          addSubView ( new Geometry (), content, (String)null, (String)null );

      }

      public DateTime getCreated (){
          return created;
      }

}
