/*
 * Subclass of Mailer that adds no members of its own.
 */
package com.selleto.stripecubeui.webapp;

public class CustomMailer extends com.selleto.stripecubeui.webapp.Mailer {

}
