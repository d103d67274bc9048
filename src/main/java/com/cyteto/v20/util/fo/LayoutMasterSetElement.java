/*
 * Type for the entries that a LayoutMasterSet's element list may hold.
 */
package com.cyteto.v20.util.fo;

public interface LayoutMasterSetElement {
    
}
