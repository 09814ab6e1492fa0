package com.selleto.stripecubeui.webapp.bo;

import com.selleto.hub.BO;

/**
 * A browser that reached the platform, known by the id kept in its client data.
 */
public class Browser extends BO {

	private String userAgent;
	private String userIp;

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserIp() {
		return userIp;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}
}
