/*
 * Turns one client-data value into a PNG QR code: setup reads the value from the context and
 * copyTo encodes it, so setup must run before copyTo.
 */
package com.selleto.stripecubeui.webapp;

import com.selleto.smart.SmartContext;
import com.selleto.stripecubeui.webapp.export.AbstractExporter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;

/**
 * Exports the browser id that WorkSession keeps in the client data as a QR code.
 */
public class QRCode extends AbstractExporter {

	private String browserId;

	public void setup(SmartContext ctx) throws Exception {
		browserId = ctx.getClientData("browserId");
	}

	public String getContentType() throws Exception {
		return "image/png";
	}

	public void copyTo(OutputStream out) throws Exception {
		// Encodes at 200 by 200 pixels and writes the PNG directly to out.
		MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(browserId, BarcodeFormat.QR_CODE, 200, 200), "png", out);
	}
}
