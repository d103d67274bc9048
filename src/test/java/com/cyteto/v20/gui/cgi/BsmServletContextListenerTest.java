/*
 * Copies the app directory into a temporary folder, and moves the Tomcat connector to a free
 * loopback port. It then starts Tomcat in a child JVM and polls until the start page answers. Next
 * it posts a superuser login, stops the process with SIGTERM, and reads the application log
 * afterwards. The copied tree, the console log and the JVM temp directory all sit in a JUnit
 * temporary folder, which is removed after the test.
 */
package com.cyteto.v20.gui.cgi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start of the web server as the README runs it: Tomcat with a copy of app/ as working
 * directory and application path, a first start with the table check. BsmServletContextListener
 * starts the server, the start page answers the login form, the superuser's login the licence
 * message (no licence is shipped), and stopping Tomcat shuts the server down. Tomcat runs in a JVM
 * of its own, as in the README: Server.shutdown() ends the JVM it runs in.
 */
public class BsmServletContextListenerTest
{

    /**
     * Holds the app copy, the console log and the child JVM's tmpdir.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Posts when a body is given, and sends a plain GET otherwise. Any status other than 200
     * fails, and the answer is decoded as ISO-8859-1, the same charset the body is sent in.
     */
    private static String http( int port, String body ) throws IOException
    {
        // NO_PROXY keeps system proxy settings from routing the local request elsewhere.
        HttpURLConnection connection = (HttpURLConnection) new URL( "http://127.0.0.1:" + port + "/projectile/start" )
                .openConnection( Proxy.NO_PROXY );
        connection.setConnectTimeout( 5000 );
        // Tomcat accepts connections before the web application has started; the answer waits for it.
        connection.setReadTimeout( 45000 );
        if ( body != null ) {
            connection.setDoOutput( true );
            try ( OutputStream out = connection.getOutputStream() ) {
                out.write( body.getBytes( StandardCharsets.ISO_8859_1 ) );
            }
        }
        Assert.assertEquals( 200, connection.getResponseCode() );
        try ( InputStream in = connection.getInputStream() ) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo( buffer );
            return buffer.toString( StandardCharsets.ISO_8859_1 );
        }
    }

    @Test
    public void serverStartsAnswersLoginAndShutsDown() throws Exception
    {
        // Resolved against the test's working directory.
        Path source = Paths.get( "app" ).toAbsolutePath();
        Path app = folder.getRoot().toPath().resolve( "app" );
        // Files.walk visits a directory before its contents, so each directory is created before
        // files are copied into it.
        try ( Stream<Path> files = Files.walk( source ) ) {
            for ( Path file : (Iterable<Path>) files::iterator ) {
                Files.copy( file, app.resolve( source.relativize( file ).toString() ), StandardCopyOption.COPY_ATTRIBUTES );
            }
        }
        // Binding port 0 on loopback lets the OS pick a free port. The socket is closed straight
        // away, so Tomcat can bind that port itself.
        int port;
        try ( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            port = socket.getLocalPort();
        }
        Path tomcat = app.resolve( "thirdparty/tomcat" );
        Path serverXml = tomcat.resolve( "conf/server.xml" );
        Files.writeString( serverXml, Files.readString( serverXml )
                .replace( "port=\"8080\"", "address=\"127.0.0.1\" port=\"" + port + "\"" )
                .replace( "${catalina.base}/../../../src/main/webapp", Paths.get( "src/main/webapp" ).toAbsolutePath().toString() ) );

        // The server holds this file while it runs; it must exist after login and be gone after
        // shutdown.
        Path lock = app.resolve( "server-is-running.lock" );
        File console = folder.newFile( "console.log" );
        // Same Java installation, with the table check on and the stop for root runs off. Base and
        // home point to the copied Tomcat. The classpath is Surefire's test classpath when set,
        // otherwise the JVM's own. Console output goes to a file that is shown when Tomcat ends
        // early.
        Process process = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                "-Dcom.cyteto.sql.checkTables=true", "-Dbsm.user.stopIfRunningAsRoot=false",
                "-Dcatalina.base=" + tomcat, "-Dcatalina.home=" + tomcat, "-Djava.io.tmpdir=" + folder.getRoot(),
                "-cp", System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) ),
                "org.apache.catalina.startup.Bootstrap", "start" )
                .directory( app.toFile() ).redirectErrorStream( true ).redirectOutput( console ).start();
        // The finally block kills Tomcat if any assertion fails, so no JVM is left holding the
        // port.
        try {
            String page = null;
            long deadline = System.currentTimeMillis() + 45000;
            // Only ConnectException is retried, as long as the process is alive and the 45 s have
            // not passed. Any other IOException, a read timeout for example, fails the test at
            // once.
            while ( page == null ) {
                try {
                    page = http( port, null );
                } catch ( ConnectException notYetListening ) {
                    Assert.assertTrue( "Tomcat ended:\n" + Files.readString( console.toPath(), StandardCharsets.ISO_8859_1 ), process.isAlive() );
                    Assert.assertTrue( "Tomcat did not listen within 45 s", System.currentTimeMillis() < deadline );
                    Thread.sleep( 200 );
                }
            }
            Assert.assertTrue( page, page.contains( "<form method=\"post\" action=\"start\">" ) );
            Assert.assertTrue( page, page.contains( "name=\"login\"" ) && page.contains( "name=\"password\"" ) );

            // The fields of the login form, with su as both login and password.
            page = http( port, "action=login2&cmd=login2&dologin=1&clientId=0&login=su&password=su" );
            Assert.assertTrue( page, page.contains( "Sorry, your License Key is not valid or has expired." ) );
            Assert.assertTrue( Files.exists( lock ) );

            // SIGTERM: Tomcat's shutdown hook stops the web application.
            process.destroy();
            // waitFor returns false on timeout, which fails here before the finally block kills
            // the process.
            Assert.assertTrue( "Tomcat did not stop within 30 s", process.waitFor( 30, TimeUnit.SECONDS ) );
        } finally {
            if ( process.isAlive() ) {
                process.destroyForcibly().waitFor( 10, TimeUnit.SECONDS );
            }
        }
        // Read only after the process has ended, so the shutdown lines are complete.
        String log = Files.readString( app.resolve( "logs/bsm.log" ), StandardCharsets.ISO_8859_1 );
        // The last 2000 characters serve only as the failure message; Math.max keeps the start
        // index at 0 for a shorter log.
        String end = log.substring( Math.max( 0, log.length() - 2000 ) );
        Assert.assertTrue( log.contains( "License                :    NO_LICENSE_AVAILABLE" ) );
        Assert.assertTrue( log.contains( "Restarting server" ) );
        int stopped = log.indexOf( "Servlet was stopped" );
        // The stop has to come after the most recent "ready" line, not merely somewhere in the
        // log.
        Assert.assertTrue( end, stopped > log.lastIndexOf( "BSM server ready to work" ) );
        // The search starts at the servlet stop, so the success line has to follow it.
        Assert.assertTrue( end, log.indexOf( "Server stopped successfully", stopped ) > stopped );
        Assert.assertFalse( Files.exists( lock ) );
    }

}
