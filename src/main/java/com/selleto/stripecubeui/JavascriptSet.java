/*
 * Streams the JavaScript part of the UiSet that shares this object's id, served as
 * application/javascript.
 */
package com.selleto.stripecubeui;

import com.selleto.hub.BO;
import com.selleto.stripecubeui.bo.UiSet;

import java.io.OutputStream;

public class JavascriptSet extends BO {

	public String getContentType() {
		return "application/javascript";
	}

	public void copyTo(OutputStream out) throws Exception {
		UiSet set = (UiSet) getApp().getBO(UiSet.class, getId());
		set.copyTo(out, "javascript");
	}
}
