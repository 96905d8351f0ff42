/*
 * Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, which later JDKs lack and no
 * package serves. It is a provider named SunJSSE, so Security.addProvider(new Provider()) leaves
 * the SunJSSE provider that the JDK has installed in place, as it did on JDK 8.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		// Registers no services, unlike the JDK 8 class.
		super("SunJSSE", "17", "Stand-in for the JDK 8 SunJSSE provider class");
	}
}
