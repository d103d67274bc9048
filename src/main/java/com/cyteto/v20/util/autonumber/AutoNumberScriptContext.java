package com.cyteto.v20.util.autonumber;

/**
 * Context handed to scripts that run while an auto number is generated (see
 * ContextParameters.getAutoNumberScriptContext).
 */
public class AutoNumberScriptContext {
}
