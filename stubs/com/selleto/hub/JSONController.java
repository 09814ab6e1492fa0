/*
 * Stand-in for the maker's framework (not served): a Spring MVC controller whose requests for
 * "<method>.app" run the public method of that name, which answers JSON through handleRequest.
 */
package com.selleto.hub;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class JSONController implements Controller {

	private App app;

	public App getApp() {
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String name = StringUtils.stripFilenameExtension(StringUtils.getFilename(request.getRequestURI()));
		java.lang.reflect.Method method = getClass().getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
		if (method.getDeclaringClass() == JSONController.class) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		return (ModelAndView) method.invoke(this, request, response);
	}

	public void handleRequest(HttpServletResponse response, JSONObject json) throws Exception {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
	}
}
