/*
 * Stand-in for the Vimeo service (not reachable here): the JSON of an answer.
 */
package com.selleto.vimeo;

import org.json.JSONObject;

public class VimeoResponse {

	private final JSONObject json;

	public VimeoResponse(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJson() {
		return json;
	}
}
