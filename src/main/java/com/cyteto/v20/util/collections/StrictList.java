package com.cyteto.v20.util.collections;

import java.util.List;

/**
 * A List whose declarations always carry the type of its elements.
 */
public interface StrictList<E> extends List<E> {
}
