/*
 * Output formats for FoUtils.render; RTF selects the -rtf flag, and any other value selects -pdf.
 */
package com.cyteto.v20.util.fo;

public enum FopOutputFormat {
    PDF,
    RTF
}
