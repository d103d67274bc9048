package com.cyteto.v20.util.collections;

import java.util.Collection;

/**
 * An ordered list associating key and value.
 * Keys are unique. Nulls are not permitted for either,
 * keys or values.
 * <p>
 * A KeyedList can be used to implement a set behavior,
 * for the case where both key and value are the same entity.
 * However, a keyed list is also required to build a
 * map for the case where keys and values are different objects.
 * Also, then keyed list preserves the order of the entries.
 * </p>
 *
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface KeyedList<K, V> {


  /**
   * Gets the number of entries in this list.
   *
   * @return The number of entries in this list.
   */
  int size ();


  /**
   * Adds a new entry wiht given key and value.
   * If the key already exists, the old entry is replaced.
   * The new position is the end of the list.
   *
   * @param key The key to add. Must not be null.
   * @param value The value to add. Must not be null.
   */
  void add (K key, V value);


  /**
   * Adds a new entry wiht given key and value to a given index.
   * If the key already exists, the old entry is replaced.
   *
   * @param index The index to add the entry to.
   * @param key The key to add. Must not be null.
   * @param value The value to add. Must not be null.
   */
  void insert (int index, K key, V value);


  /**
   * Removes the entry at a given position
   * and returns the value at this position.
   *
   * @param index The index number of the entry to remove.
   * @return The value of the entry being removed or null.
   */
  V remove (int index);


  /**
   * Removes the entry using a given key
   * and returns the value at this position.
   *
   * @param key the key to locate the entry.
   *
   * @return The found value. Or null in case the key has not been found.
   */
  V remove (K key);


  /**
   * Moves the entry at the source position to
   * then target position. Does not change size.
   *
   * @param sourceIndex The source index.
   * @param targetIndex The target index.
   *
   * @deprecated use moveTo instead
   */
  @Deprecated
  void move (int sourceIndex, int targetIndex);


  /**
   * Moves the entry at the source position so that it
   * is then at target position. Does not change size.
   *
   * @param sourceIndex The source index.
   * @param targetIndex The target index.
   */
  void moveTo (int sourceIndex, int targetIndex);



  /**
   * Gets the entry value at a given position.
   *
   * @param index The index of the entry to get.
   * @return The value or null.
   */
  V get (int index);


  /**
   * Gets the value associated with the given key.
   *
   * @param key The key to look up.
   *
   * @return The value or null. Never throws NullPointerException.
   */
  V get (K key);


  /**
   * Gets the index associated with the given key.
   *
   * @param key Gets the index associated with the given key.
   *
   * @return The associated index. -1 in case the key has not been found.
   * Never throws NullPointerException.
   */
  int getIndex (K key);


  /**
   * Gets the key associated to a given index.
   *
   * @param index Gets the key associated with the given index.
   *
   * @return The associated key or null.
   */
  K getKey (int index);


  /**
   * Checks whether the given key exists in the list.
   *
   * @param key The key to check.
   * @return True if the key exists in the list.
   */
  boolean containsKey (K key);


  /**
   * Gets the key list.
   *
   * @return The key list. DO NOT MODIFY.
   */
  Collection<K> keys ();


}
