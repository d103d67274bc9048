/*
 * Static helpers that read request bodies and prepare responses. getValues and getData pick a
 * parser from the entity's media type (URL-encoded form, JSON or XML, plus plain text for getData)
 * and return either a flat map of string field values or a DynaBean view of the parsed body. The
 * three getString overloads are the per-format lookups that getValues applies to each field name.
 * Other helpers disable response caching, make sure a raw header series exists on a response, and
 * read a token from a cookie or an HTTP header. The methods ending in 2 differ from their
 * replacements only in taking an explicit character encoding.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.bean.JsonBean;
import com.cyteto.v20.bean.XmlBean;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.Cookie;
import org.restlet.data.Form;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A Restlet utility class.
 *
 */
public class RestletUtils {

	/**
	 * Form.getValues combines the values of a repeated field into one string, unlike
	 * createFormBean, which keeps only the first.
	 */
	public static String getString(Form data, String fieldName) {
		return data.getValues(fieldName);
	}

	/**
	 * A missing key, or a value the JSON library will not return as a string, throws
	 * JSONException; it is mapped to null so the caller skips that field.
	 */
	public static String getString(JSONObject data, String fieldName) {
		try {
			return data.getString(fieldName);
		} catch (JSONException ex) {
			return null;
		}
	}

	/**
	 * Takes the text of the first node findChildren returns under the root element, so for
	 * repeated elements only the first counts; null when none match.
	 */
	public static String getString(Xml data, String fieldName) {
		List<XmlNode> children = data.getRoot().findChildren(fieldName);
		if (J.notEmpty(children)) {
			return children.get(0).getText();
		}
		return null;
	}

	/**
	 * @deprecated use {@link RestletUtils#getValues} instead
	 */
	public static Map<String, String> getValues2(
		Request request,
		String encoding,
		String... fieldnames)
		throws UnsupportedEncodingException, IOException, JSONException,
		SAXException, ParserConfigurationException {

		Representation representation = request.getEntity();
		Map<String, String> result = new HashMap<>();

		// A null encoding falls back to UTF-8.
		if (J.isNull(encoding)) {
			encoding = "UTF-8";
		}

		MediaType mediaType = representation.getMediaType();
		// An entity without a media type yields an empty map.
		if (mediaType != null) {

			if (mediaType.equals(MediaType.APPLICATION_WWW_FORM, true)) {

				Form form = new Form(representation);
				Iterable<String> iterable = null;
				// When no field names are asked for, as judged by J.isNull on the varargs array,
				// every name present in the form is read.
				if (J.isNull(fieldnames)) {
					iterable = form.getNames();
				} else {
					iterable = J.iterable(fieldnames);
				}

				for (String fieldname : iterable) {
					String value = getString(form, fieldname);
					// Fields missing from the body are left out of the map rather than stored as
					// null.
					if (value != null) {
						result.put(fieldname, value);
					}
				}

			} else if (mediaType.equals(MediaType.APPLICATION_JSON, true)) {

				// The whole body is read into memory before JSON parsing.
				InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
				StringBuffer source = FileUtils.readFile(reader);
				JSONObject json = new JSONObject(source.toString());

				Iterable<String> iterable = null;
				if (J.isNull(fieldnames)) {
					// With no names requested, the keys of the top-level JSON object become the
					// field list.
					JSONArray names = json.names();
					iterable = new ArrayList<String>();
					for (int i = 0; i < names.length(); i++) {
						((ArrayList<String>) iterable).add(names.getString(i));
					}
				} else {
					iterable = J.iterable(fieldnames);
				}

				for (String fieldname : iterable) {
					String value = getString(json, fieldname);
					if (value != null) {
						result.put(fieldname, value);
					}
				}

			} else if (mediaType.equals(MediaType.APPLICATION_XML, true)) {

				InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
				StringBuffer source = FileUtils.readFile(reader);
				Xml xml = Xml.parse(new InputSource(new StringReader(source.toString())));

				Iterable<String> iterable = null;
				if (J.isNull(fieldnames)) {
					iterable = new ArrayList<>();

					XmlNode root = xml.getRoot();
					// With no names requested, the names of the root element's direct children
					// become the field list; a name that appears twice is looked up twice and
					// gives the same first match.
					for (int i = 0; i < root.size(); i++) {
						XmlNode child = root.getChild(i);
						((ArrayList<String>) iterable).add(child.getName());
					}
				} else {
					iterable = J.iterable(fieldnames);
				}

				for (String fieldname : iterable) {
					String value = getString(xml, fieldname);
					if (value != null) {
						result.put(fieldname, value);
					}
				}

			} else {
				// For any other media type the body is read only to be logged, and the returned
				// map stays empty.
				InputStream stream = representation.getStream();
				if (stream != null) {
					InputStreamReader reader = new InputStreamReader(stream, encoding);
					StringBuffer source = FileUtils.readFile(reader);
					BsmLogger.logger.fatal("source =" + source);
				} else {
					BsmLogger.logger.fatal("no body data");
				}
			}
		}

		return result;

	}


