package com.cyteto.v20.document;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.datastore.StopHistory;

/**
 * Static class representing an attempt to commit document changes to the
 * underlying persistence system.
 */
public final class Commit {

   /**
    * Flags are bits and can be combined with |. For example, QUIETLY is FORCE | STOP_EVENTS, which
    * equals 5.
    */
   public static final int FORCE = 1;
   public static final int VALIDITY = 2;
   public static final int STOP_EVENTS = 4;
   public static final int STOP_HISTORY = 8;

   public static final int QUIETLY = FORCE | STOP_EVENTS;

   /**
    * Makes an attempt to bubble the changes to the document to the underlying persistence
    * system. The way this is executed can be configured with the &quot;flags&quot; parameter,
    * see the class attribute values.
    *
    *
    * @param document the document that has been changed and will be updated.
    * @param flags the ways to use flags @see FORCE, @see VALIDITY etc.
    *
    * @return the result of saving the document, or false if the document is null.
    *
    * @throws ApplicationException
    * @throws DatastoreException
    */
    public static boolean bubble(Document document, int flags) throws ApplicationException, DatastoreException {
        if (document == null) {
            return false;
        }

        final boolean doForce = (flags & FORCE) != 0;
        final boolean doValidity = (flags & VALIDITY) != 0;
        final boolean doStopEvents = (flags & STOP_EVENTS) != 0;
        final boolean doStopHistory = (flags & STOP_HISTORY) != 0;

        StopHistory stopHistory = null;
        StopEvents stopEvents = null;

        boolean result;
        try {

            // History is stopped before events, and the finally blocks restart them in reverse
            // order. Both are restarted even if save throws. If stopping history or events throws,
            // the thing that failed to stop is not restarted.
            final Datastore datastore = document.getDatastore();

            if (doStopHistory) {
                stopHistory = datastore.stopHistory();
            }
            try {
                if (doStopEvents) {
                    stopEvents = datastore.stopEvents();
                }
                result = document.save(doForce, doValidity);
            }
            finally {
                if (stopEvents != null) {
                    stopEvents.restart();
                }
            }
        }
        finally {
            if (stopHistory != null) {
                stopHistory.restart();
            }
        }
        return result;
    }

    /**
     * Same as bubble, but any exception is logged and reported as false, so false can mean a null
     * document, a failed save, or an error.
     */
    public static boolean caught(Document document, int flags) {
        boolean result;
        try {
            result = bubble(document, flags);
        } catch (Exception ex) {
            BsmLogger.log(ex);
            result = false;
        }
        return result;
    }

}
