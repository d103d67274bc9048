package com.cyteto.v20.condition;

/**
 * Tells a condition for which results it should describe itself in its evaluation result.
 */
public class ShowMessage {

	public enum If {

		/** No description and no involved fields, whatever the result. */
		Never,

		/** Only when the result is True. */
		True,

		/** Only when the result is False. */
		False,

		/** When the result is False or Undecided. */
		NotTrue

	};

}
