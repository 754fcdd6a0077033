// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps the Graphics it was made for; the game calls none of its drawing methods.
 */
public class DirectGraphics
{
	/**
	 * Has no drawing methods, unlike Nokia's DirectGraphics interface.
	 */
	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}
}
