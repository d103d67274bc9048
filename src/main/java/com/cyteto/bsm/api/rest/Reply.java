/*
 * Carries the outcome of a REST call and renders it three ways: createJSON builds a JSON object,
 * createXml builds one Reply element, and createXsd builds the matching schema. Status, messages
 * and application codes come from constructors or setters. Entries go through add, which stores at
 * most maxEntryCount of them while totalEntryCount counts every call. Entry sections appear in the
 * output only when an entry class was given, and the MetaInfo section only when the object is a
 * MetaReply. The exception constructor maps the root cause to a status code and fills the message
 * and, if enabled, the stack trace.
 */
package com.cyteto.bsm.api.rest;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.CanCreateXML;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.rest.restlet.JsonRepresentation;
import com.cyteto.v20.rest.restlet.XmlRepresentation;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;
import com.cyteto.v20.util.xsd.ComplexKind;
import com.cyteto.v20.util.xsd.ComplexType;
import com.cyteto.v20.util.xsd.SimpleType;
import com.cyteto.v20.util.xsd.Xsd;
import com.cyteto.v20.util.xsd.XsdElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents a reply of a REST call.
 */
public class Reply<T> implements CanCreateJSON, CanCreateXML, Iterable<T> {

	/**
	 * Rendered first in both JSON and XML; every constructor assigns it, the entry-list
	 * constructor to OK.
	 */
	@FieldName("StatusCode")
	private StatusCode statusCode = StatusCode.OK;

	@FieldName("Message")
	private String message;

	/**
	 * Extra detail text; the exception constructor fills it with the stack trace, or with an empty
	 * string when traces are switched off. JSON writes it whenever it is non-null.
	 */
	private String longMessage;

	/**
	 * Appended in call order by addApplicationCode; the copy constructor starts with this fresh
	 * empty list rather than the original's codes.
	 */
	@FieldName("ApplicationCodes")
	private List<String> applicationCodes = new ArrayList<String>();

	/**
	 * Stored entries, which can be fewer than totalEntryCount when a cap is set. Iteration, size,
	 * get and both renderings use only this list.
	 */
	private List<T> list = new ArrayList<T>();
	/**
	 * When null, createJSON and createXml omit the counts and Entries, and downstream createXsd
	 * defines no EntryType; non-downstream createXsd reads it through createEntryType, so it must
	 * be set there.
	 */
	private Class<?> entryClass;
	/**
	 * Base for the XML schemaLocation; while null, createXml writes no schema location.
	 */
	private String schemaBaseUrl;

	/**
	 * Counts every add call, including entries dropped by the cap: with a cap of 2 and three adds,
	 * list holds 2 and this is 3.
	 */
	private int totalEntryCount = 0;
	/**
	 * -1 means no cap; 0 keeps the list empty while totalEntryCount still grows.
	 */
	private int maxEntryCount = -1;

	/**
	 * Starts an OK reply with no message; a null cap becomes -1, so every entry is stored.
	 */
	public Reply(Class<?> entryClass, Integer maxEntryCount) {
		this(StatusCode.OK, null, null);
		this.entryClass = entryClass;
		this.maxEntryCount = maxEntryCount == null ? -1 : maxEntryCount;
	}

	public Reply(StatusCode statusCode, String message) {
		this(statusCode, message, null);
	}

	/**
	 * Leaves entryClass null, so replies built only this way render no entry section.
	 */
	public Reply(StatusCode statusCode, String message, String longMessage) {
		this.statusCode = statusCode;
		this.message = message;
		this.longMessage = longMessage;
	}

	/**
	 * Copies status, both messages, entries, total and entry class. The entries go into a new list
	 * so adding to either reply leaves the other untouched. The copy has no cap, since
	 * maxEntryCount keeps its default of -1.
	 */
	@SuppressWarnings("unchecked")
	public Reply(Reply<?> original) {
		this(original.statusCode, original.message, original.longMessage);
		this.list = new ArrayList<T>((List<T>) original.list);
		this.totalEntryCount = original.totalEntryCount;
		this.entryClass = original.entryClass;
	}

