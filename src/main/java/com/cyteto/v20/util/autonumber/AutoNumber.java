package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;

/**
 * this class is used to set a new ID for a number field<br>
 * the generateID() method does the actual work<br>
 * it works (relatively) autonomously, does some error handling itself
 * and in some cases logs errors and sets the number to an empty value
 * 
 */

public class AutoNumber {

	
    /**------------------------------------------------------------------------
     * 
     * Variables
     * 
     * ------------------------------------------------------------------------
     */
	
    private Document definitionDocument;
    protected Application application;
    protected NumberFormat numberFormat;
    protected NumberFormat childNumberFormat;
    protected String currentNumberSave;

  
    /**------------------------------------------------------------------------
     * 
     * Static Methods
     * 
     * ------------------------------------------------------------------------
     */
    
    public static void checkFields( Document document ) { 
    	
    	// Adds the defaults AutoCheckExistence=true and FillGaps=false where they are missing, and
    	// saves only if something was added.
    	boolean changes = false;

		if( !document.hasValue( "AutoCheckExistence" )) {
		    changes = true;
		    document.addValue( "AutoCheckExistence", new Value( true ), false );
		}
		if( !document.hasValue( "FillGaps" ) ) {
		    changes = true;
		    document.addValue( "FillGaps", new Value(false), false);
		}

		if( changes ) { 
		    // save without triggering datastore actions

			Datastore datastore = document.getDatastore();
			// Stays true when there is no datastore, so no restore is attempted below.
			boolean actionsOn = true;
			
			if( datastore != null ) {
				actionsOn = datastore.actionsActivated();
				datastore.activateActions( false );
			}
			// Save failures are only logged, so the previous action state is still restored
			// afterwards.
			try {
				document.save( true );
			} catch (Exception ex) {
				document.getApplication().log( ex );
			}
			if( datastore != null ) {
				datastore.activateActions( actionsOn );				
			}
		}   	
    	
    }
    
    
    /**------------------------------------------------------------------------
     * 
     * Constructors
     * 
     * ------------------------------------------------------------------------
     */
       
    
    protected AutoNumber() {
    }

    
    /**
     * parses the number formats of the given definition document and checks
     * that the definition is consistent
     * @param definitionDocument the document containing the definition for the autonumbering
     * @throws FormatException if a format cannot be parsed or the definition is inconsistent
     **/
    public AutoNumber(Document definitionDocument) throws FormatException {
       	
    		this.definitionDocument = definitionDocument;
    		
    		// Runs before any value is read, so the boolean lookups below see the defaults.
    		checkFields( definitionDocument );
    		
			application = definitionDocument.getApplication();
			
			if( definitionDocument.stringValue( "NumberFormat" ) != null && !definitionDocument.stringValue( "NumberFormat" ).equals( "" ) ) {
				numberFormat = Parser.parseNumberFormat(
						definitionDocument.stringValue( "NumberFormat" ),
						application );
			}
			// ChildNumberFormat and ParentField must be set together or left empty together.
			if( definitionDocument.stringValue( "ChildNumberFormat" ) != null
					&& !definitionDocument.stringValue( "ChildNumberFormat" ).equals( "" ) ) {
				if( definitionDocument.stringValue( "ParentField" ) == null ||
					definitionDocument.stringValue( "ParentField" ).equals( "" )) {
					throw new FormatException( "ChildNumberFormat requires ParentField set" );
				}
			    childNumberFormat = Parser.parseNumberFormat(
					definitionDocument.stringValue( "ChildNumberFormat" ),
					application );
			} else { 
				if( definitionDocument.stringValue( "ParentField" ) != null &&
					!definitionDocument.stringValue( "ParentField" ).equals( "" )) {
					throw new FormatException( "ParentField requires ChildNumberFormat set" );
				}
			}
			// UseCurrentNumber needs a NumberFormat that allows saving, because saveID writes
			// CurrentNumber through it.
			if( definitionDocument.booleanValue( "UseCurrentNumber" ) ) {
				if( numberFormat == null || !numberFormat.allowsSaving() ) {
					throw new FormatException( "UseCurrentNumber requires saveable NumberFormat" );
		    	} 
			}
    }
    
    
	/**------------------------------------------------------------------------
	 * 
	 * Public Methods
	 * 
	 * ------------------------------------------------------------------------
	 */