	/**
	 * Works like getValues2 but always decodes JSON and XML bodies as UTF-8. Example: a form body
	 * a=1&b=2 with field names a and c gives the map {a=1}, since c is absent and gets no entry.
	 */
	public static Map<String, String> getValues(Request request, String... fieldnames)
		throws UnsupportedEncodingException, IOException, JSONException,
		SAXException, ParserConfigurationException {

		Representation representation = request.getEntity();
		Map<String, String> result = new HashMap<>();

		String encoding = "UTF-8";
		MediaType mediaType = representation.getMediaType();
		if (mediaType != null) {

			if (mediaType.equals(MediaType.APPLICATION_WWW_FORM, true)) {

				Form form = new Form(representation);
				Iterable<String> iterable = null;
				if (J.isNull(fieldnames)) {
					iterable = form.getNames();
				} else {
					iterable = J.iterable(fieldnames);
				}

				for (String fieldname : iterable) {
					String value = getString(form, fieldname);
					if (value != null) {
						result.put(fieldname, value);
					}
				}

			} else if (mediaType.equals(MediaType.APPLICATION_JSON, true)) {

				InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
				StringBuffer source = FileUtils.readFile(reader);
				JSONObject json = new JSONObject(source.toString());

				Iterable<String> iterable = null;
				if (J.isNull(fieldnames)) {
					JSONArray names = json.names();
					iterable = new ArrayList<String>();
					for (int i = 0; i < names.length(); i++) {
						((ArrayList<String>) iterable).add(names.getString(i));
					}
				} else {
					iterable = J.iterable(fieldnames);
				}

				for (String fieldname : iterable) {
					String value = getString(json, fieldname);
					if (value != null) {
						result.put(fieldname, value);
					}
				}

			} else if (mediaType.equals(MediaType.APPLICATION_XML, true)) {

				InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
				StringBuffer source = FileUtils.readFile(reader);
				Xml xml = Xml.parse(new InputSource(new StringReader(source.toString())));

				Iterable<String> iterable = null;
				if (J.isNull(fieldnames)) {
					iterable = new ArrayList<>();

					XmlNode root = xml.getRoot();
					for (int i = 0; i < root.size(); i++) {
						XmlNode child = root.getChild(i);
						((ArrayList<String>) iterable).add(child.getName());
					}
				} else {
					iterable = J.iterable(fieldnames);
				}

				for (String fieldname : iterable) {
					String value = getString(xml, fieldname);
					if (value != null) {
						result.put(fieldname, value);
					}
				}

			} else {
				InputStream stream = representation.getStream();
				if (stream != null) {
					InputStreamReader reader = new InputStreamReader(stream, encoding);
					StringBuffer source = FileUtils.readFile(reader);
					BsmLogger.logger.fatal("source =" + source);
				} else {
					BsmLogger.logger.fatal("no body data");
				}
			}
		}

		return result;

	}




	/**
	 * @deprecated use {@link RestletUtils#getData} instead
	 * @param representation
	 * @param encoding
	 * @return a bean with the data. null if the format is not detected.
         * UTF-8 is used if no encoding is given.
	 */
	public static DynaBean getData2(Representation representation, String encoding)
		throws FileNotFoundException, IOException, JSONException,
		SAXException, ParserConfigurationException {

		MediaType mediaType = representation.getMediaType();

		if ( J.isNull( encoding ) ) {
			encoding = "UTF-8";
		}

		if ( mediaType.equals(MediaType.APPLICATION_WWW_FORM, true)) {

			Form form = new Form(representation);
			// A form body becomes a LazyDynaBean holding the first value of each field.
			return createFormBean(form);

		} else if ( mediaType.equals(MediaType.APPLICATION_JSON, true )) {

			InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
			StringBuffer source = FileUtils.readFile(reader);
			JSONObject json = new JSONObject(source.toString());
			return createJsonBean(json);

		} else if ( mediaType.equals(MediaType.APPLICATION_XML, true ) ) {

			InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
			StringBuffer source = FileUtils.readFile(reader);
			Xml xml = Xml.parse(new InputSource(new StringReader(source.toString())));
			return createXmlBean(xml);

		} else if ( mediaType.equals(MediaType.TEXT_PLAIN, true ) ) {

			InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
			StringBuffer source = FileUtils.readFile(reader);
			LazyDynaBean dynaBean = new LazyDynaBean();
			// A plain-text body is stored whole under the single property data, as the
			// StringBuffer read from the stream rather than a String.
			dynaBean.set("data", source);
			return dynaBean;
		}

		// Media types other than form, JSON, XML and plain text give null.
		return null;
	}


