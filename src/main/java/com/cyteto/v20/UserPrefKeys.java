package com.cyteto.v20;

/**
 * Marks the classes that give access to the keys of the user preferences (see BSM).
 */
public interface UserPrefKeys {
}
