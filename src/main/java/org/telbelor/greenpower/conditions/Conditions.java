package org.telbelor.greenpower.conditions;

/**
 * Helper for evaluating conditions.
 */
public final class Conditions
{
	/**
	 * Evaluates only one condition.
	 * @param condition The only condition to check.
	 * @return true if the condition was met; or the null object.
	 */
	public static boolean isMet(Condition condition)
	{
		return condition != null ? condition.isMet() & true : true;
	}
	
	/**
	 * Evaluates a list of conditions.
	 * @param conditions Array of conditions.
	 * @return true if all conditions were met, or none.
	 */
	public static boolean isMet(Condition[] conditions)
	{
		boolean allowed = true;
		for (Condition c : conditions)
		{
			// Null entries are skipped, so an empty or all-null array counts as met.
			if (c != null)
			{
				// Non-short-circuit: every non-null condition is still evaluated after an earlier
				// one has failed.
				allowed &= c.isMet();
			}
		}
		return allowed;
	}
}
