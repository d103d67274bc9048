package com.cyteto.v20.util.collections;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 *
 * Converter from iterables and iterators to streams.
 *
 */
public class StreamUtils {


  /**
   * Creates a stream from a given iterator.
   *
   * @param iterator An iterator, possibly empty, but must not be null.
   * @param <T> The type of the iterator and stream.
   *
   * @return The resulting stream.
   */
  public static <T> Stream<T> simpleStream (Iterator<T> iterator) {
    // The characteristics are declared, not checked. The iterator must really yield distinct,
    // non-null, unchanging elements, or stream operations that rely on them may return wrong
    // results.
    return StreamSupport.stream (
        Spliterators.spliteratorUnknownSize (iterator,
            Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE),
        false);
  }


}
