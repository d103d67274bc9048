package com.cyteto.v20.locale;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Server component for the locale settings. The server registers it beside Captions; the locale
 * of a session is worked out by the application itself (Application.getLocale), so nothing reads
 * from this component yet.
 */
public class Locales implements ServerComponent {

}
