/*
 * Draws and drives a screen whose layout is chosen by the bit set in flags. FULL_ICON and
 * ANIMATION fill the screen and count timer down until isExpired. Any other combination stacks
 * these layers: background and header, title icon, framed box, rank info panel, scrollable
 * description, selectable item list and two soft-key labels. setup must run first because it
 * allocates the item arrays. After that, items, flags and iconId must be set before
 * setDescription, because it works out the visible line count from them. The key handlers only set
 * flags or move the selection. tick applies held scroll keys once per call.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.InputHandler;
import vallevel.SoundManager;
import vallevel.StringTable;

public class OptionMenu
{
	public static final int LIST_FLAG = 1;
	public static final int FRAME_FLAG = 2;
	public static final int DESCRIPTION_FLAG = 4;
	public static final int UNUSED_FLAG = 8;
	public static final int HEADER_FLAG = 16;
	public static final int HEADER_ICON_FLAG = 32;
	public static final int FULL_ICON_FLAG = 64;
	public static final int ARROWS_FLAG = 128;
	public static final int NO_BACKGROUND_FLAG = 256;
	public static final int INFO_PANEL_FLAG = 512;
	public static final int INFO_EXTRA_FLAG = 1024;
	public static final int TITLE_ICON_FLAG = 2048;
	public static final int ANIMATION_FLAG = 4096;
	public static final int ITEM_LIST_FLAG = 1;
	/**
	 * These labels are shared by every menu and loaded from the string table once, on the first
	 * setup.
	 */
	public static String nextLabel = null;
	public static String prevLabel = null;
	int flags = 0;
	String[] items = null;
	int[] itemFlags = null;
	String leftLabel;
	String rightLabel;
	int itemCount = 0;
	int selected = 0;
	int iconId = -1;
	anim2d.Animation animation = null;
	int color = 0;
	/**
	 * This is the remaining display time in FULL_ICON and ANIMATION modes. It starts at 2000
	 * unless setAnimation replaces it.
	 */
	int timer = 2000;
	private String[] wrappedLines = null;
	String caption = null;
	int captionWidth = 0;
	int tagIcon = -1;
	int tagColor = -1;
	boolean showArrows = false;
	boolean showSelectedIcon = false;
	/**
	 * scrollOffset is the index of the first wrapped description line shown. maxScroll is the line
	 * count minus the lines that fit, and it can be zero or negative.
	 */
	int scrollOffset;
	int maxScroll;
	boolean scrollUpKey;
	boolean scrollDownKey;
	boolean leftKeyDown = false;
	boolean rightKeyDown = false;

	OptionMenu()
	{
	}

	/**
	 * Clears the previous content before it allocates new arrays of the given capacity. addItem
	 * cannot store more than capacity entries.
	 */
	void setup(int capacity, int flagBits)
	{
		clearItems();
		if(nextLabel == null) {
			nextLabel = StringTable.getString(54);
		}
		if(prevLabel == null) {
			prevLabel = StringTable.getString(55);
		}
		flags = flagBits;
		items = new String[capacity];
		itemFlags = new int[capacity];
	}

	/**
	 * Unloads iconId and tagIcon if they are 0 or more. The itemFlags array is left as it is, and
	 * the next setup replaces it.
	 */
	void clearItems()
	{
		if(wrappedLines != null) {
			wrappedLines = null;
		}
		if(items != null) {
			for(int i = 0; i < items.length; i++) {
				if(items[i] != null) {
					items[i] = null;
				}
			}
			items = null;
		}
		leftLabel = null;
		rightLabel = null;
		itemCount = 0;
		selected = 0;
		animation = null;
		if(iconId >= 0) {
			ImageCanvas.unloadImage(iconId);
		}
		if(tagIcon >= 0) {
			ImageCanvas.unloadImage(tagIcon);
		}
	}

	/**
	 * While a scroll key is held, the offset moves one line per tick. It is clamped to 0 at the
	 * top and to maxScroll at the bottom. Down-scrolling is skipped when maxScroll is not
	 * positive.
	 */
	void tick(int elapsed)
	{
		if (this.scrollUpKey)
		{
			this.scrollOffset--;
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}
		}
		else if (this.scrollDownKey)
		{
			if (this.maxScroll > 0)
			{
				this.scrollOffset++;
				if (this.scrollOffset > this.maxScroll) {
					this.scrollOffset = this.maxScroll;
				}
			}
		}
		// The countdown only runs in the two full-screen modes. In every other mode isExpired
		// stays false unless timer is changed elsewhere.
		if (((this.flags & FULL_ICON_FLAG) != 0) || ((this.flags & ANIMATION_FLAG) != 0)) {
			this.timer -= elapsed;
		}
	}

	void render(ImageCanvas canvas)
	{
		// Screen width is read from InputHandler.getHeight and height from getWidth. Every layout
		// method in this class does the same.
		int width = InputHandler.getHeight();
		int height = InputHandler.getWidth();
		if ((this.flags & FULL_ICON_FLAG) != 0)
		{
			canvas.setDrawMode(1);
			canvas.setFillColor(this.color);
			canvas.drawRect(0, 0, width, height);
			canvas.drawFrame(this.iconId, width / 2, height / 2, 3);
		}
		else if ((this.flags & ANIMATION_FLAG) != 0)
		{
			canvas.setDrawMode(1);
			canvas.setFillColor(this.color);
			canvas.drawRect(0, 0, width, height);
			// The time passed in is duration minus timer, so the animation plays forward as timer
			// falls. Example: duration 1000 sets timer to 990. After 300 elapsed, timer is 690 and
			// the animation time is 310.
			this.animation.draw(canvas, 0, this.animation.getDuration(0) - this.timer, width / 2, height / 2, 0);
		}
		else
		{
			// NO_BACKGROUND_FLAG suppresses both the background and the header.
			if ((this.flags & NO_BACKGROUND_FLAG) == 0)
			{
				drawBackground(canvas);
				drawHeader(canvas);
			}
			if ((this.flags & TITLE_ICON_FLAG) != 0) {
				canvas.drawFrame(this.iconId, width / 2, 2 + ImageCanvas.getFrameHeight(0), 1 | 0x10);
			}
			if ((this.flags & FRAME_FLAG) != 0) {
				drawFrame(canvas);
			}
			// The panel is right-aligned 10 in from the screen edge, starting at y 138.
			// INFO_EXTRA_FLAG adds two label and value pairs, one from UpgradeStore.baseLevel and
			// one from UpgradeStore.skillPoints. Each pair advances y by the height of the font it
			// was drawn in.
			if ((this.flags & INFO_PANEL_FLAG) != 0)
			{
				int x = width - 10;
				int y = 138;
				int rank = UpgradeStore.getRankIconId();
				int fontH1 = ImageCanvas.getFontHeight(1);
				int fontH2 = ImageCanvas.getFontHeight(2);
				if (rank > 0) {
					canvas.drawFrame(rank, x, y, 40);
				}
				canvas.setFont(1);
				canvas.setForegroundColor(16777215);

				y += fontH1;
				canvas.drawString(StringTable.getString(175), x, y, 40);

				canvas.setFont(2);
				canvas.drawString(StringTable.getString(UpgradeStore.getRankNameId()), x, y, 24);
				if ((this.flags & INFO_EXTRA_FLAG) != 0)
				{
					y += ImageCanvas.getFontHeight(2);
					canvas.setFont(1);
					canvas.drawString(StringTable.getString(186), x, y, 24);
					y += fontH1;
					canvas.setFont(2);
					canvas.drawString("" + UpgradeStore.baseLevel + StringTable.getString(176), x, y, 24);
					y += fontH2;
					canvas.setFont(1);
					canvas.drawString(StringTable.getString(147), x, y, 24);
					y += fontH1;
					canvas.setFont(2);
					canvas.drawString("" + UpgradeStore.skillPoints, x, y, 24);
				}
			}
			if ((this.flags & DESCRIPTION_FLAG) != 0) {
				drawDescription(canvas);
			}
			if ((this.flags & LIST_FLAG) != 0) {
				drawItems(canvas);
			}
			canvas.setForegroundColor(0x60A0FF);
			if (this.leftLabel != null) {
				canvas.drawString(this.leftLabel, 15, height - 2, 36);
			}
			if (this.rightLabel != null) {
				canvas.drawString(this.rightLabel, width - 15, height - 2, 40);
			}
		}
	}

	/**
	 * The box top moves down with the title icon in the same way drawDescription and
	 * setDescription do, so the frame and the text area line up. Frames 1 to 4 go at the four
	 * corners. Frames 5 and 7 are tiled along the top and bottom, and frames 6 and 8 along the
	 * right and left.
	 */
	protected void drawFrame(ImageCanvas canvas)
	{
		int left = 6;
		int top = 76;
		if ((this.flags & TITLE_ICON_FLAG) != 0) {
			top += ImageCanvas.getFrameHeight(this.iconId) - 10;
		}
		int bottom = InputHandler.getWidth() - 6;
		int right = InputHandler.getHeight() - 6;
		int cornerWidth = ImageCanvas.getFrameWidth(1);
		int cornerHeight = ImageCanvas.getFrameHeight(1);
		canvas.drawFrame(1, left, top, 20);
		canvas.drawFrame(2, right, top, 24);
		canvas.drawFrame(3, left, bottom, 36);
		canvas.drawFrame(4, right, bottom, 40);
		canvas.drawFrame(8, left, bottom - cornerHeight, 36);
		canvas.drawFrame(6, right, bottom - cornerHeight, 40);
		// The tiles step by frame 1's size and start 5 before the corner edge. The last tile is
		// placed while x is still short of the opposite corner, less 5.
		for (int x = left + cornerWidth - 5; x < right - cornerWidth - 5; x += cornerWidth)
		{
			canvas.drawFrame(5, x, top, 20);
			canvas.drawFrame(7, x, bottom, 36);
		}
		for (int y = top + cornerHeight - 5; y < bottom - cornerHeight - 5; y += cornerHeight)
		{
			canvas.drawFrame(6, right, y, 24);
			canvas.drawFrame(8, left, y, 20);
		}
		canvas.setDrawMode(1);
		canvas.setFillColor(0xDDBB55);
		// The fill covers the area inside the corner pieces.
		canvas.drawRect(left + cornerWidth, top + cornerHeight, right - left - cornerWidth * 2, bottom - top - cornerHeight * 2);
	}

	protected void drawItems(ImageCanvas canvas)
	{
		int width = InputHandler.getHeight();
		int height = InputHandler.getWidth();
		int x = width - 23;
		// Rows are 22 apart and end 15 above the bottom. Example: height 320 with 3 items puts the
		// rows at 239, 261 and 283.
		int y = height - 15 - 22 * this.itemCount;
		canvas.setFont(2);
		// A single item is always drawn centred and highlighted, with prevLabel and nextLabel
		// touching each side of its text.
		if (this.itemCount == 1)
		{
			int midX = InputHandler.getHeight() / 2;
			StringUtils.setHighlight(canvas, true);
			canvas.drawString(this.items[0], midX, y, 17);
			canvas.drawString(prevLabel, midX - ImageCanvas.stringWidth(2, this.items[0]) / 2, y, 24);
			canvas.drawString(nextLabel, midX + ImageCanvas.stringWidth(2, this.items[0]) / 2, y, 20);
			StringUtils.setHighlight(canvas, false);
		}
		else
		{
			StringUtils.setHighlight(canvas, false);
			for (int i = 0; i < this.itemCount; i++)
			{
				// bit 1 of an item's flags marks it as disabled
				if ((this.itemFlags[i] & 0x1) == 0)
				{
					if (i == this.selected) {
						StringUtils.setHighlight(canvas, true);
					}
					canvas.drawString(this.items[i], x, y, 24);
					if (i == this.selected)
					{
						canvas.drawString(prevLabel, x - ImageCanvas.stringWidth(2, this.items[i]), y, 24);
						canvas.drawString(nextLabel, x, y, 20);
					}
					StringUtils.setHighlight(canvas, false);
				}
				// Disabled items are not drawn, but they still take their row, so the rows keep
				// their positions.
				y += 22;
			}
		}
	}

	protected void drawDescription(ImageCanvas canvas)
	{
		if (this.wrappedLines == null) {
			return;
		}
		int screenWidth = InputHandler.getHeight();
		int screenHeight = InputHandler.getWidth();
		int captionOffset = ImageCanvas.getFontHeight(2) * 3 / 4;
		int halfLabelHeight = ImageCanvas.getFontHeight(2) / 2;
		int fontHeight = ImageCanvas.getFontHeight(1);
		int border = 15;
		int y = 90;
		if ((this.flags & TITLE_ICON_FLAG) != 0) {
			y += ImageCanvas.getFrameHeight(this.iconId) - 10;
		}
		int top = y;
		int w = screenWidth - border - border;
		// The box height shrinks by 22 for each item row. This height must stay equal to the h in
		// setDescription, or maxScroll will not match the lines that fit.
		int h = screenHeight - border - 22 * this.itemCount - y - halfLabelHeight;
		int x = border + 15;
		y += 25;
		w -= 30;
		h -= 25 + halfLabelHeight;
		int endY = y + h - fontHeight;
		canvas.setDrawMode(3);
		canvas.setFillColor(7362844);
		canvas.setForegroundColor(16777215);
		canvas.drawRect(border, y - 25, w + 30, h + 25 + halfLabelHeight);
		canvas.setClip(x, y, w, h);
		if ((this.showSelectedIcon) && (this.iconId >= 0)) {
			canvas.drawFrame(this.iconId, x + w / 2, y + h / 2, 3);
		}
		canvas.setFont(1);
		int index = this.scrollOffset;
		// Lines are drawn from scrollOffset until the next line would start past endY or the lines
		// run out. The clip hides anything outside the inner area.
		while ((y < endY) && (index < this.wrappedLines.length))
		{
			canvas.drawString(this.wrappedLines[(index++)], x, y, 20);
			y += fontHeight;
		}
		canvas.setClip(0, 0, screenWidth, screenHeight);
		int arrowHeight = ImageCanvas.getFrameHeight(13);
		// The scroll bar is only shown for descriptions without a list. The maxScroll > 0 check
		// also keeps the thumb formula from dividing by zero.
		if ((this.itemCount < 2) && (this.maxScroll > 0))
		{
			x = border + w + 30 - 7;
			y = top;
			y += 25;
			canvas.setForegroundColor(16777215);
			canvas.drawLine(x - 1, y, x - 1, y + h - 1);
			canvas.setForegroundColor(0);
			canvas.drawLine(x, y + 1, x, y + h - 1);
			// The thumb moves across h minus its own height in proportion to the offset. Example:
			// h 100, thumb 10, offset 3 of 9 gives y + 30.
			canvas.drawFrame(13, x, y + (h - arrowHeight) * this.scrollOffset / this.maxScroll, 17);
		}
		if (this.caption != null)
		{
			x = border + 15;
			y = top;
			int pad = 3 + ImageCanvas.getFrameWidth(78);
			y += captionOffset;
			// The tag icon is drawn with tagColor as its palette, then the palette is reset to -1.
			// If showArrows is set, arrow frames 78 and 79 surround it, and frames 82 and 83
			// replace them while the matching side key is held.
			if (this.tagIcon != -1)
			{
				if (this.showArrows)
				{
					if (!this.leftKeyDown) {
						canvas.drawFrame(78, x, y, 6);
					} else {
						canvas.drawFrame(82, x, y, 6);
					}
					x += pad;
				}
				canvas.setPalette(this.tagColor);
				canvas.drawFrame(this.tagIcon, x, y - 2, 6);
				canvas.setPalette(-1);
				x += 3 + ImageCanvas.getFrameWidth(this.tagIcon);
				if (this.showArrows)
				{
					if (!this.rightKeyDown) {
						canvas.drawFrame(79, x, y, 6);
					} else {
						canvas.drawFrame(83, x, y, 6);
					}
					x += pad;
				}
			}
			// ARROWS_FLAG places the same arrows around the caption text. It relies on
			// captionWidth, which setCaptionRes cached, to find the right-hand position.
			if ((this.flags & ARROWS_FLAG) != 0)
			{
				if (!this.leftKeyDown) {
					canvas.drawFrame(78, x, y, 6);
				} else {
					canvas.drawFrame(82, x, y, 6);
				}
				x += pad;
			}
			canvas.setFont(2);
			StringUtils.setHighlight(canvas, false);
			canvas.drawString(this.caption, x, y, 6);
			x += (this.captionWidth + 3);
			if ((this.flags & ARROWS_FLAG) != 0)
			{
				if (!this.rightKeyDown) {
					canvas.drawFrame(79, x, y, 6);
				} else {
					canvas.drawFrame(83, x, y, 6);
				}
				x += pad;
			}
		}
	}

	protected void drawBackground(ImageCanvas canvas)
	{
		int width = InputHandler.getHeight();
		int height = InputHandler.getWidth();
		canvas.drawFrame(77, width / 2, height, 33);
	}

	protected void drawHeader(ImageCanvas canvas)
	{
		int width = InputHandler.getHeight();
		int height = InputHandler.getWidth();
		if ((this.flags & HEADER_FLAG) != 0)
		{
			IconDrawer.drawBottom(canvas, 2, height - 2);
			IconDrawer.drawTop(canvas, width, 0);
		}
		else if ((this.flags & HEADER_ICON_FLAG) != 0)
		{
			canvas.drawFrame(0, width, 0, 24);
		}
	}

	/**
	 * Returns true for the navigation keys it consumes and false for any other key, so the caller
	 * can handle that key.
	 */
	boolean onKeyPressed(int key)
	{
		switch (key)
		{
		case -2:
		case 56:
			System.out.println(this.selected);
			if (this.itemCount <= 1) {
				this.scrollDownKey = true;
			} else {
				// With two or more items, the selection moves to the next item whose bit 1 is
				// clear, wrapping at the ends. The loop only ends on such an item, so at least one
				// item must be enabled. Example: 3 items, selected 2, item 0 disabled: 2 wraps to
				// 0, which is skipped, and 1 is chosen.
				do
				{
					this.selected += 1;
					if (this.selected >= this.itemCount) {
						this.selected = 0;
					}
				} while ((this.itemFlags[this.selected] & 0x1) != 0);
			}
			return true;
		case -1:
		case 50:
			if (this.itemCount <= 1) {
				this.scrollUpKey = true;
			} else {
				do
				{
					this.selected -= 1;
					if (this.selected < 0) {
						this.selected = (this.itemCount - 1);
					}
				} while ((this.itemFlags[this.selected] & 0x1) != 0);
			}
			return true;
		case -3:
		case 52:
			this.leftKeyDown = true;
			return true;
		case -4:
		case 54:
			this.rightKeyDown = true;
			return true;
		}
		return false;
	}

	/**
	 * Clears the held flags that onKeyPressed set. It returns the same true or false for the same
	 * keys.
	 */
	boolean onKeyReleased(int key)
	{
		switch (key)
		{
		case -2:
		case 56:
			this.scrollDownKey = false;
			return true;
		case -1:
		case 50:
			this.scrollUpKey = false;
			return true;
		case -3:
		case 52:
			this.leftKeyDown = false;
			return true;
		case -4:
		case 54:
			this.rightKeyDown = false;
			return true;
		}
		return false;
	}

	/**
	 * The offset has no upper clamp here. The draw loop stops at the last line, so a large offset
	 * shows fewer lines.
	 */
	public void scrollDown()
	{
		this.scrollOffset += 8;
	}

	public void scrollUp()
	{
		this.scrollOffset -= 8;
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
	}

	public void releaseKeys()
	{
		this.scrollUpKey = false;
		this.scrollDownKey = false;
		this.leftKeyDown = false;
		this.rightKeyDown = false;
	}

	void stop()
	{
		this.scrollOffset = 0;
		this.scrollUpKey = false;
		this.scrollDownKey = false;
		// In animation mode, the value that setAnimation stored as iconId is passed to
		// SoundManager.playThrottled.
		if ((this.flags & ANIMATION_FLAG) != 0) {
			SoundManager.playThrottled(this.iconId, false);
		}
	}

	void onEnter()
	{
	}

	void setIconColor(int _iconId, int _color)
	{
		this.iconId = _iconId;
		this.color = _color;
	}

	void setAnimation(anim2d.Animation _animation, int _color, int _iconId)
	{
		this.color = _color;
		this.iconId = _iconId;
		this.animation = _animation;
		// Starting 10 below the full duration makes the first frame drawn use time 10.
		this.timer = (this.animation.getDuration(0) - 10);
	}

	boolean isExpired()
	{
		return this.timer < 0;
	}

	boolean addItemRes(int res)
	{
		return addItem(StringTable.getString(res));
	}

	boolean addItem(String str)
	{
		if (this.itemCount < this.items.length)
		{
			this.items[(this.itemCount++)] = str;
			return true;
		}
		return false;
	}

	void setDescriptionRes(int res)
	{
		setDescription(StringTable.getString(res));
	}

	/**
	 * Repeats drawDescription's geometry to find the inner width and height, then wraps the text
	 * to that width in font 1. maxScroll is the wrapped line count minus the lines that fit.
	 * Example: h 150 with a font height of 15 fits 10 lines, so 14 lines give maxScroll 4 and 6
	 * lines give -4.
	 */
	void setDescription(String description)
	{
		if (this.wrappedLines != null) {
			this.wrappedLines = null;
		}
		int screenWidth = InputHandler.getHeight();
		int border = 15;
		int w = screenWidth - border - border;
		w -= 30;
		int marginUp = 90;
		if ((this.flags & TITLE_ICON_FLAG) != 0) {
			marginUp += ImageCanvas.getFrameHeight(this.iconId) - 10;
		}
		int halfLabelHeight = ImageCanvas.getFontHeight(2) / 2;
		int screenHeight = InputHandler.getWidth();
		int h = screenHeight - border - 22 * this.itemCount - marginUp - halfLabelHeight;
		h -= 25 + halfLabelHeight;
		this.wrappedLines = StringUtils.splitText(description, w, 1);
		this.maxScroll = (this.wrappedLines.length - h / ImageCanvas.getFontHeight(1));
	}

	void setCaptionRes(int _caption)
	{
		this.caption = StringTable.getString(_caption);
		this.captionWidth = ImageCanvas.stringWidth(2, this.caption);
	}

	void setTag(int _tagIcon, int _tagColor)
	{
		this.tagIcon = _tagIcon;
		this.tagColor = _tagColor;
	}

	void setShowArrows(boolean bShow)
	{
		this.showArrows = bShow;
	}

	void setShowSelectedIcon(boolean bShow)
	{
		this.showSelectedIcon = bShow;
	}

	/**
	 * A negative res clears the chosen label. Any other res stores a new copy of the string-table
	 * entry.
	 */
	void setLabel(int res, boolean bLeft)
	{
		String str = null;
		if (bLeft) {
			this.leftLabel = null;
		} else {
			this.rightLabel = null;
		}
		if (res < 0) {
			str = null;
		} else {
			str = new String(StringTable.getString(res));
		}
		if (bLeft) {
			this.leftLabel = str;
		} else {
			this.rightLabel = str;
		}
	}

	int getSelected()
	{
		return this.selected;
	}

	int getItemCount()
	{
		return this.itemCount;
	}

	/**
	 * Out-of-range indexes are ignored. Setting bit 1 hides the item and makes selection skip it.
	 */
	void setItemEnabled(int index, boolean bEnabled)
	{
		if ((index >= 0) && (index < this.itemCount)) {
			if (bEnabled) {
				this.itemFlags[index] &= ~1;
			} else {
				this.itemFlags[index] |= 1;
			}
		}
	}

	final String getItem(int index)
	{
		return this.items[index];
	}

	void setItemRes(int index, int res)
	{
		if (index < this.itemCount) {
			this.items[index] = StringTable.getString(res);
		}
	}

	/**
	 * Clamps the index to the last item, then to 0. With no items the selection becomes 0.
	 */
	public void setSelected(int _selected)
	{
		if (_selected >= this.itemCount) {
			_selected = this.itemCount - 1;
		}
		if (_selected < 0) {
			_selected = 0;
		}
		this.selected = _selected;
	}
}
