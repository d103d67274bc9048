/*
 * Deprecated alias exposing the cgi.list ListConfig from the layouts package.
 */
package com.cyteto.v20.gui.layouts;

@Deprecated
public class ListConfig
   extends com.cyteto.v20.gui.cgi.list.ListConfig {

}
