import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scroll text class.
 */
public final class ScrollText
{

	/**
	 * Whether to draw anything at all, and whether to draw the scrollbar.
	 */
	public boolean showText, showScrollbar;

	/**
	 * The X position of the text.
	 */
	public int textX;
	/**
	 * The Y position of the text.
	 */
	public int textY;
	/**
	 * The clip region's position and size.
	 */
	public int clipX, clipY, clipWidth, clipHeight;

	/**
	 * The height of the content.
	 */
	public int contentHeight;

	/**
	 * The top scroller position.
	 */
	public int scrollPos;

	/**
	 * The height of the scroller bar.
	 */
	public int thumbHeight;

	/**
	 * The maximum width of a line, passed at each clip.
	 */
	public int maxLineWidth;
	/**
	 * The step of a scrolling action.
	 */
	public int scrollStep;

	/**
	 * The amount of text lines which were last clipped.
	 */
	public int lineCount;
	/**
	 * The line height and char width (the latter used for making gutters).
	 */
	private int lineHeight, charWidth;

	/**
	 * The color of the text. note:don not support dynamic color.
	 */
	private int color;

	/**
	 * The wrapped text array.
	 */
	public String[] lines = null;

	/**
	 * The used font.
	 */
	private Font font;

	public final void clearLines()
	{
		try
		{
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					lines[i] = null;
				}
				lines = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.gc();
		}
	}

	/**
	 * Sets the text and the layout of the field.
	 * 
	 * @param x
	 *            The X position of the clip area.
	 * @param y
	 *            The Y position of the clip area.
	 * @param width
	 *            The width of the clip area.
	 * @param height
	 *            The height of the clip area.
	 * @param fnt
	 *            The font to use.
	 * @param text
	 *            The text to clip and show.
	 * @param color
	 *            The color of the text.
	 * @param showText
	 *            Whether to show anything at all.
	 * @param showScrollbar
	 *            Whether to show a scrollbar or not.
	 * @return The height of the content.
	 */
	public final int setText(int x, int y, int width, int height, Font fnt, String text, int color, boolean showText, boolean showScrollbar)
	{
		clearLines();

		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
		this.font = fnt;
		this.color = color;
		this.textY = this.clipY + 4;
		this.showText = showText;
		this.showScrollbar = showScrollbar;
		// One wide glyph sets the gutter width; the usable line width is rounded down to a
		// multiple of it, and half the remainder centres the text.
		this.charWidth = fnt.charWidth('\u5a9b');
		this.lineHeight = fnt.getHeight() + 2;
		this.scrollStep = this.lineHeight;

		int spaceLeft;
		if (showScrollbar)
		{
			// Five pixels are reserved for the 4-pixel scrollbar plus a gap.
			spaceLeft = clipWidth - 5;
			maxLineWidth = spaceLeft - (spaceLeft % this.charWidth);
			this.textX = x + (spaceLeft % this.charWidth >> 1);
		}
		else
		{
			spaceLeft = clipWidth;
			maxLineWidth = spaceLeft - (spaceLeft % this.charWidth);
			this.textX = x + (spaceLeft % this.charWidth >> 1);
		}

		lineCount = 0;
		this.contentHeight = 0;
		lines = wrapText(text, -1);
		lineCount += lines.length;
		// One extra line height is added so the last line can scroll fully into view.
		this.contentHeight += (this.lineHeight * lines.length) + (this.lineHeight);

		// Calculate the scroller thumb height
		thumbHeight = clipHeight * clipHeight / this.contentHeight;

		// scrollPos tracks the bottom edge of the view, so it starts at clipHeight and moves in
		// steps of one line.
		this.scrollPos = clipHeight;

		return contentHeight;
	}

	/**
	 * Wraps text for this field.
	 * 
	 * @param content
	 *            The text to wrap.
	 * @param maxLines
	 *            The maximum number of lines, or -1 for no limit.
	 * @return The array of lines.
	 */
	private String[] wrapText(String content, int maxLines)
	{
		String result[] = null;
		int textLength = content.length();
		StringBuffer line = new StringBuffer();
		int lineCount = 0;

		Vector lines = new Vector();
		for (int i = 0; i < textLength; i++)
		{
			char c = content.charAt(i);

			// Character 13 ends a line; the following character, assumed to be a line feed, is
			// skipped.
			if (c == 13)
			{
				lines.addElement(line.toString());
				line.delete(0, line.capacity());
				lineCount++;
				i++;
			}
			else
			{
				line.append(c);
				if (i == textLength - 1)
				{
					lines.addElement(line.toString());
					line.delete(0, line.capacity());
					lineCount++;
					break;
				}

				if (content.charAt(i + 1) == 13)
				{
					lines.addElement(line.toString());
					line.delete(0, line.capacity());
					lineCount++;
					i += 2;

				}
				else
				{
					// Breaks before the next character would push the line past maxLineWidth.
					int currentLineWidth = font.stringWidth(line.toString()) + font.charWidth(content.charAt(i + 1));
					if (currentLineWidth > maxLineWidth)
					{
						lines.addElement(line.toString());
						line.delete(0, line.capacity());
						lineCount++;

					}
				}
			}

			if (lineCount == maxLines)
			{
				break;
			}
		}

		result = new String[lineCount];
		for (int i = 0; i < lineCount; i++)
		{
			result[i] = (String) lines.elementAt(i);

		}

		lines.removeAllElements();
		line.delete(0, line.length());
		System.gc();
		return result;
	}

	/**
	 * Calculates the index of the first visible line.
	 * 
	 * @return The index.
	 */
	private int getFirstVisibleLine()
	{
		// textY moves up as the text scrolls, so the offset from its start position divided by
		// line height gives the first line shown.
		return (-(textY - clipY - 4) / lineHeight);
	}

	/**
	 * Calculates the amount of visible lines.
	 * 
	 * @return The line count.
	 */
	private int getVisibleLineCount()
	{
		return (clipHeight / lineHeight);
	}

	/**
	 * Scrolls text by one line.
	 * 
	 * @param dir
	 *            Direction (Canvas.UP or Canvas.DOWN).
	 */
	public final void scroll(int dir)
	{
		switch (dir)
		{
			case Canvas.UP:

				if (scrollPos > clipHeight)
				{
					scrollPos -= scrollStep;
					textY += scrollStep;
				}
				break;

			case Canvas.DOWN:

				if (scrollPos < contentHeight)
				{
					scrollPos += scrollStep;
					textY -= scrollStep;
				}
				break;
		}
	}

	/**
	 * Paint the scroller bar and the text.
	 * 
	 * @param g
	 *            The Graphics object to use.
	 */
	public final void paint(Graphics g)
	{
		g.setFont(this.font);
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

		if (showText)
		{
			if (showScrollbar)
			{
				// Background
				g.setColor(0x7799bd);
				g.fillRect(clipX + clipWidth - 4, this.clipY, 4, clipHeight);
				// Thumb
				g.setColor(0xff7e00);
				// The thumb's bottom follows scrollPos scaled to the clip height, so it is drawn
				// thumbHeight above that point.
				int thumbY = (scrollPos * clipHeight) / this.contentHeight;
				g.fillRect(clipX + clipWidth - 4, this.clipY + thumbY - thumbHeight, 4, thumbHeight);
			}

			g.setColor(color);

			int startLine = getFirstVisibleLine();
			int endLine = startLine + getVisibleLineCount();

			for (int i = startLine; i < endLine && i < lines.length; i++)
			{
				g.drawString(lines[i], textX, textY + (lineHeight * i), Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
