package com.cyteto.v20.sql.util;

/**
 * The link cache shared by all datastores (AbstractDatastore.nonStandardLinkCache). The datastores
 * hold it but read nothing from it yet, so it has no members.
 */
public class NonStandardLinkCache {
}
