/*
 * Streams the CSS part of the UiSet that shares this object's id, served as text/css.
 */
package com.selleto.stripecubeui;

import com.selleto.hub.BO;
import com.selleto.stripecubeui.bo.UiSet;

import java.io.OutputStream;

public class CssSet extends BO {

	public String getContentType() {
		return "text/css";
	}

	public void copyTo(OutputStream out) throws Exception {
		UiSet set = (UiSet) getApp().getBO(UiSet.class, getId());
		set.copyTo(out, "css");
	}
}
