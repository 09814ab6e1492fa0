/*
 * Counter handed to the PDF template: the template sets the page count, the exporter advances the
 * index between evaluations, and both read as 0 while unset.
 */
package com.selleto.stripecubeui.webapp.export;

public class PdfPageCount {
	private Number pageCount;
	private Number pageIndex;

	public Number getPageCount() {
		if (pageCount == null)
			pageCount = 0;
		return pageCount;
	}

	public void setPageCount(Number pageCount) {
		this.pageCount = pageCount;
	}

	public Number getPageIndex() {
		if (pageIndex == null)
			pageIndex = 0;
		return pageIndex;
	}

	public void incPageIndex() {
		if (pageIndex == null)
			pageIndex = 0;
		pageIndex = pageIndex.intValue() + 1;
	}

}
