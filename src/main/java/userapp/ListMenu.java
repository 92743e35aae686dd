package userapp;

import vallevel.ImageCanvas;
import vallevel.StringTable;

public class ListMenu
{
	public static String leftHint = null;
	public static String rightHint = null;
	public static final int MODE_LIST = 1;

    String[] items = null;
    // bit 0 of an item's flags marks it as disabled (skipped when drawing and selecting)
    int[] itemFlags = null;
    String title;
    String subtitle;
    int itemCount = 0;
    int selectedIndex = 0;
    int previousSelection = -1;
    int reserved = 0;
    int timeout = 2000;
    private String[] wrappedLines = null;
    String bodyText = null;
    int bodyTextWidth = 0;
    int alignment = -1;
    boolean visible = false;
    int scrollPos;
    int maxScroll;
    boolean scrollingUp;
    boolean scrollingDown;
    boolean showItems = true;
    int contentHeight = 0;
    int drawY = 0;

    ListMenu()
    {
    }

    void setCapacity( int maxItems )
    {
        clear();
        if ((this.leftHint == null)) {
            this.leftHint = StringTable.getString(54);
        }
        if ((this.rightHint == null)) {
            this.rightHint = StringTable.getString(55);
        }
        this.items = new String[maxItems];
        this.itemFlags = new int[maxItems];
    }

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
        this.title = null;
        this.subtitle = null;
        this.itemCount = 0;
        this.selectedIndex = 0;
    }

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

    void paint( ImageCanvas g )
    {
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int labelHeightSize = ImageCanvas.getFontHeight(2);
        int halfLabel = labelHeightSize / 2;
        this.contentHeight = ImageCanvas.getFrameHeight(1);
        if (((this.bodyText != null) && (this.wrappedLines == null))) {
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
        paintFrame(g);
        if ((this.wrappedLines != null)) {
            paintWrappedText(g);
        }
        if ((this.bodyText != null)) {
            paintBodyText(g);
        }
        if ((this.showItems)) {
            paintItems(g);
        }
        g.setForegroundColor(6332671);
        if ((this.title != null)) {
            g.drawString(this.title, 15, sh - 2, 36);
        }
        if ((this.subtitle != null)) {
            g.drawString(this.subtitle, sw - 15, sh - 2, 40);
        }
    }

    protected void paintFrame( ImageCanvas g )
    {
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int halfWidth = sw / 2;
        int halfHeight = sh / 2;
        int x1 = 25;
        int y1 = halfHeight - this.contentHeight / 2;
        int x2 = halfHeight + this.contentHeight / 2;
        int y2 = sw - 25;
        int angleStep = ImageCanvas.getFrameWidth(1);
        int heightStep = ImageCanvas.getFrameHeight(1);
        g.drawFrame(1, x1, y1,
                20);
        g.drawFrame(2, y2, y1,
                24);
        g.drawFrame(3, x1, x2,
                36);
        g.drawFrame(4, y2, x2,
                40);
        g.drawFrame(8, x1, x2 - heightStep,
                36);
        g.drawFrame(6, y2, x2 - heightStep,
                40);
        int heightRadius = x1 + angleStep - 5;
        while (heightRadius < y2 - angleStep - 5)
        {
            g.drawFrame(5, heightRadius, y1,
                        20);
            g.drawFrame(7, heightRadius, x2,
                        36);
            heightRadius += angleStep;
        }
        heightRadius = y1 + heightStep - 5;
        while (heightRadius < x2 - heightStep - 5)
        {
            g.drawFrame(6, y2, heightRadius,
                        24);
            g.drawFrame(8, x1, heightRadius,
                        20);
            heightRadius += heightStep;
        }
        g.setDrawMode(1);
        g.setFillColor(14531413);
        g.drawRect(x1 + angleStep, y1 + heightStep, y2 - x1 - angleStep * 2, x2 - y1 - heightStep * 2);
        this.drawY = y1;
    }

    protected void paintItems( ImageCanvas g )
    {
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int x = sw - 25 - 16;
        int y = this.drawY;
        g.setFont(2);
        if (this.itemCount == 1)
        {
            int centerX = BrewGame.getHeight() / 2;
            StringUtils.setVibration(g, true);
            g.drawString(this.items[0], centerX, y,
                         17);
            g.drawString(this.rightHint, centerX - ImageCanvas.stringWidth(2, this.items[0]) / 2, y,
                         24);
            g.drawString(this.leftHint, centerX + ImageCanvas.stringWidth(2, this.items[0]) / 2, y,
                         20);
            StringUtils.setVibration(g, false);
        }
        else
        {
            StringUtils.setVibration(g, false);
            for (int i = 0; i < this.itemCount; y += 22)
            {
                if ((this.itemFlags[i] & 0x1) == 0)
                {
                    if ((i == this.selectedIndex)) {
                        StringUtils.setVibration(g, true);
                    }
                    g.drawString(this.items[i], x, y,
                                 24);
                    if ((i == this.selectedIndex))
                    {
                        int itemWidth = ImageCanvas.stringWidth(2, this.items[i]);
                        g.drawString(this.rightHint, x - itemWidth, y,
                                     24);
                        g.drawString(this.leftHint, x, y,
                                     20);
                    }
                    StringUtils.setVibration(g, false);
                }
                i++;
            }
        }
    }

    protected void paintWrappedText( ImageCanvas g )
    {
        if ((this.wrappedLines == null)) {
            return;
        }
        int sw = BrewGame.getHeight();
        int sh = BrewGame.getWidth();
        int halfLabelHeight = ImageCanvas.getFontHeight(2) / 4;
        int quarterLabelHeight = halfLabelHeight * 2;
        int scrollY = this.drawY;
        int scrollWidth = sw - 66;
        int scrollHeight = this.contentHeight - 16 - 22 * this.itemCount + quarterLabelHeight;
        int textX = 48;
        int textY = scrollY + 25;
        int textW = scrollWidth - 30;
        int textH = scrollHeight - 25 - quarterLabelHeight;
        int lineHeight = ImageCanvas.getFontHeight(1);
        int visibleLines = textH / lineHeight;
        int scrollTabHeight = ImageCanvas.getFrameHeight(13);
        this.maxScroll = (this.wrappedLines.length - visibleLines);
        g.setDrawMode(3);
        g.setFillColor(7362844);
        g.setForegroundColor(16777215);
        g.drawRect(33, scrollY, scrollWidth, scrollHeight);
        g.setClip(textX, textY, textW, textH);
        g.setFont(1);
        int renderY = textY;
        int i = this.scrollPos;
        while ((renderY < scrollY + scrollHeight - quarterLabelHeight - lineHeight) && (i < this.wrappedLines.length))
        {
            g.drawString(this.wrappedLines[i], textX, renderY,
                         20);
            i++;
            renderY += lineHeight;
        }
        g.setClip(0, 0, sw, sh);
        if (this.maxScroll > 0)
        {
            int scrollX = 33 + scrollWidth - 7;
            int scrollTopY = scrollY + 25;
            g.setForegroundColor(16777215);
            g.drawLine(scrollX - 1, scrollTopY, scrollX - 1, scrollTopY + textH - 1);
            g.setForegroundColor(0);
            g.drawLine(scrollX, scrollTopY + 1, scrollX, scrollTopY + textH - 1);
            g.drawFrame(13, scrollX,
                        scrollTopY + (textH - scrollTabHeight) * this.scrollPos / this.maxScroll,
                        17);
        }
        this.drawY += scrollHeight - halfLabelHeight * 5;
    }

    protected void paintBodyText( ImageCanvas g )
    {
        int halfLabelHeight = ImageCanvas.getFontHeight(2) / 4;
        int x = 48;

        int originalY = (BrewGame.getWidth() - this.contentHeight) / 2;
        int y = originalY + halfLabelHeight;

        g.setFont(2);
        StringUtils.setVibration(g, false);

        g.drawString(this.bodyText, x, y,
                     20);
        this.drawY += halfLabelHeight * 5;
    }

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

    void reset()
    {
        this.scrollPos = 0;
        this.scrollingUp = false;
        this.scrollingDown = false;
    }

    void onShow() {}

    boolean addLocalizedItem( int stringId ) {
        String _s = StringTable.getString(stringId);
        return addItem(_s);
    }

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
        String _s = StringTable.getString(stringId);
        setWrappedText(_s);
    }

    void setWrappedText( String text )
    {
        if ((this.wrappedLines != null)) {
            this.wrappedLines = null;
      }

        int maxWidth = BrewGame.getHeight() - 66 - 30;
        this.wrappedLines = StringUtils.splitText(text, maxWidth, 1);
    }

    void setBodyText( int stringId )
    {
        this.bodyText = StringTable.getString(stringId);
        this.bodyTextWidth = ImageCanvas.stringWidth(2, this.bodyText);
    }

    void setAlignment( int align ) {
        this.alignment = align;
    }

    void setVisible( boolean vis ) {
        this.visible = vis;
    }

    void setLabel( int resourceId, boolean isTitle )
    {
        String _s = null;
        if ((isTitle)) {
            this.title = _s;
        } else {
            this.subtitle = _s;
      }
        if (resourceId >= 0)
        {
            _s = StringTable.getString(resourceId);
            _s = new String(_s);
        }
        if ((isTitle)) {
            this.title = _s;
        } else {
            this.subtitle = _s;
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

    void setItem( int _i, int stringId ) {
        if (_i < this.itemCount) {
            this.items[_i] = StringTable.getString(stringId);
        }
    }

    void setItemEnabled( int index, boolean enabled ) {
        if ((index >= 0) && (index < this.itemCount)) {
            if ((enabled)) {
                this.itemFlags[index] &= 0xFFFFFFFE;
            } else {
                this.itemFlags[index] |= 0x1;
            }
        }
    }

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
