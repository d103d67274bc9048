/*
 * Serves static image files from the web application's root directory for request URIs below a
 * fixed twelve-character prefix. When monochrome icons apply, either from the visual configuration
 * or, with a cockpit license, from a mobile-mode cookie, it first looks for an SVG of the same
 * base name under images/monochrome and otherwise serves the requested file. Files that resolve
 * outside the root give 404. A query parameter can set Cache-Control, and gzip is used when the
 * client accepts it. A separate static cache-busting token is computed from build data and the
 * monochrome setting.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cockpit.CockpitModule;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.MimeTypes;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageServlet extends HttpServlet {
	
	public static final String MOBILE_COOKIE_NAME = "MobileMode";
	
	/**
	 * Twelve characters; doGet strips this many from the request URI, so
	 * "/projectile/images/a.png" becomes "images/a.png", and it assumes every URI routed here
	 * starts with a prefix of that length.
	 */
	private final static int URI_ROOT_PATH_LENGTH = 
			"/projectile/".length();

	/**
	 * Null until setCacheBustingVersion runs; shared by all requests through the static getter.
	 */
	private static String cacheBustingVersion;

	protected void doGet( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		if (request == null) {
			BsmLogger.warn("ImageServlet returned early since HttpServletRequest is null.");
			return;
		}
		if (response == null) {
			BsmLogger.warn("ImageServlet returned early since HttpServletResponse is null.");
			return;
		}
		VisualConfig visualConfig = VisualConfig
				.getInstance(Server.getServer());

		boolean icoMonochrome = visualConfig.getUseMonochromeIcons();
		// The configured setting wins when it is on; the cookie is read only when it is off and a
		// cockpit license exists, and a cookie value other than "true" turns monochrome off.
		if(!icoMonochrome && CockpitModule.hasLicense()) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (MOBILE_COOKIE_NAME.equals(cookie.getName())) {
						icoMonochrome = "true".equals(cookie.getValue());
						break;
					}
				}
			}
		}
		final String localName = request.getRequestURI().substring( URI_ROOT_PATH_LENGTH );
		final String baseDir = getServletConfig().getServletContext().getRealPath("/");
		
		File fileToServe = null;
		
		if(icoMonochrome) {
			// Reduces the path to a bare base name, for example "images/icons/save.png" to "save",
			// which gives images/monochrome/save.svg.
			String resourcePath = StringUtils.beforeFirst(localName, '?');
			resourcePath = StringUtils.afterLast(resourcePath, '/');
			resourcePath = StringUtils.beforeLast(resourcePath, '.');
			fileToServe = new File(baseDir + "images/monochrome/" + resourcePath + ".svg");
		}
		if (fileToServe == null || !fileToServe.exists()) {
			// monochrome icon not found, fall back to normal icon
			fileToServe = new File(baseDir + localName);
		}

		// Canonical paths collapse "../" segments, so a request that climbs out of the root fails
		// this check and gets 404 even if the file exists.
		if ( fileToServe.exists() && isInsideBaseDir(baseDir, fileToServe) ) {
			String mt = request.getQueryString();
			if (mt != null) {
				int cc = mt.lastIndexOf("cc=");
				// Needs two characters after the last "cc=", so "v=2&cc=ns" yields "ns" and sends
				// no-store, while a code that is too short or unknown sets no header.
				if (cc >= 0 && cc + 5 <= mt.length()) {
					mt = mt.substring(cc + 3, cc + 5);
					String cacheControl = null;
					switch (mt) {
					case "nc":
						cacheControl = "max-age=43200, no-cache";
						break;
					case "ns":
						cacheControl = "no-store";
						break;
					case "mr":
						cacheControl = "max-age=43200, must-revalidate";
						break;
					default:
					}
					if (cacheControl != null) {
						response.setHeader("Cache-Control", cacheControl);
					}
				}
			}
			CompressionStrategy compressionStrategy = CompressionStrategy.NONE;
			// Compression is on unless the property is explicitly false.
			if (BsmProperties.getBoolean("bsm.gui5.useImageCompression", true)) {
				compressionStrategy = CompressionStrategy.of(request);
			}
			// Try-with-resources closes the gzip stream, which writes its trailer; the headers are
			// set before the body is copied, since they cannot change once output is committed.
			try (OutputStream os  = compressionStrategy.createOutputStream(response.getOutputStream())) {
				String mimeType = MimeTypes.getMimeType(fileToServe.getName());
				response.setContentType(mimeType);
				compressionStrategy.setContentEncodingHeader(response);
				response.setStatus( HttpServletResponse.SC_OK );
				Files.copy(fileToServe.toPath(), os);
				os.flush();
			}
		}
		else {
			response.setStatus( HttpServletResponse.SC_NOT_FOUND );
		}
	}
	
	private static boolean isInsideBaseDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding the separator stops a sibling such as "/webapp2" from matching a base of
		// "/webapp".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private enum CompressionStrategy {
		NONE, GZIP;
		
		static CompressionStrategy of(HttpServletRequest request) {
			if (request == null) {
				return NONE;
			}
			String ae = request.getHeader("Accept-Encoding");
			if (ae == null) {
				// Clients that do accept compression always have the Accept-Encoding header, thus no header -> no compression
				return NONE;
			}
			// Any header text that contains "gzip" selects GZIP.
			if (ae.contains("gzip")) {
				return GZIP;
			}
			return NONE;
		}
		
		/**
		 * NONE returns the servlet stream unwrapped, so closing the result closes the response
		 * stream directly.
		 */
		OutputStream createOutputStream(OutputStream os) throws IOException {
			switch (this) {
			case GZIP:
				return new GZIPOutputStream(os);
			default:
				return os;
			}
		}
		
		void setContentEncodingHeader(HttpServletResponse response) {
			String CONTENT_ENCODING_HEADER = "Content-Encoding";
			
			switch (this) {
			case GZIP:
				response.setHeader(CONTENT_ENCODING_HEADER, "gzip");
				break;
			default:
			}
		}
	}

	public static String getCacheBustingVersion() {
		return cacheBustingVersion;
	}

	public static void setCacheBustingVersion(Server server) {
		String version = "";
		// The string joins build number, patch number (default "0") and "M" or "P", and only its
		// String hash, which may be negative, is stored, so changing any part changes the token.
		version += BsmVersion.getBuildNumber();
		version += System.getProperty("bsm.gui.patch.number", "0");
				
		VisualConfig visualConfig = VisualConfig
				.getInstance(server);

		boolean icoMonochrome = visualConfig.getUseMonochromeIcons();
		
		version += (icoMonochrome ? "M" : "P");
		
		int hashCode = version.hashCode();
		cacheBustingVersion = hashCode + "";
	}
	
	
}
