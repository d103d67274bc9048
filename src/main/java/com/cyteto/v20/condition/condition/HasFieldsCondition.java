/*
 * Checks only whether fields are present, using item.has, not what values they hold. The loop
 * stops at the first absent field, then negate flips the boolean and createResult decides whether
 * the message is kept.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Set;

/**
 * True when the context's item has every given field (whatever its value). Without an item the
 * result is Undecided.
 */
public class HasFieldsCondition extends AbstractCondition {

	private Set<String> fields;


	public HasFieldsCondition( String name, Set<String> fields,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );
		this.fields = fields;

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		DataItem item = context.getItem();
		if( item == null ) {
			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, null, showMessageIf );
		}

		// Starting from true means an empty field set gives True, or False when negated.
		boolean result = true;
		for( String field : fields ) {
			if( !item.has( field ) ) {
				result = false;
				break;
			}
		}
		if( negate ) {
			result = !result;
		}

		// The whole set is passed as $0, so the message lists every required field rather than
		// only the missing ones.
		return createResult( result ? ConditionResult.Type.True
				: ConditionResult.Type.False, new LocalizedString( "Condition",
				negate ? "Item does not have fields $0" : "Item has fields $0",
				fields ), fixedDescription, null, showMessageIf );

	}

}