	/**
	 * Same dispatch as getData2, but bodies are always decoded as UTF-8.
	 */
	public static DynaBean getData(Representation representation) throws FileNotFoundException, IOException, JSONException, SAXException, ParserConfigurationException {
		MediaType mediaType = representation.getMediaType();

		String encoding = "UTF-8";

		if (mediaType.equals( MediaType.APPLICATION_WWW_FORM, true ) ) {

			Form form = new Form(representation);
			return createFormBean(form);
		}
		else if (mediaType.equals(MediaType.APPLICATION_JSON, true )) {

			InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
			StringBuffer source = FileUtils.readFile(reader);
			JSONObject json = new JSONObject(source.toString());
			return createJsonBean(json);
		}

		else if(mediaType.equals(MediaType.APPLICATION_XML, true )) {

			InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
			StringBuffer source = FileUtils.readFile(reader);
			Xml xml = Xml.parse(new InputSource(new StringReader(source.toString())));
			return createXmlBean(xml);
		}

		else if( mediaType.equals(MediaType.TEXT_PLAIN, true ) ) {

			InputStreamReader reader = new InputStreamReader(representation.getStream(), encoding);
			StringBuffer source = FileUtils.readFile(reader);
			LazyDynaBean dynaBean = new LazyDynaBean();
			dynaBean.set("data", source);
			return dynaBean;
		}

		return null;
	}


	public static DynaBean createJsonBean(JSONObject json) {
		return new JsonBean(json, null);
	}


	public static DynaBean createXmlBean(Xml xml) {
		return new XmlBean(xml.getRoot(), null);
	}


	/**
	 * Repeated fields keep only their first value: the body x=1&x=2 gives a bean with x set to 1.
	 */
	public static DynaBean createFormBean(Form form) {
		LazyDynaBean bean = new LazyDynaBean();
		for (String name : form.getNames()) {
			bean.set(name, form.getFirstValue(name));
		}
		return bean;
	}


	/**
	 * Disables caching of the response.
	 *
	 * @param resource
	 */
	public static void makeResponseHeaders(ServerResource resource) {
		makeResponseHeaders(resource.getResponse());
	}


	/**
	 * Disables caching of the response and makes sure the header series exists.
	 *
	 * @param response
	 */
	public static void makeResponseHeaders(Response response) {

		// The no-cache, no-store and max-age=0 directives are added together so that no cache
		// stores or reuses the reply.
		List<CacheDirective> directives = response.getCacheDirectives();
		directives.add(CacheDirective.noCache());
		directives.add(CacheDirective.noStore());
		directives.add(CacheDirective.maxAge(0));

		// Restlet keeps the raw HTTP headers under this attribute; an empty series is created when
		// it is missing so that later code can add headers without a null check.
		@SuppressWarnings("unchecked")
		Series<Header> responseHeaders = (Series<Header>) response.getAttributes().get("org.restlet.http.headers");

		if (responseHeaders == null) {
			responseHeaders = new Series<>(Header.class);
			response.getAttributes().put("org.restlet.http.headers", responseHeaders);
		}
	}


	/**
	 * Returns the value of the first cookie whose name matches, or null when no cookie matches.
	 */
	public static String getTokenFromCookie(Request request, String cookieName) {

		List<Cookie> cookies = request.getCookies();
		for (Cookie cookie : cookies) {
			if (J.equal(cookieName, cookie.getName())) {
				return cookie.getValue();
			}
		}

		return null;
	}


	public static String getTokenFromHeaders(Request request, String headerName) {

		@SuppressWarnings("unchecked")
		Series<Header> headers = (Series<Header>) request.getAttributes()
			.get("org.restlet.http.headers");

		if (headers != null) {
			// The header name is lowercased before the lookup, and several headers with that name
			// are combined by Series.getValues.
			return headers.getValues(headerName.toLowerCase());
		} else {
			return null; // has no connection headers => has no bearer token
		}
	}



	public static String getEncodingFromHeader(Request request) {

		try {
			// Any failure, including a missing header series attribute, is logged and yields null.
			return ((Series<Header>) request.getAttributes().get("org.restlet.http.headers"))
				.getFirstValue("encoding");
		} catch(Exception ex) {
			BsmLogger.log(ex);
		}

		return null;

	}

}
