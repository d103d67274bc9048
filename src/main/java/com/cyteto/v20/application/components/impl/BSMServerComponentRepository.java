/*
 * Registers the component classes that make up the server side of the application. It adds one
 * class object per component to the set passed into the inherited addClasses hook. It also reports
 * itself as a server context and not a client context. The set's generic bound means every listed
 * class must implement Component, including names that look like constants or enums, or the code
 * will not compile. Nothing here creates or configures instances; it only names classes, and
 * because the target is a Set, naming a class twice adds nothing.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.RestrictionManager;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AuthenticationMethod;
import com.cyteto.v20.access.authentication.plugins.TicketAuthentication;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketCreator;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMaster;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMasterTemplates;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.access.password.LockedLogins;
import com.cyteto.v20.access.password.LoginAs;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.persistence.DatastoreAccessPersister;
import com.cyteto.v20.action.ActionListenerManager;
import com.cyteto.v20.application.ApplicationConfig;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.DefaultAfterLogin;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.TimeDifferenceSetter;
import com.cyteto.v20.application.action.ActionPersister;
import com.cyteto.v20.application.action.ActionTemplates;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.CronDaemonRegistry;
import com.cyteto.v20.application.health.SystemHealthConfig;
import com.cyteto.v20.application.health.SystemHealthDaemon;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.archive.ArchiveContainerConfig;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.area.constants.EditAction;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.common.CommonEnums;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.common.constants.DurationFormat;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.common.constants.QuickPeriod;
import com.cyteto.v20.common.constants.ScriptingEngine;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ConditionType;
import com.cyteto.v20.condition.config.ConditionConfigRealm;
import com.cyteto.v20.condition.config.ConditionFactory;
import com.cyteto.v20.condition.config.StandardConditionProvider;
import com.cyteto.v20.cron.base.SystemCronJobRegistry;
import com.cyteto.v20.cron.quartz.QuartzCronManager;
import com.cyteto.v20.crypt.impl.FileMasterKey;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.DatastoreFactory;
import com.cyteto.v20.datastore.ExcludeFromSearch;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.util.WordQueryType;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.OperandMode;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.event.dispatch.SingletonEventDispatcher;
import com.cyteto.v20.event.provider.BshRouteProvider;
import com.cyteto.v20.event.provider.MemoryRouteProvider;
import com.cyteto.v20.event.sender.ChangeValueEventManager;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicIdManager;
import com.cyteto.v20.figures.cache.FiguresCacheRealm;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.figures.cache.PersistentFigureCache;
import com.cyteto.v20.figures.config.DefaultFiguresConfig;
import com.cyteto.v20.figures.config.FiguresConfigRealm;
import com.cyteto.v20.figures.service.RecalculateAllFiguresAction;
import com.cyteto.v20.figures.service.RecalculateFiguresAction;
import com.cyteto.v20.flow.FlowManager;
import com.cyteto.v20.flow.base.FlowLog;
import com.cyteto.v20.flow.constants.TapType;
import com.cyteto.v20.flow.constants.TriggerType;
import com.cyteto.v20.flow.outlet.Conflict;
import com.cyteto.v20.flow.provider.BshFlowProvider;
import com.cyteto.v20.flow.tap.TapFactory;
import com.cyteto.v20.flow.trigger.TriggerFactory;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.format.block.BlocksDatastoreConfiguration;
import com.cyteto.v20.gui.cgi.base.WebAppImages;
import com.cyteto.v20.gui.cgi.hypergrid.config.HypergridConfigurationsImpl;
import com.cyteto.v20.gui.cgi.list.config.DefaultListConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedColumnConfigContainer;
import com.cyteto.v20.gui.constants.ToolbarButton;
import com.cyteto.v20.gui.layouts.LayoutManager;
import com.cyteto.v20.gui.portal2.DefaultPortalSettings;
import com.cyteto.v20.gui.util.NiceBackgroundColors;
import com.cyteto.v20.gui.util.NiceForegroundColors;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.infomarket.base.InfoMarketImpl;
import com.cyteto.v20.intro.constants.IntroType;
import com.cyteto.v20.ldap.LdapAuthentication;
import com.cyteto.v20.likes.AllLikes;
import com.cyteto.v20.likes.AsyncLikeDeleter;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.CaptionsConfig;
import com.cyteto.v20.locale.Locales;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.util.LogTemplates;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailerDaemon;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.mail2.persistency.PersistentRecipient;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.Clients;
import com.cyteto.v20.openoffice.OOConnectionType;
import com.cyteto.v20.openoffice.config.DefaultOfficeConfig;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.profiler.SystemTimeProvider;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.SingletonReportContainer;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ReportDesignerAggregations;
import com.cyteto.v20.report.base.ReportDesignerChartData;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.base.ReportFonts;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.ReportTemplates;
import com.cyteto.v20.scripting.bsh.BshClassPool;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.timedaction.impl.TimedActionData;
import com.cyteto.v20.workflow.ActionOnNoVoters;
import com.cyteto.v20.workflow.ActionOnRejection;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.IsWorkflowConfigApplicable;
import com.cyteto.v20.workflow.SingletonVoterResolver;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.persistence.BallotCache;
import com.cyteto.v20.workflow.ballot.persistence.BallotTemplates;
import com.cyteto.v20.workflow.eventlog.EventLog;
import com.cyteto.v20.workflow.osworkflow.SimpleConfiguration;
import com.cyteto.v20.workflow.osworkflow.WorkflowRegistry;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetDatastoreConfiguration;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetTemplates;
import com.cyteto.v20.workflow.osworkflow.persistence.WorkflowTemplates;

import java.util.Set;

/**
 * List of available utils and components for BSM Server.
 */
