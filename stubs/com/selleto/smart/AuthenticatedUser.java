/*
 * Stand-in for the maker's web framework "smart" (a host program, not rebuilt): the type of a
 * signed-in user.
 */
package com.selleto.smart;

public class AuthenticatedUser {
}
