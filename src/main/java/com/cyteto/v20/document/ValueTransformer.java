/*
 * A Guava function that turns a Value into any result type, used by ValueList.transform.
 */
package com.cyteto.v20.document;

import com.google.common.base.Function;

public interface ValueTransformer<T> extends Function<Value, T> {
}
