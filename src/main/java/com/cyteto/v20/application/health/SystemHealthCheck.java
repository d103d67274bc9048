/*
 * Keeps one process-wide cached SystemHealth in static fields and refreshes it lazily:
 * getHealthStatus reruns performCheck once the last full check is older than a configurable
 * lifetime. performCheck probes the default JDBC configuration and a test write to the logs
 * directory, and each probe can be switched off by a system property. Other code can overwrite the
 * cached status directly through the flag methods. getHealthStatusForTransaction turns that status
 * into a decision and an HTML message, letting users with administrative access continue in
 * maintenance mode.
 */
package com.cyteto.v20.application.health;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.lang.DiskInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemHealthCheck {

    /**
     * Shared cached result; every writer replaces it with a new immutable SystemHealth instead of
     * changing it in place.
     */
    private static SystemHealth healthStatus = SystemHealth.OK;
    /**
     * Gives each test file a distinct name, so concurrent checks never write the same file.
     */
    private static AtomicInteger counter = new AtomicInteger();
    /**
     * Starts at 0, so the first getHealthStatus call always finds the cache expired and runs a
     * full check.
     */
    private static long lastFullCheck = 0L;
    private static long maxLifetime = getMaxLifetime();


    private static long getMaxLifetime() {

        // Milliseconds between full checks, 86400000 (24 hours) unless the property overrides it;
        // a zero or negative setting such as "-5" falls back to the same default.
        long time =
                Value.toLong( System.getProperty( "bsm.healthcheck.fullCheckAfterMs", "86400000" ) );

        if ( time <= 0 ) {
            time = 86400000L;
        }

        return time;
    }


    public static final LocalizeableObject MAINTENANCE_IS_ALLOWED =
            Loc.system(
                    "You are allowed to work in maintenance mode, because the following flag is activated in your user" ).append(
                    ": ", Loc.name( "AdministrativeAccess" ) );

    public static final LocalizeableObject HOW_TO_ALLOW_MAINTENANCE =
            Loc.system(
                    "To be able to work in maintenance mode, activate the following flag in your user" ).append(
                    ": ", Loc.name( "AdministrativeAccess" ) );

    public static final LocalizeableObject MAINTENANCE_MODE_WARNINGS =
            Loc.system( "Warning" ).append(
                    ": ",
                    Loc.system(
                            "Data will probably not be saved in maintenance mode. Also working may be very slow. Use it with caution for some administrative tasks." ) );

    public static final LocalizeableObject PLEASE_CONTACT_ADMIN =
            Loc.system( "Please contact your administrator." );


    public static SystemHealth getHealthStatus() {

        long now = System.currentTimeMillis();
        long age = now - lastFullCheck;

        // lastFullCheck is advanced before the check runs, so calls arriving during a slow check
        // return the old status instead of starting another check. The lifetime is read again
        // afterwards, so a changed property takes effect from the next interval.
        if ( age > maxLifetime ) {

            lastFullCheck = now;
            performCheck();
            maxLifetime = getMaxLifetime();
        }

        return healthStatus;
    }


    public static SystemHealth performCheck() {

        // Before server start, OK is returned without touching the cached status. lastFullCheck
        // has already been advanced, so no new check runs until the lifetime passes again.
        if ( !Server.hasStarted() ) {
            return SystemHealth.OK;
        }

        // Built up from OK by adding problems; add returns a new instance, so each result has to
        // be reassigned.
        SystemHealth newStatus = SystemHealth.OK;

        // Check SQL
        if (
                Value.toBoolean(
                        System.getProperty( "bsm.healthcheck.sql", "1" ) ) ) {

            EncryptionManager encryptionManager =
                    StandardEncryptionManager.getInstance();

            Document jdbcDefault = null;
            boolean ok = true;

            // Check database connection
            if ( ok ) {
                try {
                    // A failure while reading the JDBC configuration is logged and counted as a
                    // database problem rather than thrown.
                    jdbcDefault = ConfigDatastore.readConfigDocument(
                            "JDBC",
                            "Default" );
                } catch ( Exception ex ) {
                    BsmLogger.log( ex );
                    newStatus = newStatus.add( HealthProblem.DATABASE_PROBLEM );
                }
            }

            if ( ok &&
                    !SqlUtils.testConnection(
                            jdbcDefault,
                            encryptionManager,
                            BsmLogger.logger ) ) {

                newStatus = newStatus.add( HealthProblem.DATABASE_PROBLEM );
            }
        }

        if (
                Value.toBoolean(
                        System.getProperty( "bsm.healthcheck.files", "1" ) ) ) {
            // A null result from the file check means the write succeeded, and adding null leaves
            // the status unchanged.
            newStatus = newStatus.add( performFileAccesCheck() );
        }

        // Replaces the cached status entirely, so a problem set by one of the flag methods is
        // cleared once a later check passes.
        healthStatus = newStatus;

        return newStatus;
    }


    public static void flagDatabaseTimeout() {
        // Overwrites the cached status with exactly this one problem, dropping any others. It
        // lasts until the next performCheck replaces it.
        healthStatus = SystemHealth.OK.add( HealthProblem.DATABASE_PROBLEM );
    }


    public static void flagDiskFull() {
        healthStatus = SystemHealth.OK.add( HealthProblem.DISK_FULL );
    }


    public static void flagDiskNotWritable() {
        healthStatus = SystemHealth.OK.add( HealthProblem.DISK_NOT_WRITABLE );
    }


    /**
     * Check the flag in the current user which allows for administrative work
     * in very bad situations.
     */
    public static boolean allowMaintenanceMode( Application application ) {

        User user = application.getUser();
        return user != null && user.getAdministrativeAccess();
    }


    public static boolean showMaintenanceMessageOnce(
            Application application ) {

        boolean displayed =
                application.getData( "MAINTENANCE_IS_ALLOWED" ) != null;
        // Marks the message as shown. The return value tells whether it was shown before: false on
        // the first call for an application, true afterwards.
        application.putData( "MAINTENANCE_IS_ALLOWED", true );
        return displayed;
    }


    public static void checkFileAccess() {
        // Adds to the cached status without clearing anything, so earlier problems stay until the
        // next full check.
        healthStatus = healthStatus.add( performFileAccesCheck() );
    }


    private static HealthProblem performFileAccesCheck() {

        File testFile = null;

        try {

            // Writes the file under logs, creating missing parent directories first, so a missing
            // directory is not reported as unwritable.
            testFile = new File(
                    Fullname.fullname(
                            "logs/checkfile-" + counter.getAndIncrement() + ".txt" ) );
            testFile.getParentFile().mkdirs();

            Files.write(
                    "This file was created only to check if the directory has write access and the disk is not full. You may delete it anytime.",
                    testFile,
                    Charsets.UTF_8 );

        } catch ( IOException ex ) {
            // Any IOException while writing is sorted by the free space left: under 1000 bytes
            // counts as disk full, anything else as not writable.
            if ( isDiskFull() ) {
                return HealthProblem.DISK_FULL;
            } else {
                return HealthProblem.DISK_NOT_WRITABLE;
            }
        } finally {

            // The test file is deleted whether or not the write succeeded, so probe files do not
            // pile up.
            if ( testFile != null ) {
                try {
                    testFile.delete();
                } catch ( Exception ignored1 ) {
                }
            }

        }
        return null;
    }


    public static boolean isDiskFull() {
        return new DiskInfo( 0L ).getFree().getBytes() < 1000L;
    }


    public static TransactionHealthCheckResult getHealthStatusForTransaction(
            Application application ) {

        boolean workable = true;
        boolean showMessage = false;
        String message = null;

        SystemHealth systemHealth = SystemHealthCheck.getHealthStatus();

        if ( !systemHealth.isOK() ) {

            // A bad cached status is checked again at once; if the recheck passes, performCheck
            // has already reset the cache and the transaction proceeds without a message.
            if ( !SystemHealthCheck.performCheck().isOK() ) {

                message = systemHealth.getMessage().append(
                        PLEASE_CONTACT_ADMIN ).toString( application );
                showMessage = true;

                // With administrative access the transaction stays workable, and the maintenance
                // text is shown only the first time for this application. Without it, the result
                // is not workable and explains how to enable access.
                if ( allowMaintenanceMode( application ) ) {

                    message +=
                            "<br><br>" + MAINTENANCE_IS_ALLOWED.toString(
                                    application );

                    message +=
                            "<br><br>" + MAINTENANCE_MODE_WARNINGS.toString(
                                    application );

                    if ( showMaintenanceMessageOnce( application ) ) {
                        showMessage = false;
                    }

                } else {

                    message +=
                            "<br><br>" + HOW_TO_ALLOW_MAINTENANCE.toString(
                                    application );
                    workable = false;
                }
            }
        }

        return new TransactionHealthCheckResult(
                workable,
                showMessage,
                message );
    }

}
