/*
 * Receives pushed items one by one, plus completion and error notifications.
 */
package com.cyteto.v20.util;

public interface Subscriber<T> {

    void onNext( T item );

    void onComplete();

    void onError( Throwable error );
}
