/*
 * Subclass of PdfExporter that adds no fields or methods of its own.
 */
package com.selleto.stripecubeui.webapp.export;

public class CustomPdfExporter extends com.selleto.stripecubeui.webapp.export.PdfExporter {

}
