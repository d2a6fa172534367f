/*
 * Static access to the SSO token id held by MMApp.
 */
package com.obnomex.baseapp;

public class SsoTokenHelper
{

	public static String getToken()
	{
		return MMApp.get().getSSOXTokenId();
	}


}
