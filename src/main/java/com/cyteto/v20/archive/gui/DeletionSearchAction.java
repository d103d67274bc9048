/*
 * Makes DeletionSearchView available as an admin-area timeline action. perform shows a new view
 * directly, while createView only returns one to the gui5 caller; the name, icon and caption are
 * taken from the view's constants.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class DeletionSearchAction
      extends
      GeneralAction
      implements
      TimelineViewAction
{

   @Override
   public void perform( Object action )
   {

      application.show( new DeletionSearchView( application ) );

   }



   @Override
   public Gui5Ref getName()
   {

      return DeletionSearchView.REF;

   }



   @Override
   public String getIcon( ActionString resource )
   {

      return DeletionSearchView.ICON;

   }



   @Override
   public LocalizeableObject getCaption( Application application, ActionString resource )
   {

      return DeletionSearchView.CAPTION;

   }



   @Override
   public Area getArea( Areas areas, ActionString resource )
   {

      return Areas.getAdminArea();

   }



   @Override
   public boolean getAccess( Application application, Gui5Ref guard, DocumentLink currentLogin )
   {

      // Access is granted without checking the guard or the current login.
      return true;

   }



   @Override
   public Gui5EnabledView createView( Gui5Application application, Gui5Ref guard )
   {

      return new DeletionSearchView( application );

   }

}
