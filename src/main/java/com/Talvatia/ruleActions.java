/*
 * Plain holder for one rule action: action id and name, rule name and event.
 */
package com.Talvatia;

public class ruleActions {
	public String ActionId;
	public String ActionName;
	public String RuleName;
	public String Event;
}
