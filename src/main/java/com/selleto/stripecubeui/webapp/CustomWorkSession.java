/*
 * Subclass of WorkSession that adds no members of its own.
 */
package com.selleto.stripecubeui.webapp;

public class CustomWorkSession extends com.selleto.stripecubeui.webapp.WorkSession {

}
