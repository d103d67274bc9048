package com.cyteto.v20.report.simple;

import com.cyteto.v20.common.constants.LogLevel;

/**
 * A line of a document protocol: what was done (with which log level), a message and, for a
 * changed value, the field with its old and new value.
 */
public class DocumentProtocolLine
{


    private LogLevel logLevel;
    private Action action;
    private String message;
    private String field;
    private String oldValue;
    private String newValue;


    public LogLevel getLogLevel()
    {
        return logLevel;
    }


    public void setLogLevel( LogLevel logLevel )
    {
        this.logLevel = logLevel;
    }


    public Action getAction()
    {
        return action;
    }


    public void setAction( Action action )
    {
        this.action = action;
    }


    public String getMessage()
    {
        return message;
    }


    public void setMessage( String message )
    {
        this.message = message;
    }


    public String getField()
    {
        return field;
    }


    public void setField( String field )
    {
        this.field = field;
    }


    public String getOldValue()
    {
        return oldValue;
    }


    public void setOldValue( String oldValue )
    {
        this.oldValue = oldValue;
    }


    public String getNewValue()
    {
        return newValue;
    }


    public void setNewValue( String newValue )
    {
        this.newValue = newValue;
    }


}
