package com.cyteto.v20;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;

/**
 * Runs a class with a main in a JVM of its own, on the test classpath, as the README runs it.
 */
public class JavaProgram
{

    /**
     * Runs the class in the directory with the given standard input and returns standard output
     * and error together. The program must end within 60 seconds.
     */
    public static String run( File directory, String input, String className, String... args ) throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<>( Arrays.asList( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                "-cp", System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) ), className ) );
        command.addAll( Arrays.asList( args ) );
        Process process = new ProcessBuilder( command ).directory( directory ).redirectErrorStream( true ).start();
        try ( OutputStream in = process.getOutputStream() ) {
            in.write( input.getBytes( StandardCharsets.UTF_8 ) );
        }
        byte[] output = process.getInputStream().readAllBytes();
        Assert.assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
        return new String( output, StandardCharsets.UTF_8 );
    }
}
