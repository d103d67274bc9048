package com.cyteto.v20.util.collections;

import java.util.IdentityHashMap;

/**
 * A map that compares keys by identity (==) rather than equals, for keys such as connections
 * whose equals may be overridden.
 */
public class IdentityMap<K, V> extends IdentityHashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
