/*
 * Base type for exporters; it joins BO with Exporter and adds nothing.
 */
package com.selleto.stripecubeui.webapp.export;

import com.selleto.hub.BO;

public abstract class AbstractExporter extends BO implements Exporter {
}
