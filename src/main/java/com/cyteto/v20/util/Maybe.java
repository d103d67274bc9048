package com.cyteto.v20.util;

import java.util.Objects;

/**
 * A class that emulates the inner workings being a two valued monad.
 * <p>
 * It is to be used for returning objects that possibly not there. (Kind of a standardized replacement to null.)
 * <p>
 * Its checks are assertions, so they only run when assertions are enabled using <code>-ea</code>.
 * <p>
 * It's preferred over {@link java.util.Optional}, because it's check is less cumbersome.
 * <p>
 * To query whether the wrapped instance exists come correctly use <code>if (Maybe.is(maybe))</code> and after that <code>T thing = Maybe.get(maybe)</code> or the other way around
 * with <code>if (Maybe.not(maybe))</code>.
 *
 * @param <T> the class wrapped in the maybe
 */
public final class Maybe<T>{

    private final T object;
    /**
     * This is set by is()/not() and only checked by the assertions in get(). It takes no part in
     * equals or hashCode.
     */
    private boolean isChecked;

    private Maybe(T object){
        this.object = object;
    }

    /**
     * Creates a maybe with the wrapped object.
     *
     * @param obj the object to be wrapped
     * @return the created maybe
     * @param <T> the class wrapped in the maybe
     */
    public static <T> Maybe<T> of(T obj){
        return new Maybe<>(obj);
    }

    /**
     * This is one shared empty instance. of(null) creates a separate one that is equal to it.
     */
    private static final Maybe<?> EMPTY = of(null);

    /**
     * Creates a maybe without an object inside ("Maybe doesn't exist").
     *
     * @return the created maybe
     * @param <T> the class wrapped in the maybe
     */
    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> empty() {
        return (Maybe<T>)EMPTY;
    }

    /**
     * Queries whether or not {@link #get(Maybe) get(maybe)} returns an existing object.
     * <p>
     * It must be called before calling {@link #get(Maybe) get(maybe)}.
     *
     * @param maybe the maybe to query whether or not it holds an existing object
     * @return whether or not <code>maybe</code> holds an existing object
     * @param <T> the class wrapped in the maybe
     */
    public static <T> boolean is(Maybe<T> maybe){
        // A null Maybe is treated as empty, so is() returns false and not() returns true.
        boolean result = false;
        if(maybe != null) {
            maybe.isChecked = true;
            result = maybe.object != null;
        }
        return result;
    }

    /**
     * Queries whether or not {@link #get(Maybe) get(maybe)} <b>doesn't</b> return an existing object.
     * <p>
     * It must be called before calling {@link #get(Maybe) get(maybe)}.
     *
     * @param maybe the maybe to query whether or not it <b>doesn't</b> hold an existing object
     * @return whether or not <code>maybe</code> <b>doesn't</b> hold an existing object
     * @param <T> the class wrapped in the maybe
     */
    public static <T> boolean not(Maybe<T> maybe){
        return !is(maybe);
    }

    /**
     * Retrieves the existing object wrapped in the maybe.
     * <p>
     * {@link #is(Maybe) is(maybe)} or {@link #not(Maybe) not(maybe)} must have been called before this method.
     *
     * @param maybe the Maybe to get the object from
     * @return an existing object
     * @param <T> the class wrapped in the maybe
     */
    public static <T> T get(Maybe<T> maybe){
        // With assertions disabled, none of these checks run, and get() returns the wrapped value
        // even if it is null or was never checked.
        assert maybe != null : "The Maybe instance passed to Maybe#get is null.";
        assert maybe.isChecked : "The Maybe instance passed to Maybe#get was never checked for null using Maybe#is or Maybe#not.";
        assert maybe.object != null : "The wrapped object of the Maybe instance passed to Maybe#get is null.";
        return maybe.object;
    }

    /**
     * Retrieves the existing object wrapped in the maybe or the given object if the maybe doesn't
     * contain an object.
     *
     * @param maybe the Maybe to get the object from
     * @param fallback the value returned if the maybe holds no object
     * @return the object wrapped in the Maybe or the fallback value
     * @param <T> the class wrapped in the maybe
     */
    public static <T> T or(Maybe<T> maybe, T fallback) {
        // This needs no prior is()/not() call and does not mark the Maybe as checked.
        if (maybe != null && maybe.object != null) {
            return maybe.object;
        } else {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Because of erasure, two empty Maybes are equal whatever their type parameter.
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Maybe<?> other = (Maybe<?>)obj;
        return Objects.equals(this.object, other.object);
    }

    @Override
    public int hashCode() {
        // An empty Maybe hashes to 0.
        return Objects.hashCode(object);
    }
}
