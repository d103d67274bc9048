package com.cyteto.v20.importing.filter;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Allows to create helpful error messages
 * for the end user
 */
public interface CanDescribe {

    /**
     * Text for end-user messages explaining how a value was sought, e.g. when none was found.
     */
    LocalizeableObject describe();

}
