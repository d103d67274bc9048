/*
 * A single conditional highlight rule: a comparator and an operand, either literal text or an
 * expression, decide whether a value matches, and colors, flags and extra strings describe how a
 * match is shown. parse reads the semicolon-separated line that format writes, field by field in a
 * fixed token order, and evaluate compares an incoming Value against the operand. When an
 * expression is set, evaluate runs it against the context document and uses its result as the
 * operand; otherwise the operand text is converted to the incoming value's type. The setValue
 * overloads keep the value text and the expression in step for format and equals.
 */
package com.cyteto.v20.document.format;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A value based format: Highlight a value if a rule applies
 *
 */
public class ValueBasedFormatImpl implements ValueBasedFormat {

    private static final long serialVersionUID = 1;

    /**
     * Null means no comparator; format then writes an empty first token and parse leaves it null.
     */
    private com.cyteto.v20.common.Comparator.Type comparator;
    // Either value or expression is defined:
    private String value;
    /**
     * When non-null, evaluate uses this instead of value as the operand.
     */
    private Expression expression;
    private Color foregroundColor;
    private Color backgroundColor;
    private boolean bold;
    private boolean italic;
    
    
    public com.cyteto.v20.common.Comparator.Type getComparator() {
        return comparator;
    }
    public void setComparator(com.cyteto.v20.common.Comparator.Type comparator) {
        this.comparator = comparator;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
        // Blank or whitespace-only text is stored as null, so format writes it as a single space.
        if (this.value != null && this.value.trim().length() == 0) this.value = null;
    }    
    /**
     * The expression must be non-null because its text becomes the stored value that format writes
     * out.
     */
    public void setValue(Expression expression) {
        this.expression = expression;
        value = expression.toString();
    }
    /**
     * Keeps the given text rather than the expression's own text; parse uses this for "$Context."
     * operands so the written form keeps the prefix while the expression holds only the path.
     */
    public void setValue(Expression expression, String value) {
        this.expression = expression;
        this.value = value;
    }
    public Color getForegroundColor() {
        return foregroundColor;
        
    }
    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }
    public Color getBackgroundColor() {
        return backgroundColor;
    }
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
       
    public boolean getBold() {
        return bold;
    }
    public void setBold(boolean bold) {
        this.bold = bold;
    }
    public boolean getItalic() {
        return italic;
    }
    public void setItalic(boolean italic) {
        this.italic = italic;
    }
    private boolean caseSensitive = false;
    public boolean getCaseSensitive() {
        return caseSensitive;
    }
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }
    private boolean contextSensitive = false;
    public boolean isContextSensitive() {
        return contextSensitive;
    }
    public void setContextSensitive(boolean contextSensitive) {
        this.contextSensitive = contextSensitive;
    }
    /**
     * When this is 1, parse tries to read the operand as an expression; any other value keeps it
     * as literal text. It is written as token 7.
     */
    private int operandMode = 0;
    private String text;
    public int getOperandMode() {
        return operandMode;
    }
    public void setOperandMode(int operandMode) {
        this.operandMode = operandMode;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    String hidden = null;
    public String getHidden() {
        return hidden;
    }
    public void setHidden(String hidden) {
        this.hidden = hidden;
    }
    boolean negate = false;
    /**
     * Tolerance passed to compareTo; null means evaluate falls back to 0.000001.
     */
    private Double delta;
    public boolean getNegate() {
        return negate;
    }
    public void setNegate(boolean negate) {
        this.negate = negate;
    }
    public Double getDelta() {
        return delta;
    }
    public void setDelta(Double delta) {
        this.delta = delta;
    }    
    
    
    /**
     * Returns true if this value based format is applicable to the specified value
     */
    public boolean evaluate(Value value, ApplicationValues variables, Document context) {
        
        Value compareValue = null;
        
        double delta = 0.000001d;
       
        if (this.delta != null) delta = this.delta;
        
        // An AccessException or DataNotFoundException while evaluating leaves compareValue null,
        // and that null is what compareTo receives below.
        if (expression != null) {
            try {
                // The expression is evaluated over the whole context document with a default age
                // definition.
                FigureParam param = BasicParam.total(context, false);
                FigureAgeDefinition maxAge = new FigureAgeDefinition(FigureAgeMode.DEFAULT);
                DatedValue datedValue = expression.eval(null, param, false, maxAge, variables);
                // An expression that yields nothing is compared as an empty Value of the same type
                // as the input.
                if (datedValue != null && datedValue.getValue() != null) compareValue = datedValue.getValue();
                else compareValue = new Value(value.getType());
            }
            catch (AccessException ex) {}
            catch (DataNotFoundException ex) {}
        }
        else {
            // ContainsElement compares against the raw operand text, not a copy converted to the
            // input's type.
            if (comparator == Comparator.Type.ContainsElement) {
                // In the Contains sense, we want to compare the string representation:
                compareValue = new Value(this.value);
            }
            else {
                // Special handling for NaN etc.:
                if (value.getType() == 2 && this.value != null && (this.value.equals("NaN") || this.value.equals("Infinity") || this.value.equals("-Infinity"))) {
                    // For input type code 2 with an operand of "NaN", "Infinity" or "-Infinity",
                    // the operand is kept as its own Value and the comparison runs with the
                    // operand as receiver, returning directly from here.
                    Value compare = new Value(this.value);
                    return compare.compareTo(comparator, value, caseSensitive, delta);
                }
                // Converts the operand text to the input's type so that, for example, "5" is
                // compared as a number against a numeric value.
                compareValue = new Value(this.value, value.getType());
            }
        }
        boolean result = value.compareTo(comparator, compareValue, caseSensitive, delta);
        
        if (negate) result = !result;
        
        return result;
    }
    
    /**
     * Writes tokens in this order: comparator, value, case flag, foreground RGB, background RGB,
     * text, hidden, operand mode, negate, delta. Only the comparator and the value are
     * quoted-printable encoded with ';' and '#' escaped, since ';' separates fields here and '#'
     * separates whole formats in ValueBasedFormatsImpl. Null fields become a single space so that
     * parse sees a blank token and restores null.
     */
    public String format() {
        
        StringList result = new StringList(";");        
        result.add(StringUtils.encodeQP(comparator == null ? "" : Comparator.toShort(comparator), ";#"));
        result.add(StringUtils.encodeQP(value == null ? " " : value, ";#"));
        result.add(caseSensitive ? "1" : "0");
        // getRGB packs alpha with the color components into one int, which can be negative; parse
        // rebuilds the color with new Color(int), which produces an opaque color.
        result.add(foregroundColor == null ? " " : ""+foregroundColor.getRGB());
        result.add(backgroundColor == null ? " " : ""+backgroundColor.getRGB());
        result.add(text == null ? " " : text);
        result.add(hidden == null ? " " : hidden);
        result.add(""+operandMode);
        result.add(negate ? "1" : "0");
        result.add(delta == null ? " " : delta.toString());
        return result.toString();
    }
    
    public String toString() {
        return format();
    }
    
    /**
     * Tokens 0 to 4 are required and tokens 5 to 9 are optional, so shorter lines still parse. A
     * missing required token raises IndexOutOfBoundsException, which is turned into a
     * ParseException below.
     */
    public static ValueBasedFormatImpl parse(String text) throws ParseException {
        ValueBasedFormatImpl result = new ValueBasedFormatImpl();
        
        // Attention! "abc;;;xyz" is a valid list that starts with abc and ends
        // with xyz, having empty items in between. The standard StringTokenizer 
        // drops these empty items, but we want to keep them. So use our own tokenizer:
        DataTokenizer tokenizer = new DataTokenizer(text, ";");
        // Collects every token, including empty ones, so that each field keeps its fixed index.
        List<String> tokens = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        
        try {   
            String comparatorString = tokens.get(0);
            if (J.notEmpty(comparatorString)) {
                result.setComparator(Comparator.fromShort(StringUtils.decodeQP(comparatorString)));
            }
            // Read before the value because the operand mode decides how token 1 is interpreted.
            if (tokens.size() > 7 && tokens.get(7).trim().length() > 0) result.setOperandMode(Integer.parseInt(tokens.get(7)));
            String valueText = StringUtils.decodeQP(tokens.get(1));

            if (result.getOperandMode() == 1) {
                try {
                    // A null result is treated as no "$Context." prefix. For example,
                    // "$Context.Price" becomes an expression on "Price", keeps "$Context.Price" as
                    // its text and marks the format as context sensitive.
                    String fieldPath = StringUtils.after(valueText, "$Context.");
                    if (fieldPath != null) {
                        Expression expression = new Expression(fieldPath);
                        result.setValue(expression, valueText);
                        result.setContextSensitive(true);
                    }
                    else {
                        Expression expression = Expression.parse(valueText);
                        byte expressionType = expression.getType();
                        // Constant expressions are stored as plain text, so evaluate converts them
                        // by type instead of evaluating them.
                        if (expressionType == Expression.CONSTANT) {
                            result.setValue(valueText);
                        }
                        else {
                            result.setValue(expression);
                        }                        
                    }
                }
                catch (Throwable e) {
                    // Any failure while building the expression falls back to treating the operand
                    // as literal text.
                    result.setValue(valueText);
                }
            }
            else {
                result.setValue(valueText);
            }
            // Only "1" means true; any other text means false.
            result.setCaseSensitive(tokens.get(2).equals("1"));
            if (tokens.get(3).trim().length() == 0) result.setForegroundColor(null);
            else result.setForegroundColor(new Color(Integer.parseInt(tokens.get(3))));
            if (tokens.get(4).trim().length() == 0) result.setBackgroundColor(null);
            else result.setBackgroundColor(new Color(Integer.parseInt(tokens.get(4))));
            // Optional tokens that are blank are stored as null, matching the single space that
            // format writes for null.
            if (tokens.size() > 5) {
                result.setText(tokens.get(5));
                if (result.getText().trim().length() == 0) result.setText(null);
            }
            if (tokens.size() > 6) {
                result.setHidden(tokens.get(6));
                if (result.getHidden().trim().length() == 0) result.setHidden(null);
            }
            if (tokens.size() > 8) {
                // Only "1" sets negate.
                result.setNegate(tokens.get(8).equals("1"));
            }
            if (tokens.size() > 9) {
                String delta = tokens.get(9);
                if (delta.trim().length() > 0) {
                    try {
                        result.setDelta(Double.parseDouble(delta));
                    }
                    catch (NumberFormatException e) {
                        // Delta errors get their own message here, so the general
                        // NumberFormatException handler below does not see them.
                        throw new ParseException("Cannot parse value based format: Invalid delta '"+delta+"'", 0);
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
            throw new ParseException("Cannot parse value based format: Too few elements in '"+text+"'", 0);
        }
        catch (NumberFormatException ex) {
            // Catches NumberFormatException from any Integer.parseInt above, including the one for
            // the operand mode on token 7.
            throw new ParseException("Cannot parse value based format: Invalid RGB code for color '"+tokens.get(3)+"' or '"+tokens.get(4)+"'", 0);
        }
        catch (NullPointerException ex) {
            // Both this and the following IllegalArgumentException handler report an invalid
            // comparator using token 0.
            throw new ParseException("Cannot parse value based format: Unvalid comparator '"+tokens.get(0)+"'", 0);
        }
        catch (IllegalArgumentException ex) {
            throw new ParseException("Cannot parse value based format: Unvalid comparator '"+tokens.get(0)+"'", 0);
        }
        
        return result;
        
    }
    
    public boolean isExpression() {
        return expression != null;
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    /**
     * Compares every persisted field plus the expression; bold, italic and contextSensitive are
     * not compared.
     */
    public boolean equals(Object o) {
        if (o instanceof ValueBasedFormatImpl) {
            ValueBasedFormatImpl other = (ValueBasedFormatImpl) o;
            return 
                    J.equal(backgroundColor, other.backgroundColor) &&
                    J.equal(foregroundColor, other.foregroundColor) &&
                    caseSensitive == other.caseSensitive &&
                    J.equal(comparator, other.comparator) &&
                    J.equal(expression, other.expression) &&
                    J.equal(hidden, other.hidden) &&
                    operandMode == other.operandMode &&
                    negate == other.negate &&
                    J.equal(text, other.text) &&
                    J.equal(value, other.value) &&
                    J.equal(delta, other.delta);
        }
        return false;
    }

    
}
