package com.cyteto.v20.locale;

import java.io.Serializable;

/**
 * A translator that keeps no reference to an application, so it may be held by long-lived
 * objects such as report definitions and outlive the session it was made for.
 */
public interface AppFreeTranslator extends Translator, Serializable {

}
