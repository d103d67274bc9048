/*
 * Holds the SQL shell's options as public fields with default values and Description annotations;
 * SqlShell parses the arguments into an instance and reads the fields directly.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.util.commandLine.Description;

public class SqlShellParameters {


    @Description( "File containing SQL commands" )
    public String file;


    @Description( "Set auto commit in jdbc driver. Default=false" )
    public boolean autoCommit = false;


    @Description( "Continue when an SQL error occurs. Default=true" )
    public boolean continueOnError = true;


    @Description( "Name of JDBC connection. Default=Default" )
    public String jdbcName = "Default";


    /**
     * Applied to the standard-input reader as well as to the file reader.
     */
    @Description( "Encoding of input file. Default=UTF-8" )
    public String encoding = "UTF-8";


    @Description( "File containing key for decrypting jdbc password. Default=config/MASTER.KEY" )
    public String masterKeyFile = "config/MASTER.KEY";


    @Description( "Statement delimiter. Default=######STATEMENT_END######" )
    public String delimiter = "######STATEMENT_END######";


    /**
     * Passed unchanged to ScriptRunner.setShowProgressEveryStatements.
     */
    @Description( "Show progress on console every x statements. 0 means no display. Default=1000" )
    public int showProgressEveryStatements = 1000;


    /**
     * Takes precedence over file when both are set.
     */
    @Description( "Read sql commands from standard input. Default=false" )
    public boolean interactive = false;


    @Description( "Wait for key so debugger can be connected. Default=false" )
    public boolean wait = false;


}
