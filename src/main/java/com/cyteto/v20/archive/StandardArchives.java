package com.cyteto.v20.archive;

/**
 * Marks the classes that stand for the standard archives of the program (see BSM). The archive
 * names themselves are held by {@link ArchiveManagerContainer}.
 */
public interface StandardArchives {
}
