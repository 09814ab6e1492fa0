/*
 * Stand-in for the PD4ML renderer (not served): a footer, an HTML template in which "$[page]" is
 * the page's number.
 */
package org.zefer.pd4ml;

public class PD4PageMark {

	private String htmlTemplate;
	private int areaHeight;

	public String getHtmlTemplate() {
		return htmlTemplate;
	}

	public void setHtmlTemplate(String htmlTemplate) {
		this.htmlTemplate = htmlTemplate;
	}

	/**
	 * The footer's height in points; -1 lets it take the room it needs.
	 */
	public void setAreaHeight(int areaHeight) {
		this.areaHeight = areaHeight;
	}
}
