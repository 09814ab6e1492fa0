package com.selleto.stripecubeui.webapp;

/**
 * The platform's mailer; CustomMailer is the class a platform configures.
 */
public class Mailer {

}
