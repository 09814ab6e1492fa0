/*
 * Operator subtype that adds only its two constructors; WorkSession and Operator load operators as
 * this class.
 */
package com.selleto.stripecubeui.webapp.bo;

import javax.servlet.http.HttpServletRequest;

public class CustomOperator extends com.selleto.stripecubeui.webapp.bo.Operator {
	public CustomOperator() {
		super();
	}

	public CustomOperator(HttpServletRequest request) throws Exception {
		super(request);
	}
}
