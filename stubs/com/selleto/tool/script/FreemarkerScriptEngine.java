/*
 * Stand-in for the maker's script tools (not served): Freemarker templates "<name><extension>" read
 * from the template dir, read again when they change after the update delay.
 */
package com.selleto.tool.script;

import java.io.StringWriter;
import java.util.Map;

import org.springframework.core.io.Resource;

import freemarker.template.Configuration;

public class FreemarkerScriptEngine implements ScriptEngine {

	private String extension;
	private Resource templateDir;
	private long updateDelay;
	private Configuration configuration;

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setTemplateDir(Resource templateDir) {
		this.templateDir = templateDir;
	}

	public void setUpdateDelay(long updateDelay) {
		this.updateDelay = updateDelay;
	}

	public void start() throws Exception {
		configuration = new Configuration(Configuration.VERSION_2_3_33);
		configuration.setDirectoryForTemplateLoading(templateDir.getFile());
		configuration.setTemplateUpdateDelayMilliseconds(updateDelay);
		configuration.setDefaultEncoding("UTF-8");
	}

	public String eval(Map<String, ?> ctx, String name) throws Exception {
		StringWriter out = new StringWriter();
		configuration.getTemplate(name + extension).process(ctx, out);
		return out.toString();
	}
}
