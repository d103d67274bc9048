/*
 * Holds the process-wide cache of document templates, keyed by datastore name and then by document
 * type, together with one TemplateFactory per datastore that fills it. init registers the built-in
 * factories and loads each one at once. reload clears the cache, rebuilds the factory map from the
 * datastore configurations, reloads every factory and then applies configured access rights.
 * Lookups check the application's SessionTemplates first and fall back to this cache. Writes to
 * the cache lock the templates map, and addGlobalTemplate and removeTemplate replace an inner map
 * with a changed copy instead of editing it in place.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManagerConfig;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMasterTemplates;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.action.ActionTemplates;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.connections.TuningTemplates;
import com.cyteto.v20.datastore.util.SortedTemplates;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.flyer.FlyerTemplates;
import com.cyteto.v20.format.block.BlockTemplates;
import com.cyteto.v20.forum.ForumTemplates;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.history.HistoryTemplates;
import com.cyteto.v20.infomarket.persistence.InfoMarketTemplates;
import com.cyteto.v20.likes.LikesTemplates;
import com.cyteto.v20.log.util.LogTemplates;
import com.cyteto.v20.mail.MailerTemplates;
import com.cyteto.v20.report.definition.ReportTemplates;
import com.cyteto.v20.report.export.ReportExportTemplates;
import com.cyteto.v20.userpref.impl.PreferenceTemplates;
import com.cyteto.v20.workflow.ballot.persistence.BallotTemplates;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetTemplates;
import com.cyteto.v20.workflow.osworkflow.persistence.WorkflowTemplates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Templates {
	
	/**
	 * There is one factory per datastore name, and registering a factory for a name that already
	 * has one replaces it.
	 */
	private static Map<String,TemplateFactory> factories = new HashMap<String,TemplateFactory>();
	
	/**
	 * Synchronizing on this map is the lock that guards it, and all the readers and writers below
	 * except reloadFactory and cleanUp take it.
	 */
	private static Map<String,Map<String,DocumentTemplate>> templates = new HashMap<String,Map<String,DocumentTemplate>>();



	public static void reload() {

		synchronized(templates) {

			// Every datastore that has a factory gets a new map below. Templates added through
			// addGlobalTemplate for a datastore with no factory are lost here.
			templates.clear();
			
			loadFactories();

			for(TemplateFactory factory: factories.values()) {
				
				reloadFactory( factory );
				
			}

            updateAccessRights();

		}

	}



    /**
     * The empty map is registered before create runs and is filled afterwards. If two templates
     * share a type, the one that comes later in the collection wins.
     */
    private static void reloadFactory(TemplateFactory factory) {

        Map<String,DocumentTemplate> templatesForDatastore = new HashMap<String,DocumentTemplate>();

        templates.put( factory.getDatastore(), templatesForDatastore );

        Collection<DocumentTemplate> allTemplates = factory.create();

        for ( DocumentTemplate template: allTemplates ) {

            templatesForDatastore.put( template.getType(), template );

        }

    }



    /**
     * Runs only when a server application and an access manager config exist. A null create or
     * general right leaves the template's current setting unchanged.
     */
    private static void updateAccessRights() {

        Application application = Server.getServer();

        if ( application != null ) {

            AccessManagerConfig config = AccessManagerConfig.getInstance( application, true );

            if ( config != null ) {

                for ( Map<String, DocumentTemplate> templates : Templates.templates.values() ) {

                        for ( DocumentTemplate template : templates.values() ) {

                            CreateAccessRights car = config.getCreateAccessRights( template.getDatastore(), template.getType() );

                            GeneralAccessRights gar = config.getGeneralAccessRights( template.getDatastore(), template.getType() );

                            if ( car != null ) {
                                template.setCreateAccessRights( car );
                            }

                            if ( gar != null ) {
                                template.setGeneralAccessRights( gar );
                            }

                        }

                    }
            }

        }

    }



    /**
     * Decision per configured datastore: an existing factory whose isFromFile is false counts as
     * class-based, and an existing template directory counts as file-based. Both give a
     * CombinedTemplateFactory, only a directory gives a new file factory, and only a class factory
     * keeps that factory. With neither, nothing is put, and an entry already in the map stays.
     * Example: a datastore registered by init whose configured directory exists ends up with a
     * combined factory.
     */
    private static void loadFactories() {

		Collection<DatastoreConfiguration> configs = DatastoreConfigs.all();
		
		for ( DatastoreConfiguration config: configs ) {
		
			String datastoreName = config.getName();
			
			String templateDirectory = config.getTemplateDirectory();
			
			File templateDir = null;
			
			if ( J.notNull( templateDirectory ) ) {
			
				templateDir = new File( Fullname.fullname( templateDirectory ) );
			
			}
			
			boolean fromClass = factories.containsKey( datastoreName ) && !factories.get(datastoreName).isFromFile();
			
			boolean fromFile = templateDir != null && templateDir.exists() && templateDir.isDirectory();
			
			if ( fromClass || fromFile ) {
				
				TemplateFactory factory = null;
				
				if ( fromClass && fromFile ) {
				
					TemplateFactory fromFileFactory = new TemplateFactory(datastoreName, templateDir );
					
					TemplateFactory fromClassFactory = factories.get( datastoreName );
					
					factory = new CombinedTemplateFactory( datastoreName, fromClassFactory, fromFileFactory );
				
				}
				
				else if ( fromFile ) {
					
					factory = new TemplateFactory( datastoreName, templateDir );
					
				}
				
				else {
					
					factory = factories.get( datastoreName );
					
				}
				
				factories.put( config.getName(), factory );
			
			}
			
		}

	}



	/**
	 * Loads the factory's templates immediately instead of waiting for the next reload.
	 */
	public static void addFactory( TemplateFactory factory ) {
		
		factories.put( factory.getDatastore(), factory );

        reloadFactory( factory );

    }
	
	
	
	/**
	 * A null application skips the session lookup. The result is null when neither the session nor
	 * the global cache has the type.
	 */
	public static DocumentTemplate getTemplate( Application application, String datastore, 
		String documentType ) {

        if ( application != null ) {

            SessionTemplates sessionTemplates = SessionTemplates.getInstance( application );

            DocumentTemplate template = sessionTemplates.getTemplate( datastore, documentType );

            if ( template != null ) {

                return template;

            }

        }

        return getGlobalTemplate( datastore, documentType );
		
	}

    /**
     * Same lookup order, taking the session store directly; a null store means global only.
     */
    public static DocumentTemplate getTemplate(SessionTemplates sessionTemplates, String datastore,
												String documentType ) {

        if ( sessionTemplates != null ) {
            DocumentTemplate template = sessionTemplates.getTemplate( datastore, documentType );

            if ( template != null ) {
                return template;
            }
        }

        return getGlobalTemplate( datastore, documentType );

    }

    /**
     * Obtains the template from the internal cache. This method should only be used by the server, or if you are sure
     * what you are doing.
     */
	public static DocumentTemplate getGlobalTemplate( String datastore, String documentType )
	{
	    synchronized( templates ) {
            Map<String,DocumentTemplate> container = templates.get( datastore );
            if ( container != null ) {
                return container.get( documentType );
            }
            else {
                return null;
            }
        }
	}

    /**
     * Adds the template to the internal template cache. This method should only be used under circumstances describes in
     * {@link #getGlobalTemplate(String, String)}.
     */
    public static void addGlobalTemplate(String datastoreName, DocumentTemplate documentTemplate)
    {
        synchronized( templates )
        {
            // Copy-on-write: a new map is built from the current one, changed, and then swapped
            // in, so collections already handed out by getGlobalTemplates keep their old contents.
            Map<String,DocumentTemplate> templateContainer = templates.get( datastoreName );
            if ( templateContainer == null ) {
                templateContainer = new HashMap<String,DocumentTemplate>();
            }
            else {
                templateContainer = new HashMap<String,DocumentTemplate>( templateContainer );
            }
            try {
                // When the system property (default "true") evaluates to true through
                // Value.toBoolean and the template is document-based, its document is relinked to
                // the server application. Any exception is logged, and the template is still
                // added.
                if ( Value.toBoolean( System.getProperty( "bsm.templates.unlinkApplication", "true" ) ) &&
						documentTemplate instanceof DocumentBasedTemplate ) {
                    Document templateDocument = ((DocumentBasedTemplate)documentTemplate).getDocument();
                    templateDocument.relink( Server.getServer() );
                }
            }
			catch ( Exception ex ) {
                Server.getServer().log( ex );
            }
            templateContainer.put( documentTemplate.getType(), documentTemplate );
            templates.put( datastoreName, templateContainer );
        }
    }



    public static Collection<String> getDatastoreNames() {
        synchronized ( templates ) {
            // The names are copied under the lock, so a caller can iterate without holding it.
            return new ArrayList<String>( templates.keySet() );
        }
    }


	
	/**
	 * The result holds the global templates first, then the session ones. A type present in both
	 * appears twice.
	 */
	public static Collection<DocumentTemplate> getTemplates( Application application, String datastoreName ) {
        List<DocumentTemplate> templates = new ArrayList<DocumentTemplate>( getGlobalTemplates( datastoreName ) );
        SessionTemplates sessionTemplates = SessionTemplates.getInstance( application );
        templates.addAll( sessionTemplates.getTemplates( datastoreName ) );
		return templates;
	}



    /**
     * Returns the inner map's live values view without copying it. Since add and remove swap the
     * inner map, changes they make later do not reach a collection returned earlier.
     */
    public static Collection<DocumentTemplate> getGlobalTemplates(String datastoreName)
    {
        Map<String,DocumentTemplate> templateContainer = null;
        
        synchronized( templates )
        {
        	templateContainer = templates.get( datastoreName );
        }
        
        if ( templateContainer == null )
        {
            return Collections.emptyList();
        }
        else
        {
            return templateContainer.values();
        }
    }



	/**
	 * Also copy-on-write; nothing happens when the datastore is unknown.
	 */
	public static void removeTemplate( String datastoreName, String documentType ) {

        synchronized( templates ) {

            Map<String,DocumentTemplate> templateContainer = templates.get( datastoreName );

            if ( templateContainer != null ) {

                templateContainer = new HashMap<String,DocumentTemplate>( templateContainer );

                templateContainer.remove( documentType );

                templates.put( datastoreName, templateContainer );

            }

        }

	}



    /**
     * After the session store changes, the application's SortedTemplates is cleared for that
     * datastore.
     */
    public static void addSessionTemplate(Application application, String datastoreName, DocumentTemplate template) {

        SessionTemplates.getInstance( application ).addTemplate( datastoreName, template );

        SortedTemplates.getInstance( application ).clear( datastoreName );

    }



    public static void removeSessionTemplate(Application application, String datastoreName, String documentType) {

        SessionTemplates.getInstance( application ).removeTemplate( datastoreName, documentType );

        SortedTemplates.getInstance( application ).clear( datastoreName );

    }
	


	/**
	 * Only the factory map is cleared first, not the cache. Each addFactory loads its templates at
	 * once, and the InfoMarket factory is added only when ConfigDatastore has Module InfoMarket.
	 */
	public static void init() {

		factories.clear();

		Templates.addFactory( new ActionTemplates() );
		
		Templates.addFactory( new AtticTemplates() );

		Templates.addFactory( new BallotTemplates() );
		
		Templates.addFactory( new BlockTemplates() );

		Templates.addFactory( new FlyerTemplates() );
		
		Templates.addFactory( new ForumTemplates() );
		
		Templates.addFactory( new HistoryTemplates() );

		if ( ConfigDatastore.has( "Module", "InfoMarket" ) ) {
			Templates.addFactory( new InfoMarketTemplates() );
		}
		
		Templates.addFactory( new LikesTemplates() );
		
		Templates.addFactory( new LogTemplates() );

		Templates.addFactory( new MailerTemplates() );

		Templates.addFactory( new PreferenceTemplates() );

		Templates.addFactory( new PropertySetTemplates() );
		
		Templates.addFactory( new ReportExportTemplates() );

		Templates.addFactory( new ReportTemplates() );

        Templates.addFactory( new TicketMasterTemplates() );
		
		Templates.addFactory( new TuningTemplates() );
		
		Templates.addFactory( new WorkflowTemplates() );

	}


    public static void cleanUp() {
        factories.clear();
        templates.clear();
    }
}
