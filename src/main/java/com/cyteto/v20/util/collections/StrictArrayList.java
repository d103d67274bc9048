/*
 * Behaves exactly as ArrayList; implementing StrictList adds no methods, only the type.
 */
package com.cyteto.v20.util.collections;

import java.util.ArrayList;

/**
 * ArrayList implementation of StrictList.
 */
public class StrictArrayList<E> extends ArrayList<E> implements StrictList<E> {

	private static final long serialVersionUID = 1L;
}
