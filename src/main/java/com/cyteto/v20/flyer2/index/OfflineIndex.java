package com.cyteto.v20.flyer2.index;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Search index over the files of Flyer, rebuilt offline. Changes to the files only schedule a
 * rebuild; the rebuild itself runs outside the request that changed them.
 */
public class OfflineIndex implements ServerComponent {

    private static volatile long regenerateScheduledAt;

    /**
     * Marks the index as outdated as of now.
     */
    public static void sheduleRegenerate() {
        regenerateScheduledAt = System.currentTimeMillis();
    }

}
