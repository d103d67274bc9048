/*
 * Lets a tree of FO elements return an independent copy.
 */
package com.cyteto.v20.util.fo;

public interface DeepClone {

    public DeepClone deepClone();

}
