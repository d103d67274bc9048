/*
 * Maps the end state of a timed action to a health outcome and, when the action has enabled
 * notification for that outcome, records a "Timed action" health entry and sends it to every
 * configured recipient. IGNORE stands for states that produce no report. The entry name joins the
 * action description with the outcome, so each action has at most one entry per outcome.
 */
package com.cyteto.v20.application.health;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionState;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.DurationUtils;

import java.time.temporal.ChronoUnit;

public enum SystemHealthTimedActionState {
    SUCCESS,
    FAILURE,
    TIMEOUT,
    LONG_RUNNING,
    IGNORE;

    private static final String SYSTEM_HEALTH_CATEGORY = "Timed action";

    public static SystemHealthTimedActionState of(TimedActionState state) {
        // Null, undefined and still-running states produce no report.
        if(state == null || state == TimedActionState.Undefined || state == TimedActionState.Running){
            return IGNORE;
        }

        switch (state) {
            case Success:
                return SUCCESS;
            case Timeout:
                return TIMEOUT;
            // Every state other than Success and Timeout counts as a failure; of never returns
            // LONG_RUNNING, which callers use directly.
            default:
                return FAILURE;
        }
    }

    public void log(Application app, PlannedAction action) {
        if(this == IGNORE || app == null){
            return;
        }

        if (isEnabled(action)) {
            String name = getName(action);
            String message = createMessage(action);
            SystemHealthLogEntry entry =  SystemHealthLogger.log(SYSTEM_HEALTH_CATEGORY, name, message, action.getAdditionalInformation(), app);
            // A null entry means the logger skipped or failed, so nothing is sent.
            if (entry != null) {
                SystemHealthNotification.send(app, entry, NotificationType.ALL);
            }
        }
    }

    public boolean isEnabled(PlannedAction action) {
        switch (this) {
            case SUCCESS:
                return action.getNotificationOnSuccess();
            case FAILURE:
                return action.getNotificationOnFailure();
            case TIMEOUT:
                return action.getNotificationOnTimeout();
            case LONG_RUNNING:
                // Also requires a long-running limit, which createMessage reads for this state.
                return action.getNotificationOnLong() && action.getLongRunning() != null;
            case IGNORE:
                return false;
        }

        return false;
    }

    private String createMessage(PlannedAction action) {
        String message = new DateTime().toString() + " - ";
        switch (this) {
            case SUCCESS:
                message += "Timed action '%s' successfully finished.";
                return String.format(message, action.getDescription());
            case FAILURE:
                message += "An error during execution of timed action '%s' occured";
                return String.format(message, action.getDescription());
            case TIMEOUT:
                message += "Timed action '%s' timed out.";
                return String.format(message, action.getDescription());
            case LONG_RUNNING:
                // The limit is read as minutes: 5 gives 5 * 1000 * 60 = 300000 ms, formatted in
                // minutes.
                int mills = action.getLongRunning().intValue() * 1000 * 60;
                String time = DurationUtils.format(mills, ChronoUnit.MINUTES);
                message += "Execution of timed action '%s' exceeded defined time (%s).";
                return String.format(message, action.getDescription(), time);
        }

        return null;
    }

    @Override
    public String toString() {
        // Capitalizes only the first letter, so LONG_RUNNING becomes "Long_running".
        String name = name().toLowerCase();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * For description "Backup" and FAILURE the name is "Backup (Failure)", which becomes the
     * second part of the logger key.
     */
    public String getName(PlannedAction action) {
        String result = action.getDescription();
        result += " (" + toString() + ")";
        return result;
    }
}
