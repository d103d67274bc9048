/*
 * Acts as a write-only DateList sink: each entry put into it is handed straight to the BiConsumer
 * given at construction, and nothing is kept. putAll and addAll route every entry through put, so
 * the consumer sees entries in the order the source map iterates them. clear does nothing, and the
 * query, range and navigation methods throw UnsupportedOperationException because there is no
 * stored data to answer from.
 */
package com.cyteto.v20.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.BiConsumer;

/**
 * Date list that stores nothing and passes every added entry to a consumer.
 */
public class IteratingDateList<E> implements DateList<E> {

  /**
   * The consumer is called synchronously inside put, on the caller's thread, once per entry.
   */
  public IteratingDateList( BiConsumer<Date,E> consumer  ) {
    this.consumer = consumer;
  }
  
  
  @Override
  public int size() {
    // Size is unknown because entries are forwarded, not counted.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isEmpty() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsKey(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public E get(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public E put(Date key, E value) {
    // Duplicate or out-of-order dates are not checked; each call reaches the consumer as given.
    consumer.accept( key, value );
    // With no stored mapping there is no previous value to return, so the passed value comes back
    // instead.
    return value;
  }

  @Override
  public E remove(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends Date, ? extends E> m) {
    // Iterates m's entry set, so the order follows m; for a sorted map that means ascending dates.
    for ( Map.Entry<? extends Date, ? extends E> entry : m.entrySet() ) {
      put( entry.getKey(), entry.getValue() );      
    }
  }

  /**
   * Left empty because there is nothing to discard, and calling it does not throw.
   */
  @Override
  public void clear() {
    
  }

  @Override
  public E get(Date time) {
    throw new UnsupportedOperationException();
  }

  @Override
  public E get(DateTime time) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getFirst() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getLast() {
    throw new UnsupportedOperationException();
  }

  @Override
  public DateList<E> getAll(Date start, Date end) {
    throw new UnsupportedOperationException();
  }

  @Override
  public double sum(Date start, Date end) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getStart() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setStart(Date start) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getEnd() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setEnd(Date end) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addAll(DateList<E> dateList) {
    // Works because a DateList is itself a Map. Passing another IteratingDateList throws, since
    // its entrySet is unsupported.
    putAll( dateList );
  }

  @Override
  public boolean includes(Date from, Date to) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean includes(Date time) {
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedSet<TimePeriod> createTimePeriods(Comparator<E> comparator) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Comparator<? super Date> comparator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedMap<Date, E> subMap(Date fromKey, Date toKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedMap<Date, E> headMap(Date toKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public SortedMap<Date, E> tailMap(Date fromKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date firstKey() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date lastKey() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Date> keySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<E> values() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<java.util.Map.Entry<Date, E>> entrySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void extend(Date start, Date end) {
    throw new UnsupportedOperationException();
  }
  


  /**
   * Set once in the constructor. A null consumer only fails at the first put, with a
   * NullPointerException.
   */
  private final BiConsumer<Date,E> consumer;

}
