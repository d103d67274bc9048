/*
 * Produces the templates of one datastore, either by reading XML files from a directory or through
 * subclasses such as those Templates.init registers. Templates keeps one factory per datastore and
 * calls create when it loads or reloads that datastore. The iterator and size methods read back
 * through Templates, so they cover the datastore's global templates plus any session templates of
 * the given application.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TemplateFactory
{
    protected String datastoreName;

    private File templateDirectory;

    /**
     * Only the directory constructor sets this flag. Templates.loadFactories treats a factory with
     * false here as class-based and may combine it with a directory factory.
     */
    private boolean isFromFile = false;

    public TemplateFactory( String datastoreName )
    {
        this.datastoreName = datastoreName;
    }

    public TemplateFactory( String datastoreName, File templateDirectory )
    {
        this( datastoreName );
        this.templateDirectory = templateDirectory;
        this.isFromFile = true;
    }

    public void remove( String documentType )
    {
        // This removes the type from the global cache only; session templates of the same type are
        // left alone.
        Templates.removeTemplate( datastoreName, documentType );
    }

    @Override
    public String toString()
    {
        return "Templates for " + datastoreName;
    }

    public Iterator<DocumentTemplate> iterator( Application application )
    {
        return Templates.getTemplates( application, datastoreName ).iterator();
    }

    public int size( Application application )
    {
        return Templates.getTemplates( application, datastoreName ).size();
    }

    public String getDatastore()
    {
        return datastoreName;
    }

    public Collection<DocumentTemplate> create()
    {
        Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
        // A factory built without a directory returns an empty collection.
        if ( templateDirectory != null )
        {
            if ( templateDirectory.exists() )
            {
                for (File templateFile : SaxXMLDatabase.listFiles( templateDirectory, new Query() ) )
                {
                    try
                    {
                        Document template = XmlReader.read( templateFile, "0" );
                        // Example: for datastore Orders, the template document's datastore becomes
                        // "Orders Templates".
                        template.setDatastore( datastoreName + " Templates" );
                        DocumentTemplate tm =
                            new DocumentBasedTemplate( template, datastoreName, true );
                        templates.add( tm );
                    }
                    catch ( Exception ex )
                    {
                        // A file that fails to load is logged and skipped, so the remaining files
                        // are still loaded.
                        BsmLogger.log( "Error loading template " + templateFile, ex );
                    }
                }
            }
            else
            {
                BsmLogger.logger
                    .fatal( "Template directory for datastore " + datastoreName + " does not exist: " + templateDirectory );
            }
        }
        return templates;
    }

    public boolean isFromFile()
    {
        return isFromFile;
    }
}
