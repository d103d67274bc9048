/*
 * Matches change-value events against a mask of six positional elements: datastore, document type,
 * document id, field, old value and new value, indexed 1 to 6 by the constants below. The typed
 * constructors turn conditions or values into strings and hand them to BasicMask. The parsing
 * constructors check afterwards that the event type is CHANGEVALUE and that a non-wildcard
 * new-value element parses as a condition. isApplicable filters a document by datastore, type and
 * id, while isValueApplicable and isElementIncluded test values against conditions parsed again
 * from the stored strings on each call.
 */
package com.cyteto.v20.event.sender;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.EventMask;
import com.cyteto.v20.event.constants.EventType;
import com.cyteto.v20.event.mask.BasicMask;
import com.cyteto.v20.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ChangeValueMask extends BasicMask {

	/**
	 * Element indexes used with get and isWildcard; the order matches the argument order passed to
	 * the superclass constructor.
	 */
	public static final int DATASTORE = 1;
	public static final int DOCUMENTTYPE = 2;
	public static final int DOCUMENTID = 3;
	public static final int FIELD = 4;
	public static final int OLDVALUE = 5;
	public static final int NEWVALUE = 6;
	/**
	 * Cache of the parsed DOCUMENTID element, filled by getDocumentId; documentIdCreated marks
	 * that parsing has been done, so a null id is cached too instead of being read again.
	 */
	private DocumentId documentId;
	private boolean documentIdCreated = false;

	@Deprecated
    public ChangeValueMask( String datastore,
    			  	   	    String documentType,
    						DocumentId documentId,
    						String field,
    						ChangeValueCondition newValue ) throws ParseException {
    	// Delegates with a null old-value condition, so only the new value is given.
    	this(datastore, documentType, documentId, field, null, newValue);
    }

    public ChangeValueMask( String datastore,
    			  	   	    String documentType,
    						DocumentId documentId,
    						String field,
    						ChangeValueCondition oldValue,
    						ChangeValueCondition newValue ) {
    	// newValue is dereferenced unconditionally and must not be null, while a null documentId
    	// or oldValue becomes a null element.
    	super(
    			EventType.CHANGEVALUE,
    			datastore,
    			documentType,
    			documentId == null ? null : documentId.toString(),
    			field,
    			oldValue == null ? null : oldValue.format(),
    			newValue.format() );
    }

    public ChangeValueMask( String datastore,
    			  	   	    String documentType,
    						DocumentId documentId,
    						String field,
    						Value oldValue,
    						Value newValue ) throws ParseException {
    	super(
    			EventType.CHANGEVALUE,
    			datastore,
    			documentType,
    			documentId == null ? null : documentId.toString(),
    			field,
    			oldValue == null ? null : oldValue.stringValue(),
    			newValue.stringValue() );
    }

    public ChangeValueMask(EventMask eventMask) throws ParseException {
		super(eventMask);
		// Runs after the superclass has taken over the mask; a wrong event type surfaces as a
		// RuntimeException, not as a ParseException.
		checkValidity();
	}

    public ChangeValueMask(String eventMask) throws ParseException {
		super(eventMask);
		checkValidity();
    }

    /**
     * Ensures that the content of this mask is valid.
     * @throws ParseException If this is invalid, e.g. an invalid object
     * syntax was used.
     */
	private void checkValidity() throws ParseException {
		// The condition is built only so that its constructor throws ParseException on bad syntax;
		// the object itself is discarded.
		if ( !isWildcard(NEWVALUE ) )
			new ChangeValueCondition(get(NEWVALUE));
		if (getEventType() != EventType.CHANGEVALUE)
			throw new RuntimeException("Event type must be 'CHANGEVALUE'");
	}

	/**
	 * With a wildcard field this returns every field name of the document in index order,
	 * otherwise an immutable single-element list holding the mask's field.
	 */
	public Collection<String> allFields(Document document) {
		if (isWildcard(FIELD)) {
			Collection<String> result = new ArrayList<String>();
			for(int i = 0; i < document.size(); i++) {
				result.add(document.getName(i));
			}
			return result;
		}
		else
			return Collections.singletonList(get(FIELD));
	}

    public boolean isApplicable( Document document ) {
    	Datastore datastore = document.getDatastore();
    	// A document without a datastore is compared as a null name against the mask's datastore
    	// element.
    	String datastoreName = datastore == null ? null : document.getDatastore().getName();
        if ( !isWildcard( DATASTORE ) && !StringUtils.equal( datastoreName, get( DATASTORE ), true, true, false ) )
            return false;
        if ( !isWildcard( DOCUMENTTYPE ) && !StringUtils.equal(document.getType(), get( DOCUMENTTYPE ), true, true, false ) )
            return false;
        // The document id is compared with equalId against the id parsed once by getDocumentId.
        if ( !isWildcard( DOCUMENTID ) && !document.getId().equalId(getDocumentId()))
            return false;
        return true;
    }

    private DocumentId getDocumentId() {
    	if (!documentIdCreated) {
    		String idString = get(DOCUMENTID);
    		if (idString == null)
    			documentId = null;
    		else
    			documentId = new DocumentId(idString);
    		documentIdCreated = true;
    	}
		return documentId;
	}

	public boolean isValueApplicable( Value oldValue, Value value ) {
            return isOldValueApplicable(oldValue) &&
                   isNewValueApplicable(value);
    }

	private boolean isOldValueApplicable(Value oldValue) {
		if (isWildcard(OLDVALUE))
			return true;
		try {
			ChangeValueCondition condition = new ChangeValueCondition(get(OLDVALUE));
			return condition.comply(oldValue);
		}
		catch (ParseException ex) {
			// A stored condition that no longer parses is logged and treated as not matching
			// rather than propagating the exception.
			BsmLogger.logger.error("", ex);
			return false;
		}
	}

	private boolean isNewValueApplicable(Value newValue) {
		if (isWildcard(NEWVALUE))
			return true;
		try {
			ChangeValueCondition condition = new ChangeValueCondition(get(NEWVALUE));
			return condition.comply(newValue);
		}
		catch (ParseException ex) {
			BsmLogger.logger.error("", ex);
			return false;
		}
	}

	/**
	 * For the two value elements the incoming string is wrapped in a Value and tested against the
	 * stored condition; for the others an empty mask element matches anything and otherwise
	 * StringUtils.equal decides.
	 */
	@Override
	protected boolean isElementIncluded(int element, String including) {
		if (element == OLDVALUE)
			return isOldValueApplicable(new Value(including));
		else if (element == NEWVALUE)
			return isNewValueApplicable(new Value(including));
		else {
			if (J.isEmpty( get(element) ))
				return true;

			return StringUtils.equal(including, get(element), true, true, false);
		}
	}

}
