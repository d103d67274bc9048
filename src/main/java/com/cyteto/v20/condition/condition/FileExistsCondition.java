/*
 * Tests for a file whose path is fixed at construction from a directory and a name, ignoring the
 * context entirely. Because exists() is called on each evaluation, a file created or removed later
 * changes the next result.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.io.File;

/**
 * True when the file exists in the directory, checked on every evaluation.
 */
public class FileExistsCondition extends AbstractCondition {

	private File file;


	public FileExistsCondition( String name, File dir, String fileName,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );
		this.file = new File( dir, fileName );

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		boolean result = file.exists();
		if( negate ) {
			result = !result;
		}

		// The message carries file.getPath(), which is the directory and name joined by the
		// platform separator, not just the file name.
		return createResult( result ? ConditionResult.Type.True
				: ConditionResult.Type.False, new LocalizedString( "Condition",
				negate ? "File '$0' does not exist" : "File '$0' exists",
				file.getPath() ), fixedDescription, null, showMessageIf );

	}

}
