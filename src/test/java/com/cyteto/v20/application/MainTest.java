/*
 * Starts Main in a separate JVM and reads its merged stdout and stderr line by line. Two prompts
 * in a row with no input sent, and a process still alive, show that the loop keeps asking. The
 * finally block kills the process whatever the assertions did.
 */
package com.cyteto.v20.application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * The command loop as a program: it asks for a command again and again until it is stopped.
 */
public class MainTest
{

    @Test
    public void asksForCommandsUntilStopped () throws Exception
    {
        // Uses the running JVM's java binary and prefers Surefire's test class path property,
        // falling back to java.class.path outside Surefire.
        Process process = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                "-cp", System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) ), Main.class.getName() )
                .redirectErrorStream( true ).start();
        try ( BufferedReader out = new BufferedReader( new InputStreamReader( process.getInputStream() ) ) ) {
            Assert.assertEquals( "Enter command", out.readLine() );
            Assert.assertEquals( "Enter command", out.readLine() );
            Assert.assertTrue( process.isAlive() );
        } finally {
            process.destroyForcibly().waitFor( 10, TimeUnit.SECONDS );
        }
    }
}
