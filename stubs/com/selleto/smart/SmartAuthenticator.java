/*
 * Stand-in for the maker's web framework "smart" (a host program, not rebuilt): the
 * smartAuthenticator bean, which names the class of the platform's users.
 */
package com.selleto.smart;

public class SmartAuthenticator {

	private String userClass;

	public void setUserClass(String userClass) {
		this.userClass = userClass;
	}
}