public class BSMServerComponentRepository extends AbstractComponentRepository {

  /**
   * Fixed serialization version identifier, kept at 1 so serialized forms stay compatible while
   * the class shape is unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The method's only effect is on the passed set. By the Set contract, each add of a class that
   * is already present returns false and leaves the set unchanged, so overlapping registrations
   * are harmless.
   */
  @Override
  protected void addClasses( Set<Class<? extends Component>> classes ) {
    // Logging classes, the constant types from com.cyteto.v20.common.constants, Comparator and
    // ToolbarButton. CurrentYears has no import because it lives in this same package.
    classes.add( BsmLogger.class ) ;
    classes.add( LogTemplates.class ) ;
    classes.add( CurrentYears.class ) ;
    classes.add( DurationFormat.class ) ;
    classes.add( BinaryBooleanOperator.class ) ;
    classes.add( Comparator.class ) ;
    classes.add( TimeInterval.class ) ;
    classes.add( NamedPeriod.class ) ;
    classes.add( QuickPeriod.class ) ;
    classes.add( ScriptingEngine.class ) ;
    classes.add( ToolbarButton.class ) ;

    // Time provider, the multiclient classes, the crypt.impl key and encryption manager, and
    // BsmVersion. BsmVersion is the class whose instance SystemProperties.load reloads after
    // merging configuration into the system properties.
    classes.add( SystemTimeProvider.class ) ;
    classes.add( ClientManager.class ) ;
    classes.add( Clients.class ) ;
    classes.add( FileMasterKey.class ) ;
    classes.add( StandardEncryptionManager.class ) ;
    classes.add( BsmVersion.class ) ;

    // When started, SystemProperties takes the JVM system properties and merges the System/Default
    // and then Visual/Default config documents into them, so it depends on ConfigDatastore being
    // readable at that point.
    classes.add( SystemProperties.class ) ; // uses -Dxxx properties
    classes.add( DefaultSystemConfig.class ) ;
    classes.add( TimeDifferenceSetter.class ) ;
    classes.add( ApplicationConfig.class ) ;
    classes.add( DocumentPoolConfig.class ) ;
    classes.add( DocumentPool.class ) ;
    classes.add( BshClassPool.class ) ;

    // Locale and encoding classes, CommonEnums, the datastore event manager and factory,
    // RealmWorld, and the classes from com.cyteto.v20.likes.
    classes.add( Captions.class ) ;
    classes.add( CaptionsConfig.class ) ;
    classes.add( EncodingManager.class ) ;
    classes.add( Locales.class ) ;
    classes.add( CommonEnums.class ) ;
    classes.add( DatastoreEventManager.class ) ;
    classes.add( DatastoreFactory.class ) ;
    classes.add( WordQueryType.class ) ;
    classes.add( RealmWorld.class ) ;
    classes.add( AllLikes.class ) ;
    classes.add( AsyncLikeDeleter.class ) ;

    // StandardApplicationFactory comes from this package, so it needs no import. It is listed with
    // the relation manager, SymbolicNames and WebAppImages.
    classes.add( StandardApplicationFactory.class ) ;
    classes.add( RelationManager.class ) ;
    classes.add( SymbolicNames.class ) ;
    classes.add( WebAppImages.class ) ;

    // Classes from com.cyteto.v20.access and its constants, persistence and password subpackages.
    classes.add( AccessManager.class ) ;
    classes.add( DatastoreAccessPersister.class ) ;
    classes.add( RestrictionManager.class ) ;
    classes.add( Directories.class ) ;
    classes.add( AccessLevel.class ) ;
    classes.add( PasswordManager.class ) ;
    classes.add( LockedLogins.class ) ;
    classes.add( LoginAs.class ) ;

    // Core classes of com.cyteto.v20.access.authentication. LdapAuthentication from the ldap
    // package is registered separately further down.
    classes.add( AuthenticationMethod.class ) ;
    classes.add( AuthenticationManager.class ) ;
    classes.add( DefaultAfterLogin.class ) ;

    // The ticket plugin classes, all from the authentication plugins package and its ticket
    // subpackage.
    classes.add( TicketAuthentication.class ) ;
    classes.add( TicketCreator.class ) ;
    classes.add( TicketMaster.class ) ;
    classes.add( TicketMasterTemplates.class ) ;

    // Action templates, persister and listener manager, from the application.action and action
    // packages.
    classes.add( ActionTemplates.class ) ;
    classes.add( ActionPersister.class ) ;
    classes.add( ActionListenerManager.class ) ;

    // Layout and portal settings, search exclusion, the server collection manager, and the timed
    // action data and manager.
    classes.add( LayoutManager.class ) ;
    classes.add( DefaultPortalSettings.class ) ;
    classes.add( ExcludeFromSearch.class ) ;
    classes.add( ServerCollectionManager.class ) ;
    classes.add( TimedActionData.class ) ;
    classes.add( TimedActionManager.class ) ;

    // Query manager from the datastore package and the templates from com.cyteto.v20.history.
    classes.add( QueryManager.class ) ;
    classes.add( AtticTemplates.class ) ;

    // Archive configuration and the archive manager container.
    classes.add( ArchiveContainerConfig.class ) ;
    classes.add( ArchiveManagerContainer.class ) ;

    // The Quartz-based cron manager and the two cron registries.
    classes.add( QuartzCronManager.class ) ;
    classes.add( CronDaemonRegistry.class ) ;
    classes.add( SystemCronJobRegistry.class ) ;

    // The JDBC configuration container from the datastore package.
    classes.add( JdbcConfigurationContainer.class ) ;

    // Value formatting and colour classes from document.format and gui.util.
    classes.add( ValueFormatContainer.class ) ;
    classes.add( NiceForegroundColors.class ) ;
    classes.add( NiceBackgroundColors.class ) ;
    classes.add( NiceColorsForDocumentTypes.class ) ;
    classes.add( OperandMode.class ) ;
    classes.add( DocumentTypeValueFormat.class ) ;

    // Classes from com.cyteto.v20.report and its base and definition subpackages.
    classes.add( ReportManager.class ) ;
    classes.add( ReportTemplates.class ) ;
    classes.add( ReportDesignerCollections.class ) ;
    classes.add( ReportDesignerAggregations.class ) ;
    classes.add( ReportDesignerChartData.class ) ;
    classes.add( ReportFonts.class ) ;
    classes.add( PeriodicColumnMode.class ) ;
    classes.add( ShowSums.class ) ;
    classes.add( SingletonReportContainer.class ) ;


    // Datastore configuration from com.cyteto.v20.format.block.
    classes.add( BlocksDatastoreConfiguration.class ) ;

    // List, column and hypergrid configuration, plus ServerModuleLoader, which comes from this
    // package and so has no import.
    classes.add( DefaultListConfig.class ) ;
    classes.add( TemplateBasedColumnConfigContainer.class ) ;
    classes.add( HypergridConfigurationsImpl.class ) ;
    classes.add( ServerModuleLoader.class ) ;

    // Mail classes: mailer, persistent recipient, mailer daemon and mail folder cache.
    classes.add( BsmMailer.class ) ;
    classes.add( PersistentRecipient.class ) ;
    classes.add( MailerDaemon.class ) ;
    classes.add( MailFolderCache.class ) ;

    // The info market implementation.
    classes.add( InfoMarketImpl.class ) ;

    // Workflow classes from com.cyteto.v20.workflow and its ballot, osworkflow and eventlog
    // subpackages. Conflict from flow.outlet and NotificationType from common.constants are also
    // listed within this group.
    classes.add( ActionOnNoVoters.class ) ;
    classes.add( ActionOnRejection.class ) ;
    classes.add( IsWorkflowConfigApplicable.class ) ;
    classes.add( BallotCache.class ) ;
    classes.add( BallotMode.class ) ;
    classes.add( BallotTemplates.class ) ;
    classes.add( UserManager.class ) ;
    classes.add( Conflict.class ) ;
    classes.add( DatastoreBasedWorkflowStore.class ) ;
    classes.add( NotificationType.class ) ;
    classes.add( WorkflowContainer.class ) ;
    classes.add( PropertySetDatastoreConfiguration.class ) ;
    classes.add( PropertySetTemplates.class ) ;
    classes.add( SimpleConfiguration.class ) ;
    classes.add( WorkflowTemplates.class ) ;
    classes.add( WorkflowRegistry.class ) ;
    classes.add( WorkflowConfigRealm.class ) ;
    classes.add( SingletonVoterResolver.class ) ;
    classes.add( EventLog.class ) ;


    // Classes from com.cyteto.v20.flyer2.
    classes.add( FlyerUtils.class ) ;
    classes.add( OfflineIndex.class ) ;

    // IntroType and EditAction.
    classes.add( IntroType.class ) ;
    classes.add( EditAction.class ) ;

    // Classes from com.cyteto.v20.flow and its subpackages.
    classes.add( BshFlowProvider.class ) ;
    classes.add( FlowLog.class ) ;
    classes.add( FlowManager.class ) ;
    classes.add( TapFactory.class ) ;
    classes.add( TapType.class ) ;
    classes.add( TriggerFactory.class ) ;
    classes.add( TriggerType.class ) ;

    // LDAP authentication, kept apart from the other authentication classes.
    classes.add( LdapAuthentication.class ) ;


    // Event dispatcher, value change sender and the two route providers.
    classes.add( SingletonEventDispatcher.class ) ;
    classes.add( ChangeValueEventManager.class ) ;
    classes.add( MemoryRouteProvider.class ) ;
    classes.add( BshRouteProvider.class ) ;

    // Classes from com.cyteto.v20.condition and its config subpackage.
    classes.add( ConditionType.class ) ;
    classes.add( ConditionFactory.class ) ;
    classes.add( ConditionConfigRealm.class ) ;
    classes.add( ConditionManager.class ) ;
    classes.add( StandardConditionProvider.class ) ;

    // Classes from com.cyteto.v20.figures and its base, service, config and cache subpackages.
    classes.add( FigureType.class ) ;
    classes.add( FigureSource.class ) ;
    classes.add( BasicIdManager.class ) ;
    classes.add( RecalculateFiguresAction.class ) ;
    classes.add( RecalculateAllFiguresAction.class ) ;
    classes.add( DefaultFiguresConfig.class ) ;
    classes.add( FiguresCacheRealm.class ) ;
    classes.add( FiguresConfigRealm.class ) ;
    classes.add( MemoryFigureCache.class ) ;
    classes.add( PersistentFigureCache.class ) ;
    classes.add( FiguresManager.class ) ;

    // The openoffice configuration, connection pool and connection type.
    classes.add( DefaultOfficeConfig.class ) ;
    classes.add( OOConnectionPool.class ) ;
    classes.add( OOConnectionType.class ) ;

    // Delegation manager from the access package.
    classes.add( DelegationManager.class ) ;

    // State flow manager.
    classes.add( StateFlowManager.class ) ;

    // System health daemon and its configuration.
    classes.add( SystemHealthDaemon.class ) ;
    classes.add( SystemHealthConfig.class ) ;

  }

  /**
   * Always true, marking this repository's component list as the server-side one.
   */
  @Override
  public boolean isServerContext() {
    return true ;
  }

  /**
   * Always false, the opposite of isServerContext, so this repository never reports itself as
   * client context.
   */
  @Override
  public boolean isClientContext() {
    return false ;
  }

}
