import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used for drawing menu screens.
 */
public final class ListMenu
{

	/**
	 * The origin of the menu with graphical selection.
	 */
	public int originX;
	public int originY;

	/**
	 * Controls if the item text is displayed.
	 */
	public boolean showText = true;

	/**
	 * Controls if menu box is displayed.
	 */
	public boolean showBox = true;

	/**
	 * The color to paint the labels with.
	 */
	public int textColor = 0x727272;

	/**
	 * Whether not to draw the extra selection frame. If false, it is drawn.
	 */
	public boolean hideSelection = true;

	/**
	 * When set, moving past an edge notifies the host instead of wrapping around.
	 */
	public boolean notifyAtEdge;

	/**
	 * The currently selected item's index.
	 */
	public int cursor = -1;

	/**
	 * Whether the menu is enabled.
	 */
	public boolean enabled = true;

	/**
	 * The array of images for image menus.
	 */
	public Image[] icons;

	/**
	 * The array of item names for non-image menus.
	 */
	public String[] items;
	/**
	 * The current latest added menu which is available.
	 */
	public static ListMenu focused;

	/**
	 * The alignment for the menu items.
	 */
	public byte alignment;

	/**
	 * Whether to animate the selection box.
	 */
	public boolean pulse;

	public boolean clipping;

	public int columns;

	public int visibleRows;

	public static GameCanvas host;

	public int scrollY;

	public int itemCount;

	public int rowCount;

	public int scrollOffset;

	public int cellWidth;

	public int cellHeight;

	public int inset = 2;

	public int animTick;

	/**
	 * Whether to center the menu horizontally when it becomes visible.
	 */
	public boolean autoLayout = true;

	/**
	 * Whether to draw the menu frame / border.
	 */
	public boolean showFrame = false;
	/**
	 * 表示是否可以响应按键事件,true可以,false不可以
	 * whether the key is enabled to control the menu
	 */
	public boolean keysEnabled = true;

	/**
	 * An array for wrapping the content text.
	 */
	public String[] lines = null;
	/**
	 * The title of the menu
	 */
	public String title;
	/**
	 * 菜单大小是否需要设定 true需要，flase使用默认
	 * whether the menu size needs to be set,
	 */
	public boolean fixedWidth = false;
	public boolean fixedHeight = false;

	public int fixedWidthPx = 0;
	public int fixedHeightPx = 0;
	/**
	 * 表示菜单是否可以运动 selector在menu上移动显示，
	 */
	public boolean showSelector = true;

	/**
	 * Explicit cell positions and sizes per row; when null the grid layout is used.
	 */
	public int cellXs[];

	public int cellYs[];

	public int cellWidths[];

	public int cellHeights[];

	public boolean visible;

	/**
	 * This is the constructor for imageless menus.
	 * 
	 * @param title
	 *            The title of the menu.
	 * @param items
	 *            The list of item names.
	 * @param x
	 *            The x coordinate of the control.
	 * @param y
	 *            The y coordinate of the control.
	 * @param initRow
	 *            The number of visible rows.
	 * @param maxCols
	 *            The maximum of items horizontally.
	 * @param itemWidth
	 *            The width of one item.
	 */
	public ListMenu(String title, String items[], int x, int y, int initRow, int maxCols, int itemWidth)
	{
		this.items = items;
		setLayout((this.items == null) ? 0 : this.items.length, x, y, initRow, maxCols);
		this.cellWidth = itemWidth;
		this.title = title;
		activate();
	}

	/**
	 * THis is the constructor for image menus.
	 * 
	 * @param images
	 *            The list of images.
	 * @param x
	 *            The x coordinate of the control.
	 * @param y
	 *            The y coordinate of the control.
	 * @param initRow
	 *            The number of visible rows.
	 * @param maxCols
	 *            The maximum of items horizontally.
	 */

	public ListMenu(Image images[], int x, int y, int initRow, int maxCols)
	{
		this.icons = images;
		setLayout(icons.length, x, y, initRow, maxCols);
	}

	/**
	 * Centers a menu horizontally on the screen. 置菜单控件menu的originX值，关键字autoLayout为true的menu为起作用
	 */
	private void centerHorizontally()
	{
		originX = (GameCanvas.screenWidth - computeWidth()) / 2;
	}

	/**
	 * 计算菜单大小是否，默认或者是设定值
	 * 
	 * @return the size of width
	 */
	private int computeWidth()
	{
		// The 8 pixels add the frame margin around the grid; for example 2 columns of 45 give 98.
		return this.fixedWidth ? this.fixedWidthPx : this.cellWidth * columns + 8;
	}

