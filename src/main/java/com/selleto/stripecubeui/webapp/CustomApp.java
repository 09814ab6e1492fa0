/*
 * Adds nothing to App; sync and JSONController cast the application to this type.
 */
package com.selleto.stripecubeui.webapp;

public class CustomApp extends com.selleto.stripecubeui.webapp.App {
	
}
