/*
 * Decides from the context's item whether a document has yet to be saved. A non-document item
 * gives Undecided. Otherwise the document's persistence flag is inverted once to mean "unsaved"
 * and once more when negate is set, and the outcome picks True or False.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * True when the context's document is not yet stored in its datastore. Without a document the
 * result is Undecided.
 */
public class UnsavedDocumentCondition extends AbstractCondition {

	public UnsavedDocumentCondition( String name,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		DataItem item = context.getItem();
		// instanceof is also false for a null item, so a context without any item lands here too,
		// with no message text.
		if( !( item instanceof Document ) ) {
			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, null, showMessageIf );
		}

		// Not persistent means unsaved: a persistent document gives false here, and true once
		// negate flips it.
		boolean result = !( (Document) item ).isPersistent();
		if( negate ) {
			result = !result;
		}

		// The message follows negate, not the result, so it names what was tested for; a negated
		// check on an unsaved document gives False with "Document is saved".
		return createResult( result ? ConditionResult.Type.True
				: ConditionResult.Type.False, new LocalizedString( "Condition",
				negate ? "Document is saved" : "Document is not saved" ),
				fixedDescription, null, showMessageIf );

	}

}