	/**
	 * 计算菜单大小是否，默认或者是设定值
	 * 
	 * @return the size of hight
	 */
	private int computeHeight()
	{
		if (this.fixedHeight)
		{
			return this.fixedHeightPx;
		}
		int textHeight = 0;
		if (this.lines != null)
		{
			textHeight = 14 * this.lines.length;
		}
		if (!showText)
		{
			this.visibleRows = 0;
		}

		// Title lines count 14 pixels each plus 8 pixels of margin top and bottom; hiding text
		// also zeroes visibleRows as a side effect.
		return this.cellHeight * visibleRows + textHeight + 2 * 8;
	}

	/**
	 * Changes the menu's layout.
	 * 
	 * @param items
	 *            The number of items in the menu.
	 * @param x
	 *            The x coord of the menu.
	 * @param y
	 *            The y coord of the menu.
	 * @param initRow
	 *            Number of visible rows in the menu.
	 * @param maxCols
	 *            The maximum of items horizontally.
	 */
	private void setLayout(int items, int x, int y, int initRow, int maxCols)
	{
		this.originX = x;
		originY = y;
		visibleRows = initRow;
		columns = maxCols;
		cellWidth = 45;
		cellHeight = 29;
		itemCount = items;
		// Row count rounds up, so 5 items in 2 columns give 3 rows.
		rowCount = itemCount / columns;
		if (rowCount * columns < itemCount)
		{
			// the remainder is used to new a row
			rowCount++;
		}
	}

	/**
	 * Resets the selection and wraps the title into lines.
	 */
	public final void wrapTitle()
	{
		this.scrollOffset = 0;
		cursor = 0;
		if (this.title != null)
		{
			// Title wraps 16 pixels narrower than the menu, leaving 8 pixels on each side to match
			// the text drawn at originX + 8.
			this.lines = GameCanvas.wrapText(this.title, computeWidth() - 16);
		}
	}

	/**
	 * Notifies the host game canvas for a menu event.
	 * 
	 * @param key
	 *            The key code.
	 * @param value
	 *            The menu's value (eg. cursor).
	 */
	private void notifySelection(int key, int value)
	{
		if (host != null)
		{
			// The key argument is not passed on; the host only receives the menu and the value.
			host.onMenuAction(this, value);
		}
	}

	/**
	 * Call this to switch to the menu and get ready for input events.
	 */
	public final void activate()
	{
		focused = this;
		setVisible(true);
	}

	/**
	 * Returns the currently selected item's index, or -1 if nothing is selected.
	 */
	public final int getSelectedIndex()
	{
		// Returns -1 for an empty menu or a cursor past the last item, such as a slot in an
		// incomplete last row.
		return (itemCount <= 0 || cursor >= itemCount) ? -1 : cursor;
	}

	/**
	 * Makes whether a menu visible.
	 * 
	 * @param b
	 *            The visibility.
	 */
	private void setVisible(boolean b)
	{
		if (autoLayout)
		{
			// Centering runs before the menu is marked visible, so the first paint already uses
			// the centered origin.
			centerHorizontally();
		}

		visible = b;
	}

