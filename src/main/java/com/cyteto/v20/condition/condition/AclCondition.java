/*
 * Checks the context application's ACL entry for one key against a minimum access level.
 * AbstractCondition.evaluate first checks the if and unless conditions; only then does
 * evaluateImpl look up the entry, apply negate and pass the outcome to createResult, which keeps
 * the message only when showMessageIf asks for it.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * True when the ACL of the context's application grants at least the given level on the key.
 * With createAclKey a missing entry is created; otherwise it gives False. Without an application
 * the result is Undecided.
 */
public class AclCondition extends AbstractCondition {

	private AccessControlKey aclKey;
	private AccessLevel rightsAtLeast;
	private boolean createAclKey;


	public AclCondition( String name, AccessControlKey aclKey,
			AccessLevel rightsAtLeast, boolean createAclKey,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );
		this.aclKey = aclKey;
		this.rightsAtLeast = rightsAtLeast;
		this.createAclKey = createAclKey;

	}


	/**
	 * Negation applies only to the True or False outcome; the Undecided returned for a missing
	 * application stays Undecided either way.
	 */
	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		Application application = context.getApplication();
		if( application == null ) {
			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, null, showMessageIf );
		}

		AccessControlEntry entry = application.getAcl().get( aclKey,
				createAclKey );
		// A missing entry counts as no access. For example, an entry with access 2 against a
		// required level of 3 gives False, and True when negated.
		boolean result = entry != null
				&& entry.getAccess() >= rightsAtLeast.getLevel();
		if( negate ) {
			result = !result;
		}

		return createResult( result ? ConditionResult.Type.True
				: ConditionResult.Type.False, new LocalizedString( "Condition",
				negate ? "Access on '$0' is below $1" : "Access on '$0' is at least $1",
				name, rightsAtLeast.getName() ), fixedDescription, null,
				showMessageIf );

	}

}
