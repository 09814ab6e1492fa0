/*
 * Contract for exports: setup prepares content from a context, then getContentType and copyTo
 * deliver it, and PdfExporter relies on that order.
 */
package com.selleto.stripecubeui.webapp.export;

import com.selleto.smart.SmartContext;

import java.io.OutputStream;

public interface Exporter {
	public void setup(SmartContext ctx) throws Exception;
	public String getContentType() throws Exception;
	public void copyTo(OutputStream out) throws Exception;
}
