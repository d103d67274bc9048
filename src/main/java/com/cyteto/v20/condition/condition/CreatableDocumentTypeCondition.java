/*
 * A condition named "creatable:" plus a document type that holds when HypergridUtils reports that
 * type creatable for the context's application; ConditionManager builds it for names with that
 * prefix.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.gui.cgi.hypergrid.impl.HypergridUtils;

import java.util.Collections;

public class CreatableDocumentTypeCondition extends AbstractCondition {

  private String documentType;

  public CreatableDocumentTypeCondition( String documentType ) {

    super( "creatable:" + documentType, null, false );
    this.documentType = documentType;

  }

  @Override
  protected EvaluationResult evaluateImpl( ConditionContext context,
      boolean negate, ShowMessage.If showMessageIf ) {

    boolean creatable = HypergridUtils.creatable( context.getApplication(),
        documentType );
    // Negation flips the boolean before mapping, so the outcome is only ever True or False; an
    // empty field map and no generic description are passed.
    if( negate ) creatable = !creatable;

    return createResult(
        creatable ? ConditionResult.Type.True : ConditionResult.Type.False,
        null, fixedDescription, Collections.emptyMap(), showMessageIf );

  }


}
