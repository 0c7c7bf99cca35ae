/*
 * Exposes a native credential check from the ASNative library, loaded when the class initializes.
 */
package com.ca.mimenex.edge.app.base.jni;

public class BaseWSJNI
{

	static
	{
		System.loadLibrary( "ASNative" );
		System.out.println( "load as native success" );
	}

	public static native int validate(String username, String domain, String password);
}
