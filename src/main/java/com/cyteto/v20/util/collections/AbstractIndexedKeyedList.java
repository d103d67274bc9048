package com.cyteto.v20.util.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of the {@link KeyedList} interface using
 * two indexed lists, internally: Keys, values. This allows
 * speedy indexing.
 *
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public abstract class AbstractIndexedKeyedList<K, V> implements KeyedList<K, V> {


  /**
   * Keys and values are parallel lists, and indexes maps each key to its position in both. Every
   * structural change must keep all three in step.
   */
  private List<V> values;
  private List<K> keys;


  public AbstractIndexedKeyedList () {
    keys = createKeyList ();
    values = createValueList ();
  }


  private Map<K, Integer> indexes = new HashMap<> ();


  /**
   * {@inheritDoc}
   */
  public int size () {
    return values.size ();
  }


  /**
   * Creates a list of keys. The list should be empty at the beginning.
   * The implementation may choose the type of list it wants to have, but
   * it should ensure proper threading behaviour.
   *
   * @return an empty key list. Must not be null.
   */
  protected abstract List<K> createKeyList ();


  /**
   * Creates a list of values. The list should be empty at the beginning.
   * The implementation may choose the type of list it wants to have, but
   * it should ensure proper threading behaviour.
   *
   * @return an empty value list. Must not be null.
   */
  protected abstract List<V> createValueList ();



  /**
   * {@inheritDoc}
   */
  public void add (K key, V value) {

    // A key that already exists is removed first, so it moves to the end instead of keeping its
    // place. The rebuild is needed because the removal shifts later positions down.
    Integer oldIndex = indexes.get (key);

    if (oldIndex != null) {
      int i = oldIndex;
      values.remove (i);
      keys.remove (i);
      rebuildIndexes ();
    }

    values.add (value);
    keys.add (key);
    // Appending shifts nothing, so only the new key's position has to be recorded.
    indexes.put (key, values.size () - 1);

  }


  /**
   * {@inheritDoc}
   */
  public void insert (int index, K key, V value) {

    // The index counts positions after the old entry for the same key is gone. Example: [a,b,c]
    // with insert(2, a, v) gives [b,c,a].
    Integer oldIndex = indexes.get (key);

    if (oldIndex != null) {
      int i = oldIndex;
      values.remove (i);
      keys.remove (i);
    }

    values.add (index, value);
    keys.add (index, key);
    rebuildIndexes ();

  }


  /**
   * {@inheritDoc}
   */
  public V remove (int index) {
    V removed = values.remove (index);
    keys.remove (index);
    rebuildIndexes ();
    return removed;
  }


  /**
   * {@inheritDoc}
   */
  public V remove (K key) {
    Integer index = indexes.remove (key);
    if (index == null) {
      return null; // In case key has not been found
    }
    int i = index;
    keys.remove (i);
    V removed = values.remove (i);
    rebuildIndexes ();
    return removed;

  }


  /**
   * Target counts positions before the removal. It drops by one when past source, because the
   * removal shifts it. Example: move(0, 2) on [a,b,c,d] gives [b,a,c,d].
   */
  public void move (int source, int target) {
    K key = keys.remove (source);
    V value = values.remove (source);
    if (target > source) --target;
    keys.add (target, key);
    values.add (target, value);
    rebuildIndexes ();
  }


  /**
   * Target is the final position of the entry. Example: moveTo(0, 2) on [a,b,c,d] gives [b,c,a,d].
   */
  public void moveTo (int source, int target) {
    if (target > source) {
      move (source, target + 1);
    } else {
      move (source, target);
    }
  }


  /**
   * {@inheritDoc}
   */
  public V get (int index) {
    return values.get (index);
  }


  /**
   * {@inheritDoc}
   */
  public V get (K key) {
    Integer index = indexes.get (key);
    if (index == null) {
      return null;
    } else {
      return values.get ((int) index);
    }
  }


  /**
   * {@inheritDoc}
   */
  public int getIndex (Object key) {
    Integer index = indexes.get (key);
    if (index == null) {
      return -1;
    } else {
      return index;
    }
  }


  /**
   * {@inheritDoc}
   */
  public K getKey (int index) {
    return keys.get (index);
  }


  /**
   * {@inheritDoc}
   */
  public boolean containsKey (Object key) {
    return indexes.containsKey (key);
  }


  /**
   * Costs one pass over all keys, so each insert or remove is linear in size.
   */
  private void rebuildIndexes () {
    indexes.clear ();
    for (int i = 0; i < keys.size (); ++i) {
      indexes.put (keys.get (i), i);
    }
  }


  /**
   * {@inheritDoc}
   */
  public Collection<K> keys () {
    // This is the internal list itself, so changing it would break the indexes.
    return keys;
  }


}
