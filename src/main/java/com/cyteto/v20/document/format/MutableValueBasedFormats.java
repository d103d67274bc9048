package com.cyteto.v20.document.format;

import java.util.List;

/**
 * ValueBasedFormats whose entries can be edited, as in the ValueBasedFormatEditor.
 */
public interface MutableValueBasedFormats extends ValueBasedFormats {

    public void add(ValueBasedFormat format);

    public void addAll(List<ValueBasedFormat> formats);

    public int size();

    public ValueBasedFormat get(int i);

    public void remove(int i);

    public void clear();

}
