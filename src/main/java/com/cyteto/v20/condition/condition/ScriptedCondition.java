/*
 * A condition whose outcome comes from running a script file through BshUtils.runAsClass.
 * Parameters passed in carry the context document or application, the condition context and this
 * condition. After the run, the script has either left a finished evaluation result, which is
 * negated and trimmed here, or a boolean plus optional Negate and FieldName parameters, from which
 * a result is built. Any exception during the run or the processing yields Undecided and is
 * logged.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.BSM;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScriptedCondition extends AbstractCondition {

	private File file;

	public ScriptedCondition( String name, File file,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );

		this.file = file;

	}

	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate,
			ShowMessage.If showMessageIf ) {

		ContextParameters contextParameters = null;
		DataItem item = context.getItem();

		// A Document item gives the script document-based parameters; any other item, or none,
		// gives application-based ones.
		if( item != null && item instanceof Document ) {

			contextParameters = new ContextParameters( (Document) item );

		} else {

			contextParameters = new ContextParameters( context
					.getApplication() );

		}

		contextParameters.setConditionContext( context );

		try {

			contextParameters.setSource( this );

			BshUtils.runAsClass( file, contextParameters );

			Lifetime lifetime = contextParameters.getLifetime();

			// A Negate parameter set by the script replaces the negate flag passed in, parsed as a
			// boolean through Value.
			if( contextParameters.get( "Negate" ) != null ) {
				String negateStr = (String) contextParameters.get( "Negate" );
				negate = new Value( negateStr ).booleanValue();
			}

			EvaluationResult evalResult = contextParameters
					.getEvaluationResult();

			if( evalResult == null ) {

				// script has not used evaluation result, just adjust
				// status, negation, description

				boolean result = contextParameters.getConditionResult();

				if( negate ) {
					result = !result;
				}

				// A FieldName parameter marks that one field as involved, described by this
				// condition's description; without it the field map is empty.
				String fieldName = (String) contextParameters
						.get( "FieldName" );
				Map<String, LocalizeableObject> fieldsInvolved = Collections
						.emptyMap();

				if( fieldName != null ) {

					fieldsInvolved = new HashMap<String, LocalizeableObject>();
					fieldsInvolved.put( fieldName, getDescription() );

				}

				ConditionResult.Type conditionResult = result ? ConditionResult.Type.True
						: ConditionResult.Type.False;
				// The lifetime read from the script's parameters is passed on with the built
				// result.
				evalResult = createResult( conditionResult, null,
						fixedDescription, fieldsInvolved, showMessageIf,
						lifetime );

			} else {

				// script has used evaluation result.

				if( negate ) {
					// The script's own result object is negated in place.
					evalResult
							.setResult( ConditionResult
									.negate( evalResult.getResult() ) );
				}

				// Description and fields are cleared when the final result will not produce a
				// message, so no message text is carried.
				if( !willShowMessage( evalResult.getResult(), showMessageIf ) ) {

					// either dyn condition has set empty message or negate has
					// changed the result to True and showMessageIf==If.False

					evalResult.setDescription( null );
					evalResult.setFieldsInvolved( null );

				}

			}

			return evalResult;

		} catch( Exception ex ) {

			// Errors go to the application log when there is an application, otherwise through
			// BSM.fatal; either way evaluation returns Undecided instead of throwing.
			if( context.getApplication() != null ) {

				context.getApplication().log( ex,
						"Error evaluating dynamic condition script: "
								+ file );

			} else {

				BSM.fatal( ex, "Error evaluating dynamic condition script: "
						+ file );

			}

			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, Collections.emptyMap(),
					showMessageIf );

		}

	}
}
