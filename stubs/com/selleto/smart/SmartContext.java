/*
 * Stand-in for the maker's web framework "smart" (a host program, not rebuilt): the context of one
 * request, a Map of its values, with the client data kept in cookies.
 */
package com.selleto.smart;

import com.selleto.hub.App;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
	private final App app;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Number userId;
	private final Map<String, String> clientData = new HashMap<>();

	public SmartContext(App app, HttpServletRequest request, HttpServletResponse response, Number userId) {
		this.app = app;
		this.request = request;
		this.response = response;
		this.userId = userId;
		if (request != null) {
			for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
				put(parameter.getKey(), parameter.getValue()[0]);
			if (request.getCookies() != null)
				for (Cookie cookie : request.getCookies())
					clientData.put(cookie.getName(), cookie.getValue());
		}
	}

	public App getApp() {
		return app;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public Number getUserId() {
		return userId;
	}

	public String getClientData(String name) {
		return clientData.get(name);
	}

	public void setClientData(String name, String value) {
		clientData.put(name, value);
		if (response != null)
			response.addCookie(new Cookie(name, value));
	}
}
