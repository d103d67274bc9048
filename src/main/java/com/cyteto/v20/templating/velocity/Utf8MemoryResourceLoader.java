package com.cyteto.v20.templating.velocity;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

/**
 * A resource loader that loads templates from memory.
 *
 * To use this, you need to configure it in your velocity config:
 *
 * <pre>
 * resource.loader = file, flushcache, lastmodified
 * file.loader.description = File resource loader (byte array + flat file)
 * file.resource.loader.class = com.cyteto.v20.templating.velocity.Utf8MemoryResourceLoader,
 * file.resource.loader.cache = false,
 * file.resource.loader.modificationCheckInterval = 0
 * </pre>
 *
 * To change the template, use something like:
 *
 * <pre>
 * Utf8MemoryResourceLoader.put( FieldTemplates.TEMPLATE_EDIT_FIELD, MY_TEMPLATE_NEW );
 * </pre>
 *
 * You can invoke put() as often as you like; so this is not only for one shot insertion
 * of templates.
 *
 */
public class Utf8MemoryResourceLoader
			extends ResourceLoader
{


	/**
	 * Separate from MemoryResourceLoader's maps: a template put into one loader is not visible to
	 * the other.
	 */
	private static Map<String,String> templates = new HashMap<>();
	private static HashMap<String, Long> modifyTimestamps = new HashMap<>();
	private static HashMap<String, Long> readTimestamps = new HashMap<>();


	/**
	 * There is nothing to init.
	 */
	@Override
	public void init(ExtProperties extProperties) {
		// Intentionally empty
	}

	@Override
	public Reader getResourceReader(String name, String encoding) throws ResourceNotFoundException
	{
		try {
			// The requested encoding is ignored; bytes are always decoded as UTF-8, matching how
			// getResourceStream encodes them.
			return new InputStreamReader(getResourceStream(name), "UTF8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException( ex );
		}
	}


	public void init(ExtendedProperties configuration) {
		// Intentionally empty
	}


	public synchronized InputStream getResourceStream(String source) throws ResourceNotFoundException {

		if( !templates.containsKey( source ) ) {
			throw new ResourceNotFoundException( "No such template '" + source + "'" );
		}

		// Recording the read time makes isSourceModified false until the next changed put().
		readTimestamps.put( source, System.currentTimeMillis() );
		String template = templates.get( source );
		try {
			return new ByteArrayInputStream( template.getBytes( "UTF-8" ) );
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 must be supported by every Java platform, so this platform-default fallback is
			// not expected to run.
			BsmLogger.log( ex );
			return new ByteArrayInputStream( template.getBytes() );
		}
	}


	@Override
	public synchronized boolean isSourceModified(Resource resource) {

		String name = resource.getName();
		Long modifyTimestamp = modifyTimestamps.get( name );
		Long readTimestamp = readTimestamps.get( name );
		long modify = 0;
		if( modifyTimestamp != null ) {
			modify = modifyTimestamp;
		}
		long read = 0;
		if( readTimestamp != null ) {
			read = readTimestamp;
		}

		// Modified only if put after the last read: put at 1000, read at 1200 gives false; a new
		// put at 1500 gives true. Missing times count as 0; equal times count as unmodified.
		return modify > read;
	}


	@Override
	public synchronized long getLastModified(Resource resource) {
		Long timestamp = modifyTimestamps.get( resource.getName() );
		if( timestamp != null ) {
			return timestamp;
		}

		// 0 for a name never put.
		return 0;
	}


	public static synchronized void put( String name, String source ) {

		String oldSource = templates.get( name );

		// Only a changed source bumps the timestamp, so re-putting identical text does not force a
		// reload.
		if( oldSource == null || !StringUtils.equal( oldSource, source, true, true, false ) ) {
			templates.put( name, source );
			modifyTimestamps.put( name, System.currentTimeMillis() );
		}
	}


	/**
	 * Clears all three entries; a later read throws ResourceNotFoundException.
	 */
	public static void remove( String name ) {
		templates.remove( name );
		modifyTimestamps.remove( name );
		readTimestamps.remove( name );
	}


}
