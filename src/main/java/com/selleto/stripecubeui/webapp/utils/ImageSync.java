/*
 * Processes media files queued under "next-image". For workflow 0 it loads the private original,
 * crops it to a centered 1600x900 image and a smaller thumbnail, and copies both to the file's
 * default and thumb URIs. It then records workflow 2 and deletes the original. Files with other
 * workflow values are read but left unchanged.
 */
package com.selleto.stripecubeui.webapp.utils;

import com.selleto.stripecubeui.webapp.CustomApp;
import com.selleto.stripecubeui.webapp.bo.CustomMediaFile;
import com.selleto.tool.types.SmartImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class ImageSync {

	@SuppressWarnings("all")
	public static void nextImage(CustomApp app) throws Exception {
		// A null list means there is nothing queued.
		List<CustomMediaFile> nextImages = app.getBOListByClass(CustomMediaFile.class, "next-image");
		if (nextImages != null)
			for (CustomMediaFile nextImage : nextImages) {
				nextImage.read();
				switch (nextImage.getWorkflow().intValue()) {
				case 0: // copia immagine originale a lato server
					SmartImage image = new SmartImage();
					try (FileInputStream in = new FileInputStream(nextImage.getPrivateFile())) {
						image.set(in);
						image.load();
					}
					// wider than 16:9 -> fit height, otherwise fit width
					if ((float) image.getWidth() / image.getHeight() > 1.7777778F) {
						// For example, a 3000x1000 image (ratio 3) is scaled to height 901,
						// leaving width for the 1600-pixel centered crop; a 1000x1000 image goes
						// to width 1601 instead.
						image.scaleHeight(901);
					} else {
						image.scaleWidth(1601);
					}
					image.centeredSubImage(1600, 900);
					File tempFile = File.createTempFile("image", "tmp");
					try (FileOutputStream out = new FileOutputStream(tempFile)) {
						image.copyTo(out);
						out.close();
						app.copy(nextImage.getUri("default"), tempFile);
					} finally {
						// The temporary file is removed even when the copy fails.
						tempFile.delete();
					}
					// The thumbnail is scaled from the already cropped image, not from the
					// original.
					image.scaleHeight(240);
					File thumbFile = File.createTempFile("image", "tmp");
					try (FileOutputStream out = new FileOutputStream(thumbFile)) {
						image.copyTo(out);
						out.close();
						app.copy(nextImage.getUri("thumb"), thumbFile);
					} finally {
						thumbFile.delete();
					}
					// The state changes only after both copies succeed, so an exception leaves
					// workflow 0 and the file is retried on a later run.
					nextImage.setWorkflow(2);
					nextImage.update();
					nextImage.getPrivateFile().delete();
					break;
				}
			}
	}

}
