package com.cyteto.v20.chart;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.PaperSize;

import java.util.Date;

/**
 * Parameters for a chart.
 */
public interface ChartParameters {

    /**
     * Each parameter set has a name that can be used to access it.
     *
     * @return The name.
     */
    String getName ();

    /**
     * Returns the chart action, i.e. the name of the action which is performed in order to do the
     * real work and return a chart result object.
     *
     * @return The chart action.
     */
    String getChartAction ();

    /**
     * Set the chart action to be performed.
     *
     * @param chartAction The chart action.
     * @see #getChartAction
     */
    void setChartAction (String chartAction);

    /**
     * Add a document that will be used as base for data extraction.
     *
     * @param document The document being added.
     */
    void addInput (Document document);

    /**
     * Add some documents that will be used as base for data extraction.
     *
     * @param inputs The input documents.
     */
    void addInputs (CollectionDocument inputs);

    /**
     * Return the input documents.
     *
     * @return The input document collection.
     */
    CollectionDocument getInputs ();

    /**
     * Set the input collection.
     *
     * @param inputs The new inputs.
     */
    void setInputs (CollectionDocument inputs);

    /**
     * Set a parameter value for a parameter name.
     *
     * @param parameterName The parameter's name.
     * @param value         The parameter value.
     */
    void set (String parameterName, Value value);

    /**
     * Unlike set, no rule is stated here for a name that already has a value; check the
     * implementation before relying on replace or append.
     */
    void add (String name, Value value);

    /**
     * Tells whether a value exists for the name, so a missing parameter can be told apart before
     * calling get.
     */
    boolean has (String name);

    /**
     * Return the parameter for the parameter name.
     *
     * @param parameterName The parameter's name.
     * @return The parameter.
     */
    Value get (String parameterName);

    /**
     * Return the document containing the parameters.
     *
     * @return The document.
     */
    Document getDocument ();

    /**
     * Return the caption for this charting.
     *
     * @return The caption.
     */
    String getCaption ();

    /**
     * Return the description for this chart parameter set.
     *
     * @return The description.
     */
    String getDescription ();

    /**
     * Return the value format to apply.
     *
     * @return The default value format.
     */
    byte getDisplayFormat ();

    /**
     * Validate the user input.
     *
     * @return A validation result.
     */
    DocumentValidity validate ();

    /**
     * Reload the input documents.
     *
     * @throws DatastoreException If a problem occurs on reload.
     */
    void reloadInputs () throws DatastoreException;

    /**
     * Return the document type for the documents to be selected.
     *
     * @return The document type.
     */
    String getDocumentType ();

    /**
     * Get additional settings for the result.
     *
     * @return The additional setting.
     */
    String getReportSelection ();

    /**
     * Counterpart of getReportSelection.
     */
    void setReportSelection (String reportSelection);

    /**
     * Start and end of the charted period; no getters are declared here, so implementations keep
     * and read these themselves.
     */
    public void setStart (Date start);
    public void setEnd (Date end);

    /**
     * Return the landscape mode.
     *
     * @return The landscape mode.
     */
    public boolean getLandscapeMode ();

    /**
     * Return the paper size.
     *
     * @return The paper size.
     */
    public PaperSize getPaperSize ();
    
}
