package com.cyteto.v20.condition;

/**
 * A condition as handed out under its name by the condition manager and its providers.
 */
public interface NamedCondition extends Condition {

}
