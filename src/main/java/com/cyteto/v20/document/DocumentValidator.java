/*
 * Checks a document's field values against its template and returns a DocumentValidity that
 * collects field-level and document-wide errors (type 2) and warnings (type 1), or null when
 * nothing was flagged. validate walks the persistent template fields in order and applies
 * mandatory, bound, length, date, back-link and remote-unique checks to each one. It also records
 * which fields take part in combined or single-field uniqueness. After the loop it queries the
 * datastore for other documents that clash on those unique values, then evaluates the document's
 * ValidCondition and WarnCondition, and finally checks the string keys of new documents for
 * reserved characters. getValidity creates the result lazily on the first problem, and compare and
 * checkCondition add to that same result.
 */
package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.autonumber.AutoNumbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DocumentValidator validates a document with respect to its field types, and
 * given field types.
 */
public class DocumentValidator
		implements DocumentValidityTypes {

	/**
	 * Falls back to a template derived from the document itself when none is attached. That
	 * template is named after the document's datastore, or "Default" when the document has none.
	 */
	public DocumentValidity validate(Document document) {
		if (document.getTemplate() == null) {
			return validate(document,
					new DocumentBasedTemplate(document, document.getDatastore() == null ? "Default"
							: document.getDatastore().getName(), false));
		}
		return validate(document, document.getTemplate());
	}

	/**
	 * Returns null if no check flagged anything, so callers must handle null. getValidity uses a
	 * validity type only when it first creates the result, so the first problem found sets that
	 * type.
	 */
	public DocumentValidity validate(Document document, DocumentTemplate template) {
		DocumentValidity validity = null;
		// Fields declaring Unique are grouped by the string form of the property, so fields
		// sharing one value form a combined key that is checked together after the loop.
		Map<String, Set<DocumentField>> uniqueFields = new HashMap<>();
		// Fields declaring FieldUnique, each of which is checked on its own against other
		// documents after the loop.
		Set<DocumentField> uniqueSingleFields = new HashSet<>();
		Application application = document.getApplication();
		ValidationContext context = null;
		// Only web-based applications supply a context, and it can forbid nulls for fields whose
		// template allows them.
		if (application instanceof WebBasedApplication) {
			context = ((WebBasedApplication) application).findValidationContext(
					document);
		}

		// Year bounds for date plausibility can be overridden through system properties. The
		// warning bounds default to 80 and 20, and the wider error bounds default to 150 and 50.
		int warningYearPast = Value.toInt( 
				(System.getProperty( "WarningYearPast", "80" )));
		int warningYearFuture = Value.toInt( 
				(System.getProperty( "WarningYearFuture", "20" )));
		int errorYearPast = Value.toInt( 
				(System.getProperty( "ErrorYearPast", "150" )));
		int errorYearFuture = Value.toInt( 
				(System.getProperty( "ErrorYearFuture", "50" )));

		for (int i = 0; i < document.size(); i++) {
			String fieldName = document.getName(i);
			boolean hasField = template.hasValue(fieldName);
			// The template field is read at the same index i as the document value, so this relies
			// on both listing their fields in the same order.
			boolean isPersistent = hasField && template.getField(i).isPersistent();

			if (!hasField || !isPersistent) {
				// value not defined in template or not persistent,
				// skip any verification
			} else {
				Value value = document.getValue(i);
				DocumentField field = template.getField(i);

				byte type = field.getType();
				// Type 7 collections count as missing when null or empty, so an empty list fails a
				// mandatory check just like an empty string.
				boolean invalidCollection = type == 7 && (value.isNull()
						|| value.collectionValue() == null || value.collectionValue().size() == 0);

				if (invalidCollection || value == null || value.isNull() || value.stringValue() == null
						|| value.stringValue().length() == 0) {

					// A value is required when the field is a key, when the template or the
					// context disallows null, or when the field names a mandatory condition.
					if (field.isKey() || !field.getNullAllowed()
							|| (context != null && !context.getNullAllowed(field.getName()))
							|| field.getMandatoryCondition() != null) {

						String mandatoryCondition = field.getMandatoryCondition();
						// A named mandatory condition alone decides. The field is flagged only
						// when the condition evaluates True, and nothing is flagged if the name
						// does not resolve, even for key fields.
						if (mandatoryCondition != null) {
							Condition condition = application
									.getConditionManager().get(application.getClientId(), mandatoryCondition);
							if (condition != null) {
								EvaluationResult result = condition.evaluate(document, ShowMessage.If.True);

								if (result.getResult() == ConditionResult.Type.True) {
									validity = getValidity(validity, document,
											(byte) 2);
									String message = application.getCaption(
											"System", "NotNull");

									LocalizeableObject reason = result
											.getDescription();
									if (reason != null) {
										// The condition's description is appended as the reason:
										// the NotNull caption, then the Reason caption, a colon
										// and the description.
										message += (" " + application
												.getCaption("System", "Reason")
												+ ": " + reason.toString(application));
									}

									validity.invalidateField(document.getName(i),
											(byte) 2, message);
								}
							}
						} else {
							validity = getValidity(validity, document, (byte) 2);
							validity.invalidateField(document.getName(i),
									(byte) 2, document.getApplication()
											.getCaption("System", "NotNull"));
						}
					}
				}

				// The bound checks run even for empty values, but compare skips null values
				// itself; each failing bound adds its own message.
				validity = compare(document, i, template, "Min",
						(byte) 2, validity);

				validity = compare(document, i, template, "MinExclusive",
						(byte) 3, validity);

				validity = compare(document, i, template, "Max",
						(byte) 4, validity);

				validity = compare(document, i, template, "MaxExclusive",
						(byte) 5, validity);

				// An empty value fails as NotNull unless the field's Null property is true. A
				// non-empty value shorter than the limit fails with the limit in the message: with
				// MinLength 3, "ab" has length 2 and yields the MinLength caption followed by 3.
				Value compare = field.getProperty("MinLength");
				if (compare != null) {
					Value nullValue = field.getProperty("Null", new Value(false));
					int len = 0;
					if (value.stringValue() != null) {
						len = value.stringValue().length();
					}
					if (len == 0) {
						if (!nullValue.booleanValue()) {
							validity = getValidity(validity, document,
									(byte) 2);
						validity.invalidateField(document.getName(i),
									(byte) 2, document.getApplication()
											.getCaption("System", "NotNull"));
					}
					}
					if (len < compare.intValue()) {
						if( len > 0 ) {
							validity = getValidity(validity, document,
									(byte) 2);
						validity.invalidateField(document.getName(i),
									(byte) 2,
									document.getApplication().getCaption(
											"System", "MinLength") + " "
											+ compare.stringValue());
						}
					}
				}

				// MaxLength counts the characters of the string form; a null string counts as
				// length 0 and never fails.
				compare = field.getProperty("MaxLength");
				if (compare != null) {

					int len = 0;
					if (value.stringValue() != null) {
						len = value.stringValue().length();
					}
					if (len > compare.intValue()) {
						validity = getValidity(validity, document,
								(byte) 2);
						validity.invalidateField(document.getName(i),
								(byte) 2, document.getApplication()
										.getCaption("System", "MaxLength") + " "
										+ compare.stringValue());
					}
				}

				// RangeCheck names a second field whose date-time must not be earlier than this
				// one, and the message includes both captions. The check is skipped when the named
				// field is blank, absent or null.
				Value rangeCheck = field.getProperty("RangeCheck");
				if (rangeCheck != null && !value.isNull()) {
					String endDateField = rangeCheck.stringValue();
					if(!endDateField.isEmpty() && document.hasValue( endDateField ) &&
						J.notNull( document.getValue( endDateField ) )) {
						if (value.dateTimeValue().compare(document.dateTimeValue( endDateField )) > 0) {
							validity = getValidity(validity, document,
									(byte) 2);
							validity.invalidateField(document.getName(i),
									(byte) 2, application.getCaption("Validity", 
											"Dates of $0 and $1 of document in wrong order",
											document.getCaption(i),document.getCaption( document.getIndex( endDateField ) )));
						}
					}				
				}

				// An over-long string field (type 0) only produces a warning. For SQL datastores
				// the value is also cut in place to the field size, so size 10 keeps the first 10
				// of 12 characters and validation modifies the document.
				if (type == 0 && field.getSize() != null) {
					if (value.stringValue() != null && value.stringValue().length() > field.getSize().intValue()) {
						validity = getValidity(validity, document,
								(byte) 1);
						validity.invalidateField(document.getName(i),
								(byte) 1, document.getApplication()
										.getCaption("System", "Size") + " "
										+ field.getSize());
						if(document.getDatastore() != null && document.getDatastore() instanceof SQLDatastore) {
							value.setValue( 
								value.stringValue().substring(0, field.getSize().intValue()));
						}
					}
				}

				// Date plausibility is checked unless the document's field sets AllowUnlikelyDate
				// to true; a missing property means the check runs. This reads the document's own
				// field properties, not the template's.
				if(J.isNull(document.getField( document.getName(i)).getProperty( "AllowUnlikelyDate" )) 
					|| (J.notNull( document.getField( document.getName(i)).getProperty( "AllowUnlikelyDate" ) ) &&
							!document.getField( document.getName(i)).getProperty( "AllowUnlikelyDate" ).booleanValue())) {

					// Types 4 and 5 are first checked against the error bounds. Only a date inside
					// those bounds is then tested against the narrower warning bounds, so each
					// date yields at most one message.
					if ((type == 4 || type == 5) && !value.isNull()) { 
						if(!DateUtils.isYearValid(value.dateTimeValue(), errorYearPast, errorYearFuture)) {
							validity = getValidity(validity, document,
									(byte) 2);
							validity.invalidateField(document.getName(i),
									(byte) 2, application.getCaption("System", 
											"Date likely to be incorrect") + " "
											+ value.dateTimeValue().getDateString());							
						} else {
							if(!DateUtils.isYearValid(value.dateTimeValue(), warningYearPast, warningYearFuture)) {
								// give a warning
								validity = getValidity(validity, document,
										(byte) 1);
								validity.invalidateField(document.getName(i),
										(byte) 1, application.getCaption("System", 
												"Date likely to be incorrect") + " "
												+ value.dateTimeValue().getDateString());							
							}
						}
					}
				}

				// Back-link checks run only for non-null type 8 values in documents that are
				// already persistent.
				if (type == 8 && !value.isNull() && document.getChangeState().isPersistent()) {
					// this is a persistent link, check if the document is
					// already in the
					// back link field

					Value backLink = field.getProperty("BackLink");
					if (backLink != null) {
						try {
							// The linked document is loaded here. If it cannot be found or
							// accessed, the catch below skips this check instead of failing
							// validation.
							Document parent = document.followLink(i, false);

							String backLinkFieldName = backLink.stringValue();
							int backLinkFieldIndex = parent
									.getIndex(backLinkFieldName);
							FieldProperties fieldProperties = parent
									.getFieldProperties(backLinkFieldIndex);
							// Only a collection back-link field (type 7) is checked. If it already
							// holds a link to this document nothing happens; otherwise checkAdd
							// tests whether adding the link would be allowed, and any code other
							// than OK becomes an error.
							if (parent.getType(backLinkFieldIndex) == 7) {
								ValueList collection = parent
										.collectionValue(backLinkFieldIndex);

								Value addableValue = Value.create(document
										.createDocumentLink());
								if (!collection.contains(addableValue)) {
									CollectionReturnCode returnCode = DocumentUtils
											.checkAdd(collection, parent,
													backLinkFieldIndex,
													addableValue, 
													false, 
													fieldProperties);
									if (returnCode != CollectionReturnCode.OK) {
										validity = getValidity(validity, document,
												(byte) 2);
										validity.invalidateField(document.getName(i),
												(byte) 2,
												returnCode
														.createMessage(fieldProperties));	
									}
								}
							}
						} catch (DataNotFoundException | AccessException e) {
							// missing or inaccessible link target, skip this check
						}
					}
				}

				// Combined uniqueness is only recorded here; the datastore query for it runs after
				// the loop.
				Value unique = field.getProperty(FieldProperty.Unique);
				if (unique != null && unique.booleanValue()) {
					if (field.isPersistent()) {
						Set<DocumentField> fields = uniqueFields.get(unique.stringValue());
						if (fields == null) {
							fields = new HashSet<>();
							uniqueFields.put(unique.stringValue(), fields);
						}

						fields.add(field);
					} else {
						application.log("Warning: non persistent field '" + field.getName()
								+ "' may not be declared uniqe. "
								+ "Only persistent fields may be declared unique");
					}
				}

				// RemoteUnique is examined only for fields that also set FieldUnique, because its
				// block sits inside this branch.
				Value uniqueSingle = field.getProperty(FieldProperty.FieldUnique);
				if (uniqueSingle != null && uniqueSingle.booleanValue()) {
					if (field.isPersistent()) {
						uniqueSingleFields.add(field);
					} else {
						application.log("Warning: non persistent field '" + field.getName()
								+ "' may not be declared uniqe. "
								+ "Only persistent fields may be declared unique");
					}

					// RemoteUnique lists comma-separated DocumentType.FieldName entries. Each type
					// is queried for documents whose named field equals this value, and the first
					// entry with any hit records a message and ends the scan.
					Value uniqueRemote = field.getProperty("RemoteUnique");
					if (uniqueRemote != null) {
						if (value != null && !value.isNull()) {
							String[] fields = uniqueRemote.stringValue().split(",");
							for (int j = 0; j < fields.length; j++) {
								String[] strings = fields[j].trim().split("\\.");

								if (strings.length == 2) {
									Query query = Query.create(false, strings[0]);
									query.add(Query.exp(strings[1], "=", value));
									DocumentList documents = application.perform(query).toList();
									if (documents.size() > 0) {
										boolean uniqueFieldsInThisDocument = false;
										for (Document doc : documents) {
											// A hit whose keys equal this document's means the
											// value clashes within this same document, so both
											// this field and the remote field name are flagged.
											if (doc.equalKeys(document)) {
												uniqueFieldsInThisDocument = true;
												break;
											}
										}

										boolean uniqueWarning = 
											document.getProperty( field.getName(), "UniqueWarning", new Value( false )).booleanValue();
										// When UniqueWarning is true, the clash becomes a warning
										// instead of an error.
										byte validityType = uniqueWarning ? (byte) 1 : (byte) 2;
										
										if (uniqueFieldsInThisDocument) {
											LocalizedString message = new LocalizedString("Error",
													"There are already other fields in this document with the same unique field value");
											validity = getValidity(validity, document, validityType);
											validity.invalidateField(field.getName(), validityType, message);
											validity.invalidateField(strings[1], validityType, message);
										} else {
											LocalizedString message = new LocalizedString("Error",
													"There are already other documents with the same unique field value");
											validity = getValidity(validity, document, validityType);
											validity.invalidateField(field.getName(), validityType, message);
										}

										break;
									}
								} else {
									application.log(
											"Warning: RemoteUnique property requires " + "DocumentType.FieldName");
								}
							}
						}
					}
				}
			}

			// Wrong-typed values are reported for every document field, including the ones skipped
			// above, and the message names both the expected and the found value type.
			Value wrongTypedValue = document.getWrongTypeValue(fieldName);
			if (wrongTypedValue != null) {
				ValueType expected = ValueType.forLegacy( document.getType(fieldName));
				ValueType found = ValueType.forLegacy( wrongTypedValue.getType());
				
				validity = getValidity(validity, document, (byte) 2);
				validity.invalidateField(document.getName(i),
						(byte) 2, Phrase.wrong(Loc.name("Type"), 
								new LocalizedString( "Value.ValueType", expected.name() ),
								new LocalizedString( "Value.ValueType", found.name() )));				
			}
		}

		// Each unique group needs a datastore. Without one, a warning is logged once per group and
		// that group is skipped.
		for (Set<DocumentField> fields : uniqueFields.values()) {
			if (document.getDatastore() == null) {
				application.log("Warning: cannot check unique fields for " + "documents without a datastore");
			} else {
				Query query = Query.create(false, document.getType());

				// query looking for other documents
				List<QueryExpression> expressions = new ArrayList<QueryExpression>();

				// excluding this document by its key values
				for (int i = 0; i < document.size(); i++) {
					String fieldName = document.getName(i);
					if (template.hasValue(fieldName) && document.isKey(fieldName)) {
						Value value = document.getValue(i);
						DocumentField field = template.getField(i);
						expressions.add(Query.exp(field.getName(), "=", value));
					}
				}
				// The key equalities are wrapped so that the query excludes this document itself.
				// The same construction is repeated for the single unique fields below.
				QueryExpression notKeyExpression = new QueryExpression(true,
						expressions.toArray(new QueryExpression[expressions.size()]), true);

				boolean allUniquesNotNull = true;

				expressions = new ArrayList<QueryExpression>();
				for (DocumentField field : fields) {
					Value fieldValue = document.getValue(field.getName());
					boolean uniqueAlsoForNull = document
							.getProperty(field.getName(), "UniqueAlsoForNull",
									new Value(false))
							.booleanValue();
					
					// A null member skips the whole group unless UniqueAlsoForNull is set. For
					// example, a two-field group with one null value is not checked at all.
					if( !uniqueAlsoForNull && fieldValue.isNull()) {
						allUniquesNotNull = false;
						break;
					}
						
					expressions.add(Query.exp(field.getName(), "=", fieldValue));
				}

				if (allUniquesNotNull) {
					QueryExpression uniqueExpression = new QueryExpression(true,
							expressions.toArray(new QueryExpression[expressions.size()]));

					query.add(notKeyExpression);
					query.add(uniqueExpression);

					// Any match flags every field in the group. For AutoNumber fields the clash is
					// only a warning and a new number is generated through AutoNumbers; if
					// generation throws, the field is flagged as an error and the exception goes
					// to BSM.fatal.
					if (application.perform(query, document.getDatastore()).getDocumentCount() > 0) {
						for (DocumentField field : fields) {
							Value autoNumberProperty = field.getProperty( "AutoNumber" );
							LocalizedString message = new LocalizedString("Error",
									"There are already other documents with the same unique field value");

							if( autoNumberProperty != null ) {
								message.append( " ", new LocalizedString( "Warning", "New auto number was generated" ));
								validity = getValidity(validity, document, (byte) 1);
								validity.invalidateField(field.getName(), (byte) 1, message);								
								
								AutoNumbers autoNumbers = application.getComponentOfType( AutoNumbers.class );
								try {
									autoNumbers.generateNumber( document, autoNumberProperty.stringValue(), field.getName(), true, null );					
								} catch( Exception ex ) {
									validity = getValidity(validity, document, (byte) 2);
									validity.invalidateField(field.getName(), (byte) 2, ex.getMessage() );
									BSM.fatal( ex, ex.getMessage() );
								}								
							} else {
								boolean uniqueWarning = 
										document.getProperty( field.getName(), "UniqueWarning", new Value( false )).booleanValue();
								byte type = uniqueWarning ? (byte) 1 : (byte) 2;

							validity = getValidity(validity, document, type);
							validity.invalidateField(field.getName(), type, message);
							}
						}
					}
				}
			}
		}

		// This warning is logged for documents without a datastore even when no field sets
		// FieldUnique.
		if (document.getDatastore() == null) {
			application.log("Warning: cannot check single unique fields for "
					+ "documents without a datastore");
		} else {
			Query query = Query.create(false, document.getType());
			// query looking for other documents
			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			// excluding this document by its key values
			for (int i = 0; i < document.size(); i++) {
				String fieldName = document.getName(i);
				if (template.hasValue(fieldName) && document.isKey(fieldName)) {
					Value value = document.getValue(i);
					DocumentField df = template.getField(i);
					expressions.add(Query.exp(df.getName(), "=", value));
				}
			}
			QueryExpression notKeyExpression = new QueryExpression(true,
					expressions.toArray(new QueryExpression[expressions.size()]), true);

			expressions = new ArrayList<QueryExpression>();
			for (DocumentField field : uniqueSingleFields) {
				Value fieldValue = document.getValue(field.getName());
				
				// Null values are left out of the query, so a document whose single-unique fields
				// are all null runs no query at all.
				if( !fieldValue.isNull()) {
					expressions.add(Query.exp(field.getName(), "=", fieldValue));
				}
			}
			
			if( expressions.size() > 0 ) {
				// select documents having at least one identical unique field value
				QueryExpression uniqueExpression = new QueryExpression(false,
					expressions.toArray(new QueryExpression[expressions.size()]));

				query.add(notKeyExpression);
				query.add(uniqueExpression);

				CollectionDocument duplicates = application.perform(query, document.getDatastore());
				if (duplicates.getDocumentCount() > 0) {
					// check all duplicate documents
					DocumentValidity docValidity = null;

					// Each duplicate is compared field by field, because the query only shows that
					// some field matched. docValidity collects these results, and a field already
					// at error level is not compared again, so it gets one message even when there
					// are several duplicates.
					for (Document dupDoc : duplicates) {
						for (DocumentField field : uniqueSingleFields) {
							Value fieldValue = document.getValue(field.getName());
							// skip null values and fields already marked invalid
							if (!fieldValue.isNull() && (docValidity == null || docValidity.getValidity(field.getName()) < 2)) {
								// check the field of this document against the
								// field value of the document in the datastore
								if (fieldValue.compareTo((byte) 0, dupDoc.getValue(field.getName()), false)) {
									LocalizedString message = new LocalizedString("Error",
										"There are already other documents with the same unique field value");

									boolean uniqueWarning = document.getProperty( field.getName(), "UniqueWarning",
										new Value(false)).booleanValue();													

									byte type = uniqueWarning ? (byte) 1 : (byte) 2;
									docValidity = getValidity(docValidity, document, type);
									docValidity.invalidateField(field.getName(), type, message);
								}
							}
						}
					}
					// The duplicate findings are merged into the main result, or become the main
					// result when nothing was flagged earlier.
					if (validity == null) {
						validity = docValidity;
					} else {
						validity.add(docValidity);
					}
				}
			}
		}

		// A failing ValidCondition counts as an error and a failing WarnCondition as a warning;
		// both are handled by checkCondition.
		Value validCondition = document.getProperty("ValidCondition");
		if (validCondition != null) {
			validity = checkCondition(document, validity,
					validCondition, (byte) 2);
		}

		Value warnCondition = document.getProperty("WarnCondition");
		if (warnCondition != null) {
			validity = checkCondition(document, validity,
					warnCondition, (byte) 1);
		}

		// Key characters are checked only for documents that are not yet persistent, unless the
		// document allows invalid key characters or its datastore is named Figures.
		boolean checkKeyFieldsForInvalidCharacters = !document.getChangeState().isPersistent() &&
			!Value.toBoolean( document.getProperty( DocumentProperty.AllowInvalidKeyCharacters )) &&
			!"Figures".equals(document.getDatastoreName());

		if( checkKeyFieldsForInvalidCharacters ) {
			List<Integer> keyIndices = document.getKeyIndexes();

			for (Integer index : keyIndices) {
				DocumentField field = document.getField(index.intValue());
				if (field.getType() == 0) {
					String key = document.stringValue(index.intValue());
	
					int size = key == null ? 0 : key.length();
					// The first '!', '^' or '|' found ends the scan, giving one message per key.
					// For example, "A|B" is flagged for '|'.
					for (int i = 0; i < size; i++) {
						char character = key.charAt(i);
						if ("!^|".indexOf(character) > -1) {
							LocalizedString comment = Loc.error("Key field contains invalid character: '$0'.", character);
							validity = getValidity(validity, document, (byte) 2);
							validity.invalidateField(field.getName(), (byte) 2, comment);
							break;
						}
					}
				}
			}
		}
		return validity;
	}

	/**
	 * Resolves the named condition and, if it does not evaluate to True, flags each involved field
	 * that the document has with the condition's text for that field. When no involved field could
	 * be flagged, a document-level entry carrying the condition's description is added instead. An
	 * unknown condition name leaves the result unchanged.
	 */
	private DocumentValidity checkCondition(Document document, DocumentValidity validity,
			Value conditionName, byte
	invalid) {
		Application application = document.getApplication();
		Condition condition = application.getConditionManager().get(application.getClientId(),
				conditionName.stringValue());
		if (condition != null) {
			EvaluationResult result = condition.evaluate(document, ShowMessage.If.NotTrue);

			if (result.getResult() != ConditionResult.Type.True) {
				validity = getValidity(validity, document, invalid);

				Map<String, LocalizeableObject> fieldsInvolved = result.getFieldsInvolved();
				int validitiesSent = 0;

				LocalizeableObject description = result.getDescription();
				if (description == null) {
					description = result.getDescription();
				}
				if (fieldsInvolved != null) {
					for (Map.Entry<String, LocalizeableObject> entry : fieldsInvolved.entrySet()) {
						String field = entry.getKey();
						if (document.hasValue(field)) {
							LocalizedString fieldMessage = new LocalizedString("Condition",
									"Condition reads");
							fieldMessage.append(": ", entry.getValue());
							validity.invalidateField(field, invalid, fieldMessage);
							validitiesSent++;
						}
					}
				}

				if (validitiesSent == 0) {
					validity.add(new DocumentValidity(
							document,
							invalid,
							null));

					validity.invalidateDocument(invalid, description);
				}
			}
		}
		return validity;
	}

	/**
	 * Creates the result on first use with the given type and otherwise returns the existing one
	 * unchanged, so later calls cannot change its type.
	 */
	private DocumentValidity getValidity(DocumentValidity validity, Document document,
			byte validityType) {
		if (validity == null) {
			validity = new DocumentValidity(document, validityType, null);
		}
		return validity;
	}

	/**
	 * Applies one bound property by passing the comparator code on to Value.compareTo. A null
	 * value or an absent property leaves the result untouched. The message is the caption named
	 * after the property, followed by the bound's text.
	 */
	private DocumentValidity compare(Document document, int index, DocumentTemplate template,
			String comparatorProperty, byte comparator, DocumentValidity validity) {
		Value value = document.getValue(index);
		Value compare = template.getField(index).getProperty(comparatorProperty);

		if (compare != null && !value.isNull()) {
			// The bound is converted to the value's type so that both sides are compared as the
			// same type.
			compare.convertTo(value.getType());

			if (value.compareTo(comparator, compare)) {
				validity = getValidity(validity, document, (byte) 2);
				validity.invalidateField(
						document.getName(index),
						(byte) 2,
						document.getApplication().getCaption("System", comparatorProperty) + " "
								+ compare.stringValue());
			}
		}
		return validity;
	}
}
