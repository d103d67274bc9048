package com.cyteto.v20.util.collections;

/**
 * Dependency relation between entities, used by TopologicalSort.
 */
public interface Dependency<T> {


  /**
   * @return true if item depends on master, i.e. master must come before item
   */
  boolean depends (T item, T master);


}
