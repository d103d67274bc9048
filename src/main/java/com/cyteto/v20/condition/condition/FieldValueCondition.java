/*
 * Matches one item field against a configured value or a second field, leaving the comparison to
 * ValueUtils.matchCondition with the comparator converted to its byte code.
 * AbstractCondition.evaluate checks the if and unless conditions first. evaluateImpl then
 * compares, applies negate and builds one message that also serves as the per-field message for
 * the compared field.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.HashMap;
import java.util.Map;

/**
 * Compares a field of the context's item with a fixed value, or with another field of the item
 * when valueIsFieldName is set (the value then holds that field's name). Without an item the
 * result is Undecided.
 */
public class FieldValueCondition extends AbstractCondition {

	private String fieldName;
	private Comparator.Type comparator;
	private Value value;
	private boolean caseSensitive;
	private boolean valueIsFieldName;


	public FieldValueCondition( String name, String fieldName,
			Comparator.Type comparator, Value value, boolean caseSensitive,
			boolean valueIsFieldName, LocalizeableObject description,
			boolean negate ) {

		super( name, description, negate );
		this.fieldName = fieldName;
		this.comparator = comparator;
		this.value = value;
		this.caseSensitive = caseSensitive;
		this.valueIsFieldName = valueIsFieldName;

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		DataItem item = context.getItem();
		if( item == null ) {
			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, null, showMessageIf );
		}

		// With valueIsFieldName the configured value's text is a field name, so a value "total" is
		// compared against item.get("total"). A null value skips that lookup and is compared as
		// null.
		Value other = value;
		String otherText = value == null ? null : value.stringValue();
		if( valueIsFieldName && otherText != null ) {
			other = item.get( otherText );
		}

		boolean matches = ValueUtils.matchCondition( item.get( fieldName ),
				Comparator.toByte( comparator ), other, caseSensitive );
		if( negate ) {
			matches = !matches;
		}

		// otherText is the configured text, not the looked-up field's content, so with
		// valueIsFieldName the message names the second field.
		LocalizeableObject genericDescription = new LocalizedString(
				"Condition", negate ? "Field '$0' does not match '$1' $2"
						: "Field '$0' matches '$1' $2", fieldName, comparator.name(),
				otherText );

		// The map always holds the compared field, but createResult drops it unless a message is
		// to be shown for this result.
		Map<String, LocalizeableObject> fieldsInvolved = new HashMap<String, LocalizeableObject>();
		fieldsInvolved.put( fieldName, fixedDescription != null ? fixedDescription
				: genericDescription );

		return createResult( matches ? ConditionResult.Type.True
				: ConditionResult.Type.False, genericDescription,
				fixedDescription, fieldsInvolved, showMessageIf );

	}

}
