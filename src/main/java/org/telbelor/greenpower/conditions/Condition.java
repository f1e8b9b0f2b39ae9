package org.telbelor.greenpower.conditions;

/**
 * Represents a condition for operation.
 * This is supposed to enforce that the app is only doing its job if all conditions return true.
 */
public abstract class Condition
{
	/**
	 * Evaluates the condition's state.
	 * @return true if condition is satisfied.
	 */
	abstract protected boolean isMet();
}
