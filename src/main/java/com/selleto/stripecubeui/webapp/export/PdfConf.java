/*
 * Settings the PDF exporter reads during setup: its template engine and the TrueType font
 * directory.
 */
package com.selleto.stripecubeui.webapp.export;

import com.selleto.tool.script.ScriptEngine;

public interface PdfConf {
	public ScriptEngine getPdfScriptEngine() throws Exception;
	public String getPdfResourcesDir() throws Exception;
}
