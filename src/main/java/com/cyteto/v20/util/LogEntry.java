/*
 * Adapts the older byte-typed log API onto LogMessage: each constructor converts the byte type to
 * a level with LogUtils.newLevel and passes the remaining arguments through, and getType converts
 * the stored level back with LogUtils.oldLevel.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.util.LogUtils;

@Deprecated
public class LogEntry extends LogMessage implements Logs {

    private static final long serialVersionUID = 1L;

    public LogEntry(byte type, LocalizeableObject message)
    {
      // The String cast selects the single-icon constructor rather than the String[] one, so the
      // entry ends up with a null icon.
      this(type, message, (String)null);
    }

    public LogEntry(byte type, LocalizeableObject message, String icon)
    {
      super(LogUtils.newLevel(type), message, icon);
    }

    public LogEntry(byte type, LocalizeableObject message, String[] icons)
    {
      super(LogUtils.newLevel(type), message, icons);
    }

    public LogEntry(byte type, LocalizeableObject message, Throwable rootCause)
    {
      super(LogUtils.newLevel(type), message, rootCause);
    }

    public LogEntry(byte type, LocalizeableObject message, Throwable rootCause, String icon)
    {
      super(LogUtils.newLevel(type), message, rootCause, icon);
    }

    public LogEntry(byte type, LocalizeableObject message, Throwable rootCause, String[] icons)
    {
      super(LogUtils.newLevel(type), message, rootCause, icons);
    }

    @Override
    public String toString()
    {
      // The Translator cast selects the overload of toString that takes a translator.
      return toString ((Translator)null);
    }
    
    public byte getType(){
       return LogUtils.oldLevel(getLevel());
    }
}
