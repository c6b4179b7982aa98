/*
 * Hands a stored password to the Bouncy Castle PEM reader as a new char array.
 */
package com.renralin.ssl;

import org.bouncycastle.openssl.PasswordFinder;

final class PemPasswordFinder implements PasswordFinder {
	private final String password;

	PemPasswordFinder(String password) {
		this.password = password;
	}

	public final char[] getPassword() {
		return password.toCharArray();
	}
}
