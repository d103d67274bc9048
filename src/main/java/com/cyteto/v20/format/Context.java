package com.cyteto.v20.format;

import java.util.HashMap;

/**
 * Named values that blocks read when they are evaluated, e.g. "document.title".
 */
public class Context extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

}
