/*
 * Shows an admin screen listing the available workflow names and, for the selected workflow, its
 * running instances, each row having a Select button whose action string comes from
 * AdminViewController. The selection state lives in WorkflowAdmin. update() rebuilds the whole
 * view from that state, so the controller is expected to call it again after changing the
 * selection. Rows are coloured alternately by row index, and the selected row takes the configured
 * selected colour.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedComparator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowFactory;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AdminView implements InstantiatingComponent, ApplicationComponent {

  private View view;
  private Application application;
  private AdminViewController controller;
  private WorkflowAdmin admin;
  private RapidView rapidView;
  private VisualConfig visualConfig;
  private WorkflowContainer workflowContainer;


  /**
   * The controller must exist before setup, which attaches it as the view's listener. setup must
   * run before update, which needs the view and the loaded layout. The view is shown only once it
   * is filled.
   */
  public AdminView( Application application, WorkflowAdmin admin, WorkflowContainer workflowContainer,
    VisualConfig visualConfig )
  {
    this.application = application;
    this.admin = admin;
    this.workflowContainer = workflowContainer;
    this.visualConfig = visualConfig;

    controller = new AdminViewController( this, admin );

    setup();
    update();

    view.setActionListener( controller );

    application.show( view );
  }

  /**
   * If the layout file cannot be read, the error is logged and a RuntimeException aborts
   * construction.
   */
  private void setup() {

    view = application.getViewManager().createView( new Gui5Ref( AdminView.class ) );

    try {
      rapidView = new RapidView( application, this, "AdminView.rav" );
    } catch( IOException ex ) {
      application.log( ex );
      throw new RuntimeException( "Cannot load view definition file 'AdminView.rav'" );
    }

    view.setActionListener( controller );
  }

  /**
   * Clears the view and reinstalls the layout on every call, so no rows from an earlier selection
   * remain.
   */
  public void update() {

    view.clear();

    rapidView.install( view );

    // Table geometry
    Geometry g = new Geometry( 1, 1, 0, 0 );

    // Workflow Factories
    g = new Geometry( 1, 1, 0, 0 );

    String currentWorkflowName = admin.getCurrentWorkflowName();

    // The current workflow is drawn first, highlighted, and followed by a blank row; it is skipped
    // again in the sorted list below.
    if( currentWorkflowName != null ) {

      WorkflowFactory factory = workflowContainer.getWorkflowFactory( currentWorkflowName );

      if( factory != null ) {

      String action = controller.createFactorySelectAction( currentWorkflowName );

        createSelectionLine( g, currentWorkflowName, action, "WorkflowTable", visualConfig.getSelectedColor() );

      g = g.newLine().newLine();
      }

    }

    // A TreeSet with a localized comparator both sorts the names and collapses configs that share
    // a name.
    SortedSet<String> names = new TreeSet<String>( new LocalizedComparator( application, "Document" ) );

    List<WorkflowConfig> configs = workflowContainer.getAvailableWorkflowConfigs();

    for( WorkflowConfig config: configs ) {

      names.add( config.getName() );
    }

    for( String workflowName: names ) {

      if( currentWorkflowName != null && currentWorkflowName.equals( workflowName ) ) {
        continue;
      }

      String action = controller.createFactorySelectAction( workflowName );

      createSelectionLine( g, workflowName, action, "WorkflowTable", alternate( g.getY() ) );

      g = g.newLine();
    }


    // Workflow Instances

    if( currentWorkflowName != null ) {

      WorkflowFactory factory = workflowContainer.getWorkflowFactory( currentWorkflowName );

      if( factory != null ) {

        g = new Geometry( 1, 1, 0, 0 );

        Workflow currentInstance = admin.getCurrentWorkflowInstance();

        Collection instances = factory.getWorkflowInstances();

        // When nothing is selected yet, the first instance in the factory's iteration order
        // becomes the selection and is stored back into the admin state.
        if( currentInstance == null && instances.size() > 0 ) {

          currentInstance = (Workflow) instances.iterator().next();

          admin.setCurrentWorkflowInstance( currentInstance );
        }

        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );

        for( Iterator i = instances.iterator(); i.hasNext(); ) {

          Workflow instance = (Workflow) i.next();

          // The instance id is parsed as the creation time, so a non-numeric id throws here.
          String description = new DateTime( Long.parseLong( instance.getId() ) ).toString() + ", " + instance.getId();

          // Append the short message of the first ballot that yields one
          for( Ballot ballot: ballotManager.getWorkflowBallots( instance.getId() ) ) {

            // Any failure building a message is ignored and the next ballot is tried; if none
            // succeeds, the description keeps only the date and id.
            try {

              ContextData contextData = new ContextData( application, ballot.getWorkflowId() );

              description += ", " + BallotsAndMail.createWorkflowShortMessage( contextData, true );

              break;
            } catch( Exception e ) {}
          }

          String action = controller.createInstanceSelectAction( instance.getId() );

          Color color = alternate( g.getY() );

          if( currentInstance != null && instance.equals( currentInstance ) ) {

            color = visualConfig.getSelectedColor();
          }

          createSelectionLine( g, description, action, "InstanceTable", color );

          g = g.newLine();
        }
      }
    }

    view.redisplay();
  }

  /**
   * The parameter g is advanced only locally (button, then label), so the caller must move to the
   * next line itself. No button is added when the action is null.
   */
  private void createSelectionLine( Geometry g, String description, String action, String table, Color color ) {

    ViewComponent c;

    if( action != null ) {
      c = view.addButton( g = g.next(), null, "perform_b1_blue_16.gif", application.getCaption( "Select" ), action, table );

      c.setBackgroundColor( color );
    }

    c = view.addLabel( g = g.next(), description, table );
    c.setBackgroundColor( color );
  }

  public View getView() {

    return view;
  }

  /**
   * Even rows get shaded color 1 and odd rows shaded color 2, so rows at y 1, 2, 3 alternate 2, 1,
   * 2.
   */
  private Color alternate( int y ) {

    return y % 2 == 0 ? visualConfig.getShaded1Color() : visualConfig.getShaded2Color();
  }
}