	/**
	 * Paints the menu on a given graphics context.
	 * 
	 * @param g
	 *            The Graphics object to use.
	 */
	public final void paint(Graphics g)
	{
		if (!visible)
		{
			return;
		}
		// used to paint the selection cell which pulse
		this.animTick += 70;
		// The pulse counter wraps at 10000; the selection color uses animTick modulo 255, so it
		// cycles through yellow shades.
		if (this.animTick > 10000)
		{
			this.animTick = 0;
		}
		// Title height used for the box differs from the title line spacing of 17 pixels used when
		// drawing the lines.
		int textHeight = (lines == null) ? 0 : 6 + lines.length * 19;
		if (showBox)
		{
			int bottom = 8;

			if (!showText)
			{
				visibleRows = 0;
			}
			if (visibleRows == 0 || this.columns == 0 || this.items == null)
			{
				bottom = 6;
			}
			// 绘制menu的大小
			int boxWidth = 12 + cellWidth * columns;
			// The box is 12 pixels wider than the grid and its height adds the bottom margin,
			// rows, title block and 6 more pixels.
			int boxHeight = bottom + cellHeight * visibleRows + textHeight + 2 + 4;
			//计算菜单大小是否根据设定的大小显示
			if (this.fixedWidth)
			{
				boxWidth = this.fixedWidthPx;
			}
			if (this.fixedHeight)
			{
				boxHeight = this.fixedHeightPx;
			}

			//根据菜单大小参数显示菜单 原位置向上移动两个像素
			GameCanvas.drawPanel(g, originX, originY - 2, boxWidth, boxHeight, false);
		}
		//设定菜单标题的颜色和字体
		if (this.lines != null)
		{
			g.setColor(0xffff00);
			g.setFont(GameCanvas.smallFont);
			for (int m = 0; m < this.lines.length; m++)
			{
				g.drawString(lines[m], this.originX + 8, this.originY + m * 17 + 9, Graphics.LEFT | Graphics.TOP);
			}
		}

		//菜单选项显示控制
		int ox, oy, i;
		int leftMargin = 0;
		int topMargin = 0;
		int centerOffset = 0;

		if (clipping)
		{
			// The clip is inset 3 pixels from the computed box; it is reset to nearly the full
			// screen at the end of paint.
			g.setClip(originX + 3, this.originY + 3, computeWidth() - 6, this.computeHeight() - 6);
		}

		for (int row = scrollOffset; row < scrollOffset + visibleRows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				ox = this.originX + (col * cellWidth) + leftMargin;
				oy = this.originY + (row - scrollOffset) * cellHeight + topMargin;

				// Items are laid out row-major: index = row * columns + col, so in 3 columns row 1
				// col 2 is item 5.
				i = (row * columns) + col;

				if (icons != null && i < icons.length)
				{

					// Without explicit cell arrays cells follow the grid; with them, each row's
					// position and size come from cellXs, cellYs, cellWidths and cellHeights.
					if (this.cellXs == null)
					{
						// draw the cell background
						g.setColor(0x0);
						g.fillRect(ox + 5, oy + textHeight - scrollY + 5, this.cellWidth - this.inset,
								this.cellHeight - this.inset);
						//绘制目标物体
						if (icons[i] != null)
						{
							// icon主体是object本身
							GameCanvas.drawImageIfPresent(g, icons[i], ox + 5, oy + textHeight - scrollY + 5
									+ (this.cellHeight - icons[i].getHeight() - 1) / 2);
						}

						//display the selection cell
						if (this.showFrame)
						{
							g.setColor(0x7171c6);
							g.drawRoundRect(ox + 10, oy + textHeight - this.scrollY + 2 + 2, this.cellWidth - 1, this.cellHeight, 3, 3);
							g.setColor(0xffffff);
							g.fillRoundRect(ox + 10 + 1, oy + textHeight - this.scrollY + 2 + 3, this.cellWidth - 3, this.cellHeight - 2, 3, 3);
							g.setColor(0x708090);
							g.fillRoundRect(ox + 10 - 1, oy + textHeight - this.scrollY + 2 + 1, this.cellWidth + 1, this.cellHeight + 2, 3, 3);
						}
					}
					else
					{
						if (icons[i] != null)
						{
							GameCanvas.drawImageIfPresent(g, icons[i], this.cellXs[row] + (this.cellWidths[row] - icons[i].getWidth() - 1) / 2 + 1,
									this.cellYs[row] + (this.cellHeights[row] - icons[i].getHeight()) / 2 + 1);
						}
						if (cursor == i && focused == this)
						{
							if (this.pulse)
							{
								// select the image

								g.setColor(this.animTick % 255, this.animTick % 255, 0);

								g.drawRoundRect(this.cellXs[row] - 1, this.cellYs[row] - 1, this.cellWidths[row] + 2, this.cellHeights[row] + 2, 3, 3);
							}
							else
							{
								g.setColor(0xffff00);
							}
							g.drawRoundRect(this.cellXs[row], this.cellYs[row], this.cellWidths[row], this.cellHeights[row], 3, 3);
						}
					}
				}
				if (this.showSelector && cursor == i && focused == this)
				{
					g.setColor(0x7171c6);
					g.drawRoundRect(ox + 7, oy + textHeight - this.scrollY + 2 + 2, this.cellWidth - 1, this.cellHeight, 3, 3);
					g.setColor(0xffffff);
					g.fillRoundRect(ox + 8, oy + textHeight - this.scrollY + 2 + 3, this.cellWidth - 3, this.cellHeight - 2, 3, 3);
					g.setColor(0x708090);
					g.fillRoundRect(ox + 6, oy + textHeight - this.scrollY + 2 + 1, this.cellWidth + 1, this.cellHeight + 2, 3, 3);
				}

				if (showText && items != null)
				{
					g.setColor(textColor);
					// centered text
					if (alignment == 1 && i < items.length)
					{
						// Centering offset is computed from the whole row width, not the cell,
						// minus 5 pixels.
						centerOffset = -5 + ((cellWidth * columns - GameCanvas.measureText(items[i], GameCanvas.smallFont)) / 2);
					}
					if (i < items.length)
					{
						g.setFont(GameCanvas.smallFont);
						g.drawString(items[i], ox + 9 + centerOffset, oy + textHeight - this.scrollY + 5 + topMargin + 3 + 17 + 5, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		// A second pass draws selection frames after all cells so they sit on top of neighbouring
		// cell backgrounds.
		for (int row = scrollOffset; row < scrollOffset + visibleRows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				ox = this.originX + (col * cellWidth) + leftMargin;
				oy = this.originY + (row - scrollOffset) * cellHeight + topMargin;

				i = (row * columns) + col;

				//绘制选中cell的框体

				if ((icons != null || hideSelection))
				{
					if (hideSelection == false && i < icons.length && this.cellXs == null)
					{
						if (cursor == i && focused == this)
						{
							if (this.pulse)
							{
								// select the image

								g.setColor(this.animTick % 255, this.animTick % 255, 0);

							}
							else
							{
								g.setColor(0xffff00);
							}
							g.drawRoundRect(ox + 4, oy + textHeight - this.scrollY + 2 + 2, this.cellWidth - 1, this.cellHeight, 3, 3);
						}
					}
				}
			}
		}
		// The clip leaves the bottom 6 pixels of the screen excluded for later drawing.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 6);
	}

	/**
	 * Handles keyed navigation of the menu.
	 * 
	 * @param key
	 *            The key that is pressed.
	 * 
	 */
	public final void handleKey(int key)
	{
		if (enabled)
		{
			// The OK key still fires even when keysEnabled is false, because that check comes
			// after it.
			if (GameCanvas.isOkKey(key))
			{
				if (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount)
				{
					notifySelection(0, getSelectedIndex());
				}
			}
			//don't response the key control event  when  the  key is disabled
			if (this.keysEnabled == false)
			{
				return;
			}
			switch (key)
			{
				case -1: //up
				case Canvas.KEY_NUM2:
					if (rowCount > 1)
					{
						// Scrolls up one row when the cursor is already on the top visible row and
						// more rows exist above.
						if (scrollOffset > 0 && cursor / columns - scrollOffset <= 0)
						{
							scrollOffset--;
						}
						if (cursor >= columns)
						{
							cursor -= columns;
						}
						else if (!notifyAtEdge)
						{
							cursor += (rowCount - 1) * columns;
							if (visibleRows > rowCount)
							{
								this.scrollOffset = 0;
							}
							else
							{
								this.scrollOffset = rowCount - visibleRows;
							}
						}
						else if (notifyAtEdge)
						{
							break;
						}
					}
					break;
				case -2: //down
				case Canvas.KEY_NUM8:
					if (rowCount > 1)
					{
						// Scrolls down only when rows remain below the view and the cursor sits on
						// the last visible row.
						if (rowCount - scrollOffset > visibleRows)
						{
							if (cursor / columns - scrollOffset >= visibleRows - 1)
							{
								scrollOffset++;
							}
						}
						if (cursor < (rowCount - 1) * columns)
						{
							cursor += columns;
						}
						else if (!notifyAtEdge)
						{
							cursor = 0;
							scrollOffset = 0;
						}
						else if (notifyAtEdge)
						{
							break;
						}
					}
					break;
				case -4: //right
				case Canvas.KEY_NUM6:
					if (columns > 1)
					{
						if (cursor < (rowCount * columns) - 1)
						{
							cursor++;
							// With notifyAtEdge set, stepping past a row's right edge undoes the move and
							// notifies the host instead.
							if (notifyAtEdge && cursor % columns == 0)
							{
								cursor--;

								notifySelection(-2, 0);

								break;
							}
						}
						else if (!notifyAtEdge)
						{
							cursor = 0;
							scrollOffset = 0;
						}
					}
					break;
				case -3: //left
				case Canvas.KEY_NUM4:
					if (columns > 1)
					{
						if (cursor == 0 && notifyAtEdge)
						{
							notifySelection(-1, 0);
						}
						if (cursor >= 1)
						{
							cursor--;
						}
						else if (!notifyAtEdge)
						{
							cursor = itemCount - 1;
							// Jumping to the last item also scrolls so the final rows are in view.
							scrollOffset = Math.max(0, rowCount - visibleRows);
							break;
						}
						else if (notifyAtEdge)
						{
							break;
						}
						if (notifyAtEdge && cursor % columns == columns - 1)
						{
							cursor++;

							notifySelection(-1, 0);

							break;
						}
					}
					break;
				default:
					break;
			}
		}
	}
} // class
