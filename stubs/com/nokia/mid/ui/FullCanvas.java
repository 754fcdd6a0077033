// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen from its constructor on, so the soft keys reach
 * keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas
{
	/**
	 * Unlike Nokia's FullCanvas, addCommand here does not throw.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
