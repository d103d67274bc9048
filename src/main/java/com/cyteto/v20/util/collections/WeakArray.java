/*
 * Keeps weak references to objects so they can still be garbage collected, and drops references
 * that have been cleared. add and remove compact the list through reorg, and the iterator fetches
 * ahead to the next live element so that cleared entries are never returned.
 */
package com.cyteto.v20.util.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An array of weak references.
 *
 */
public class WeakArray<T> implements Iterable<T> {


  private List<WeakReference<T>> array = new ArrayList<> ();


  public synchronized void add (T t) {
    array.add (new WeakReference<T> (t));
    // Compacting on every add keeps the list from filling up with cleared references.
    reorg ();
  }


  public synchronized void remove (T t) {
    boolean needReorg = false;
    for (int i = 0; i < array.size (); ++ i) {
      WeakReference<T> ref = array.get (i);
      T current = ref.get ();
      if (current == null) {
        needReorg = true;
      } else {
        // Only the first equal element is removed, even if the same object was added more than
        // once.
        if (current.equals (t)) {
          array.remove (i);
          needReorg = true;
          break; // Do not continue as the indexes are damaged anyway
        }
      }
    }
    if (needReorg) {
      reorg ();
    }
  }


  /**
   * Builds a new list instead of removing entries in place, so indexes do not shift while the list
   * is scanned.
   */
  private void reorg () {
    List<WeakReference<T>> newList = new ArrayList<> ();
    for (WeakReference<T> ref : array) {
      if (ref.get () != null) {
        newList.add (ref);
      }
    }
    array = newList;
  }


  public Iterator<T> iterator () {
    return new WeakArrayIterator (this);
  }


  public synchronized boolean isEmpty () {
    // Because the iterator skips cleared references, this returns true when every stored reference
    // has been cleared, even though the list itself is not empty.
    return ! iterator ().hasNext ();
  }


  public synchronized boolean contains (T t) {
    for (T current : this) {
      if (current.equals (t)) {
        return true;
      }
    }
    return false;
  }


  private class WeakArrayIterator implements Iterator<T> {

    private WeakArray<T> weakArray;
    private T next;
    /**
     * Starting at -1 lets the first fetch in the constructor read element 0.
     */
    private int index = -1;


    public WeakArrayIterator (WeakArray<T> array) {
      this.weakArray = array;
      fetch ();
    }


    public boolean hasNext () {
      return next != null;
    }


    /**
     * Returns the element fetched earlier and fetches the next one; at the end it returns null
     * instead of throwing.
     */
    public T next () {

      T result = next;

      fetch ();

      return result;

    }


    private void fetch () {

      ++ index;

      synchronized (weakArray.array) {

        if (index >= weakArray.array.size ()) {
          next = null;
        } else {
          WeakReference<T> ref = weakArray.array.get (index);
          T t = ref.get ();
          if (t == null) { // Garbage collected?
            // Recursing moves past a cleared reference to the following index until a live element
            // is found or the list ends.
            fetch (); // In such a case take the next non-null element
          } else {
            next = t;
          }
        }

      }

    }


    public void remove () {
      throw new UnsupportedOperationException ();
    }


  }


}
