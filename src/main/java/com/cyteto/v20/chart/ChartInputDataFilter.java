/*
 * Builds the source data for a chart in two stages. First, a Filter turns the user's input into a
 * map from document type to collection. Then each Path read from an XML configuration file walks
 * from one of those collections to its target type. Results are merged into the same map in path
 * order, so a later path can start from a collection added by an earlier one. If the configuration
 * fails to load, the error is logged and no paths are kept, so only the Filter's output is
 * returned.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.SimpleNode;
import com.cyteto.v20.util.XMLUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * A filter for chart input data.
 */
public class ChartInputDataFilter {

    protected List<Path> paths;
    protected Filter filter;
    protected Application application;
    /**
     * Created on the first construction and then shared by all instances; namespace awareness is
     * set only at that point.
     */
    private static DocumentBuilderFactory parserFactory;

    public ChartInputDataFilter (Application application, Filter filter,
                                 String configFile) {
        this.paths = new ArrayList<> ();
        this.application = application;
        this.filter = filter;

        if (ChartInputDataFilter.parserFactory == null) {
            ChartInputDataFilter.parserFactory = XMLUtils.createDocumentBuilderFactory ();
            ChartInputDataFilter.parserFactory.setNamespaceAware (true);
        }

        try {
            DocumentBuilder        parser    = ChartInputDataFilter.parserFactory.newDocumentBuilder ();
            InputSource            xmlIn     = new InputSource (new FileReader (new File (configFile)));
            SimpleNode             config    = new SimpleNode (parser.parse (xmlIn));
            // Each child of the Paths element becomes one Path, in index order.
            config = config.get ("Paths");

            for (int i = 0; i < config.size (); i++) {
                this.paths.add (new Path (application, config.get (i)));
            }
        }
        catch (Exception ex) {
            application.log (ex);
        }
    }

    public Map<String, CollectionDocument> getSourceData (Document userData) {
        return getSourceData (userData, true);
    }

    public Map<String, CollectionDocument> getSourceData (Document userData, boolean useAccessControl) {
        // The map returned by the filter is updated in place by the loop and then returned.
        Map<String, CollectionDocument> baseData = this.filter.filter (userData, useAccessControl);

        for (int i = 0; i < pathCount (); i++) {
            CollectionDocument    newData = getDocuments (i, baseData, useAccessControl);
            insertInto (baseData, newData, type (i));
        }

        return baseData;
    }

    protected String type (int index) {
        Path path = getPath (index);
        return path.getTargetType ();
    }

    protected CollectionDocument getDocuments (int index, Map userCollection, boolean useAccessControl) {
        Path path = getPath (index);
        // The path's base type selects its starting collection; if that type is absent, go
        // receives null.
        return path.go ((CollectionDocument)userCollection.get (path.getBaseType ()), useAccessControl);
    }

    protected void insertInto (Map<String, CollectionDocument> baseData, CollectionDocument newData, String type) {
        // A path that produced nothing leaves the map unchanged.
        if (newData == null) { return; }

        CollectionDocument already = baseData.get (type);

        if (already == null) {
            baseData.put (type, newData);
            return;
        }

        // An existing collection for the type is kept and passed to shrinkTo with the new data,
        // not replaced.
        already.shrinkTo (newData);
    }

    protected Path getPath (int index) {
        // An index outside 0 to pathCount() - 1 yields null.
        if ((index < 0) || (index >= pathCount ())) { return null; }

        return this.paths.get (index);
    }

    protected int pathCount () {
        return this.paths.size ();
    }

}
