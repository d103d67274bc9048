package com.cyteto.v20.gui.cgi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of one HTTP request. Plain requests take their parameters from the servlet
 * request. Multipart requests (file uploads) are parsed here: each uploaded file is stored in a
 * temporary file, and its parameter holds the file name the browser sent.
 */
public class Request {

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";

	private final HttpServletRequest servletRequest;
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private final Map<String, File> files = new LinkedHashMap<String, File>();

	/**
	 * @param req the servlet request
	 * @param maxRequestSize the largest request body accepted, in bytes
	 * @throws IOException if the body cannot be read or is larger than maxRequestSize
	 */
	public Request( HttpServletRequest req, long maxRequestSize ) throws IOException {
		this.servletRequest = req;
		String contentType = req.getHeader( CONTENT_TYPE );
		if ( contentType != null && contentType.toLowerCase().startsWith( MULTIPART_FORM_DATA ) ) {
			long length = req.getContentLengthLong();
			if ( length > maxRequestSize ) {
				throw new IOException( "Request size invalid: " + length + ". Valid request are 0 to "
						+ maxRequestSize + " bytes." );
			}
			// Parameters of the query string come first, as for plain requests.
			if ( req.getQueryString() != null ) {
				parseQuery( req.getQueryString(), req.getCharacterEncoding() );
			}
			parseMultipart( req.getInputStream(), boundary( contentType ), maxRequestSize,
					req.getCharacterEncoding() );
		} else {
			Enumeration<String> names = req.getParameterNames();
			while ( names.hasMoreElements() ) {
				String name = names.nextElement();
				List<String> values = new ArrayList<String>();
				for ( String value : req.getParameterValues( name ) ) {
					values.add( value );
				}
				parameters.put( name, values );
			}
		}
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	/**
	 * The first value of the parameter, or null. For an uploaded file, this is its file name.
	 */
	public String get( String name ) {
		List<String> values = parameters.get( name );
		return values == null || values.isEmpty() ? null : values.get( 0 );
	}

	/**
	 * The parameter names, in the order they were sent.
	 */
	public Collection<String> getParameterNames() {
		return new ArrayList<String>( parameters.keySet() );
	}

	/**
	 * The temporary file holding the upload sent under this parameter, or null.
	 */
	public File getFile( String name ) {
		return files.get( name );
	}

	private void add( String name, String value ) {
		List<String> values = parameters.get( name );
		if ( values == null ) {
			values = new ArrayList<String>();
			parameters.put( name, values );
		}
		values.add( value );
	}

	private void parseQuery( String query, String encoding ) throws UnsupportedEncodingException {
		String charset = encoding == null ? "UTF-8" : encoding;
		for ( String pair : query.split( "&" ) ) {
			if ( pair.isEmpty() ) {
				continue;
			}
			int eq = pair.indexOf( '=' );
			String name = eq < 0 ? pair : pair.substring( 0, eq );
			String value = eq < 0 ? "" : pair.substring( eq + 1 );
			add( java.net.URLDecoder.decode( name, charset ), java.net.URLDecoder.decode( value, charset ) );
		}
	}

	private static String boundary( String contentType ) throws IOException {
		for ( String part : contentType.split( ";" ) ) {
			part = part.trim();
			if ( part.toLowerCase().startsWith( "boundary=" ) ) {
				String boundary = part.substring( "boundary=".length() );
				if ( boundary.startsWith( "\"" ) && boundary.endsWith( "\"" ) && boundary.length() > 1 ) {
					boundary = boundary.substring( 1, boundary.length() - 1 );
				}
				return boundary;
			}
		}
		throw new IOException( "Multipart request without boundary" );
	}

	/**
	 * Reads the whole body (at most maxRequestSize bytes) and splits it at the boundary.
	 */
	private void parseMultipart( InputStream in, String boundary, long maxRequestSize, String encoding )
			throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		long total = 0;
		for ( int n = in.read( chunk ); n >= 0; n = in.read( chunk ) ) {
			total += n;
			if ( total > maxRequestSize ) {
				throw new IOException( "Request size invalid: " + total + ". Valid request are 0 to "
						+ maxRequestSize + " bytes." );
			}
			buffer.write( chunk, 0, n );
		}
		byte[] body = buffer.toByteArray();
		byte[] delimiter = ( "--" + boundary ).getBytes( StandardCharsets.ISO_8859_1 );
		String charset = encoding == null ? "UTF-8" : encoding;

		int start = indexOf( body, delimiter, 0 );
		while ( start >= 0 ) {
			int partStart = start + delimiter.length;
			// "--" after the delimiter ends the body
			if ( partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-' ) {
				break;
			}
			partStart = skipLineBreak( body, partStart );
			int next = indexOf( body, delimiter, partStart );
			if ( next < 0 ) {
				break;
			}
			// the line break before the next delimiter belongs to it
			int partEnd = next;
			if ( partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n' ) {
				partEnd -= 2;
			} else if ( partEnd >= 1 && body[partEnd - 1] == '\n' ) {
				partEnd -= 1;
			}
			parsePart( body, partStart, partEnd, charset );
			start = next;
		}
	}

	private void parsePart( byte[] body, int from, int to, String charset ) throws IOException {
		byte[] headerEnd = "\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 );
		int split = indexOf( body, headerEnd, from );
		int contentStart = split + headerEnd.length;
		if ( split < 0 || split > to ) {
			headerEnd = "\n\n".getBytes( StandardCharsets.ISO_8859_1 );
			split = indexOf( body, headerEnd, from );
			contentStart = split + headerEnd.length;
			if ( split < 0 || split > to ) {
				return;
			}
		}
		String headers = new String( body, from, split - from, charset );
		String name = null;
		String filename = null;
		for ( String header : headers.split( "\r?\n" ) ) {
			if ( header.toLowerCase().startsWith( "content-disposition:" ) ) {
				name = headerParameter( header, "name" );
				filename = headerParameter( header, "filename" );
			}
		}
		if ( name == null ) {
			return;
		}
		int length = Math.max( 0, to - contentStart );
		if ( filename == null ) {
			add( name, new String( body, contentStart, length, charset ) );
			return;
		}
		// Browsers may send the full client path; only the file name is kept.
		filename = filename.substring( Math.max( filename.lastIndexOf( '/' ), filename.lastIndexOf( '\\' ) ) + 1 );
		add( name, filename );
		if ( filename.isEmpty() ) {
			return;
		}
		File file = File.createTempFile( "upload", null );
		file.deleteOnExit();
		OutputStream out = new FileOutputStream( file );
		try {
			out.write( body, contentStart, length );
		} finally {
			out.close();
		}
		files.put( name, file );
	}

	private static String headerParameter( String header, String parameter ) {
		for ( String part : header.split( ";" ) ) {
			part = part.trim();
			if ( part.toLowerCase().startsWith( parameter + "=" ) ) {
				String value = part.substring( parameter.length() + 1 );
				if ( value.startsWith( "\"" ) && value.endsWith( "\"" ) && value.length() > 1 ) {
					value = value.substring( 1, value.length() - 1 );
				}
				return value;
			}
		}
		return null;
	}

	private static int skipLineBreak( byte[] body, int index ) {
		if ( index < body.length && body[index] == '\r' ) {
			index++;
		}
		if ( index < body.length && body[index] == '\n' ) {
			index++;
		}
		return index;
	}

	private static int indexOf( byte[] data, byte[] pattern, int from ) {
		outer:
		for ( int i = from; i <= data.length - pattern.length; i++ ) {
			for ( int j = 0; j < pattern.length; j++ ) {
				if ( data[i + j] != pattern[j] ) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

}
