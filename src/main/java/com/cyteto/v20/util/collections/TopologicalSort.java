package com.cyteto.v20.util.collections;

import com.cyteto.v20.document.CircleException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sorts entities so that each entity comes after the entities it depends on.
 */
public class TopologicalSort {


  /**
   * Each pass emits, in input order, every entity that depends on nothing still pending; the rest
   * wait for the next pass. A pass that emits nothing means the remainder contains or depends on a
   * cycle. An entity depending on itself counts as a cycle too.
   */
  public static <T> List<T> sort (Collection<T> data, Dependency<T> dependency) throws CircleException {
    List<T> result = new ArrayList<> ();
    Collection<T> input = data;
    while (! input.isEmpty ()) {
      List<T> removed = new ArrayList<T> ();
      for (T entity : input) {
        Collection<T> depends = depends (entity, input, dependency);
        if (depends.isEmpty ()) {
          result.add (entity);
        } else {
          removed.add (entity);
        }
      }
      if (input.size () == removed.size ()) {
        throw new CircleException ("Circular dependencies. Cannot sort.");
      }
      input = removed;
    }
    return result;
  }


  /**
   * depends(a, b) is read as "a depends on b"; theRest includes the entity itself.
   */
  private static <T> Collection<T> depends (T entity, Collection<T> theRest, Dependency<T> dependency) {
    Collection<T> result = new ArrayList<T> ();
    for (T other : theRest) {
      if (dependency.depends (entity, other)) {
        result.add (other);
      }
    }
    return result;
  }


  /**
   * Looks for a circle in the dependency graph.
   * @param entities The entities to check.
   * @param dependency The dependency definition.
   * @return null in case no circle is found. Otherwise the circle list is returned.
   */
  public static <T> List<T> findCircle (Collection<T> entities, Dependency<T> dependency) {
    for (T entity : entities) {
      List<T> path = new ArrayList<T> ();
      List<T> circle = follow (entity, entities, dependency, path);
      if (circle != null) {
        return circle;
      }
    }
    return null;
  }


  /**
   * Depth-first search. Each branch gets a copy of the path, so siblings never see each other's
   * entries. A found circle ends with the repeated entity, e.g. [a, b, c, b].
   */
  public static <T> List<T> follow (T entity, Collection<T> entities, Dependency<T> dependency, List<T> path) {
    path.add (entity);
    Collection<T> depends = depends (entity, entities, dependency);
    for (T dep : depends) {
      if (path.contains (dep)) {
        path.add (dep);
        return path;
      }
      List<T> subPath = new ArrayList<T> (path);
      List<T> circle = follow (dep, entities, dependency, subPath);
      if (circle != null) {
        return circle;
      }
    }
    return null;
  }


}
