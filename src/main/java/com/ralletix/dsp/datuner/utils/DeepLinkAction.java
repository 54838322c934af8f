/*
 * Enumerates the deep-link actions by string label and maps an incoming key back to its constant
 * case-insensitively, returning null when no label matches.
 */
package com.ralletix.dsp.datuner.utils;

public enum DeepLinkAction
{
	OPEN_PAYWALL_ON_OPEN("OPEN_PAYWALL_ON_OPEN"),
	DEEP_LINK("DEEP_LINK");

	public String label;
	public static String actionKey = "action_key";
	public static String actionData = "action_data";

	private DeepLinkAction(String label)
	{
		this.label = label;
	}

	static public DeepLinkAction fromKey(String key)
	{
		for (DeepLinkAction action: DeepLinkAction.values())
		{
			if (action.label.equalsIgnoreCase(key))
			{
				return action;
			}
		}

		return null;
	}
}
