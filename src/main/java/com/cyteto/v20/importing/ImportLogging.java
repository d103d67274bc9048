package com.cyteto.v20.importing;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;

/**
 * Util to log import messages. Labels all messages with the 
 * source entity and adds tags.
 */
public class ImportLogging {
	
	
	/**
	 * Generates import-specific log message and logs it.
	 * @param log Log to record messages.
	 * @param sourceEntity Source entity, e.g. row number, which
	 * will be appended to the log message.
	 * @param level Log level.
	 * @param message Message.
	 * @param icon Icon, or null for none.
	 * @param tag Tag for the log, which tells about the kind of the event and helps
	 * to query things later.
	 */
	public static void log( Log log, String sourceEntity, 
			LogLevel level, LocalizeableObject message, String icon, ImportMessageTag tag ) {
	
		// The tag is optional. The entity is set in every case, even when it is null.
		LogMessage messageObject = new LogMessage( level, message, icon );
		
		if( tag != null ) {
			messageObject.setTag( tag.name() );
		}
		
		messageObject.setEntity( sourceEntity );
		
		log.log( messageObject );
		
	}
	
	
	/**
	 * Generates import-specific log message and logs it.
	 * @param log Log to record messages.
	 * @param sourceEntity Source entity, e.g. row number, which
	 * will be appended to the log message.
	 * @param level Log level.
	 * @param bsmException Exception to log.
	 * @param tag Tag for the log, which tells about the kind of the event and helps
	 * to query things later.
	 */
	public static void log( Log log, String sourceEntity, 
			LogLevel level, BsmException bsmException, ImportMessageTag tag ) {
	
		// Same steps as the other log method, with an exception in place of message and icon.
		LogMessage messageObject = new LogMessage( level, bsmException );
		
		if( tag != null ) {
			messageObject.setTag( tag.name() );
		}
		
		messageObject.setEntity( sourceEntity );
		
		log.log( messageObject );
		
	}
	
	
	/**
	 * Import all log messages from one log into another and add source entity.
	 * @param log Log to add messages to.
	 * @param sourceEntity Source entity, which is added to the entity field.
	 * @param source Source log.
	 * @param tag Tag to use, if not already set. May be null.
	 */
	public static void logAll( Log log, String sourceEntity, 
			MemoryLog source, ImportMessageTag tag ) {
		
		// An existing tag wins over the given one, while the entity is overwritten with
		// sourceEntity on every message.
		for( LogMessage message : source ) {
			
			if( message.getTag() == null && tag != null ) {
				message.setTag( tag.name() );
			}
			
			message.setEntity( sourceEntity );
			log.log( message );
			
		}
		
	}
	
	
}
