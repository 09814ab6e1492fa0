package com.selleto.stripecubeui.bo;

import com.selleto.hub.BO;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A named, versioned list of resources, e.g. "jquery-ui-custom:1.11.4".
 */
public class UiSet extends BO {

	private String name;
	private String version;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The set's resources in their order.
	 */
	public List<UiResource> getResources() throws Exception {
		return getApp().getBOListByFilter(UiResource.class, this, "set-resources");
	}

	/**
	 * Writes the content of the resources of this type, in order, as UTF-8.
	 */
	public void copyTo(OutputStream out, String type) throws Exception {
		for (UiResource resource : getResources())
			if (type.equals(resource.getType()))
				out.write(resource.getContent().getBytes(StandardCharsets.UTF_8));
	}
}
