/*
 * Keeps one shared registry of datastore configurations, keyed by each configuration's name. Class
 * loading registers the built-in configurations in both a fixed map and the live map. reload()
 * then rebuilds the live map from the fixed entries, from "Datastore" documents read through
 * ConfigDatastore, and from XML snapshot configurations derived from template directories. Lookups
 * and the rebuild lock the live map, and the readers return copies, so callers cannot see it
 * part-way through a reload.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMasterDatastoreConfiguration;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.action.ActionDatastoreConfiguration;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ConfigDatastoreConfiguration;
import com.cyteto.v20.application.components.SettingsDatastoreConfiguration;
import com.cyteto.v20.application.config.ClientsDatastoreConfiguration;
import com.cyteto.v20.condition.config.ConditionsDatastoreConfiguration;
import com.cyteto.v20.datastore.collections.CollectionsDatastoreConfiguration;
import com.cyteto.v20.datastore.connections.TuningDatastoreConfiguration;
import com.cyteto.v20.datastore.idql.QueriesDatastoreConfiguration;
import com.cyteto.v20.datastore.impl.DocumentBasedDatastoreConfig;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.cache.FiguresDatastoreConfiguration;
import com.cyteto.v20.flyer.FlyerDatastoreConfiguration;
import com.cyteto.v20.format.block.BlocksDatastoreConfiguration;
import com.cyteto.v20.forum.ForumDatastoreConfiguration;
import com.cyteto.v20.history.HistoryDatastoreConfiguration;
import com.cyteto.v20.infomarket.persistence.StandardInfoMarketDatastoreConfiguration;
import com.cyteto.v20.likes.LikesDatastoreConfiguration;
import com.cyteto.v20.mail.MailerDatastoreConfiguration;
import com.cyteto.v20.report.base.ReportDatastoreConfiguration;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastoreConfiguration;
import com.cyteto.v20.sync.SyncDatastoreConfiguration;
import com.cyteto.v20.userpref.facade.UserPrefDatastoreFacadeConfig;
import com.cyteto.v20.userpref.impl.PreferenceDatastoreConfiguration;
import com.cyteto.v20.workflow.ballot.persistence.BallotDatastoreConfiguration;
import com.cyteto.v20.workflow.base.WorkflowConfigDatastoreConfiguration;
import com.cyteto.v20.workflow.eventlog.EventLogDatastoreConfiguration;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetDatastoreConfiguration;
import com.cyteto.v20.workflow.osworkflow.persistence.WorkflowDatastoreConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DatastoreConfigs {

    /**
     * Live map used by every lookup; reload clears and refills it under its own lock, while
     * addFixed writes into it directly.
     */
    private static Map<String, DatastoreConfiguration> configs
        = new HashMap<String, DatastoreConfiguration>();

    /**
     * Built-in entries kept apart so that reload can put them back after clearing the live map.
     */
    private static Map<String, DatastoreConfiguration> fixed
        = new HashMap<String, DatastoreConfiguration>();


    static {

        addFixed( new ActionDatastoreConfiguration() );
        addFixed( new BallotDatastoreConfiguration() );
        addFixed( new BlocksDatastoreConfiguration() );
        addFixed( new ClientsDatastoreConfiguration() );
        addFixed( new CollectionsDatastoreConfiguration() );
        addFixed( new ConditionsDatastoreConfiguration() );
        addFixed( new ConfigDatastoreConfiguration() );
        addFixed( new EventLogDatastoreConfiguration() );
        addFixed( new FiguresDatastoreConfiguration() );
        addFixed( new ForumDatastoreConfiguration() );
        addFixed( new FlyerDatastoreConfiguration() );
        addFixed( new HistoryDatastoreConfiguration() );
        addFixed( new LikesDatastoreConfiguration() );
        addFixed( new MailerDatastoreConfiguration() );
        addFixed( new PreferenceDatastoreConfiguration() );
        addFixed( new PropertySetDatastoreConfiguration() );
        addFixed( new QueriesDatastoreConfiguration() );
        addFixed( new ReportDatastoreConfiguration() );
        addFixed( new ReportDefinitionDatastoreConfiguration() );
        addFixed( new SettingsDatastoreConfiguration() );
        addFixed( new StandardInfoMarketDatastoreConfiguration() );
        addFixed( new SyncDatastoreConfiguration() );

        // Whether this configuration is registered is decided once, when the class initialises.
        if ( TicketMasterDatastoreConfiguration.isActive() ) {
            addFixed( new TicketMasterDatastoreConfiguration() );
        }

        addFixed( new TuningDatastoreConfiguration() );
        addFixed( new WorkflowConfigDatastoreConfiguration() );
        addFixed( new WorkflowDatastoreConfiguration() );

        addFixed( new UserPrefDatastoreFacadeConfig() );

    }


    /**
     * Returns null for an unknown name; before the first reload only the fixed names and no
     * template entries can be found.
     */
    public static DatastoreConfiguration get( String name ) {
        synchronized ( configs ) {
            return configs.get( name );
        }
    }


    /**
     * A second configuration with the same name replaces the first in both maps; being in fixed,
     * it also survives every later reload.
     */
    public static void addFixed( DatastoreConfiguration config ) {
        String name = config.getName();
        fixed.put( name, config );
        configs.put( name, config );
    }


    /**
     * Builds the new entries in local maps first and touches the live map only at the end, so a
     * failure while reading documents leaves earlier lookups working.
     */
    public static void reload() {

        Map<String, DatastoreConfiguration> dynamic
            = new HashMap<String, DatastoreConfiguration>();

        Map<String, DatastoreConfiguration> templates
            = new HashMap<String, DatastoreConfiguration>();

        String documentType = "Datastore";

        for ( String name : ConfigDatastore.findAll( documentType ) ) {
            try {
                Document root = ConfigDatastore.readConfigDocument(
                    documentType, name );
                DatastoreConfiguration newConfig = DocumentBasedDatastoreConfig
                    .create( root );
                // Keyed by the name inside the parsed configuration, not by the document name, so
                // two documents giving the same name leave only the later one.
                dynamic.put( newConfig.getName(), newConfig );
            }
            catch ( Exception ex ) {
                // A document that cannot be read or parsed is logged and skipped; the remaining
                // documents are still loaded.
                BsmLogger.log( ex );
            }
        }

        for ( DatastoreConfiguration config : dynamic.values() ) {
            addTemplatesFor( config, templates );
        }

        // Fixed configurations are scanned after dynamic ones, so if both a dynamic and a fixed
        // "Forum" have template directories, "Forum Templates" ends up pointing at the fixed one's
        // directory.
        for ( DatastoreConfiguration config : fixed.values() ) {
            addTemplatesFor( config, templates );
        }

        synchronized ( configs ) {
            configs.clear();
            // Later putAll calls win on equal names: a dynamic configuration replaces a fixed one
            // of the same name, and a template entry replaces either.
            configs.putAll( fixed );
            configs.putAll( dynamic );
            configs.putAll( templates );
        }
    }


    /**
     * Adds a snapshot configuration for the template directory of config, but only when that
     * directory resolves to an existing directory; otherwise targetMap is unchanged.
     */
    private static void addTemplatesFor( DatastoreConfiguration config,
                                         Map<String,
                                             DatastoreConfiguration> targetMap ) {
        String tdir = config.getTemplateDirectory();
        if ( J.notNull( tdir ) ) {
            // Existence is tested on the resolved full name, while the new configuration below
            // receives the unresolved tdir as its path.
            File t = new File( Fullname.fullname( tdir ) );
            if ( t.exists() && t.isDirectory() ) {
                SnapshotDatastoreConfiguration tconfig
                    = new SnapshotDatastoreConfiguration();
                // For example, a configuration named "Forum" yields a template entry named "Forum
                // Templates".
                tconfig.setName( config.getName() + " Templates" );
                tconfig.setType( DatastoreType.XML );
                tconfig.setPath( tdir );
                // Template datastores are marked not to initialise a client, unlike the interface
                // default of true.
                tconfig.setInitClient( false );
                targetMap.put( tconfig.getName(), tconfig );
            }
        }

    }


    /**
     * Returns a fresh list, so callers may change it without affecting the registry.
     */
    public static Collection<DatastoreConfiguration> all() {
        synchronized ( configs ) {
            return new ArrayList<DatastoreConfiguration>( configs.values() );
        }
    }


    /**
     * Also a copy; the names can be passed to get(), though a later reload may remove them.
     */
    public static Collection<String> getNames() {
        synchronized ( configs ) {
            return new ArrayList<String>( configs.keySet() );
        }
    }

}
