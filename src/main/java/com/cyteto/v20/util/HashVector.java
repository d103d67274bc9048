/*
 * Keeps order in a list of keys and the values in a hash map, so entries can be reached by
 * position or by key. Every mutator updates both, so each key appears once in the list and once in
 * the map. Looking up an index by key scans the list linearly.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.util.collections.KeyedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hash vector is a list that can be addressed by an integer index, as well
 * as a key.
 * 
 * @param <K>
 * @param <V>
 */

public class HashVector<K,V> implements KeyedList<K,V> {

  private List<K> list = new ArrayList<>();

  private Map<K,V> map = new HashMap<>();


  @Override
  public int size() {
    return list.size();
  }


  @Override
  public void add( K key, V value ) {
    // Re-adding an existing key drops its old position, so the entry moves to the end and takes
    // the new value.
    if ( containsKey( key ) ) {
      list.remove( getIndex( key ) );
    }
    list.add( key );
    map.put( key, value );
  }


  @Override
  public void insert( int index, K key, V value ) {
    // The old position is removed before inserting, so index counts positions in the list without
    // this key.
    if ( map.containsKey( key ) ) {
      list.remove( getIndex( key ) );
    }
    map.put( key, value );
    list.add( index, key );
  }


  @Override
  public V remove( int index ) {
    K key = list.get( index );
    list.remove( index );
    return map.remove( key );
  }


  @Override
  public V remove( K key ) {
    if ( containsKey( key ) ) {

      int i = getIndex( key );
      list.remove( i );
      return map.remove( key );

    } else {
      return null;
    }

  }


  @Deprecated
  @Override
  public void move( int from, int to ) {

    K key = list.remove( from );
    // Removing first shifts later elements left by one, hence the decrement: move(1,4) on five
    // keys puts the key at index 3.
    if ( to > from ) {
      to--;
    }
    list.add( to, key );

  }


  @Override
  public void moveTo( int from, int to ) {

    if ( to > from ) {
      // The +1 cancels move's decrement, so the key ends exactly at to: moveTo(1,3) calls
      // move(1,4), leaving it at index 3.
      move( from, to + 1 );
    } else {
      move( from, to );
    }

  }


  @Override
  public V get( int index ) {
    return map.get( list.get( index ) );
  }


  @Override
  public V get( K key ) {
    return map.get( key );
  }


  @Override
  public int getIndex( K key ) {
    return list.indexOf( key );
  }


  @Override
  public K getKey( int index ) {
    return list.get( index );
  }


  @Override
  public boolean containsKey( Object key ) {
    return map.containsKey( key );
  }


  @Override
  public String toString() {

    StringList result = new StringList( "\n" );
    for ( int i = 0; i < list.size(); i++ ) {
      K key = list.get( i );
      result.add( i + ": " + key + " = '" + map.get( key ) + "'" );
    }
    return result.toString();

  }


  @Override
  public Collection<K> keys() {
    // Comes from the map, so iteration order does not follow list positions.
    return map.keySet();
  }


}