    public void saveID( Document document, String field ) 
    			throws DatastoreException, ApplicationException {

		String parent = definitionDocument.stringValue( "ParentField" );
		// Only top-level numbers advance the counter: there is no ParentField, or the document's
		// parent value is empty.
		if( parent == null || document.getValue( parent ).isNull() ) {

			if( numberFormat == null ) {
				return;
			}
		    if( numberFormat.allowsSaving() && definitionDocument.booleanValue( "UseCurrentNumber" ) ) {
		    	
		    	// nothing to save
		    	if( document.stringValue( field ) == null ) {
		    		return;
		    	}
		    	// don't save if the number differs from the generated one
		    	if( ! document.stringValue( field ).equals( currentNumberSave ) ) {
		    		return;
		    	}

		    	String documentNumber = document.stringValue( field );
		    	String definitionNumber = definitionDocument.stringValue( "CurrentNumber" );

		    	Document linkedDocument = null;
		    	int linkedIndex = -1;

	    		// handle linked cases
	    		if( documentNumber != null && numberFormat.isValid( documentNumber, document ) ) {
	    			// A stored CurrentNumber that is not a valid number is treated as a link; the
	    			// linked value is compared and updated instead.
	    			if( definitionNumber != null && !numberFormat.isValid( definitionNumber, document ) ) {
	    				try {
	    					// attempt followLinks
	    					linkedDocument = document.followLinks( definitionNumber, false, false, false, false );
	    					linkedIndex = document.getLinkedIndex( null, definitionNumber, false, false );
							Value linkedValue = linkedDocument.getValue( linkedIndex );
							definitionNumber = linkedValue.stringValue();
	    				} catch( Exception ex ) {
		    				// link could not be resolved, keep the stored value
	    				}
	    			}
	    			// The counter only moves up. It is written when empty or when the document
	    			// number is higher.
	    			if( definitionNumber == null || numberFormat.isHigherThan( documentNumber, definitionNumber, document ) ) {
	    				if( linkedDocument != null && linkedIndex != -1 ) {
	    					linkedDocument.setValue( linkedIndex, documentNumber );
	    					linkedDocument.saveQuietly();
	    				} else {
	    					definitionDocument.setValue( "CurrentNumber", documentNumber );
	    					definitionDocument.saveQuietly( false );
	    				}
	    			}
		    	}	
		    }
		}

    }
    
	/**
	 * sets a new number in the given field of the document<br>
	 * it uses either the child number format (if the parent field is set
	 * and not empty) or the direct numberFormat.
	 * <br>
	 * If a NullPointerException occurs, the field is set to an empty value
	 * and the exception is handled by the application. If the number is exceeded,
	 * an error caption is set in the field and the exception is rethrown.
	 * 
	 * @param document the document from the datastore (might be view)
	 * @param field    fieldname of current field
	 */

