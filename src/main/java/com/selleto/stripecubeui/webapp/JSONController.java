/*
 * Two request handlers built on the hub JSON controller, each wrapping the request in a
 * CustomOperator bound to the CustomApp. appuser checks the user and writes the operator back as
 * JSON. loginuser reads the operator and pushes its trusted or untrusted state over web sockets to
 * the requesting browser, then answers the HTTP call with an empty object.
 */
package com.selleto.stripecubeui.webapp;

import com.selleto.stripecubeui.webapp.bo.CustomOperator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;

public class JSONController extends com.selleto.hub.JSONController {
	public ModelAndView appuser(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CustomApp app = (CustomApp) getApp();
		CustomOperator operator = new CustomOperator(request);
		operator.setApp(app);
		operator.checkUser();
		// The app reference is cleared so new JSONObject(operator), which reads the operator's
		// getters, does not serialize the application.
		operator.setApp(null);
		handleRequest(response, new JSONObject(operator));
		return null;
	}
	public ModelAndView loginuser(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CustomApp app = (CustomApp) getApp();
		CustomOperator operator = new CustomOperator(request);
		String browserId = operator.getBrowserId().toString();
		operator.setApp(app);
		operator.read();
		JSONObject message = new JSONObject();
		if (operator.isTrusted()){
			message.put("what", "trusted");
			message.put("id", operator.getId().toString());
		} else {
			message.put("what", "untrusted");
		}
		app.getWebSockets().sendMessage(message, browserId);
		handleRequest(response, new JSONObject());
		return null;
	}
	
}
