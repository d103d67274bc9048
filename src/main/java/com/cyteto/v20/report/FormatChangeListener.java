package com.cyteto.v20.report;

import com.cyteto.v20.document.format.ValueBasedFormats;

/**
 * Told by the value based format editor when the user has changed a set of formats.
 */
public interface FormatChangeListener {

    /**
     * @param name the name of the changed format set, e.g. the column it belongs to; may be null
     * @param formats the formats as changed
     */
    void formatChanged( String name, ValueBasedFormats formats );

}