	public void generateID(Document document, String field, boolean generateNext, String lastNumber, boolean increaseAuto) throws NumberExceededException, DatastoreException {

		try {
			String id = null;

			String documentValue = null;

			// the current document value is the base for the next number
			if (generateNext) {
				// Without generateNext and lastNumber, documentValue stays null.
				documentValue = document.stringValue(field);
			}

			// a given last number takes precedence
			if (lastNumber != null) {
				documentValue = lastNumber;
			}

			String current = null;
			if (definitionDocument.booleanValue("UseCurrentNumber")) {
				// Reloads so that a CurrentNumber saved since the last read is used.
				definitionDocument.reload();
				current = definitionDocument.stringValue("CurrentNumber");

				if (current != null) {
					if (!numberFormat.isValid(current, document)) {
						try {
							// attempt followLinks
							Document linkedDocument = document.followLinks( current, false, false, false, false);
							int linkedIndex = document.getLinkedIndex( null, current, false, false);
							Value linkedValue = linkedDocument.getValue(linkedIndex);
							current = linkedValue.stringValue();
						} catch (Exception ex) {
							// link could not be resolved, keep the stored value
						}
					}
				}
			}
			String parent = definitionDocument.stringValue("ParentField");
			boolean autoCheckExistence = definitionDocument.booleanValue("AutoCheckExistence");
			boolean fillGaps = definitionDocument.booleanValue("FillGaps");
			
			// There are three cases: the parent value is set, there is no ParentField, or a
			// ParentField is set but its value is empty.
			if (parent != null && !document.getValue(parent).isNull()) { // child case

				if (childNumberFormat != null) {

					if (increaseAuto) {

						// if increase auto is set the number will be updated
						// no matter if it is valid or not.
						// the current number is not used.

						id = childNumberFormat.getNewNumber(document, field, parent, documentValue, 
								null, autoCheckExistence, increaseAuto, fillGaps);

					} else {

						// Without increaseAuto the main format numbers the base, and the old
						// suffix from the first "." is re-appended: with "12.3" the new number
						// gets ".3". A null documentValue throws here and ends in the
						// NullPointerException handler.
						id = numberFormat.getNewNumber(document,
								field, 
								null, 
								documentValue, 
								current, 
								autoCheckExistence,
								increaseAuto,
								fillGaps );
						
						// keep the child suffix (from the first point on) of the old value

						int index = documentValue.indexOf( "." );
						if( index > -1 ) {
							String childNumber = documentValue.substring( index );
							id += childNumber;
						}
					}

				} else {
					if (numberFormat == null) {
						return;
					}
					id = numberFormat.getNewNumber(document, field, 
										null, 
										documentValue, 
										current,
										autoCheckExistence,
										increaseAuto,
										fillGaps );
				}
			} else if (parent == null) {
				if (numberFormat == null) {
					return;
				}
				id = numberFormat.getNewNumber(document, field, 
									null, 
									documentValue,
									current,
									autoCheckExistence,
									increaseAuto,
									fillGaps );
			} else { // fall back to mother case, does actually only appear when
						// parent field is set but is empty
				if (numberFormat == null) {
					return;
				}
				id = numberFormat.getNewNumber(document, field, parent, 
										documentValue,
										current, 
										autoCheckExistence,
										increaseAuto,
										fillGaps );
			}

			// Remembered so that saveID saves only an unchanged generated number.
			currentNumberSave = id;

			document.setValue(field, new Value(id));
			
		} catch (NullPointerException ex) {
			document.setValue(field, new Value(""));
			application.handleException(ex);
		} catch (NumberExceededException ex) {
			// An error caption is written into the field before rethrowing, so the document shows
			// why numbering failed.
			document.setValue(
					field,
					new Value(
							application
									.getCaption("Error",
											"NumberExceededException: number exceeded or exists already")));
			throw ex;
		}
	}

	/**
	 * Any failure, including a missing numberFormat, is logged and null is returned.
	 */
	public String generateNextID(Document document, String field) {
		String id = null;
		try {

			String parent = definitionDocument.stringValue("ParentField");
			if (childNumberFormat != null && parent != null
					&& !document.getValue(parent).isNull()) {
				id = childNumberFormat.getNextNumber(document, field, parent);
			} else {
				id = numberFormat.getNextNumber(document, field, null);
			}
		} catch (Exception ex) {
			application.log(ex);
		}
		return id;
	}

	/**
	 * Uses the child format when the parent value is set. Returns null, after logging, for an
	 * invalid id, an undecidable comparison or any exception.
	 */
	public String getHigherID( Document document, String id1, String id2 ) {
		
		try {
			NumberFormat format = numberFormat;
			String parent = definitionDocument.stringValue( "ParentField" );
			// child case
			if( childNumberFormat != null && parent != null && !document.getValue( parent ).isNull() ) { 
				format = childNumberFormat;
			}
			boolean valid1 = format.isValid( id1, document );
			boolean valid2 = format.isValid( id2, document );
			if( !valid1 ) {
				application.log( new BsmRuntimeException( Loc.error( "could not find highest number in "+getName()+", first number is invalid "+id1 ) ) );
				return null;
			}
			if( !valid2 ) {
				application.log( new BsmRuntimeException( Loc.error( "could not find highest number in "+getName()+", second number is invalid "+id2 ) ) );
				return null;
			}
			String id = format.getHigher( id1, id2, document );
			if( id != null ) { 
				return id;
			} else { 
				application.log( new BsmRuntimeException( Loc.error( "could not find highest number in "+getName()+": "+id1+" or "+id2 ) ) );
				return null;
			}
		} catch (Exception ex) {
			application.log(ex);
			return null;
		}	
		
	}
	
	/**
	 * the name field is returned
	 * 
	 * @return String
	 */
	public String getName() {
		return definitionDocument.stringValue("Name");
	}
    
}
