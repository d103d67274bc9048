/*
 * Three constants, All, This and ThisAndFollowing, registered through CommonEnums.
 */
package com.cyteto.v20.common.constants;

public enum ChangeRepeatingEntries
{
		All,
		This,
		ThisAndFollowing;
}
