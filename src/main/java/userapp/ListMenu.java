/*
 * Draws a centred, framed popup menu and tracks its selection and scroll state. setCapacity must
 * run before items are added, since it allocates the item and flag arrays that clear drops. paint
 * first works out contentHeight, then paintFrame centres the box on it and resets drawY to the box
 * top. paintWrappedText and paintCaption each advance drawY, and paintItems draws its rows from
 * where they leave it, so that call order must hold. Key presses move the selection past disabled
 * items when there are several, or else set scroll flags that updateScroll and the scroll methods
 * apply to the wrapped text.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.StringTable;

public class ListMenu
{
	/**
	 * Shared by every instance and loaded once from the string table by the first setCapacity
	 * call; drawn on either side of the highlighted item.
	 */
	public static String nextLabel = null;
	public static String prevLabel = null;
	public static final int MODE_LIST = 1;

    String[] items = null;
    // bit 0 of an item's flags marks it as disabled (skipped when drawing and selecting)
    int[] itemFlags = null;
    String leftLabel;
    String rightLabel;
    int itemCount = 0;
    int selectedIndex = 0;
    int previousSelection = -1;
    int reserved = 0;
    int timeout = 2000;
    private String[] wrappedLines = null;
    String caption = null;
    int captionWidth = 0;
    int alignment = -1;
    boolean visible = false;
    /**
     * Index of the first wrapped line shown; the scroll methods keep it between 0 and maxScroll.
     */
    int scrollPos;
    /**
     * Wrapped line count minus the lines that fit, recomputed on each paintWrappedText, so scroll
     * calls use the value from the last paint; it is zero or negative when every line fits.
     */
    int maxScroll;
    /**
     * Set while an up or down key is held on a menu of at most one item and cleared on release;
     * updateScroll steps scrollPos by one line per call while set.
     */
    boolean scrollingUp;
    boolean scrollingDown;
    boolean showItems = true;
    /**
     * Box height in pixels, derived by paint and read by the frame and section painters.
     */
    int contentHeight = 0;
    /**
     * Running y position: paintFrame sets it to the box top and each painted section moves it down
     * for the next one.
     */
    int drawY = 0;

    ListMenu()
    {
    }

    /**
     * Clears first so earlier contents are dropped, then sizes both arrays to maxItems; addItem
     * refuses further items once itemCount reaches this size.
     */
    void setCapacity( int maxItems )
    {
        clear();
        if ((this.nextLabel == null)) {
            this.nextLabel = StringTable.getString(54);
        }
        if ((this.prevLabel == null)) {
            this.prevLabel = StringTable.getString(55);
        }
        this.items = new String[maxItems];
        this.itemFlags = new int[maxItems];
    }

    /**
     * Leaves items and itemFlags null, so addItem and the key handlers cannot work again until
     * setCapacity reallocates them. Caption, visibility and scroll position are kept.
     */
    void clear()
    {
        if ((this.wrappedLines != null))
        {
            this.wrappedLines = null;
        }
        if ((this.items != null))
        {
            for (int i = 0; i < this.items.length; i++)
            {
                if ((this.items[i] != null))
                {
                    this.items[i] = null;
                }
            }
            this.items = null;
        }
        this.itemFlags = null;
        this.leftLabel = null;
        this.rightLabel = null;
        this.itemCount = 0;
        this.selectedIndex = 0;
    }

    /**
     * Moves one line per call; up wins if both flags are set, and down is ignored when no line is
     * hidden.
     */
    void updateScroll( int delta )
    {
        if ((this.scrollingUp))
        {
            this.scrollPos -= 1;
            if ((this.scrollPos < 0))
            {
                this.scrollPos = 0;
            }
        }
        else if (((this.scrollingDown) && (this.maxScroll > 0)))
        {
            this.scrollPos += 1;
            if ((this.scrollPos > this.maxScroll))
            {
                this.scrollPos = this.maxScroll;
            }
        }
    }

    /**
     * contentHeight is the top frame piece height, plus one label line for a caption when there is
     * no wrapped text, plus 22 pixels per item, plus for wrapped text its lines and one spare
     * line, 25 pixels and half a label line, capped at sh - 50. With a 10-pixel frame piece, a
     * 14-pixel caption font and three items that gives 10 + 14 + 66 = 90.
     */
    void paint( ImageCanvas g )
    {
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int labelHeightSize = ImageCanvas.getFontHeight(2);
        int halfLabel = labelHeightSize / 2;
        this.contentHeight = ImageCanvas.getFrameHeight(1);
        if (((this.caption != null) && (this.wrappedLines == null))) {
            this.contentHeight += ImageCanvas.getFontHeight(2);
        }
        this.contentHeight += 22 * this.itemCount;
        if ((this.wrappedLines != null))
        {
            this.contentHeight += ImageCanvas.getFontHeight(1) * (this.wrappedLines.length + 1) + 25 + halfLabel;
            if (this.contentHeight > sh - 50) {
                this.contentHeight = (sh - 50);
            }
        }
        // The frame must be painted first because it sets drawY, which the sections below read and
        // advance.
        paintFrame(g);
        if ((this.wrappedLines != null)) {
            paintWrappedText(g);
        }
        if ((this.caption != null)) {
            paintCaption(g);
        }
        if ((this.showItems)) {
            paintItems(g);
        }
        // The corner labels are drawn last, over the box, 15 pixels in from each side near the
        // bottom edge.
        g.setForegroundColor(6332671);
        if ((this.leftLabel != null)) {
            g.drawString(this.leftLabel, 15, sh - 2, 36);
        }
        if ((this.rightLabel != null)) {
            g.drawString(this.rightLabel, sw - 15, sh - 2, 40);
        }
    }

    /**
     * Centres the box vertically on contentHeight and spans it from 25 pixels inside each side.
     * Corners go first, then edge pieces tiled one piece size apart, starting 5 pixels inside one
     * corner and stopping 5 pixels short of the other; the fill covers the interior inset by one
     * piece on every side.
     */
    protected void paintFrame( ImageCanvas g )
    {
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int halfWidth = sw / 2;
        int halfHeight = sh / 2;
        int left = 25;
        int top = halfHeight - this.contentHeight / 2;
        int bottom = halfHeight + this.contentHeight / 2;
        int right = sw - 25;
        int cornerWidth = ImageCanvas.getFrameWidth(1);
        int cornerHeight = ImageCanvas.getFrameHeight(1);
        g.drawFrame(1, left, top,
                20);
        g.drawFrame(2, right, top,
                24);
        g.drawFrame(3, left, bottom,
                36);
        g.drawFrame(4, right, bottom,
                40);
        // Side pieces just above the lower corners are placed before tiling, so the sides reach
        // down to those corners even where the tiling loop stops short of them.
        g.drawFrame(8, left, bottom - cornerHeight,
                36);
        g.drawFrame(6, right, bottom - cornerHeight,
                40);
        int pos = left + cornerWidth - 5;
        while (pos < right - cornerWidth - 5)
        {
            g.drawFrame(5, pos, top,
                        20);
            g.drawFrame(7, pos, bottom,
                        36);
            pos += cornerWidth;
        }
        pos = top + cornerHeight - 5;
        while (pos < bottom - cornerHeight - 5)
        {
            g.drawFrame(6, right, pos,
                        24);
            g.drawFrame(8, left, pos,
                        20);
            pos += cornerHeight;
        }
        g.setDrawMode(1);
        g.setFillColor(14531413);
        g.drawRect(left + cornerWidth, top + cornerHeight, right - left - cornerWidth * 2, bottom - top - cornerHeight * 2);
        // Later sections start from the box top, not from the inset interior.
        this.drawY = top;
    }

    /**
     * Item text is right-aligned 16 pixels inside the frame's right edge, one 22-pixel row per
     * item.
     */
    protected void paintItems( ImageCanvas g )
    {
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int x = sw - 25 - 16;
        int y = this.drawY;
        g.setFont(2);
        // A single item is centred, and the previous and next labels are placed half its width
        // either side of centre so they touch its ends.
        if (this.itemCount == 1)
        {
            int centerX = BrewGame.getHeight() / 2;
            StringUtils.setHighlight(g, true);
            g.drawString(this.items[0], centerX, y,
                         17);
            g.drawString(this.prevLabel, centerX - ImageCanvas.stringWidth(2, this.items[0]) / 2, y,
                         24);
            g.drawString(this.nextLabel, centerX + ImageCanvas.stringWidth(2, this.items[0]) / 2, y,
                         20);
            StringUtils.setHighlight(g, false);
        }
        else
        {
            StringUtils.setHighlight(g, false);
            // y advances on every pass, even for a disabled item that draws nothing, so disabled
            // items leave a blank row and each row stays tied to its index.
            for (int i = 0; i < this.itemCount; y += 22)
            {
                if ((this.itemFlags[i] & 0x1) == 0)
                {
                    if ((i == this.selectedIndex)) {
                        StringUtils.setHighlight(g, true);
                    }
                    g.drawString(this.items[i], x, y,
                                 24);
                    if ((i == this.selectedIndex))
                    {
                        int itemWidth = ImageCanvas.stringWidth(2, this.items[i]);
                        // The previous label ends where the right-aligned item text begins and the
                        // next label starts where it ends.
                        g.drawString(this.prevLabel, x - itemWidth, y,
                                     24);
                        g.drawString(this.nextLabel, x, y,
                                     20);
                    }
                    StringUtils.setHighlight(g, false);
                }
                i++;
            }
        }
    }

    /**
     * Draws a filled panel 33 pixels from the left and sw - 66 wide, whose height is contentHeight
     * less 16 pixels and the item rows, plus half a label line; text is inset 15 pixels from its
     * left and 25 from its top.
     */
    protected void paintWrappedText( ImageCanvas g )
    {
        if ((this.wrappedLines == null)) {
            return;
        }
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int quarterLabelHeight = ImageCanvas.getFontHeight(2) / 4;
        int halfLabelHeight = quarterLabelHeight * 2;
        int scrollY = this.drawY;
        int scrollWidth = sw - 66;
        int scrollHeight = this.contentHeight - 16 - 22 * this.itemCount + halfLabelHeight;
        int textX = 48;
        int textY = scrollY + 25;
        int textW = scrollWidth - 30;
        int textH = scrollHeight - 25 - halfLabelHeight;
        int lineHeight = ImageCanvas.getFontHeight(1);
        // Only whole lines count; maxScroll is the rest, so 20 lines with 8 visible give maxScroll
        // 12.
        int visibleLines = textH / lineHeight;
        int scrollTabHeight = ImageCanvas.getFrameHeight(13);
        this.maxScroll = (this.wrappedLines.length - visibleLines);
        g.setDrawMode(3);
        g.setFillColor(7362844);
        g.setForegroundColor(16777215);
        g.drawRect(33, scrollY, scrollWidth, scrollHeight);
        // Clipped to the text area so lines cannot spill over the panel; the clip goes back to the
        // full screen right after drawing.
        g.setClip(textX, textY, textW, textH);
        g.setFont(1);
        int renderY = textY;
        int i = this.scrollPos;
        // Drawing starts at scrollPos and stops after the last line or when the next line would
        // come within a line plus half a label line of the panel bottom.
        while ((renderY < scrollY + scrollHeight - halfLabelHeight - lineHeight) && (i < this.wrappedLines.length))
        {
            g.drawString(this.wrappedLines[i], textX, renderY,
                         20);
            i++;
            renderY += lineHeight;
        }
        g.setClip(0, 0, sw, sh);
        // The scroll bar is drawn only when lines are hidden, which also keeps maxScroll above
        // zero for the division below.
        if (this.maxScroll > 0)
        {
            int scrollX = 33 + scrollWidth - 7;
            int scrollTopY = scrollY + 25;
            g.setForegroundColor(16777215);
            g.drawLine(scrollX - 1, scrollTopY, scrollX - 1, scrollTopY + textH - 1);
            g.setForegroundColor(0);
            g.drawLine(scrollX, scrollTopY + 1, scrollX, scrollTopY + textH - 1);
            // The tab moves linearly along the track: with textH 100, a 10-pixel tab, scrollPos 3
            // and maxScroll 6 it sits (100 - 10) * 3 / 6 = 45 pixels below the track top.
            g.drawFrame(13, scrollX,
                        scrollTopY + (textH - scrollTabHeight) * this.scrollPos / this.maxScroll,
                        17);
        }
        // Moves drawY down by the panel height less five quarter label lines, for the caption and
        // items that follow.
        this.drawY += scrollHeight - quarterLabelHeight * 5;
    }

    /**
     * The y position comes from the box height, not from drawY, so the caption stays at the top of
     * the box even after wrapped text has moved drawY; drawY still advances by five quarter label
     * lines, about one and a quarter lines.
     */
    protected void paintCaption( ImageCanvas g )
    {
        int quarterLabelHeight = ImageCanvas.getFontHeight(2) / 4;
        int x = 48;

        int originalY = (BrewGame.getWidth() - this.contentHeight) / 2;
        int y = originalY + quarterLabelHeight;

        g.setFont(2);
        StringUtils.setHighlight(g, false);

        g.drawString(this.caption, x, y,
                     20);
        this.drawY += quarterLabelHeight * 5;
    }

    /**
     * Up and down keys move the selection with wrap-around, so up from index 0 lands on the last
     * item, and the do-while keeps stepping until it reaches an item whose bit 0 is clear. With
     * zero or one item the same keys start text scrolling instead.
     */
    boolean handleKeyPress( int keyCode )
    {
        switch (keyCode)
        {
            case -1:
            case 50:
                if (this.itemCount <= 1) {
                    this.scrollingUp = true;
                    return true;
                }
                do
                {
                    this.selectedIndex -= 1;
                    if ((this.selectedIndex < 0)) {
                        this.selectedIndex = (this.itemCount - 1);
                    }
                } while ((this.itemFlags[this.selectedIndex] & 0x1) != 0);
                return true;
            case -2:
            case 56:
                if (this.itemCount <= 1) {
                    this.scrollingDown = true;
                    return true;
                }
                do
                {
                    this.selectedIndex += 1;
                    if ((this.selectedIndex >= this.itemCount)) {
                        this.selectedIndex = 0;
                    }
                } while ((this.itemFlags[this.selectedIndex] & 0x1) != 0);
                return true;
        }
        return false;
    }

    /**
     * Release clears the matching flag whatever the item count.
     */
    boolean handleKeyRelease( int keyCode )
    {
        switch (keyCode)
        {
            case -1:
            case 50:
                this.scrollingUp = false;
                return true;
            case -2:
            case 56:
                this.scrollingDown = false;
                return true;
        }
        return false;
    }

    /**
     * Jumps eight lines; clamping to max(maxScroll, 0) keeps scrollPos from going negative when
     * every line fits.
     */
    public void scrollDown()
    {
        this.scrollPos += 8;
        if ((this.scrollPos > this.maxScroll)) {
            this.scrollPos = Math.max(this.maxScroll, 0);
        }
    }

    public void scrollUp()
    {
        this.scrollPos -= 8;
        if ((this.scrollPos < 0)) {
            this.scrollPos = 0;
        }
    }

    public void stopScrolling()
    {
        this.scrollingUp = false;
        this.scrollingDown = false;
    }

    /**
     * Rewinds to the first wrapped line and drops any held scroll key.
     */
    void reset()
    {
        this.scrollPos = 0;
        this.scrollingUp = false;
        this.scrollingDown = false;
    }

    void onShow() {}

    boolean addLocalizedItem( int stringId ) {
        return addItem(StringTable.getString(stringId));
    }

    /**
     * Returns false once the array is full; the array comes from setCapacity, which must run
     * first.
     */
    boolean addItem( String item )
    {
        if (this.itemCount < this.items.length)
        {
            this.items[this.itemCount] = item;
            this.itemCount += 1;
            return true;
        }
        return false;
    }

    void setWrappedTextResource( int stringId ) {
        setWrappedText(StringTable.getString(stringId));
    }

    /**
     * The wrap width, screen minus 66 minus 30, matches the text width paintWrappedText gets from
     * scrollWidth - 30, so the two must change together.
     */
    void setWrappedText( String text )
    {
        if ((this.wrappedLines != null)) {
            this.wrappedLines = null;
      }

        int maxWidth = BrewGame.getHeight() - 66 - 30;
        this.wrappedLines = StringUtils.splitText(text, maxWidth, 1);
    }

    void setCaption( int stringId )
    {
        this.caption = StringTable.getString(stringId);
        this.captionWidth = ImageCanvas.stringWidth(2, this.caption);
    }

    void setAlignment( int align ) {
        this.alignment = align;
    }

    void setVisible( boolean visible ) {
        this.visible = visible;
    }

    /**
     * A negative resourceId leaves the label null, which paint skips; otherwise the looked-up
     * string is copied.
     */
    void setLabel( int resourceId, boolean isLeft )
    {
        String label = null;
        if ((isLeft)) {
            this.leftLabel = label;
        } else {
            this.rightLabel = label;
      }
        if (resourceId >= 0)
        {
            label = StringTable.getString(resourceId);
            label = new String(label);
        }
        if ((isLeft)) {
            this.leftLabel = label;
        } else {
            this.rightLabel = label;
      }
    }

    int getSelectedIndex() {
        return this.selectedIndex;
    }
    int getItemCount() {
        return this.itemCount;
    }

    final String getItem( int index ) {
        return this.items[index];
    }

    /**
     * Only items already added can be replaced; larger indexes are ignored.
     */
    void setItem( int index, int stringId ) {
        if (index < this.itemCount) {
            this.items[index] = StringTable.getString(stringId);
        }
    }

    /**
     * Only bit 0 changes and other flag bits are kept; out-of-range indexes are ignored.
     */
    void setItemEnabled( int index, boolean enabled ) {
        if ((index >= 0) && (index < this.itemCount)) {
            if ((enabled)) {
                this.itemFlags[index] &= 0xFFFFFFFE;
            } else {
                this.itemFlags[index] |= 0x1;
            }
        }
    }

    /**
     * Clamps into 0 to itemCount - 1, ending at 0 when there are no items; the disabled flag is
     * not checked.
     */
    public void setSelectedIndex( int index )
    {
        if (index >= this.itemCount) {
            index = this.itemCount - 1;
        }
        if (index < 0) {
            index = 0;
        }
        this.selectedIndex = index;
    }

    public void setShowItems( boolean show) {
        this.showItems = show;
    }
}
