package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an evaluation of expressions and queries sees beyond the stored data: documents whose
 * current, possibly unsaved state is used instead of the stored one, the client on whose behalf
 * it runs, and the currency that money values are converted to.
 */
public class EvaluationContext {

    private Application application;

    private String clientId;

    /**
     * The documents of the context by their links, in the order they were added.
     */
    private Map<DocumentLink, Document> documents = new LinkedHashMap<DocumentLink, Document>();

    private String targetCurrency;

    private DateTime currencyConversionDate;

    private String currencyConversionDateSource;


    public EvaluationContext() {
    }


    public EvaluationContext( Application application, String clientId ) {
        this.application = application;
        this.clientId = clientId;
    }


    public Application getApplication() {
        return application;
    }


    public String getClientId() {
        return clientId;
    }


    /**
     * A document with the link of one added before replaces it, unless the emergency flag
     * replaceDocumentsInEvaluationContext is off.
     */
    public void addDocument( Document document ) {
        DocumentLink link = document.createDocumentLink();
        if ( EmergencyFlags.replaceDocumentsInEvaluationContext || ! documents.containsKey( link ) ) {
            documents.put( link, document );
        }
    }


    public boolean hasDocument( DocumentLink link ) {
        return documents.containsKey( link );
    }


    public Document getDocument( DocumentLink link ) {
        return documents.get( link );
    }


    /**
     * The documents of the context of the given type; null if there are none.
     */
    public Collection<Document> getLinkedDocuments( String documentType ) {
        Collection<Document> result = null;
        for ( Document document : documents.values() ) {
            if ( documentType.equals( document.getType() ) ) {
                if ( result == null ) {
                    result = new ArrayList<Document>();
                }
                result.add( document );
            }
        }
        return result;
    }


    /**
     * @param targetCurrency the currency money values are converted to; null for no conversion
     * @param conversionDate the date of the exchange rate
     * @param conversionDateSource a date field of the converted document, whose value is used as
     *        date instead when it is set
     */
    public void setCurrency( String targetCurrency, DateTime conversionDate, String conversionDateSource ) {
        this.targetCurrency = targetCurrency;
        this.currencyConversionDate = conversionDate;
        this.currencyConversionDateSource = conversionDateSource;
    }


    public String getTargetCurrency() {
        return targetCurrency;
    }


    public DateTime getCurrencyConversionDate() {
        return currencyConversionDate;
    }


    public String getCurrencyConversionDateSource() {
        return currencyConversionDateSource;
    }

}
