package com.cyteto.v20.util.file;

import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Creates a temporary file which is accessible from the public,
 * i.e. via HTTP requests.<br>
 * A randomly created file name is used what includes timestamp and
 * random characters before the file suffix.
 */
public class PublicFile {

    /**
     * Relative to the working directory, which is why instances store absolute paths.
     */
    private static final String TOMCAT_PROJECTILE_ROOT_DIR = "thirdparty/tomcat/webapps/projectile";
    private static final String PROJECTILE_TEMP_DATA_DIR = "data/public";
    private static final String TMP_DIR = TOMCAT_PROJECTILE_ROOT_DIR + "/" + PROJECTILE_TEMP_DATA_DIR;
    private static final int RANDOM_NAME_LENGTH = 24;
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    private static final SecureRandom RANDOM = new SecureRandom();

	private final File file;

    private PublicFile(File file) {
    	// convert to absolute path to prevent invalid relative paths if the file 
    	// is referenced from another working context
    	this.file = file.getAbsoluteFile();
    }


	/**
	 * Creates a new temporary file without suffix.
	 */
	public static PublicFile getInstance() throws IOException {
        return getInstance(null);
    }

    
    public static PublicFile of(String path) throws IOException {
        File file = new File(path);
        return of(file);
    }

    public static PublicFile of(File file) throws IOException {

        if(!file.exists()) {
            throw new FileNotFoundException("PublicFile instance could not be created. Source file does not exist '" + file.getPath() + "'.");
        }

        PublicFile result;
        // no need to copy if sourcefile is already in public dir
        if (new File(TMP_DIR).equals(file.getParentFile())) {
            result = new PublicFile(file);
        } else {
            String suffix = StringUtils.afterLast(file.getName(), '.');
            result = getInstance(suffix);
            result.copy(file);
        }

        return result;
    }

    /**
     * Creates a new temporary file with given suffix.
     * <br>Suffix can be empty, null or a explicit suffix.<br>
     * Following inputs will result in these file extensions:<br>
     * "txt" --> ".txt"<br>
     * null --> ""<br>
     * "" --> ""<br>
     */
	public static PublicFile getInstance(String suffix) throws IOException {

	    if(suffix == null) {
	        suffix = "";
        }

        File base = new File(TMP_DIR);
        if (!base.exists()) {
            // mkdirs creates missing parents too; failure surfaces as IOException.
            if (!base.mkdirs()) {
                throw new IOException("Could not create temporary public directory.");
            }
        }

        String datetime = DATE_TIME_FORMAT.format(LocalDateTime.now());
        // the file name is the only protection of the public file, so it must not be guessable
        String uid = RandomStringUtils.random(RANDOM_NAME_LENGTH, 0, 0, true, false, null, RANDOM);
        String dot = suffix.isEmpty() ? "" : ".";
        // The name is a 17-digit timestamp, "-", 24 random letters (numbers=false), then the
        // suffix. With "txt" that gives 17+1+24+4 = 46 characters.
        String filename = datetime + "-" + uid + dot + suffix;
        File file = new File(base, filename);
        // Removed only when the JVM exits normally.
        file.deleteOnExit();
        return new PublicFile(file);
    }

    public void copy(File source) throws IOException {
        try
        {
            FileUtils.copy(source, file);
        }
        catch (IOException ex)
        {
            String message = "Could not copy '" + source + "' to destination '" + file + "'";
            throw new IOException(message, ex);
        }
    }


    /**
     * Returns file which is stored within public path.
     */
	public File getFile()
    {
    	// Returns a new File on each call, built from the stored absolute path.
    	return new File(file.toURI());
    }

    public URL getUrl() throws Exception
    {
        String base = DefaultSystemConfig.getInstance().getApplicationURL();
        base = base.substring(0, base.lastIndexOf("start"));
        String url = base  + PROJECTILE_TEMP_DATA_DIR + "/" + file.getName();
        return new URL(url);
    }


    @Override
    public String toString()
    {
        return "PublicFile{" +
                file.getAbsolutePath() +
                '}';
    }
}
