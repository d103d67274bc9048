package com.cyteto.v20.util.fo;

/**
 * Constant names match the XSL-FO white-space values, so keep them lowercase.
 */
public enum Whitespace {
	
	  normal,      // No need to preserve the extra whitespace. (default)
	  pre,         // Preserve the extra whitespace.
	  nowrap       // Collapse extra whitespace and prevent line wrapping.

}
