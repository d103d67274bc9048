/*
 * Template helper that bundles caption lookup, date formatting, caption-based sorting, image paths
 * and text encoding. Most instance methods delegate to the Application given at construction:
 * captions come from its getCaption with a category, the locale from getLocale and the current
 * time from getLocalTime. Each instance keeps two maps of its own: tempData, which setTemp fills
 * and getTemp reads back by name, and a cache of date formats keyed by pattern. The static methods
 * only forward to utility classes.
 */
package com.cyteto.v20.gui.velocity.engine;

import com.cyteto.bsm.webgui.util.DocumentBasedEntity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class RenderingUtils implements Constants {

	private Application application;

	public RenderingUtils(Application application) {
		this.application = application;
	}

	public String toolTip(String l) {
		return application.getCaption("Tooltip", l);
	}

	public String translate(String l) {
		return application.getCaption("System", l);
	}

	public String translate(String category, String caption) {
		return application.getCaption(category, caption);
	}

	public String translate(String category, int caption) {

		// The int key is turned into text before lookup, so caption 3 is looked up as "3".
		return application.getCaption(category, caption + "");
	}

	public static String printPrecision(double value, int precisionDigits) {

		return StringUtils.printPrecision(value, precisionDigits);
	}

	/**
	 * Does not throw any exception, rather logs it and returns null instead.
	 */
	public DocumentBasedEntity loadEntity(DocumentLink documentLink) {

		// Any failure while loading is logged and turned into null, so callers must check the
		// result before use.
		try {
			return new DocumentBasedEntity(application.getDocument(documentLink));
		} catch (Exception e) {
			application.log(e);
			return null;
		}
	}

	public String mousePointerStyle() {

		// Browser class 1 gets "cursor:hand"; every other value gets "cursor:pointer".
		return application.getBrowserClass() == 1 ? "cursor:hand" : "cursor:pointer";
	}

	public Integer toInt(byte b) {

		return (int) b;
	}

	/**
	 * Values are stored by name, so a second setTemp with the same name replaces the first, and
	 * getTemp returns null for a name never set.
	 */
	protected Map<String, Object> tempData = new HashMap<>();

	/**
	 * For passing objects from velocity to java, e.g. lists or trees.
	 */
	public void setTemp(String name, Object o) {

		tempData.put(name, o);
	}

	/**
	 * see {@link #setTemp(String, Object)}
	 */
	public Object getTemp(String name) {

		return tempData.get(name);
	}

	/**
	 * Keyed only by the pattern, so a cached format keeps the locale that was current when that
	 * pattern was first used.
	 */
	private Map<String, DateFormat> dateFormatCache = new HashMap<>();

	public SortedMap sort(Collection collection, String captionsCategory) {

		return sort(collection.iterator(), captionsCategory);
	}

	public SortedMap<String, String> sort(Iterator iterator, String captionsCategory) {

		// Keys are the translated captions, ordered by the locale's Collator, and values are the
		// raw items; two items with the same caption keep only the one put last.
		SortedMap<String, String> result = new TreeMap<>(Collator.getInstance(application.getLocale()));
		while (iterator.hasNext()) {
			// Items are keyed by their toString(), so any object type can be sorted.
			String item = iterator.next().toString();
			result.put(application.getCaption(captionsCategory, item), item);
		}
		return result;
	}

	public Translator getTranslator() {
		// The Application itself serves as the Translator.
		return application;
	}

	/**
	 * Cut rather in the middle than at the end.
	 */
	public String cut(String text, int max) {
		return StringUtils.cutToFit(text, max, StringUtils.CUT_MIDDLE, "...");
	}

	public String format(Application application, DateTime date, String format) {

		return format(application, date.getTime(), format);
	}

	@Deprecated
	public String format(Application application, Date date, String format) {

		// weekday and month names are loaded from the captions
		if (format.equals("EEEEE")) {

			return formatWeekday(application, date);
		} else if (format.equals("MMMM yyyy")) {

			return formatMonthAndYear(application, date);
		}

		// Patterns other than the two special ones go through a SimpleDateFormat that is created
		// once per pattern and then reused.
		DateFormat dateFormat = dateFormatCache.get(format);
		Locale locale = application.getLocale();

		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(format, locale);
			dateFormatCache.put(format, dateFormat);
		}

		return dateFormat.format(date);
	}

	public String formatWeekday(Application application, Date date) {

		DateTime dateTime = new DateTime(date);
		// The day-of-week number read from the DateTime becomes the caption key in category
		// "Value.Weekday".
		int day = dateTime.get(Calendar.DAY_OF_WEEK);
		return application.getCaption("Value.Weekday", day + "");
	}

	private String formatMonthAndYear(Application application, Date date) {

		DateTime dateTime = new DateTime(date);
		// The month number read from the DateTime is the caption key in "Value.Month"; the year is
		// appended after a space, formatted by NumberUtils.formatInt.
		int month = dateTime.get(Calendar.MONTH);
		String monthName = application.getCaption("Value.Month", month + "");
		int year = dateTime.get(Calendar.YEAR);
		return monthName + " " + NumberUtils.formatInt(year);
	}

	public static boolean isFirstOfMonth(Date date) {

		return DateUtils.isFirstOfMonth(date);
	}

	public static boolean isFirstOfWeek(Date date) {

		return DateUtils.isFirstOfWeek(date);
	}

	public static boolean isWeekend(Date date) {

		return DateUtils.isWeekend(date);
	}

	public boolean isToday(Date date) {

		return DateUtils.isToday(application.getLocalTime(), date);
	}

	public String imageUrl(String imageName) {

		// Only a ServletApplication adds its image alias in front of the name; in any other
		// application the name is returned unchanged.
		if (application instanceof ServletApplication) {
			return ((ServletApplication) application).getImageAlias() + imageName;
		} else {
			return imageName;
		}
	}

	public static String imageFromIcon(String icon) {

		return ImageUtils.imageFromIcon(icon);
	}

	public static String uni2html(String value) {

		return EncodingManager.getInstance().unicode2browser(value);
	}

	public static String uni2js(String value) {

		return EncodingManager.getInstance().unicode2javascript(value);
	}

}
