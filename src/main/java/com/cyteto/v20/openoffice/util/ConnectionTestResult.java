/*
 * Holds a connection test's outcome: the success flag and the temporary file written.
 */
package com.cyteto.v20.openoffice.util;

import java.io.File;

public class ConnectionTestResult {


    public boolean ok = false;


    public File fileCreated = null;

}
