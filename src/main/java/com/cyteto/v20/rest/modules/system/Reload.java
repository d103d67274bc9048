/*
 * Empty bean used as the entity type for reload requests; it carries no fields.
 */
package com.cyteto.v20.rest.modules.system;

public class Reload {

}
