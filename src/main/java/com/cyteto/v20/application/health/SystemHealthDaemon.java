/*
 * Background loop that, roughly every five minutes until server shutdown, sends system health
 * information. The call runs only while holding the shared Server.backgroundAction permit, so it
 * does not overlap other background work that uses the same permit.
 */
package com.cyteto.v20.application.health;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.BasicDaemon;

import java.util.concurrent.TimeUnit;

public class SystemHealthDaemon extends BasicDaemon implements ServerComponent {

    private final static int SLEEP_SECONDS = 5 * 60;


    @Override
    public void reload() {
    }


    @Override
    public void work() {

        while ( !Server.isShutDown() ) {

            try {

                boolean hasSemaphore = false;

                try {
                    // Sleeps in one-second steps so a stop request or shutdown is noticed within
                    // about a second instead of after the full 300 seconds.
                    for ( int i = 0; !Server.isShutDown() && i < SLEEP_SECONDS; i++ ) {
                        if ( stopRequest() ) {
                            return;
                        }
                        Thread.sleep( 1000 );
                    }
                    if ( stopRequest() ) {
                        return;
                    }
                    // Waits up to another 300 seconds for the permit; if none comes in time, this
                    // round sends nothing.
                    if ( Server.backgroundAction.tryAcquire( SLEEP_SECONDS, TimeUnit.SECONDS ) ) {
                        hasSemaphore = true;
                        SystemHealthNotification.sendSystemHealth( application );
                    }
                } catch ( Exception ex ) {
                    Server.getServer().log( ex, "Error while sending system health information." );
                } finally {
                    // The permit is released only when it was actually acquired, even if sending
                    // threw.
                    if ( hasSemaphore ) {
                        Server.backgroundAction.release();
                    }
                }

            } catch ( Exception ex ) {

                if ( !Server.isShutDown() ) {
                    Server.getServer().log( ex, "Error while starting system health daemon. Will try again later." );
                    try {
                        // Waits one minute after an unexpected error before the loop tries again.
                        Thread.sleep( 1000 * 60 );
                    } catch ( InterruptedException ignored ) {
                    }
                }
            }
        }
    }

}
