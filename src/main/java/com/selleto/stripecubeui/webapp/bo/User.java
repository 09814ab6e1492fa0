/*
 * Authenticated user type for this app; it adds nothing to AuthenticatedUser.
 */
package com.selleto.stripecubeui.webapp.bo;

import com.selleto.smart.AuthenticatedUser;

public class User extends AuthenticatedUser {

}
