package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.util.LogUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A log is an object that collects messages. It has multiple
 * types of messages, and an optional title.
 * 
 * Use {@link MemoryLog} instead.
 */
@Deprecated
public class Log extends MemoryLog {



	private static final long serialVersionUID = 1L;
	
	

	/**
	 * Constructor for a new log with a default name.
	 */
	public Log() {
      super(Server.getServer());
	}

	/**
	 * Constructor for a new log with a given title.
	 *
	 * @param title the title for the new log
	 */
	public Log (LocalizeableObject title)
	{
      super(Server.getServer(), title);
	}

	/**
	 * The byte type is a legacy level and is converted with LogUtils.newLevel.
	 */
	public void log (byte type, LocalizeableObject message)
	{
      log(LogUtils.newLevel(type), message);
	}

	public void log (byte type, Throwable exception, LocalizeableObject message)
	{
      log(LogUtils.newLevel(type), message, exception);
	}
	public void log (byte type, Exception exception, LocalizeableObject message, String[] icons)
	{
      log(LogUtils.newLevel(type), message, icons, exception);
	}

	public void log (byte type, LocalizeableObject message, String icon)
	{
      log(LogUtils.newLevel(type), message, icon);
	}

	public void log (byte type, LocalizeableObject message, String[] icons)
	{
      log(LogUtils.newLevel(type), message, icons);
	}

	@Override
	public String toString()
	{
		// With a null Translator, the text is not translated.
		return toString ((Translator)null);
	}
	
	/**
	 * A Map is logged as one "key value" line per entry. Collections are walked element by element
	 * through this same method, so nested collections are flattened. Anything else, including
	 * null, is logged as the string form of the object.
	 */
	public void log(Object entry) {
      
      if (entry instanceof Throwable) {
         log(LogLevel.ERROR, (Throwable) entry);

      } else if (entry instanceof Throwable) {
         log(LogLevel.ERROR, new Throwable((Throwable) entry));

      } else if (entry instanceof Map) {
         for (Iterator iterator = J.iterable((Map) entry).iterator(); iterator.hasNext();) {
            Map.Entry<?, ?> i = (Map.Entry<?, ?>) iterator.next();
            log(i.getKey() + " " + i.getValue());
         }

      } else if (entry instanceof Collection) 
         for (Object i : J.iterable((Collection) entry)) 
            log(i);

      else if (entry instanceof LocalizeableObject) 
         log((LocalizeableObject) entry);

      else
         log(new LocalizedString(null, "" + entry));

	}

}
