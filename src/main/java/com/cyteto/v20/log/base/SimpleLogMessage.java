/*
 * A deprecated log message type with no state or behaviour of its own. Most constructors pass the
 * level, the message and any icon, icons, exception or time straight to the matching LogMessage
 * constructor. Two extra constructors build a message from other objects: one converts a LogEntry
 * and the other wraps a BsmException.
 */
package com.cyteto.v20.log.base;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.util.LogUtils;
import com.cyteto.v20.util.LogEntry;

import java.util.Date;

@Deprecated
public class SimpleLogMessage extends LogMessage {

  private static final long serialVersionUID = 1L;

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message
  ) {
    super(logLevel, message);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    String icon
  ) {
    super(logLevel, message, icon);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    String[] icons
  ) {
    super(logLevel, message, icons);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    Throwable exception
  ) {
    super(logLevel, message, exception);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    Throwable exception,
    String[] icons
  ) {
    super(logLevel, message, exception, icons);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    Throwable exception,
    String icon
  ) {
    super(logLevel, message, exception, icon);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    Date time
  ) {
    super(logLevel, message, time);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    Date time,
    String[] icons
  ) {
    super(logLevel, message, time, icons);
  }

  public SimpleLogMessage(
    LogLevel logLevel,
    LocalizeableObject message,
    Date time,
    String icon
  ) {
    super(logLevel, message, time, icon);
  }

  /**
   * Converts the entry's type to a LogLevel through LogUtils.newLevel, then passes the entry's
   * message, exception and icons to the exception-and-icons constructor.
   */
  public SimpleLogMessage(LogEntry e) {
    this(
      LogUtils.newLevel(e.getType()),
      e.getMessage(),
      e.getException(),
      e.getIcons()
    );
  }

  /**
   * The message is a LocalizedString keyed "ExceptionType" whose argument is the runtime class
   * name, so a subclass instance reports its own fully qualified name. The exception is also kept
   * as the message's exception.
   */
  public SimpleLogMessage(LogLevel logLevel, BsmException e) {
    this(
      logLevel,
      new LocalizedString("ExceptionType", e.getClass().getName()),
      e
    );
  }

}
