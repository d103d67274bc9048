/*
 * Static helpers that let callers treat null like an empty value. They cover null checks and
 * defaults, blank-string tests, null-proof iteration over iterables, arrays, maps, tokenizers and
 * enumerations, string slicing, reflective toString, quiet closing and capitalization. Several
 * methods are one-line delegations to ObjectUtils, PureStringUtils or NumberUtils. The class holds
 * no state, so its methods may be called in any order.
 */
package com.cyteto.v20;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.PureStringUtils;
import com.cyteto.v20.util.collections.EnumerationIterable;
import com.cyteto.v20.util.collections.StringTokenizerIterable;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Supplier;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class J {
	
	
	public static boolean notNull(Object o) {
		return ObjectUtils.isNotNull(o);
	}
	
	
	
	public static boolean areNotNull(Object... o) {
		return ObjectUtils.areNotNull(o);
	}
	

	
	public static boolean areNotNull(Iterable<Object> o) {
		return ObjectUtils.areNotNull(o);
	}
	
	
	
	public static boolean isNull(Object o) {
		return ObjectUtils.isNull(o);
	}
	
	
	
	public static boolean areNull(Object... o) {
		return ObjectUtils.areNull(o);
	}
	
	
	
	public static boolean areNull(Iterable<Object> o) {
		return ObjectUtils.areNull(o);
	}
	
	
	
	public static boolean equal(Object o1, Object o2) {
		return ObjectUtils.equal(o1, o2, true);
	}
	
	
	
	public static <T> T onNull(T input, T onNull) {
		return input == null ? onNull : input;
	}
	
	
	
	public static String onEmpty(String inputString, String onNull) {
		// Blank counts as empty here because isEmpty trims, so "  " is replaced by onNull just
		// like null and "".
		return isEmpty(inputString) ? onNull : inputString;
	}
	
	
	
	public static boolean notEmpty (final String input) {
		return !isEmpty(input);
	}
	
	
	
	public static <T> boolean notEmpty (final T [] array) {
		return !isEmpty(array);
	}
	
	
	
	public static <T> boolean notEmpty ( final Collection<T> input ) {
		return notNull(input);
	}
	
	
	
	public static <K,V> boolean notEmpty ( final Map<K,V> input ) {
		return notNull(input);
	}
	
	
	
	public static <T> boolean isEmpty ( final Collection<T> input ) {
		return isNull(input);
	}
	
	
	
	public static <T> boolean isEmpty ( final T [] array ) {
		return isNull(array);
	}
	
	
	
	public static boolean isEmpty ( final ValueList input ) {
		return isNull(input);
	}
	
	
	
	public static <K,V> boolean isEmpty ( final Map<K,V> input ) {
		return isNull(input);
	}
	
	
	
	public static boolean isEmpty (final String input) {
		// Trimming first makes a whitespace-only string such as " \t" empty; trim only strips
		// characters up to U+0020, so other Unicode spaces count as content.
		return input == null || input.trim().length() == 0;
	}
	
	
	
	public static boolean contains ( final Collection<?> collection, final Object entry ) {
		return collection != null && collection.contains(entry);
	}
	
	
	
	/**
	 * Null is matched against null explicitly and every other entry is compared with entry.equals,
	 * so a null element never reaches equals; a null array yields false rather than throwing.
	 */
	public static boolean contains(final Object[] array, final Object element) {
		if (array == null) return false;
		for(Object entry: array) {
			if (entry == null) {
				if (element == null) {
					return true;
				}
			} else if (entry.equals(element)) {
				return true;
			}
		}
		return false;
	}
	
	
	
	public static int count ( final Collection<?> collection ) {
		return collection == null ? 0 : collection.size();
	}
	
	
	
	public static <T> Iterable<T> iterable(final Iterable<T> iterable) {
		// Returning an empty list for null lets callers write for-each loops over possibly null
		// sources without a guard; a non-null iterable is handed back as is.
		if (iterable == null) return Collections.emptyList();
		return iterable;
	}
	
	
	
	public static <T> Iterable<T> iterable(final T [] array) {
		if (array == null) return Collections.emptyList();
		// Arrays.asList wraps the array without copying it, so a loop over the result sees the
		// array's current contents.
		return Arrays.asList(array);
	}
	
	
	
	public static <K,V> Iterable<Map.Entry<K,V>> iterable(final Map<K,V> map) {
		if (map == null) return Collections.emptyList();
		return map.entrySet();
	}
	
	
	
	public static <T> Iterable<T> each(final Iterable<T> iterable) {
		return iterable(iterable);
	}
	
	
	
	public static Iterable<String> each(final StringTokenizer stringTokenizer) {
		if (stringTokenizer == null) return Collections.emptyList();
		return new StringTokenizerIterable(stringTokenizer);
	}
	
	
	
	public static <T> Iterable<T> each(final Enumeration<T> enumeration) {
		if (enumeration == null) return Collections.emptyList();
		return new EnumerationIterable<>(enumeration);
	}
	
	
	
	public static Iterable<String> tokenize(final String text, final String separators) {
		// Blank text, not only null, yields no tokens, so "   " gives an empty result before any
		// tokenizer is built.
		if (J.isEmpty(text)) {
			return Collections.emptyList();
		}
		return J.each(new StringTokenizer(text, separators));
	}
	
	
	
	/**
	 * 
	 * @param text
	 * @param separators
	 * @param returnEmptyTokens			return empty tokens ("") within the result? <code>true</code>:return empty tokens, <code>false</code>: skip empty tokens
	 * @return
	 * 
	 */
	public static Iterable<String> tokenize(
		
		final String text,
		final String separators,
		final boolean returnEmptyTokens
	) {
		if (J.isEmpty(text)) {
			return Collections.emptyList();
		}
		// StringTokenizer treats consecutive separators as one, so "a,,b" split on "," gives only
		// a and b; the DataTokenizer branch is taken only when empty tokens are wanted.
		return J.each(
			
			returnEmptyTokens 
				? new DataTokenizer(text, separators)
				: new StringTokenizer(text, separators)
		);
	}
	

	
	public static String safe(String input) {
		return input == null ? "" : input;
	}
	
	
	
	public static String after(String text, String prefix) {
		return PureStringUtils.after(text, prefix);
	}
	
	
	
	public static String before(String text, String prefix) {
		return PureStringUtils.before(text, prefix);
	}
	
	
	
	public static String afterFirst(String text, String prefix) {
		return PureStringUtils.afterFirst(text, prefix);
	}



	public static String beforeFirst(String text, String prefix) {
		return PureStringUtils.beforeFirst(text, prefix);
	}



	public static String afterLast(String text, String prefix) {
		return PureStringUtils.afterLast(text, prefix);
	}



	public static String beforeLast(String text, String prefix) {
		return PureStringUtils.beforeLast(text, prefix);
	}



	public static <T> void addAll(final Collection<T> target, final Iterable<T> elements) {
		// Takes a single iterator and drains it into target; unlike the iterable helpers above, a
		// null elements argument throws NullPointerException.
		addAll(target, elements.iterator());
	}
	
	
	
	public static <T> void addAll(final Collection<T> target, final Iterator<T> elements) {
		while(elements.hasNext()) {
			target.add(elements.next());
		}
	}
	
	
	
	public static <T> void addAll(final Collection<T> target, final Enumeration<T> elements) {
		while(elements.hasMoreElements()) {
			target.add(elements.nextElement());
		}
	}
	
	
	
	public static String trim(final String stringValue) {
		// Keeps null as null instead of turning it into "", which is what safe does.
		return stringValue == null ? null : stringValue.trim();
	}
	
	
	
	public static int roundInt(int number, int roundTo) {
		return NumberUtils.roundInt(number, roundTo);
	}
	
	
	
	public static String replace(final String string, final String oldText, final String newText) {
		return PureStringUtils.replace(string, oldText, newText);
	}
	

		
	/**
	 * Convert <code>object</code> to string using reflection.
	 * All non <code>transient</code> fields will be printed.
	 * 
	 * 
	 * Care must be taken with objects that contain large lists (typically <code>Document</code>s).
	 * So do not simply call <code>J.toString(document)</code>, but do something like
	 * <code>J.toString(document.getValues())</code>
	 * 
	 * @param object
	 * @return
	 */
	public static String toString (final Object object) {
		// Null input gives null, not the text "null".
		if (object == null) return null;
		
		Class<?> c = object.getClass();
		
		// An exact class comparison is enough for String because String is final.
		if (c == String.class) {
			return object.toString();
		}
		// Array.get boxes primitive elements, so int[] and Object[] go through the same loop; each
		// element is turned into text by concatenation, so null elements appear as "null".
		if (c.isArray()) {
			StringList l = new StringList(", ");
			for(int i=0; i<Array.getLength(object); i++) {
				l.add(""+Array.get(object, i));
			}
			return l.toString();
		}
		
		// Other objects go through commons-lang reflection, which in SHORT_PREFIX_STYLE prints the
		// simple class name and the fields in brackets, e.g. Point[x=1,y=2].
		return ToStringBuilder.reflectionToString(object,  ToStringStyle.SHORT_PREFIX_STYLE);
	}
	


	public static String debug(Object object) {
		return object == null ? null : ObjectUtils.debug(object);
	}
	
	
	
	public static String formatInt(int number) {
		return NumberUtils.formatInt(number);
	}
	
	
	
	public static void close(Closeable stream) {
		// Closing is best effort: null is skipped and an IOException is swallowed, so callers
		// never learn that close failed.
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {}
	}
	
	
	
	public static String capital(final String string) {
		if (isNull(string)) return string;

		// Only the first character changes: "userName" becomes "UserName" and the rest stays as it
		// is.
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}



	public static String uncapital(final String string) {
		if (isNull(string)) return string;
		
		return string.substring(0, 1).toLowerCase() + string.substring(1);
	}



	public static boolean isTrue(final Boolean booleanObject) {
		// Null counts as neither true nor false, so isTrue(null) and isFalse(null) both return
		// false, and isFalse is not the negation of isTrue.
		return booleanObject != null && booleanObject;
	}



	public static boolean isTrue(final Value booleanObject) {
		return booleanObject != null && booleanObject.booleanValue();
	}



	public static boolean isFalse(final Boolean booleanObject) {
		return booleanObject != null && !booleanObject;
	}



	public static boolean isFalse(final Value booleanObject) {
		return booleanObject != null && !booleanObject.booleanValue();
	}



	public static String local(Translator translator, LocalizeableObject object) {
		
		// A null object gives null rather than an empty or translated text.
		if (object == null) return null;
		
		return object.toString(translator);
	}



	public static String local(String language, LocalizeableObject object) {
		
		if (object == null) return null;
		
		return object.toString(language);
	}
	
	
	
	public static PrintWriter printWriter(Writer writer) {
		// An existing PrintWriter is reused rather than wrapped again, so the caller and this code
		// share one writer with its buffering and error state.
		return 
			writer instanceof PrintWriter 
				? (PrintWriter)writer
				: new PrintWriter(writer);
	}
	
	
	
	public static <T> T orDefault(T value, T fallback) {
		return value == null ? fallback : value;
	}

	
	
	public static <T> T orElse(T value, Supplier<T> fallback) {
		// The supplier is called only when value is null, so a costly fallback is built lazily;
		// onNull and orDefault instead take a fallback that is already computed.
		return value == null ? fallback.get() : value;
	}
	
}
