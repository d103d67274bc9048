package com.cyteto.bsm.api.rest;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Status of a REST reply. Code 0 is OK, codes from 100 are warnings and codes from 200 are errors.
 * The JSON and XML forms carry CodeNumber, Name, IsError, IsWarning and Message, in the order of
 * the StatusCodeType of the reply schema.
 */
public enum StatusCode {

	OK(0, "OK"),
	UNSUPPORTED(200, "Operation not supported"),
	INVALID_PARAMETERS(201, "Invalid parameters"),
	DATA_NOT_FOUND(202, "Data not found"),
	ACCESS_DENIED(203, "Access denied"),
	LOGIN_FAILED(204, "Login failed"),
	JSON_ERROR(205, "JSON data could not be read"),
	XML_ERROR(206, "XML data could not be read"),
	SYSTEM_ERROR(299, "System error");

	private final int code;

	private final String message;

	private StatusCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isOk() {
		return code == 0;
	}

	public boolean isWarning() {
		return code >= 100 && code < 200;
	}

	public boolean isError() {
		return code >= 200;
	}

	public JSONObject createJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CodeNumber", code);
		json.put("Name", name());
		json.put("IsError", isError());
		json.put("IsWarning", isWarning());
		json.put("Message", message);
		return json;
	}

	/**
	 * The StatusCode element, owned by the given document but not yet attached.
	 */
	public Collection<Element> createXml(Document document) {
		XmlNode statusCode = new Xml(document).create("StatusCode");
		statusCode.addSimple("CodeNumber", "" + code);
		statusCode.addSimple("Name", name());
		statusCode.addSimple("IsError", "" + isError());
		statusCode.addSimple("IsWarning", "" + isWarning());
		statusCode.addSimple("Message", message);
		return Collections.singleton(statusCode.getElement());
	}

}
