package com.cyteto.v20.util;

/**
 * Simple {@link Publisher}. Must have really only one {@link Subscriber}.
 * Can be used for simple iterator like providers.
 */
public class VerySimplePublisher<T> implements Publisher<T> {

  protected Subscriber<T> subscriber;

  public VerySimplePublisher ( Subscriber<T> subscriber ) {
    this.subscriber = subscriber;
    assert subscriber != null : "Subscriber must not be null";
  }

  @Override
  public void subscribe( Subscriber<T> subscriber ) {
    throw new IllegalStateException( "Only one subscriber allowed" );
  }

  public void submit( T item ) {
    subscriber.onNext( item );
  }

  public void complete() {
    if ( subscriber != null ) {
      subscriber.onComplete();
      subscriber = null;
    }
  }

}
