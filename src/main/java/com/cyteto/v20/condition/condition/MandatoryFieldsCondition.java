package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * True when every given field of the context's item has a value. With uncheckedIsEmpty a boolean
 * field that is false counts as empty too. The empty fields are reported as involved. Without an
 * item the result is Undecided.
 */
public class MandatoryFieldsCondition extends AbstractCondition {

	private Set<String> fields;
	private boolean uncheckedIsEmpty;


	public MandatoryFieldsCondition( String name, Set<String> fields,
			boolean uncheckedIsEmpty, LocalizeableObject description,
			boolean negate ) {

		super( name, description, negate );
		this.fields = fields;
		this.uncheckedIsEmpty = uncheckedIsEmpty;

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		DataItem item = context.getItem();
		if( item == null ) {
			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, null, showMessageIf );
		}

		Map<String, LocalizeableObject> emptyFields = new HashMap<String, LocalizeableObject>();
		Map<String, LocalizeableObject> filledFields = new HashMap<String, LocalizeableObject>();

		for( String field : fields ) {

			Value value = item.get( field );
			boolean empty = Value.isNull( value );
			if( !empty && uncheckedIsEmpty && value.getType() == Type.BOOLEAN ) {
				empty = !value.booleanValue();
			}

			if( empty ) {
				emptyFields.put( field, new LocalizedString( "Condition",
						"Field '$0' is empty", field ) );
			} else {
				filledFields.put( field, new LocalizedString( "Condition",
						"Field '$0' is not empty", field ) );
			}

		}

		boolean result = emptyFields.isEmpty();
		if( negate ) {
			result = !result;
		}

		// The message names the empty fields, or the filled ones when negated.
		LocalizeableObject genericDescription = negate ? new LocalizedString(
				"Condition", "Fields $0 must be empty", filledFields.keySet() )
				: new LocalizedString( "Condition", "Fields $0 are mandatory",
						emptyFields.keySet() );

		return createResult( result ? ConditionResult.Type.True
				: ConditionResult.Type.False, genericDescription,
				fixedDescription, negate ? filledFields : emptyFields,
				showMessageIf );

	}

}
