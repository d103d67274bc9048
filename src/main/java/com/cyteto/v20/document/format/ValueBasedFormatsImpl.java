/*
 * An ordered list of highlight rules in which the first rule that matches a value wins, with an
 * optional default returned when none matches. The text form joins the rules with '#', and the
 * parsing constructor splits on '#' and passes each piece to ValueBasedFormatImpl.parse.
 * createRanges turns numeric threshold rules into ranges: it sorts the rules by threshold, builds
 * one range per rule, then probes each resulting range through evaluate to decide which format it
 * shows.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.RangeEnd;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.range.SimpleRangeEnd;
import com.cyteto.v20.util.range.SimpleRanges;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ValueBasedFormatsImpl implements MutableValueBasedFormats {
    
    private static final long serialVersionUID = 1;
    
    private List<ValueBasedFormat> formats = new ArrayList<ValueBasedFormat>();
    /**
     * Returned by evaluate when no rule matches. It is not part of the text form and is not copied
     * by the copy constructor.
     */
    private ValueBasedFormat defaultFormat;
    
    
    public ValueBasedFormat evaluate(Value value, ApplicationValues variables) {
        // Evaluates with a null context document, so expression operands are evaluated without
        // one.
        return evaluate(value, variables, null);
    }
    
    public ValueBasedFormat evaluate(Value value, ApplicationValues variables, Document context) {
        for (int i=0; i<formats.size(); i++) {
            // Every entry must be a ValueBasedFormatImpl, otherwise the cast throws
            // ClassCastException.
            ValueBasedFormatImpl format = (ValueBasedFormatImpl) formats.get(i);
            if (format.evaluate(value, variables, context)) {
                return format;
            }
        }
        return defaultFormat;
    }
    
    public void add(ValueBasedFormat format) {
        formats.add(format);
    }   
    public void addAll(List<ValueBasedFormat> formats) {
        for (ValueBasedFormat format : formats) {
            add(format);
        }
    }
    
    public ValueBasedFormatsImpl() {}
    
    public ValueBasedFormatsImpl(ValueBasedFormats orgiginal) {
        for (ValueBasedFormat format : orgiginal) {
            add(format);
        }
    }
    
    public ValueBasedFormatsImpl(String text) throws ParseException {
        if (text != null) {
            // A null text yields an empty list. StringTokenizer drops empty pieces, so "##" adds
            // no empty rule, and the first piece that fails to parse aborts construction with its
            // ParseException.
            StringTokenizer tokenizer = new StringTokenizer(text, "#");
            while (tokenizer.hasMoreTokens()) {
                add(ValueBasedFormatImpl.parse(tokenizer.nextToken()));
            }            
        }
    }
    
    public static ValueBasedFormats parse(String text) throws ParseException {
        return new ValueBasedFormatsImpl(text);
    }
    
    public String format() {
        return CollectionUtils.toString(formats, "#");
    }
    
    public String toString() {        
        return format();
    }
    
    public int size() {
        return formats.size();
    }
    
    public ValueBasedFormat get(int i) {
        return formats.get(i);
    }
    public void remove(int i) {
        formats.remove(i);
    }
    public void clear() {
        formats.clear();
    }
    public Iterator<ValueBasedFormat> iterator() {
        return formats.iterator();
    }

    public ValueBasedFormat getDefaultFormat() {
        return defaultFormat;
    }

    public void setDefaultFormat(ValueBasedFormat defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    /**
     * Returns range interpretation of these value based formats.
     */    
    public SortedMap<Range<Double>, ValueBasedFormat> createRanges(ApplicationValues variables) {
    
        // Offset added to each range's low end when probing, so ranges with an exclusive low end
        // are still probed inside the range.
        double quantum = 0.000001d;
        
        // Sort formats:
        SortedMap<SimpleCompoundComparable, ValueBasedFormat> sorted = new TreeMap<SimpleCompoundComparable, ValueBasedFormat>();
        for (ValueBasedFormat format : this) {
            // Rules are keyed by (threshold, aboveBelow), with -1 for Less, +1 for Greater and 0
            // otherwise. At threshold 10 this orders "<10" first, then "<=10", ">=10" and similar
            // rules, then ">10". Two rules with the same key overwrite each other in the map, and
            // the later one in list order is kept.
            double value = Value.toDouble(format.getValue());
            // Handle adjacent value separately:
            int aboveBelow = 0;
            if (format.getComparator() == Comparator.Type.Less) aboveBelow = -1;
            else if (format.getComparator() == Comparator.Type.Greater) aboveBelow = 1;
            sorted.put(new SimpleCompoundComparable(value, aboveBelow), format);
        }
        
        // Obtain ranges:
        Ranges<Double> ranges = new SimpleRanges<Double>();
        Range<Double> lastRange = null;
        for (Map.Entry<SimpleCompoundComparable, ValueBasedFormat> entry : sorted.entrySet()) {
            Double value = (Double) entry.getKey().get(0);
            ValueBasedFormat format = entry.getValue();
            Comparator.Type op = format.getComparator();
            Range<Double> range = null;
            // Every comparator other than Less and LessOrEqual, not only Greater and
            // GreaterOrEqual, yields a range from the threshold up to Double.MAX_VALUE; the low
            // end is inclusive only for GreaterOrEqual.
            if (op != Comparator.Type.Less && op != Comparator.Type.LessOrEqual) {
                boolean inclusive = op == Comparator.Type.GreaterOrEqual;
                RangeEnd<Double> low = new SimpleRangeEnd<Double>(value, true, inclusive);
                RangeEnd<Double> hi = new SimpleRangeEnd<Double>(Double.MAX_VALUE, false, true);
                range = new SimpleRange<Double>(low, hi);
            }
            else {
                // Less or LessOrEqual
                RangeEnd<Double> low = null;
                // The first rule that bounds from above starts at -Double.MAX_VALUE.
                if (lastRange == null) {
                    low = new SimpleRangeEnd<Double>(-Double.MAX_VALUE, true, true);
                }
                else {
                    // Low range is old high range:
                    RangeEnd<Double> lastHi = lastRange.getHigh();
                    double lastHiValue = lastHi.getValue();
                    // The low end must not lie above the new high end:
                    if (lastHiValue > value) lastHiValue = value;
                    low = new SimpleRangeEnd<Double>(lastHiValue, true, !lastHi.isInclusive());
                }
                boolean inclusive = op == Comparator.Type.LessOrEqual;
                RangeEnd<Double> hi = new SimpleRangeEnd<Double>(value, false, inclusive);
                range = new SimpleRange<Double>(low, hi);
            }
            // free is called before add for every range, in ascending threshold order.
            ranges.free(range);
            ranges.add(range);
            lastRange = range;
        }
        
        // Create result: Map ranges to value based formats:
        // Probe format for the lowest value of each range:
        SortedMap<Range<Double>, ValueBasedFormat> result = new TreeMap<Range<Double>, ValueBasedFormat>();
        for (Range<Double> range : ranges) {
            // Each range is probed just above its low value, so (5, 10) is probed at 5.000001,
            // which "<=5" does not match. The format comes from first-match evaluation in list
            // order, not necessarily from the rule that built the range.
            double lowValue = range.getLowValue() +  quantum;  // Eliminate offset resulting from Less vs. LessOrEqual
            ValueBasedFormat format = evaluate(new Value(lowValue), variables);
            result.put(range, format);
        }
        
        return result;
        
    }    
    
}