	public Reply(Exception ex, Translator translator) {

		// Classification uses the innermost cause, so a JSONException wrapped in other exceptions
		// still yields JSON_ERROR.
		Throwable rootCause = ExceptionUtils.getRootCause(ex);

		if (rootCause instanceof JSONException) {
			statusCode = StatusCode.JSON_ERROR;
		} else if (rootCause instanceof SAXException) {
			statusCode = StatusCode.XML_ERROR;
		} else if (rootCause instanceof RestException) {
			RestException exception = (RestException) rootCause;
			statusCode = exception.getStatusCode();
			// Swapping in the RestException makes the message and stack trace come from it rather
			// than from its wrapper.
			ex = exception;
		} else {
			statusCode = StatusCode.SYSTEM_ERROR;
		}

		message = getMessage(ex, translator);
		longMessage = getStackTrace(ex);

	}

	/**
	 * Get exception message.
	 */
	private static String getMessage(Exception ex, Translator translator) {
		if (translator != null && ex instanceof BsmExceptions) {
			return ((BsmExceptions) ex).toString(translator);
		} else {
			return ex.getMessage();
		}
	}

	/**
	 * Controlled by the bsm.rest.stackTraces property, read with a default of true; when off, the
	 * empty string still keeps longMessage non-null.
	 */
	private static String getStackTrace(Exception ex) {
		if (BSM.getProperty("bsm.rest.stackTraces", true)) {
			return ExceptionUtils.getStackTrace(ex);
		} else {
			return "";
		}
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	/**
	 * isOk, isWarning and isError follow the new code at once, since they read this field.
	 */
	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns the live list, so codes added through it also reach the output.
	 */
	public List<String> getApplicationCodes() {
		return applicationCodes;
	}

	/**
	 * Duplicates are kept; each call adds one more code.
	 */
	public void addApplicationCode(String applicationCode) {
		this.applicationCodes.add(applicationCode);
	}

	public boolean isOk() {
		return statusCode.isOk();
	}

	public boolean isWarning() {
		return statusCode.isWarning();
	}

	public boolean isError() {
		return statusCode.isError();
	}

	@Override
	public JSONEntity createJSON() {

		JSONObject json = new JSONObject();

		try {
			json.put("StatusCode", statusCode.createJSON());
			if (J.notEmpty(applicationCodes)) {
				JSONArray codes = new JSONArray();
				json.put("ApplicationCodes", codes);
				for (String applicationCode : applicationCodes) {
					// Putting at index length() appends, so codes keep their list order.
					codes.put(codes.length(), applicationCode);
				}
			}
			json.put("Message", message);

			if (longMessage != null) {
				json.put("LongMessage", longMessage);
			}

			// TotalEntryCount can exceed EntryCount when the cap dropped entries, for example 3
			// against 2.
			if (entryClass != null) {
				json.put("TotalEntryCount", totalEntryCount);
				json.put("EntryCount", list.size());
				json.put("Entries", JsonRepresentation.createJson(list));
			}

			if (J.notNull(localizedValues)) {
				JSONObject localized = new JSONObject();
				json.put("LocalizedValues", localized);
				for (Map.Entry<String, String> e : localizedValues.entrySet()) {
					localized.put(e.getKey(), e.getValue());
				}
			}

			// The meta fields live in this class but are emitted only for MetaReply instances;
			// null Boolean and Integer values are handed to put as they are, whereas the XML path
			// skips them.
			if (this instanceof MetaReply) {
				JSONObject metaInfo = new JSONObject();
				json.put("MetaInfo", metaInfo);
				if (type != null) {
					metaInfo.put("Type", type.name());
				}

				metaInfo.put("Caption", caption);
				metaInfo.put("AccessLevel", accessLevel);
				metaInfo.put("Readable", readable);
				metaInfo.put("Writeable", writeable);
				metaInfo.put("Creatable", creatable);
				metaInfo.put("MaxLength", maxLength);

				if (J.notEmpty(availableValues)) {
					JSONObject available = new JSONObject();
					metaInfo.put("AvailableValues", available);
					for (Map.Entry<String, String> e : availableValues.entrySet()) {
						available.put(e.getKey(), e.getValue());
					}
				}

				// Each outer key becomes an object holding that field's own name-value pairs, for
				// example {"Name":{"hidden":"true"}}.
				if (J.notEmpty(fieldProperties)) {
					JSONObject properties = new JSONObject();
					metaInfo.put("FieldProperties", properties);
					for (Map.Entry<String, Map<String, String>> e : fieldProperties.entrySet()) {
						JSONObject individualProperties = new JSONObject();
						properties.put(e.getKey(), individualProperties);
						for (Map.Entry<String, String> e2 : e.getValue().entrySet()) {
							individualProperties.put(e2.getKey(), e2.getValue());
						}
					}
				}


				if (J.notEmpty(fields)) {
					JSONArray availableFields = new JSONArray();
					metaInfo.put("Fields", availableFields);
					for (String field : fields) {
						availableFields.put(availableFields.length(), field);
					}
				}

				if (J.notEmpty(extraFields)) {
					JSONArray bsmExtraFields1 = new JSONArray();
					metaInfo.put("BsmExtraFields", bsmExtraFields1);
					for (String field : extraFields) {
						bsmExtraFields1.put(bsmExtraFields1.length(), field);
					}
				}
			}
			return json;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Collection<Element> createXml(Document document) {

		try {

			Xml xml = new Xml(document);
			XmlNode reply = xml.create("Reply");
			if (schemaBaseUrl != null) { // if no entity class provided always create noentity schema
				// Each entry class gets its own schema, named by its class name under the base
				// URL.
				if (entryClass != null) {
					reply.setSchemaLocation(Html.url(schemaBaseUrl, entryClass.getName()));
				}
				else {
					reply.setSchemaLocation(Html.url(schemaBaseUrl, "noentity"));
				}
			}
			// The status code supplies its own elements, which are added directly under Reply.
			reply.addAll(statusCode.createXml(document));

			if (J.notEmpty(applicationCodes)) {
				XmlNode codes = reply.add("ApplicationCodes");
				for (String applicationCode : applicationCodes) {
					codes.addSimple("ApplicationCode", applicationCode);
				}
			}

			if (J.notEmpty(message)) {
				reply.addSimple("Message", message);
			}

			if (J.notEmpty(longMessage)) {
				reply.addSimple("LongMessage", longMessage);
			}

			if (J.notEmpty(localizedValues)) {
				XmlNode localized = reply.add("LocalizedValues");
				for (Map.Entry<String, String> e : localizedValues.entrySet()) {
					XmlNode localizedValue = localized.add("LocalizedValue");
					localizedValue.setAttribute("Name", e.getKey());
					localizedValue.setText(e.getValue());
				}
			}

			if (this instanceof  MetaReply) {

				XmlNode metaInfo = reply.add("MetaInfo");
				if (type != null) {
					metaInfo.addSimple("Type", type.name());
				}

				metaInfo.addSimple("Caption", caption);

				// Unlike JSON, null flags and numbers are left out here rather than written.
				if (readable != null) {
				    metaInfo.addSimple("Readable", "" + readable);
				}
				if (writeable != null) {
				    metaInfo.addSimple("Writeable", "" + writeable);
				}
				if (creatable != null) {
				    metaInfo.addSimple("Creatable", "" + creatable);
				}
				if (accessLevel != null) {
				    metaInfo.addSimple("AccessLevel", "" + accessLevel);
				}
				if (maxLength != null) {
				    metaInfo.addSimple("MaxLength", "" + maxLength);
				}
				// Only a null check decides here, so an empty map still yields an empty
				// AvailableValues element.
				if (availableValues != null) {
					XmlNode availableValuesNode = metaInfo.add("AvailableValues");
					for (Map.Entry<String, String> e : availableValues.entrySet()) {
						XmlNode localizedValue = availableValuesNode.add("AvailableValue");
						localizedValue.setAttribute("Name", e.getKey());
						localizedValue.setText(e.getValue());
					}
				}

				if (J.notEmpty(fields)) {
					XmlNode fieldsNode = metaInfo.add("Fields");
					for (String field : fields) {
						XmlNode fieldNode = fieldsNode.add("Field");
						fieldNode.setText(field);
					}
				}

				if (J.notEmpty(extraFields)) {
					XmlNode extraFieldsNode = metaInfo.add("BsmExtraFields");
					for (String field : extraFields) {
						XmlNode fieldNode = extraFieldsNode.add("Field");
						fieldNode.setText(field);
					}
				}
			}


			// In XML the entry counts and entries come after MetaInfo, whereas JSON writes them
			// before it.
			int total = getTotalEntryCount();
			if (entryClass != null) {
				reply.addSimple("EntryCount", "" + list.size());
				reply.addSimple("TotalEntryCount", "" + total);
				XmlNode entries = reply.add("Entries");
				entries.addAll(XmlRepresentation.createXml(xml, list));
			}
			return Collections.singleton(reply.getElement());
		} catch (Exception ex) {
			try {
				// The fallback reply has no translator, so its message is untranslated, and no
				// entry class, so it has no entry section.
				return new Reply<T>(ex, null).createXml(document);
			} catch (Exception ex2) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * ok and unsupported build replies without an entry class; notFound and accessDenied below
	 * return an EntityReply whose message is a phrase, localized in the translator variants.
	 */
	public static <T> Reply<T> ok(String message) {
		return new Reply<T>(StatusCode.OK, message);
	}

	public static <T> Reply<T> unsupported() {
		return new Reply<T>(StatusCode.UNSUPPORTED, null);
	}

	public static <T> EntityReply<T> notFound(String what) {
		return new EntityReply<T>(StatusCode.DATA_NOT_FOUND, Phrase.notFound(what).toString());
	}

	public static <T> EntityReply<T> notFound(String what, Translator translator) {
		return new EntityReply<T>(StatusCode.DATA_NOT_FOUND, Phrase.notFound(what).toString(translator));
	}

	public static <T> EntityReply<T> accessDenied(String toWhat) {
		return new EntityReply<T>(StatusCode.ACCESS_DENIED, Phrase.noAccessTo(toWhat).toString());
	}

	public static <T> EntityReply<T> accessDenied(String toWhat, Translator translator) {
		return new EntityReply<T>(StatusCode.ACCESS_DENIED, Phrase.noAccessTo(toWhat).toString(translator));
	}

	public void setLongMessage(String longMessage) {
		this.longMessage = longMessage;
	}

	public String getLongMessage() {
		return longMessage;
	}

	/**
	 * Walks only stored entries, not the dropped ones counted in totalEntryCount.
	 */
	@Override
	public Iterator<T> iterator() {
		return list.iterator();
	}

	@ApiNote("Iterator which returns alle entities found")
	public Iterator<T> getIterator() {
		return iterator();
	}

	/**
	 * Counts stored entries; getTotalEntryCount counts every add.
	 */
	public int size() {
		return list.size();
	}

	@ApiNote("Number of entries in reply")
	public int getSize() {
		return size();
	}

	@ApiNote("Total number of entries")
	public int getTotalEntryCount() {
		return totalEntryCount;
	}

	/**
	 * Valid indexes run from 0 to size()-1 of the stored list.
	 */
	public T get(int index) {
		return list.get(index);
	}

	/**
	 * The cap is checked before storing, but the total always grows. With maxEntryCount 2, adding
	 * a, b and c stores a and b and leaves totalEntryCount at 3.
	 */
	public void add(T entry) {
		if (maxEntryCount == -1 || list.size() < maxEntryCount) {
			list.add(entry);
		}
		totalEntryCount++;
	}

	/**
	 * Each entry passes through add, so the cap and total apply one entry at a time.
	 */
	public void addAll(Iterable<T> entries) {
		for (T entry : entries) {
			add(entry);
		}
	}

	/**
	 * Returns the first stored entry, or null when none was stored, including when a cap of 0
	 * dropped them all.
	 */
	public T getEntity() {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Resets the total so it ends at 1; with a cap of 0 the list stays empty although the total is
	 * still 1.
	 */
	public void setEntity(T entity) {
		list.clear();
		totalEntryCount = 0;
		add(entity);
	}

	@Override
	public String toString() {
		return list.toString();
	}

	/**
	 * Create schema.
	 *
	 * @param downstream True if schema describes data to downstream.
	 */
	public Xsd createXsd(boolean downstream) {

		Xsd xsd = new Xsd();

		if (downstream) {

			xsd.addElement("Reply", "ReplyType");
			ComplexType reply = xsd.addComplexType("ReplyType", ComplexKind.SEQUENCE);

				XsdElement statusCode = reply.getElements().addElement("StatusCode", "StatusCodeType");
				statusCode.setMaxOccurrence(1);

					ComplexType statusCodeType = xsd.addComplexType("StatusCodeType", ComplexKind.SEQUENCE);
					statusCodeType.getElements().addElement("CodeNumber", "xsd:integer");
					statusCodeType.getElements().addElement("Name", "xsd:string");
					statusCodeType.getElements().addElement("IsError", "xsd:boolean");
					statusCodeType.getElements().addElement("IsWarning", "xsd:boolean");
					statusCodeType.getElements().addElement("Message", "xsd:string");

				XsdElement message = reply.getElements().addElement("Message", "xsd:string");
				message.setMinOccurrence(0);
				message.setMaxOccurrence(1);

				XsdElement longMessage = reply.getElements().addElement("LongMessage", "xsd:string");
				longMessage.setMinOccurrence(0);
				longMessage.setMaxOccurrence(1);

				XsdElement localizedValues = reply.getElements().addElement("LocalizedValues", "LocalizedValuesType");
				localizedValues.setMinOccurrence(0);
				localizedValues.setMaxOccurrence(1);

					ComplexType localizedValuesType = xsd.addComplexType("LocalizedValuesType", ComplexKind.SEQUENCE);

					XsdElement localizedValue = localizedValuesType.getElements().addElement("LocalizedValue", "LocalizedValueType");
					localizedValue.setMinOccurrence(0);
					localizedValue.setMaxOccurrence(-1);

						ComplexType localizedValueType = xsd.addComplexType("LocalizedValueType", ComplexKind.SIMPLE);
						// The simple-content extension gives a string body with a Name attribute,
						// matching the LocalizedValue nodes createXml writes.
						localizedValueType.getSimpleContent().extension.base = "xsd:string";
						localizedValueType.getSimpleContent().extension.addAttribute("Name", "xsd:string");

				XsdElement metaInfo = reply.getElements().addElement("MetaInfo", "MetaInfoType");
				metaInfo.setMinOccurrence(0);
				metaInfo.setMaxOccurrence(1);

					ComplexType metaInfoType = xsd.addComplexType("MetaInfoType", ComplexKind.SEQUENCE);

					metaInfoType.getElements().addElement("Type", "xsd:string");
					metaInfoType.getElements().addElement("Caption", "xsd:string");
					metaInfoType.getElements().addElement("Readable", "xsd:boolean");
					metaInfoType.getElements().addElement("Writeable", "xsd:boolean");
					metaInfoType.getElements().addElement("Creatable", "xsd:boolean");
					metaInfoType.getElements().addElement("AccessLevel", "xsd:integer");
					metaInfoType.getElements().addElement("AvailableValues", "AvailableValuesType");
					ComplexType availableValuesType = xsd.addComplexType("AvailableValuesType", ComplexKind.SEQUENCE);
					XsdElement availableValue = availableValuesType.getElements().addElement("AvailableValue", "AvailableValueType");
					availableValue.setMinOccurrence(0);
					availableValue.setMaxOccurrence(-1);
					ComplexType availableValueType = xsd.addComplexType("AvailableValueType", ComplexKind.SIMPLE);
					availableValueType.getSimpleContent().extension.base = "xsd:string";
					availableValueType.getSimpleContent().extension.addAttribute("Name", "xsd:string");

			if (entryClass != null) {
				XsdElement entryCount = reply.getElements().addElement("EntryCount", "xsd:integer");
				entryCount.setMinOccurrence(1);
				entryCount.setMaxOccurrence(1);
				reply.getElements().addElement("Entries", "EntriesType");
				ComplexType entriesType = xsd.addComplexType("EntriesType", ComplexKind.SEQUENCE);
				XsdElement entry = entriesType.getElements().addElement("Entry", "EntryType");
				entry.setMinOccurrence(0);
				entry.setMaxOccurrence(-1);

				// Entry elements reference EntryType, which createEntryType defines from the entry
				// class's properties.
				createEntryType(xsd);
			}
		}
		else {
			xsd.addElement("Entry", "EntryType");
			createEntryType(xsd);
		}


		return xsd;

	}

	/**
	 * Reads the entry class's bean properties through WrapDynaClass and adds one element per
	 * property to EntryType. Afterwards it defines only the helper types those properties need,
	 * each once, as tracked by the need flags.
	 */
	private void createEntryType(Xsd xsd) {
		ComplexType entryType = xsd.addComplexType("EntryType", ComplexKind.ALL);
		boolean addExtraFields = false;
		boolean needItemsType = false;
		boolean needDateOrNull = false;
		boolean needDateTimeOrNull = false;
		boolean needTimeOrNull = false;
		boolean needBooleanOrNull = false;
		WrapDynaClass dynaClass = WrapDynaClass.createDynaClass(entryClass);
		for (DynaProperty property : dynaClass.getDynaProperties()) {

			String propertyName = property.getName();
			Class<?> propertyType = property.getType();

			// This property is not mapped by type; it becomes the ExtraFieldsType element added
			// after the loop.
			if (propertyName.equals("bsmExtraFields")) {
				addExtraFields = true;
			}
			else if (propertyType.isAssignableFrom(List.class)) {
				XsdElement field = entryType.getElements().addElement(propertyName, "ItemsType");
				field.setMaxOccurrence(1);
				needItemsType = true;
			}
			else {
				String xsdType = "xsd:string";
				// The tests run in the same direction, so a primitive such as int or boolean
				// accepts none of these wrapper classes and stays xsd:string; the first matching
				// test in this order decides.
				if (propertyType.isAssignableFrom(Boolean.class)) {
					xsdType = "BooleanOrEmptyType";
					needBooleanOrNull = true;
				}
				else if (propertyType.isAssignableFrom(Integer.class)) {
					xsdType = "xsd:integer";
				}
				else if (propertyType.isAssignableFrom(Float.class)) {
					xsdType = "xsd:float";
				}
				else if (propertyType.isAssignableFrom(Date.class)) {
					xsdType = "DateTimeOrEmptyType";
					needDateTimeOrNull = true;
				}
				else if (propertyType.isAssignableFrom(PureDate.class)) {
					xsdType = "DateOrEmptyType";
					needDateOrNull = true;
				}
				else if (propertyType.isAssignableFrom(Time.class)) {
					xsdType = "TimeOrEmptyType";
					needTimeOrNull = true;
				}
				XsdElement field = entryType.getElements().addElement(propertyName, xsdType);
				field.setMaxOccurrence(1);
			}
		}

		if (needItemsType) {
			ComplexType itemsType = xsd.addComplexType("ItemsType", ComplexKind.SEQUENCE);
			XsdElement itemType = itemsType.getElements().addElement("Item", "xsd:string");
			itemType.setMinOccurrence(0);
			itemType.setMaxOccurrence(-1);
		}

		// Every EntryType gets a fields element, whatever properties the entry class has.
		XsdElement fields = entryType.getElements().addElement("fields", "FieldsType");
		fields.setMaxOccurrence(1);
		ComplexType fieldsType = xsd.addComplexType("FieldsType", ComplexKind.SEQUENCE);
		fieldsType.addAttribute("Mapped", "xsd:boolean");
		XsdElement field = fieldsType.getElements().addElement("Field", "FieldType");
		field.setMinOccurrence(0);
		ComplexType fieldType = xsd.addComplexType("FieldType", ComplexKind.ALL);
		fieldType.getElements().addElement("Name", "xsd:string");
		fieldType.getElements().addElement("Value", "xsd:string");

		if (addExtraFields) {
			XsdElement bsmExtraFields = entryType.getElements().addElement("bsmExtraFields", "ExtraFieldsType");
			bsmExtraFields.setMaxOccurrence(1);
			ComplexType extraFieldsType = xsd.addComplexType("ExtraFieldsType", ComplexKind.SEQUENCE);
			extraFieldsType.addAttribute("Mapped", "xsd:boolean");
			XsdElement extraField = extraFieldsType.getElements().addElement("ExtraField", "ExtraFieldType");
			extraField.setMinOccurrence(0);
			ComplexType extraFieldType = xsd.addComplexType("ExtraFieldType", ComplexKind.ALL);
			extraFieldType.getElements().addElement("Name", "xsd:string");
			extraFieldType.getElements().addElement("Value", "xsd:string");
		}

		// Set when any OrEmpty type was added, so the shared empty-string type is added once no
		// matter how many of them appear.
		boolean needEmptyString = false;

		if (needDateOrNull) {
			xsd.addSimpleType(SimpleType.createTypeOrEmptyString("DateOrEmptyType", "xsd:date"));
			needEmptyString = true;
		}

		if (needDateTimeOrNull) {
			xsd.addSimpleType(SimpleType.createTypeOrEmptyString("DateTimeOrEmptyType", "xsd:dateTime"));
			needEmptyString = true;
		}

		if (needTimeOrNull) {
			xsd.addSimpleType(SimpleType.createTypeOrEmptyString("TimeOrEmptyType", "xsd:time"));
			needEmptyString = true;
		}

		if (needBooleanOrNull) {
			xsd.addSimpleType(SimpleType.createTypeOrEmptyString("BooleanOrEmptyType", "xsd:boolean"));
			needEmptyString = true;
		}

		if (needEmptyString) {
			xsd.addSimpleType(SimpleType.createEmptyStringType());
		}


	}

	/**
	 * Must be set before createXml for a schema location to be written.
	 */
	public void setSchemaBaseUrl(String schemaBaseUrl) {
		this.schemaBaseUrl = schemaBaseUrl;
	}

	/**
	 * Starts as an empty map so setLocal can put without a null check; getLocalizedValues returns
	 * this same map, so changes made through it show in the output.
	 */
	private Map<String, String> localizedValues = new HashMap<>();

	/**
	 * These meta values are emitted only when the reply is a MetaReply; the maps and lists are
	 * kept as given by their setters.
	 */
	private ValueType type;
	private Boolean readable, writeable;
	private String caption;
	private Map<String, String> availableValues;
	private Map<String, Map<String, String>> fieldProperties;
	private Integer accessLevel;
	private Boolean creatable;
	private List<String> fields;
	private List<String> extraFields;
	private Integer maxLength;


	/**
	 * A later call with the same field replaces the earlier value, since the map holds one value
	 * per key.
	 */
	public void setLocal(String field, String value) {
		localizedValues.put(field, value);
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public Boolean getReadable() {
		return readable;
	}

	public void setReadable(Boolean readable) {
		this.readable = readable;
	}

	public Boolean getWriteable() {
		return writeable;
	}

	public void setWriteable(Boolean writeable) {
		this.writeable = writeable;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Map<String, String> getAvailableValues() {
		return availableValues;
	}

	public void setAvailableValues(Map<String, String> availableValues) {
		this.availableValues = availableValues;
	}

	public Map<String, Map<String, String>> getFieldProperties() {
		return fieldProperties;
	}

	public void setFieldProperties(Map<String, Map<String, String>> fieldProperties) {
		this.fieldProperties = fieldProperties;
	}

	public Integer getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(Integer accessLevel) {
		this.accessLevel = accessLevel;
	}

	public Boolean getCreatable() {
		return creatable;
	}

	public void setCreatable(Boolean creatable) {
		this.creatable = creatable;
	}

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getLocalizedValues() {
        return localizedValues;
    }

    /**
     * Rendered as BsmExtraFields inside MetaInfo, in list order.
     */
    public void setBsmExtraFields(List<String> extraFields) {
	    this.extraFields = extraFields;
    }

    public List<String> getBsmExtraFields() {
	    return extraFields;
    }

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public List<String> getFields() {
		return fields;
	}

	/**
	 * Stored as given and rendered as Fields inside MetaInfo.
	 */
	public void setFields(List<String> fields) {
		this.fields = fields;
	}
}
