/*
 * Stand-in for the maker's framework (not served): a user's session, handed each request's context.
 */
package com.selleto.hub;

import com.selleto.smart.SmartContext;

public class AppSession {

	protected SmartContext ctx;
	private String form;

	public void setCtx(SmartContext ctx) {
		this.ctx = ctx;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public App getApp() throws Exception {
		return ctx.getApp();
	}
}
