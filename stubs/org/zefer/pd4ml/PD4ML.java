/*
 * Stand-in for the PD4ML renderer (not served): renders HTML to PDF through iText 5's own HTML
 * parser, with the page size, insets, fonts folder and footer set here.
 */
package org.zefer.pd4ml;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;

@SuppressWarnings("deprecation")
public class PD4ML {

	private Dimension pageSize = PD4Constants.A4;
	private Insets insets = new Insets(0, 0, 0, 0);
	private int htmlWidth;
	private PD4PageMark footer;

	public void setPageSize(Dimension pageSize) {
		this.pageSize = pageSize;
	}

	public Dimension changePageOrientation(Dimension size) {
		return new Dimension(size.height, size.width);
	}

	public void setPageInsets(Insets insets) {
		this.insets = insets;
	}

	/**
	 * The width the HTML is laid out for; iText's parser flows it to the page's width.
	 */
	public void setHtmlWidth(int htmlWidth) {
		// Stored but never read by render, so unlike PD4ML, which scales the layout from this
		// width, it changes nothing here.
		this.htmlWidth = htmlWidth;
	}

	/**
	 * The embed flag is ignored here; PD4ML uses it to decide whether fonts are embedded.
	 */
	public void useTTF(String fontsDir, boolean embed) {
		if (fontsDir != null)
			FontFactory.registerDirectory(fontsDir);
	}

	public void setPageFooter(PD4PageMark footer) {
		this.footer = footer;
	}

	public void render(Reader html, OutputStream out) throws Exception {
		Document document = new Document(new Rectangle(pageSize.width, pageSize.height), insets.left, insets.right, insets.top,
				insets.bottom);
		PdfWriter writer = PdfWriter.getInstance(document, out);
		if (footer != null)
			writer.setPageEvent(new PdfPageEventHelper() {
				@Override
				public void onEndPage(PdfWriter writer, Document document) {
					try {
						String text = footer.getHtmlTemplate().replace("$[page]", Integer.toString(writer.getPageNumber()));
						Phrase phrase = new Phrase();
						for (Element element : HTMLWorker.parseToList(new StringReader(text), null))
							phrase.add(element);
						ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, phrase,
								(document.left() + document.right()) / 2, document.bottom() / 2 + 4, 0);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		document.open();
		for (Element element : HTMLWorker.parseToList(html, null))
			document.add(element);
		writer.setPageEmpty(false);
		document.close();
	}
}
