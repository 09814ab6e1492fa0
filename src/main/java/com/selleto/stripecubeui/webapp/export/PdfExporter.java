/*
 * Renders a template-driven HTML report into an A4 PDF. setup evaluates the template once per
 * page, with a shared PdfPageCount and this exporter exposed to it, and collects the resulting
 * HTML strings. copyTo then renders those pages with PD4ML, merging them through iText when there
 * is more than one. Margins, orientation and HTML width are read from the bean properties at copy
 * time, so they can be set by the template during setup. Any failure in setup is turned into a
 * one-page error PDF rather than an exception.
 */
package com.selleto.stripecubeui.webapp.export;

import com.selleto.smart.SmartContext;
import com.selleto.tool.script.FreemarkerScriptEngine;
import com.selleto.tool.script.ScriptEngine;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zefer.pd4ml.PD4Constants;
import org.zefer.pd4ml.PD4ML;
import org.zefer.pd4ml.PD4PageMark;

public class PdfExporter extends AbstractExporter {
	private PD4ML pd4ml;
	private String templateName;
	private ScriptEngine engine;
	private String html;
	private String pdfName;
	private Number landscape;
	private Number width;
	/**
	 * One HTML string per output page; setup fills it, and its last entry always equals html
	 * unless setup failed.
	 */
	private List<String> pages;
	private String footerHtmlTemplate;
	private Number top;
	private Number left;
	private Number right;
	private Number bottom;
	/**
	 * Shared with the template so that it can set how many more evaluations are needed and read
	 * the current index.
	 */
	private PdfPageCount pageCount;

	/**
	 * Each margin getter stores and returns 0 when unset, so copyTo can always build Insets from
	 * them.
	 */
	public Number getTop() {
		if (top == null)
			top = 0;
		return top;
	}

	public void setTop(Number top) {
		this.top = top;
	}

	public Number getLeft() {
		if (left == null)
			left = 0;
		return left;
	}

	public void setLeft(Number left) {
		this.left = left;
	}

	public Number getBottom() {
		if (bottom == null)
			bottom = 0;
		return bottom;
	}

	public void setBottom(Number bottom) {
		this.bottom = bottom;
	}

	public Number getRight() {
		if (right == null)
			right = 0;
		return right;
	}

	public void setRight(Number right) {
		this.right = right;
	}

	public String getFooterHtmlTemplate() {
		return footerHtmlTemplate;
	}

	public void setFooterHtmlTemplate(String footerHtmlTemplate) {
		this.footerHtmlTemplate = footerHtmlTemplate;
	}

	public List<String> getPages() {
		if (pages == null) {
			pages = new ArrayList<String>();
		}
		return pages;
	}

	public Number getWidth() {
		return width;
	}

	public void setWidth(Number width) {
		this.width = width;
	}

	public Number getLandscape() {
		return landscape;
	}

	public void setLandscape(Number landscape) {
		this.landscape = landscape;
	}

	public String getPdfName() {
		return pdfName;
	}

	public void setPdfName(String pdfName) {
		this.pdfName = pdfName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public ScriptEngine getEngine() {
		return engine;
	}

	public void setEngine(FreemarkerScriptEngine engine) {
		this.engine = engine;
	}

	public void copyTo(OutputStream out) throws Exception {
		try {
			// Only the value 1 selects landscape; null or any other number keeps portrait A4.
			if (landscape != null && landscape.intValue() == 1) {
				pd4ml.setPageSize(pd4ml.changePageOrientation(PD4Constants.A4));
			} else {
				pd4ml.setPageSize(PD4Constants.A4);
			}
			pd4ml.setPageInsets(new Insets(getTop().intValue(), getLeft().intValue(), getBottom().intValue(), getRight().intValue()));
			// The 1920 default is stored in the field, so later getWidth calls also see it.
			if (getWidth() == null) {
				setWidth(1920);
			}
			pd4ml.setHtmlWidth(getWidth().intValue());
			// With zero or one collected page the single-render branch uses html, which then holds
			// the same content or the error page.
			if (getPages().size() > 1) {
				Document doc = new Document();
				PdfCopy copy = new PdfCopy(doc, out);
				doc.open();
				for (int i = 0; i < getPages().size(); i++) {
					ByteArrayOutputStream pdfOut = new ByteArrayOutputStream();
					// Each page is rendered to its own in-memory PDF, and only that PDF's first
					// page is copied into the merged output.
					ByteArrayInputStream in = new ByteArrayInputStream(getPages().get(i).getBytes("UTF-8"));
					pd4ml.render(new InputStreamReader(in, Charset.forName("UTF-8")), pdfOut);
					PdfReader reader = new PdfReader(pdfOut.toByteArray());
					copy.addPage(copy.getImportedPage(reader, 1));
					pdfOut.close();
				}
				doc.close();
				copy.close();
			} else {
				ByteArrayInputStream in = new ByteArrayInputStream(html.getBytes("UTF-8"));
				pd4ml.render(new InputStreamReader(in, Charset.forName("UTF-8")), out);
			}
		} catch (Throwable e) {
			// Every failure, including library errors, reaches the caller as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public String getContentType() throws Exception {
		return "application/pdf";
	}

	public void setup(SmartContext ctx) throws Exception {
		try {
			pd4ml = new PD4ML();
			if (ctx.getResponse() != null) {
				ctx.getResponse().addHeader("Content-Disposition", "inline; filename=" + getPdfName() + ".pdf");
			}
			// The application object must implement PdfConf; if it does not, the
			// ClassCastException is caught below and shown as the error page.
			PdfConf conf = (PdfConf) getApp();
			pd4ml.useTTF(conf.getPdfResourcesDir(), true);
			if (getFooterHtmlTemplate() != null) {
				PD4PageMark footer = new PD4PageMark();
				footer.setHtmlTemplate(getFooterHtmlTemplate());
				footer.setAreaHeight(-1);
				pd4ml.setPageFooter(footer);
			}
			engine = conf.getPdfScriptEngine();
			HashMap<String, Object> pdfCtx = new HashMap<String, Object>();
			// The template sees a copy of the request context, so the added pageCount and page
			// entries do not leak into it.
			pdfCtx.putAll(ctx);
			pageCount = new PdfPageCount();
			pdfCtx.put("pageCount", pageCount);
			pdfCtx.put("page", this);
			html = engine.eval(pdfCtx, getTemplateName());
			// The loop bound is reread each pass, so the template may set it during any
			// evaluation. For example, if the first evaluation sets the count to 3, the template
			// is evaluated at indices 0 to 3 and four pages are collected. With a count of 0 only
			// one page results.
			for (int i = 0; i < pageCount.getPageCount().intValue(); i++) {
				getPages().add(html);
				pageCount.incPageIndex();
				html = engine.eval(pdfCtx, getTemplateName());
			}
			getPages().add(html);
		} catch (Throwable e) {
			// setup never throws. The error message is shown in the PDF at a large font instead, without the
			// pages collected so far.
			getPages().clear();
			// The single-page path in copyTo renders this string because pages is now empty.
			html = "<html><body style='font-size:50px'>" + e.getMessage() + "</body></html>";
		}
	}

}
