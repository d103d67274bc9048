/*
 * Wraps an iterable and applies a Guava function to its elements lazily, so each call to
 * iterator() reads the source again and the function runs once per element visited.
 */
package com.cyteto.v20.util.collections;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Iterator;

/**
 * Iterable with transformation.
 */
public class TransformIterable<T1, T2> implements Iterable<T2> {


  private Iterable<T1> iterable;
  private Function<T1, T2> function;


  public TransformIterable (Iterable<T1> iterable, Function<T1, T2> function) {
    this.iterable = iterable;
    this.function = function;
  }


  @Override
  public Iterator<T2> iterator () {
    return Iterables.transform (iterable, function).iterator ();
  }


}
