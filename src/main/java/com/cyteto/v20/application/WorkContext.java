package com.cyteto.v20.application;

/**
 * The surroundings a transaction runs in, e.g. a servlet request or a background process. A
 * transaction may hold a reference to it (see Transaction.getWorkContext).
 */
public interface WorkContext {
}
