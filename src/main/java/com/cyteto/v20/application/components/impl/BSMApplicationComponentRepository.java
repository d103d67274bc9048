/*
 * Lists the component classes that the core offers in the container of each session, beside the
 * lists of BSMServerComponentRepository and BSMClientComponentRepository for the server and client
 * containers. Its context flags, both false, select the marker interface the collected classes are
 * checked against. The same list feeds PicoRepositories, which builds its table of simple class
 * names from this repository together with the server and client ones. Any class added here can
 * therefore be named in a configuration's "Classname" without its package.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.acl.classic.ActionBasedACL;
import com.cyteto.v20.access.acl.gui.AclMenuEntry;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.ApplicationMenu;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.ContextManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.application.impl.ApplicationCounters;
import com.cyteto.v20.application.impl.DefaultMoneyExchange;
import com.cyteto.v20.archive.gui.ArchiveSearchView;
import com.cyteto.v20.background.BackgroundTasksView;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.CurrentTemplates;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.NewDocumentsCreatable;
import com.cyteto.v20.datastore.QueryManagerView;
import com.cyteto.v20.datastore.TempDatastore;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.event2.ActionEventTypes;
import com.cyteto.v20.gui.ClientVisual;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.gui.cgi.CreateFolderInClipboard;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.portal2.PortalTemplates;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.history.TextHistoryManager;
import com.cyteto.v20.importing.ExternalEntityFields;
import com.cyteto.v20.importing.InternalEntityFields;
import com.cyteto.v20.importing.base.BshConfigurations;
import com.cyteto.v20.importing.base.ImporterImpl;
import com.cyteto.v20.importing.base.ProviderContainerImpl;
import com.cyteto.v20.importing.gui.ImportView;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.gui.menu.ProjectDocumentationRootMenuEntry;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.intro.templates.IntroTemplates;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.mail.MailerAction;
import com.cyteto.v20.mail.MailerMenuPlugin;
import com.cyteto.v20.mail.consolidate.MailPlugin;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.userpref.DocumentPreferences;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.facade.UserPrefDatastoreFacade;
import com.cyteto.v20.userpref.facade.UserPrefDatastoreFacadeConfig;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.workflow.CollectedWorkflowMails;
import com.cyteto.v20.workflow.admin.AdminView;
import com.cyteto.v20.workflow.admin.WorkflowAdmin;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.gui.WorkflowMessage;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.application.components.Component;

import java.util.Set;

/**
 * List of available utils and components for each session (application) of the BSM Server.
 */
public class BSMApplicationComponentRepository extends AbstractComponentRepository {

  private static final long serialVersionUID = 1L;

  /**
   * Fills the set handed in by the base repository with every component class offered in the
   * context of a session.
   */
  @Override
  protected void addClasses( Set<Class<? extends Component>> classes ) {
    // The classes go into a set, so listing one twice has no effect. PicoRepositories fills its
    // HashMap from the server, then the client and last this repository. A simple name that occurs
    // both here and in the server repository therefore resolves to the class listed here, because
    // the later put overwrites the earlier one.
    classes.add( AclMenuEntry.class ) ;
    classes.add( ActionBasedACL.class ) ;
    classes.add( PasswordView.class ) ;
    classes.add( ActionManager.class ) ;
    classes.add( ApplicationMenu.class ) ;
    classes.add( ApplicationValues.class ) ;
    classes.add( ContextManager.class ) ;
    // ModuleLoader and CronDaemonRegistry read ConfigDatastore through static calls. Listing it
    // here also places it among the components of each session container, so session components
    // can receive it by type.
    classes.add( ConfigDatastore.class ) ;
    classes.add( ClientsDatastore.class ) ;
    classes.add( ApplicationCounters.class ) ;
    classes.add( DefaultMoneyExchange.class ) ;
    classes.add( ArchiveSearchView.class ) ;
    classes.add( BackgroundTasksView.class ) ;
    classes.add( CollectionManager.class ) ;
    classes.add( CurrentTemplates.class ) ;
    classes.add( DatastoreContainer.class ) ;
    classes.add( NewDocumentsCreatable.class ) ;
    classes.add( QueryManagerView.class ) ;
    classes.add( TempDatastore.class ) ;
    classes.add( IdqlQueryManager.class ) ;
    classes.add( DocumentActionAccessManager.class ) ;
    classes.add( FieldCredentials.class ) ;
    classes.add( ActionEventTypes.class ) ;
    classes.add( ClientVisual.class ) ;
    classes.add( VisualConfig.class ) ;
    classes.add( MenuAccessManager.class ) ;
    classes.add( CreateFolderInClipboard.class ) ;
    classes.add( CurrentlyOpenedEntry.class ) ;
    classes.add( GlobalDataView.class ) ;
    classes.add( PortalTemplates.class ) ;
    classes.add( TemplateManager.class ) ;
    classes.add( VelocityComponent.class ) ;
    classes.add( TextHistoryManager.class ) ;
    classes.add( ExternalEntityFields.class ) ;
    classes.add( InternalEntityFields.class ) ;
    classes.add( BshConfigurations.class ) ;
    classes.add( ImporterImpl.class ) ;
    classes.add( ProviderContainerImpl.class ) ;
    classes.add( ImportView.class ) ;
    classes.add( InfoMarketClient.class ) ;
    classes.add( ProjectDocumentationRootMenuEntry.class ) ;
    classes.add( InfoMarketPersister.class ) ;
    classes.add( LastVisitTracker.class ) ;
    // StandardSearchAction and the other action and view classes are only offered here, so they
    // exist per session and cannot be reached from the server container through this list.
    classes.add( StandardSearchAction.class ) ;
    classes.add( IntroTemplates.class ) ;
    classes.add( Log4JLog.class ) ;
    classes.add( MailerMenuPlugin.class ) ;
    classes.add( MailerAction.class ) ;
    classes.add( MailPlugin.class ) ;
    classes.add( MailMessage.class ) ;
    classes.add( ReportSelectionPersister.class ) ;
    classes.add( ContextParameters.class ) ;
    classes.add( DocumentPreferences.class ) ;
    classes.add( UserPreferences.class ) ;
    classes.add( UserPrefDatastoreFacade.class ) ;
    classes.add( UserPrefDatastoreFacadeConfig.class ) ;
    classes.add( AutoNumbers.class ) ;
    classes.add( CollectedWorkflowMails.class ) ;
    classes.add( AdminView.class ) ;
    classes.add( WorkflowAdmin.class ) ;
    classes.add( BallotManager.class ) ;
    classes.add( BallotManagerView.class ) ;
    classes.add( WorkflowMessage.class ) ;
    classes.add( BsmActionContext.class ) ;
    classes.add( BsmWorkflowUser.class ) ;

    // Puts a module loader into each session container. Its reload, inherited from ModuleLoader,
    // takes the container as an argument and must be called with that session container before the
    // configured modules appear in it. On each call it unregisters and re-registers every module
    // named in the Config datastore. A module whose document sets "Active" to false, or that has
    // no "Classname", stays unregistered after that call.
    classes.add( ApplicationModuleLoader.class ) ;
  }

  /**
   * Neither server nor client context: the classes are checked against ApplicationComponent.
   */
  @Override
  public boolean isServerContext() {
    return false ;
  }

  /**
   * Pairs with the false above. BSMClientComponentRepository returns true for both flags, which
   * makes its classes be checked against ClientComponent instead.
   */
  @Override
  public boolean isClientContext() {
    return false ;
  }

}
