/*
 * Names the three action kinds; they match the Name values that Action tests for mail, timed and
 * compound actions.
 */
package com.cyteto.v20.event2;

public enum ActionType {
	
	Mail,
	TimedAction,
	Compound

}
