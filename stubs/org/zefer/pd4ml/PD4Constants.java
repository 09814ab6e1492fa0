/*
 * Stand-in for the PD4ML renderer (not served): page sizes in points.
 */
package org.zefer.pd4ml;

import java.awt.Dimension;

public interface PD4Constants {
	public static final Dimension A4 = new Dimension(595, 842);
}
