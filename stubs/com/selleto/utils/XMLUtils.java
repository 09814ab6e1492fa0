/*
 * Stand-in for the maker's utilities (not served): reads and writes dom4j documents.
 */
package com.selleto.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XMLUtils {

	public static Document copyFrom(File file) throws DocumentException {
		return new SAXReader().read(file);
	}

	public static Document copyFrom(String path) throws DocumentException {
		return copyFrom(new File(path));
	}

	public static void copyTo(Document document, File file) throws java.io.IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, new OutputFormat());
			writer.write(document);
			writer.flush();
		}
	}
}
