package com.cyteto.v20.build;

/**
 * Identifies a node of a built tree (for example the nodes of an area). Keys are compared with
 * equals, so two nodes built for the same place in the tree have equal keys.
 */
public interface BuildKey {

}
