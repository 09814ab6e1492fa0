/*
 * Contract for fetching named binary resources and CSS or JavaScript sets, and for compressing
 * CSS, LESS or JavaScript and compiling LESS; every method may throw.
 */
package com.selleto.stripecubeui.api;

import java.util.List;

public interface UiService {
	public List<BinaryResource> getBinaryResources(String name) throws Exception;

	public String getCssSet(String name) throws Exception;

	public String getJavascriptSet(String name) throws Exception;

	public String compressCss(String css) throws Exception;

	public String compressLess(String less) throws Exception;

	public String compileLess(String less) throws Exception;

	public String compressJavascript(String javascript) throws Exception;
}
