/*
 * Marks types that may sit inside a Block and can deep-clone.
 */
package com.cyteto.v20.util.fo;

public interface BlockElement extends DeepClone {

}
