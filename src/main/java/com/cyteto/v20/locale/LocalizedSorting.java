/*
 * Sorts Values by their localized captions rather than their raw contents: document links go
 * through the application's document caption, and other values through the caption category given
 * at construction. Captions can be memoized in a caller-supplied map shared across comparisons.
 * The strings are compared with a Collator for the application's locale.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import java.text.Collator;
import java.util.Map;

public class LocalizedSorting extends Sorting {

  private static final long serialVersionUID = 1L;

  private String captionCategory;
  /**
   * Optional and owned by the caller; null disables caching, and the two-argument constructor
   * passes null.
   */
  private Map<Value, String> cache;
  private boolean showType = false;
  private Collator collator;


  public LocalizedSorting (Application application, String captionCategory) {
    this (application, captionCategory, false, null);
  }


  public LocalizedSorting (Application application, String captionCategory, boolean showType,
                           Map<Value, String> cache) {
    this.captionCategory = captionCategory;
    this.showType = showType;
    this.cache = cache;
    collator = Collator.getInstance (application.getLocale ());
  }


  /**
   * Each side is looked up in the cache first and resolved through getCaption only on a miss,
   * which also stores the result.
   */
  @Override
  public int compare (Application application, Value o1, Value o2) {
    String caption1 = cache != null ? cache.get (o1) : null;
    if (caption1 == null)
      caption1 = getCaption (application, o1);

    String caption2 = cache != null ? cache.get (o2) : null;
    if (caption2 == null)
      caption2 = getCaption (application, o2);

    return StringUtils.compare (caption1,
                                caption2,
                                true,
                                true,
                                false,
                                true,
                                collator);

  }


  private String getCaption (Application application, Value v) {
    String caption = null;
    // type 8 is a document link value
    if (v.getType () == 8) {
      caption = application.getCaption (v.documentLinkValue (), showType);
    } else {
      caption = application.getCaption (captionCategory, v.stringValue ());
    }

    if (cache != null) {
      // unlink value, then cache
      v = new Value (v);
      v.unlink ();
      cache.put (v, caption);
    }

    return caption;

  }

}
