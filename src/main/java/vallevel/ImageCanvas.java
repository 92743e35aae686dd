/*
 * Wraps a MIDP Graphics, taken either from an own off-screen Image or attached from outside, with
 * calls that draw sprite frames, system-font and bitmap-font text, and shapes. It also keeps a
 * static image cache that all instances share. load() must run first: it reads from one stream the
 * sprite table, image records, frame records, fonts and glyph tables that every static lookup
 * indexes into. Drawing a frame or glyph resolves a sprite id to an image index, gets the decoded
 * Image from loadCachedImage (which decodes on a miss and may first pass a palettized PNG's
 * palette to fillPalette), then draws a sub-region. Colors, draw mode, outline mask and palette
 * belong to each instance, while the current font and the cache are static.
 */
package vallevel;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import userapp.ResourcePaths;
import userapp.TextFormatter;

/**
 * The public constructor gives a canvas its own off-screen Image. The package constructor leaves
 * the image null, and such a canvas gets its Graphics through attach.
 */
public final class ImageCanvas
{
    // Draw modes and outline directions
    public static final int NONE = -1;
    /**
     * Bits of drawMode tested by drawRect, drawRoundRect, drawArc and drawTriangle. With both bits
     * set (3), the shape is filled first and then outlined.
     */
    public static final int DRAW_FILL = 1;
    public static final int DRAW_OUTLINE = 2;
    /**
     * Bits of outlineMask. For each set bit, drawString draws one extra copy of the text shifted
     * one pixel toward that side. OUTLINE_ALL is 4+16+32+64 = 116.
     */
    public static final int OUTLINE_LEFT = 4;
    public static final int OUTLINE_RIGHT = 16;
    public static final int OUTLINE_TOP = 32;
    public static final int OUTLINE_BOTTOM = 64;
    public static final int OUTLINE_ALL = 116;
    
    // Anchors
    public static final int HCENTER = 1;
    /**
     * Same bit values as the MIDP Graphics anchors, so the 20 passed to drawRegion in this class
     * is TOP|LEFT (16|4).
     */
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;
    
    // Transformations
    public static final int TRANS_NONE = 0;
    /**
     * Values match the MIDP Sprite transform codes and are passed straight to drawRegion.
     * computeTransformOffsets switches on the raw numbers, so case 1 is mirror plus 180, case 5 is
     * a 90-degree rotation, and so on.
     */
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_MIRROR_ROT90 = 7;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR_ROT270 = 4;
    
    /**
     * Scratch pair [x, y] that computeTransformOffsets writes and drawFrameTransformed reads right
     * after. As an instance field, it is not shared between canvases.
     */
    private final int offsets[] = new int[2];
    
    /**
     * Built on the first crc32 call and reused after that.
     */
    private static long[] CRC_TABLE;
    
    // PNG signature, stored in reverse order
    private final static byte PNG_SIGNATURE[] = {10, 26, 10, 13, 71, 78, 80, -119};
    
    /**
     * Filled by saveClip and read back by restoreClip.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    
    // Memory management
    //-------------------------------------------------------------------------
    // Per image: anchor of the chain of cached entries (one per palette)
    private static Object imageSlots[];
    // Sentinels of the LRU list
    private static Object lruHead[];
    /**
     * Sentinel entries of ENTRY_SIZE slots. lruHead's next is the most recently used entry and
     * lruTail's prev is the least recently used one. load links the two sentinels to each other,
     * which is the empty list. Their ENTRY_IMAGE slot stays null, and dumpCache relies on that to
     * stop.
     */
    private static Object lruTail[];
    
    /**
     * Palette key that findEntry matches against any cached palette, and for which evictEntries
     * keeps removing until nothing matches. setPalette rejects it, so a canvas never draws with
     * it.
     */
    private static final byte ANY_PALETTE = -2;
    
    // Layout of a cache entry
    private static final int ENTRY_SIZE = 7;
    /**
     * Each cache entry is an Object[7] that sits in two doubly linked lists at once. Slots 0 and 1
     * link it into the global LRU list. Slots 4 and 5 link it into its image's palette chain,
     * which starts at that image's anchor in imageSlots. Slot 3 holds an Integer palette id and
     * slot 6 an Integer image index. Anchors leave slot 3 null, so findEntry never returns them.
     */
    private static final int ENTRY_PREV = 0; // previous entry in the LRU list
    private static final int ENTRY_NEXT = 1; // next entry in the LRU list
    private static final int ENTRY_IMAGE = 2;
    private static final int ENTRY_PALETTE = 3;
    private static final int ENTRY_CHAIN_NEXT = 4; // next entry of the same image
    private static final int ENTRY_CHAIN_PREV = 5; // previous entry of the same image
    private static final int ENTRY_IMAGE_INDEX = 6;
    
    /**
     * Limit on cacheBytes; load overwrites this default with a value from the resource stream.
     * Both values count pixels (width times height) as added by decodeImage, not encoded bytes.
     */
    private static int maxCacheBytes = 5242880;
    /**
     * Running pixel total of cached images. decodeImage adds to it on each cached decode, and
     * subtractCachedBytes removes from it on each eviction.
     */
    private static int cacheBytes = 0;
    
    // image and image info
    static int resourceIds[];
    /**
     * Two shorts per image index: the width at 2i and the height at 2i+1.
     */
    static short imageSizes[];
    
    // fonts
    private static Font fonts[];
    /**
     * Indexed by system font id and read in load.
     */
    private static short fontLeading[];
    private static short fontBaseline[];
    /**
     * Font ids below fonts.length are system fonts, and ids at or above it are bitmap fonts.
     * bitmapFontIndex holds fontId minus fonts.length, so it is negative for a system font.
     */
    private static int currentFontIndex;
    private static int bitmapFontIndex = -1;
    /**
     * One table per glyph info record, made of (char, x, width) triples sorted by char so that
     * findGlyphIndex can binary search them.
     */
    private static short glyphTables[][];
    /**
     * Eight shorts per record. The code reads them as follows: slot 0 is the sprite id of the
     * glyph image, 2 the row height, 3 the spacing between glyphs, and 4 the value added to the
     * font height and returned as leading. Slot 5 is the advance for chars without a glyph, 6 a
     * factor in the vertical start of the font's rows, and 7 the distance subtracted for baseline
     * anchoring.
     */
    private static short glyphInfo[];
    /**
     * Two bytes per bitmap font: the glyph info and table record index at 2n, and a row multiplier
     * at 2n+1 that drawGlyph uses.
     */
    private static byte glyphMap[];
    
    /**
     * Stride of one record in glyphInfo.
     */
    private static final int GLYPH_INFO_SIZE = 8;
    private static final int GLYPH_FIELD_IMAGE = 0;
    private static final int GLYPH_FIELD_X = 1;
    private static final int GLYPH_FIELD_Y = 2;
    private static final int GLYPH_FIELD_WIDTH = 3;
    private static final int GLYPH_FIELD_HEIGHT = 4;
    private static final int GLYPH_FIELD_ORIGIN_X = 5;
    private static final int GLYPH_FIELD_ORIGIN_Y = 6;
    private static final int GLYPH_FIELD_ADVANCE = 7;
    private static final byte CMD_NONE = 0;
    private static final byte CMD_ADD = 1;
    private static final byte CMD_REMOVE = 2;
    private static final byte CMD_RELOAD = 3;
    private static final byte CMD_FLUSH = 4;
    private static final byte CMD_LOAD = 5;
    private static final byte CMD_UNLOAD = 6;
    private static final byte CMD_UPDATE = 7;
    private static final byte CMD_CLEAR = 8;
    private static final byte CMD_SYNC = 9;
    
    // sprite and animation frames
    private static short frameData[];
    /**
     * Number of images. Sprite ids below it name a whole image, and ids at or above it name frame
     * record (id - frameBase) in frameData. Each record's nine shorts are: image index, source x,
     * source y, region width, region height, two draw offsets, frame width and frame height.
     */
    private static int frameBase;
    /**
     * Indexed by sprite id; each value is an image index or a frameBase-shifted frame number as
     * described above.
     */
    private static short spriteIds[];
    
    // graphics
    private Image image;
    private Graphics graphics;
    private int foregroundColor;
    /**
     * A negative value makes drawString's outline copies use fillColor instead.
     */
    private int shadowColor = -1;
    private int fillColor;
    private int drawMode;
    /**
     * Zero draws text with no outline copies.
     */
    private int outlineMask = 0;
    
    private static final int RESET_CLIP_X = 0;
    private static final int RESET_CLIP_Y = 0;
    private static final int DEFAULT_DRAW_MODE = 2;
    private static final int DEFAULT_COLOR = 0;
    
    /**
     * -1 is the default palette. loadCachedImage also forces -1 for images that are not
     * palettized, so each such image has a single cache entry.
     */
    private int palette = -1;
    
    /**
     * Per image index: true when the image is read as raw PNG bytes whose palette can be handed to
     * fillPalette per palette id.
     */
    private static boolean palettized[];
    
    private static final boolean USE_CACHE = true;
    /**
     * When false, decodeImage drops a palettized image's cached entries before decoding a new
     * palette variant.
     */
    private static boolean cacheEnabled = true;
    
    /**
     * Creates a mutable off-screen image of the given size. Drawing calls then go into that image,
     * and drawCanvas can blit it onto another canvas. attach refuses such a canvas.
     */
    public ImageCanvas(int width, int height)
    {
        InputHandler.beginProfile();
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
        InputHandler.endProfile();
    }
    
    public Graphics getGraphics()
    {
        return graphics;
    }
    
    public static void cacheImage(int imageId)
    {
        cacheImage(imageId, -1);
    }
    
    /**
     * Decodes the image into the cache if it is missing; otherwise moves its entry to the most
     * recently used position.
     */
    public static void cacheImage(int imageId, int paletteId)
    {
        loadCachedImage(getImageIndex(imageId), imageId, paletteId);
    }
    
    public static void cacheFontImage(int fontId)
    {
        cacheFontImage(fontId, -1);
    }
    
    /**
     * Ids below fonts.length are system fonts with no image, so nothing is cached for them. For
     * bitmap font n, the image's sprite id comes from glyphMap[2n] through slot 0 of glyphInfo.
     */
    public static void cacheFontImage(int fontId, int paletteId)
    {
        int imageId = fontId - fonts.length;
        if(imageId >= 0)
        {
            imageId = glyphInfo[glyphMap[imageId << 1] * 8 + 0];
            loadCachedImage(getImageIndex(imageId), imageId, paletteId);
        }
    }
    
    public static void unloadFontImage(int fontId)
    {
        unloadFontImage(fontId, ANY_PALETTE);
    }
    
    /**
     * Resolves the image the same way cacheFontImage does; system font ids are ignored.
     */
    public static void unloadFontImage(int fontId, int paletteId)
    {
        int imageId = fontId - fonts.length;
        if(imageId >= 0)
        {
            unloadImage(glyphInfo[glyphMap[imageId << 1] * 8 + 0], paletteId);
        }
    }
    
    public static void unloadImage(int imageId)
    {
        unloadImage(imageId, ANY_PALETTE);
    }
    
    /**
     * Negative ids are ignored. With ANY_PALETTE every cached palette of the image is evicted;
     * with a specific id only the first matching entry is.
     */
    public static void unloadImage(int imageId, int paletteId)
    {
        if(imageId < 0)
        {
            return;
        }
        
        int imageIndex = getImageIndex(imageId);
        evictEntries(imageIndex, paletteId, 0);
    }
    
    /**
     * A sprite id below frameBase draws the whole image with the caller's anchor. A frame id draws
     * only its source region: the draw offsets (slots 5 and 6) are subtracted first, then the box
     * of frame width by frame height is aligned by the anchor and drawn from its top-left.
     * Example: anchor HCENTER|BOTTOM (33) at (100, 200), with offsets (2, 3) and a 20 by 30 frame,
     * gives alignX(98) = 88 and alignY(197) = 167.
     */
    public void drawFrame(int frameId, int x, int y, int anchor)
    {
        Object image;
        int frame;
        int width;
        int height;
        Image drawImage;
        
        int imageIndex = getImageIndex(frameId);
        short resourceId = spriteIds[frameId];
        image = loadCachedImage(imageIndex, frameId, palette);
        
        // Negative when the sprite id names an image rather than a frame. Otherwise it is the
        // record number, multiplied by 9 below to get the record's first slot.
        frame = resourceId - frameBase;
        drawImage = (Image)image;
        if(frame < 0)
        {
            graphics.drawImage(drawImage, x, y, anchor);
        } else
        {
            frame *= 9;
            width = getFrameWidth(frameId);
            height = getFrameHeight(frameId);
            graphics.drawRegion(drawImage, frameData[frame + 1], frameData[frame + 2], 
                    frameData[frame + 3], frameData[frame + 4], 
                    0, 
                    alignX(x - frameData[frame + 5], width, anchor), 
                    alignY(y - frameData[frame + 6], height, anchor), 
                    20);
        }
    }
    
    /**
     * Transform 0 falls back to drawFrame, which applies the frame's draw offsets by subtraction.
     * All other codes go through computeTransformOffsets, which places the region inside the
     * transformed frame box instead.
     */
    public void drawFrameTransformed(int frameId, int x, int y, int anchor, int transform)
    {
        if(transform == 0)
        {
            drawFrame(frameId, x, y, anchor);
            return;
        }
        
        short resourceId = spriteIds[frameId];
        int imageIndex = getImageIndex(frameId);
        int frame = resourceId - frameBase;
        Object image = loadCachedImage(imageIndex, frameId, palette);
        
        int width = getFrameWidth(frameId);
        int height = getFrameHeight(frameId);
        // Rotations by 90 or 270 degrees swap width and height
        if(transform == TRANS_ROT90 || 
           transform == TRANS_ROT270 || 
           transform == TRANS_MIRROR_ROT90 || 
           transform == TRANS_MIRROR_ROT270)
        {
            int temp = width;
            width = height;
            height = temp;
        }
        
        if(frame < 0)
        {
            // A whole image keeps the caller's anchor, which drawRegion applies to the transformed
            // size.
            graphics.drawRegion(((Image)image), 0, 0, ((Image)image).getWidth(), ((Image)image).getHeight(), 
                    transform, 
                    x, 
                    y, 
                    anchor);
        } else
        {
            frame *= 9;
            // Cleared because computeTransformOffsets starts from the current values and keeps
            // them for any transform it has no case for.
            offsets[1] = 0;
            offsets[0] = 0;
            computeTransformOffsets(frame, transform, width, height);
            // The box of the possibly swapped frame size is aligned by the anchor, then the region
            // is shifted by the transform offsets and drawn from its top-left.
            drawRegionAt(((Image)image), frameData[frame + 1], frameData[frame + 2], 
                    frameData[frame + 3], frameData[frame + 4], 
                    transform, 
                    alignX(x, width, anchor) + offsets[0], 
                    alignY(y, height, anchor) + offsets[1]);
        }
    }
    
    /**
     * Draws with TOP|LEFT (20), so x and y must already be the region's top-left after the
     * transform.
     */
    private void drawRegionAt(Image drawImage, int offsetX, int offsetY, int width, int height, int transform, int x, int y)
    {
        graphics.drawRegion(drawImage, offsetX, offsetY, width, height, transform, x, y, 20);
    }
    
    /**
     * Writes into offsets the position of the frame's source region inside the transformed frame
     * box of width by height, already swapped for 90 and 270. A flip along x measures from the
     * right edge: the offset is width - regionWidth + slot 5 instead of -slot 5. Example: with
     * width 20, region width 12 and slot 5 = -2, the region sits 2 pixels from the left
     * untransformed, and 20 - 12 - 2 = 6 from the left (2 from the right) when mirrored. In the
     * rotated cases the region height (slot 4) and slot 6 act along x, while the region width
     * (slot 3) and slot 5 act along y.
     */
    private void computeTransformOffsets(int frame, int transform, int width, int height)
    {
        int drawOffsetX = offsets[0];
        int drawOffsetY = offsets[1];
        switch(transform)
        {
        case 1:
            drawOffsetX = -frameData[frame + 5];
            drawOffsetY = height - frameData[frame + 4] + frameData[frame + 6];
            break;
        
        case 2:
            drawOffsetX = width - frameData[frame + 3] + frameData[frame + 5];
            drawOffsetY = -frameData[frame + 6];
            break;
        
        case 3:
            drawOffsetX = width - frameData[frame + 3] + frameData[frame + 5];
            drawOffsetY = height - frameData[frame + 4] + frameData[frame + 6];
            break;
        
        case 4:
            drawOffsetX = -frameData[frame + 6];
            drawOffsetY = -frameData[frame + 5];
            break;
        
        case 5:
            drawOffsetX = width - frameData[frame + 4] + frameData[frame + 6];
            drawOffsetY = -frameData[frame + 5];
            break;
        
        case 6:
            drawOffsetX = -frameData[frame + 6];
            drawOffsetY = height - frameData[frame + 3] + frameData[frame + 5];
            break;
        
        case 7:
            drawOffsetX = width - frameData[frame + 4] + frameData[frame + 6];
            drawOffsetY = height - frameData[frame + 3] + frameData[frame + 5];
            break;
        
        default:
            break;
        }
        offsets[0] = drawOffsetX;
        offsets[1] = drawOffsetY;
    }
    
    /**
     * Like computeTransformOffsets, it starts from the current offsets and replaces them per
     * transform code. Here each case mixes in the image's own width and height, the region's
     * source position (slots 1 and 2), the two draw offsets, and the given x or y. Code 0, or any
     * code without a case, leaves offsets unchanged.
     */
    private void computeAnchorOffsets(int frame, Image image, int transform, int x, int y)
    {
        int drawOffsetX = offsets[0];
        int drawOffsetY = offsets[1];
        switch(transform)
        {
        case 7:
            drawOffsetX = -image.getHeight() + frameData[frame + 2] + x + frameData[frame + 6];
            drawOffsetY = -image.getWidth() + frameData[frame + 1] + y + frameData[frame + 5];
            break;
        
        case 5:
            drawOffsetX = -image.getHeight() + frameData[frame + 2] + x + frameData[frame + 6];
            drawOffsetY = -frameData[frame + 1] - frameData[frame + 5];
            break;
        
        case 2:
            drawOffsetX = -image.getWidth() + frameData[frame + 1] + x + frameData[frame + 5];
            drawOffsetY = -frameData[frame + 6] - frameData[frame + 2];
            break;
        
        case 4:
            drawOffsetX = -frameData[frame + 6] - frameData[frame + 2];
            drawOffsetY = -frameData[frame + 5] - frameData[frame + 1];
            break;
        
        case 3:
            drawOffsetX = -image.getWidth() + frameData[frame + 1] + x + frameData[frame + 5];
            drawOffsetY = -image.getHeight() + frameData[frame + 2] + y + frameData[frame + 6];
            break;
        
        case 6:
            drawOffsetX = -frameData[frame + 2] - frameData[frame + 6];
            drawOffsetY = -image.getWidth() + frameData[frame + 1] + y + frameData[frame + 5];
            break;
        
        case 1:
            drawOffsetX = -frameData[frame + 5] - frameData[frame + 1];
            drawOffsetY = -image.getHeight() + frameData[frame + 2] + y + frameData[frame + 6];
            break;
        
        default:
            break;
        }
        offsets[0] = drawOffsetX;
        offsets[1] = drawOffsetY;
    }
    
    /**
     * Draws the other canvas's off-screen image. That canvas must have been built with the public
     * constructor; otherwise its image is null and MIDP drawImage throws NullPointerException.
     */
    public void drawCanvas(ImageCanvas canvas, int x, int y, int anchor)
    {
        graphics.drawImage(canvas.image, x, y, anchor);
    }
    
    /**
     * A canvas without its own image takes its size from InputHandler.
     */
    public int getWidth()
    {
        if(image != null)
        {
            return image.getWidth();
        } else
        {
            return InputHandler.getHeight();
        }
    }
    
    /**
     * A frame reports slot 7 of its record, which is its layout width and not the source region
     * width in slot 3. A plain image reports its stored width.
     */
    public static int getFrameWidth(int frameId)
    {
        short resourceId = spriteIds[frameId];
        if(resourceId >= frameBase)
        {
            return frameData[(resourceId - frameBase) * 9 + 7];
        } else
        {
            return imageSizes[resourceId << 1];
        }
    }
    
    public int getHeight()
    {
        if(image != null)
        {
            return image.getHeight();
        } else
        {
            return InputHandler.getWidth();
        }
    }
    
    /**
     * Same split as getFrameWidth, using slot 8 for frames and the stored height for plain images.
     */
    public static int getFrameHeight(int frameId)
    {
        short resourceId = spriteIds[frameId];
        if(resourceId >= frameBase)
        {
            return frameData[(resourceId - frameBase) * 9 + 8];
        } else
        {
            return imageSizes[resourceId * 2 + 1];
        }
    }
    
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.setColor(foregroundColor);
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * For every anchor, getFontBaseYOf turns y into the text's top before drawing with anchor 0,
     * which MIDP treats as TOP|LEFT. System fonts are aligned horizontally here unless LEFT is
     * set. Bitmap fonts hand over to drawStringSegment, which does its own alignment and does not
     * apply outlineMask.
     */
    public void drawString(String word, int x, int y, int anchor)
    {
        if(word == null)
        {
            return;
        }
        
        int top = getFontBaseYOf(y, anchor, currentFontIndex);
        if(bitmapFontIndex < 0)
        {
            if((anchor & 4) != 4)
            {
                x = alignX(x, stringWidth(currentFontIndex, word), anchor);
            }
            
            // Each set outline bit draws one copy shifted one pixel toward that side before the
            // main text is drawn, so the foreground ends up on top. Example: mask 116 draws four
            // copies, shifted left, right, up and down.
            if(outlineMask != 0)
            {
                graphics.setColor(shadowColor < 0 ? fillColor : shadowColor);
                if((outlineMask & 4) != 0)
                {
                    graphics.drawString(word, x - 1, top, 0);
                }
                
                if((outlineMask & 16) != 0)
                {
                    graphics.drawString(word, x + 1, top, 0);
                }
                
                if((outlineMask & 32) != 0)
                {
                    graphics.drawString(word, x, top - 1, 0);
                }
                
                if((outlineMask & 64) != 0)
                {
                    graphics.drawString(word, x, top + 1, 0);
                }
            }
            
            graphics.setColor(foregroundColor);
            graphics.drawString(word, x, top, 0);
        } else
        {
            drawStringSegment(word, 0, word.length(), x, top, anchor);
        }
    }
    
    /**
     * Draws the characters from offset to offset+length-1. A non-positive length or a null string
     * draws nothing, and neither path applies outlineMask.
     */
    public void drawSubstring(String word, int offset, int length, int x, int y, int anchor)
    {
        if(length <= 0 || word == null)
        {
            return;
        }
        
        int top = getFontBaseYOf(y, anchor, currentFontIndex);
        if(bitmapFontIndex < 0)
        {
            graphics.setColor(foregroundColor);
            graphics.drawSubstring(word, 
                offset, length, (anchor & 4) != 4 ? alignX(x, measureSubstring(currentFontIndex, word, offset, length), anchor) : x, top, 0);
        } else
        {
            drawStringSegment(word, offset, length, x, top, anchor);
        }
    }
    
    /**
     * Unlike drawString, this moves y only when TOP is not set. With a bitmap font the chars are
     * measured first for alignment, then drawn one glyph at a time, with each drawGlyph call
     * returning its own advance.
     */
    public void drawChars(char source[], int offset, int length, int x, int y, 
            int anchor)
    {
        if((anchor & 16) != 16)
        {
            y = getFontBaseYOf(y, anchor, currentFontIndex);
        }
        
        if(bitmapFontIndex < 0)
        {
            graphics.setColor(foregroundColor);
            graphics.drawChars(source, 
                offset, length, (anchor & 4) != 4 ? alignX(x, measureChars(currentFontIndex, source, offset, length), anchor) : x, y, 0);
        } else
        {
            int advance = 0;
            length += offset;
            if((anchor & 4) != 4)
            {
                int spacing = getGlyphSpacing(currentFontIndex);
                for(int i = offset; i < length; i++)
                {
                    advance += charWidth(currentFontIndex, 
                            source[i]) + spacing;
                }
                // The loop also added one spacing after the last char. Subtracting it gives the
                // width used for alignment, which matches measureChars.
                x = alignX(x, advance - spacing, anchor);
                advance = 0;
            }
            for(int i = offset; i < length; i++)
            {
                advance += drawGlyph(source[i], x + advance, y);
            }
        }
    }
    
    public void drawStringBuffer(StringBuffer text, int x, int y, 
            int anchor)
    {
        drawStringBuffer(text, 0, text.length(), x, y, anchor);
    }
    
    /**
     * Handles both font kinds in one loop. It measures with charWidth for alignment, then draws
     * each char: through drawGlyph for a bitmap font, or through Graphics.drawChar with the
     * Graphics font's char width as the advance. The system path relies on setFont having put
     * fonts[currentFontIndex] on the Graphics, so that measuring and drawing agree.
     */
    public void drawStringBuffer(StringBuffer text, int offset, int length, int x, 
            int y, int anchor)
    {
        if((anchor & 16) != 16)
        {
            y = getFontBaseYOf(y, anchor, currentFontIndex);
        }
        
        if(bitmapFontIndex < 0)
        {
            graphics.setColor(foregroundColor);
        }
        int advance = 0;
        length += offset;
        if((anchor & 4) != 4)
        {
            int spacing = getGlyphSpacing(currentFontIndex);
            for(int i = offset; i < length; i++)
            {
                advance += charWidth(currentFontIndex, 
                        text.charAt(i)) + spacing;
            }
            x = alignX(x, advance - spacing, anchor);
            advance = 0;
        }
        for(int i = offset; i < length; i++)
        {
            if(bitmapFontIndex >= 0)
            {
                advance += drawGlyph(text.charAt(i), x + advance, y);
            } else
            {
                char currentChar = text.charAt(i);
                graphics.drawChar(currentChar, x + advance, y, 0);
                advance += graphics.getFont().charWidth(currentChar);
            }
        }
    }
    
    /**
     * Converts the formatter's buffer to a String and draws it through drawString.
     */
    public void drawSource(TextFormatter source, int x, int y, int anchor)
    {
        drawString(source.getBuffer().toString(), x, y, anchor);
    }
    
    public void drawSource(TextFormatter source, int offset, int length, int x, 
            int y, int anchor)
    {
        drawSubstring(source.getBuffer().toString(), offset, length, x, y, anchor);
    }
    
    /**
     * The outline is drawn one pixel smaller because MIDP drawRect covers width+1 by height+1
     * pixels. With that reduction it covers the same width by height area as the fill.
     */
    public void drawRect(int x, int y, int width, int height)
    {
        if((drawMode & 1) != 0)
        {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        if((drawMode & 2) != 0)
        {
            graphics.setColor(foregroundColor);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }
    
    public void fillRect(int x, int y, int width, int height)
    {
        graphics.setColor(foregroundColor);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * The outline shrinks by one pixel for the same reason as in drawRect, so it lines up with the
     * fill.
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, 
            int arcHeight)
    {
        if((drawMode & 1) != 0)
        {
            graphics.setColor(fillColor);
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        if((drawMode & 2) != 0)
        {
            graphics.setColor(foregroundColor);
            graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
        }
    }
    
    /**
     * Here both the fill and the outline use width-1 and height-1. The radii below are measured
     * from half the full width and height.
     */
    public void drawArc(int x, int y, int width, int height, int start, int arcAngle)
    {
        if((drawMode & 1) != 0)
        {
            graphics.setColor(fillColor);
            graphics.fillArc(x, y, width - 1, height - 1, start, arcAngle);
        }
        if((drawMode & 2) != 0)
        {
            graphics.setColor(foregroundColor);
            graphics.drawArc(x, y, width - 1, height - 1, start, arcAngle);
        }
        // Filled and outlined: draw the two radii as well
        if((drawMode & 3) == 3)
        {
            int radiusX = width / 2;
            int radiusY = height / 2;
            int centerX = x + radiusX;
            int centerY = y + radiusY;
            // Converts degrees to radians. Example: box (0, 0, 20, 20) with start 0 and arc 90
            // gives centre (10, 10), start point (20, 9) and end point (10, -1), since each y is
            // moved one pixel up.
            float startAngleRad = start * 0.017453292F;
            float endAngleRad = (start + arcAngle) * 0.017453292F;
            int sx = centerX + (int)((float)Math.cos(startAngleRad) * radiusX);
            int sy = centerY - (int)((float)Math.sin(startAngleRad) * radiusY) - 1;
            int ex = centerX + (int)((float)Math.cos(endAngleRad) * radiusX);
            int ey = centerY - (int)((float)Math.sin(endAngleRad) * radiusY) - 1;
            graphics.drawLine(centerX, centerY, sx, sy);
            graphics.drawLine(centerX, centerY, ex, ey);
        }
    }
    
    /**
     * The outline is three lines because MIDP Graphics offers fillTriangle but no triangle outline
     * call.
     */
    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if((drawMode & 1) != 0)
        {
            graphics.setColor(fillColor);
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
        if((drawMode & 2) != 0)
        {
            graphics.setColor(foregroundColor);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.drawLine(x2, y2, x3, y3);
            graphics.drawLine(x1, y1, x3, y3);
        }
    }
    
    /**
     * Does nothing for an attached canvas, which has no image to read.
     */
    public void getRGB(int rgbData[], int offset, int scanlength, int x, int y, 
            int width, int height)
    {
        if(image == null)
        {
            return;
        } else
        {
            InputHandler.beginProfile();
            image.getRGB(rgbData, offset, scanlength, x, y, width, height);
            InputHandler.endProfile();
        }
    }
    
    public void drawRGB(int rgbData[], int offset, int scanlength, int x, int y, 
            int width, int height, boolean processAlpha)
    {
        graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }
    
    public void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }
    
    public void clipRect(int x, int y, int width, int height)
    {
        graphics.clipRect(x, y, width, height);
    }
    
    public int getClipX()
    {
        return graphics.getClipX();
    }
    
    public int getClipY()
    {
        return graphics.getClipY();
    }
    
    public int getClipWidth()
    {
        return graphics.getClipWidth();
    }
    
    public int getClipHeight()
    {
        return graphics.getClipHeight();
    }
    
    public void setForegroundColor(int foregroundColor)
    {
        this.foregroundColor = foregroundColor;
    }
    
    /**
     * A bitmap font leaves the Graphics font unchanged, and later text calls check bitmapFontIndex
     * to choose glyph drawing. Both indexes are static, so the choice applies to every canvas.
     */
    public void setFont(int fontId)
    {
        currentFontIndex = fontId;
        bitmapFontIndex = fontId - fonts.length;
        if(bitmapFontIndex < 0)
        {
            graphics.setFont(fonts[fontId]);
        }
    }
    
    public void setFillColor(int fillColor)
    {
        this.fillColor = fillColor;
    }
    
    public void setShadowColor(int shadowColor)
    {
        this.shadowColor = shadowColor;
    }
    
    public void setDrawMode(int drawMode)
    {
        this.drawMode = drawMode;
    }
    
    public void setOutlineMask(int outlineMask)
    {
        this.outlineMask = outlineMask;
    }
    
    public void translate(int x, int y)
    {
        graphics.translate(x, y);
    }
    
    public int getTranslateX()
    {
        return graphics.getTranslateX();
    }
    
    public int getTranslateY()
    {
        return graphics.getTranslateY();
    }
    
    /**
     * For a bitmap font, the width is the sum of the char widths plus the spacing between chars,
     * with no spacing after the last one. Example: widths 5 and 6 with spacing 1 give 5+1+6+1-1 =
     * 12. For a bitmap font, length 0 yields minus the spacing.
     */
    public static final int measureChars(int fontId, char source[], int offset, 
            int length)
    {
        if(fontId < fonts.length)
        {
            return fonts[fontId].charsWidth(source, offset, length);
        }
        
        int advance = 0;
        int spacing = getGlyphSpacing(fontId);
        
        for (int i = offset; i < (offset + length); i++)
        {
            advance += charWidth(fontId, source[i]) + spacing;
        }
        return advance - spacing;
    }
    
    /**
     * For a bitmap font, a char found in the table gives the width from its triple. Any other char
     * gets slot 5 of the font's glyph info, the same advance drawGlyph uses when it skips a
     * missing glyph.
     */
    public static final int charWidth(int fontId, char character)
    {
        if(fontId < fonts.length)
        {
            return fonts[fontId].charWidth(character);
        }
        
        int i = (fontId - fonts.length) << 1;
        short glyphs[] = glyphTables[glyphMap[i]];
        
        int index = findGlyphIndex(glyphs, character);
        return index >= 0
            ? glyphs[index + 2]
            : glyphInfo[glyphMap[i] * 8 + 5];
    }
    
    /**
     * Returns 0 for length 0 on both paths; otherwise it computes the same sum as measureChars.
     */
    public static final int measureSubstring(int fontIndex, String text, int offset, 
            int length)
    {
        if (length == 0)
        {
            return 0;
        }
        
        if (fontIndex < fonts.length)
        {
            return fonts[fontIndex].substringWidth(text, offset, length);
        }
        
        int advance = 0;
        int spacing = getGlyphSpacing(fontIndex);
        for (int i = offset; i < (offset + length) ; i++)
        {
            advance += charWidth(fontIndex, text.charAt(i)) + spacing;
        }
        return advance - spacing;
    }
    
    /**
     * System fonts are summed char by char from the font itself. Their spacing is 0, so the final
     * subtraction changes nothing for them.
     */
    public static final int measureStringBuffer(int fontId, StringBuffer source, int offset, 
            int length)
    {
        if(length == 0)
        {
            return 0;
        }
        
        int advance = 0;
        int spacing = getGlyphSpacing(fontId);
        boolean isGlyph = fontId >= fonts.length;
        for(int i = offset; i < (offset + length); i++)
        {
            if(isGlyph)
            {
                advance += charWidth(fontId, source.charAt(i)) + spacing;
            } else
            {
                advance += fonts[fontId].charWidth(source.charAt(i));
            }
        }
        return advance - spacing;
    }
    
    public static final int measureStringBuffer(int fontId, StringBuffer source)
    {
        return measureStringBuffer(fontId, source, 0, source.length());
    }
    
    public static final int stringWidth(int fontId, String source)
    {
        return measureSubstring(fontId, source, 0, source.length());
    }
    
    /**
     * Scans from offset and returns the exclusive end offset of the text that fits in
     * wordwrapWidth, preferring to end at the last break point before the overflowing word. A '\r'
     * or '\n' ends the scan at once. Because advance starts at minus the spacing, the width
     * follows the same spacing rule as measureSubstring. Example with 10-pixel chars, no spacing
     * and width 35 on "ab cd": the space at 2 sets result to 2, 'c' brings advance to 40 and stops
     * the scan, and 2 is returned. Without a space, "abcd" at width 25 returns 2, cutting the word
     * at the first char that overflows.
     */
    public static final int findLineBreak(String line, int offset, int fontId, 
            int wordwrapWidth)
    {
        InputHandler.beginProfile();
        
        if(wordwrapWidth <= 0)
        {
            throw new IllegalArgumentException("Width of region less or equals to 0");
        }
        
        int length = line.length();
        // currentCharSpace means the last char was a break point. foundWord means a non-space char
        // has been seen. lastCharSpace means a break point has followed a word, and from then on
        // result stays at that break.
        boolean currentCharSpace = false;
        boolean foundWord = false;
        boolean lastCharSpace = false;
        int wordStart = offset;
        int result = offset;
        int index = offset;
        
        // When set, a line may break after any character
        boolean breakAnywhere = ResourceManager.isDevBuild();
        boolean afterAt = false;
        int spacing = fontId >= fonts.length ? getGlyphSpacing(fontId) : 0;
        int advance = -spacing;
        while(index != length)
        {
            char charAt = line.charAt(index);
            if(charAt == '\r' ||
               charAt == '\n')
            {
                // A newline right after a break point keeps the earlier result, so trailing spaces
                // are not counted in the line. Otherwise the line ends at the newline.
                if(!currentCharSpace)
                {
                    result = index;
                }
                return result;
            } else
            {
                advance += charWidth(fontId, charAt) + spacing;
                // Every char at or below code 32, control chars included, counts as a space.
                boolean isSpace = (charAt & 0xffff) <= 32;
                if(isSpace || breakAnywhere ||
                        afterAt)
                {
                    if(foundWord)
                    {
                        lastCharSpace = true;
                    }
                    // Once a word has been seen, only the first break point of a run moves result,
                    // so a run of spaces ends the line before its first space.
                    if(!currentCharSpace ||
                       !lastCharSpace)
                    {
                        result = index;
                    }
                    currentCharSpace = true;
                }
                if(!isSpace)
                {
                    if(currentCharSpace)
                    {
                        wordStart = index;
                    }
                    // Before any break point, result follows each char, so an overflowing first
                    // word is cut at the char that overflows.
                    if(!lastCharSpace)
                    {
                        result = index;
                    }
                    // Only non-space chars can trigger the overflow stop, so trailing spaces may
                    // run past the width.
                    if(advance > wordwrapWidth)
                    {
                        if(lastCharSpace)
                        {
                            index = wordStart;
                        }
                        break;
                    }
                    currentCharSpace = false;
                    foundWord = true;
                }
                // A break is also allowed right after '@'
                afterAt = charAt == '@';
                
                index++;
            }
        }
        // Reaching the end inside a word means the whole rest fits. Ending on spaces keeps the
        // break before them.
        if(index == length &&
           !currentCharSpace)
        {
            result = index;
        }
        InputHandler.endProfile();
        return result;
    }
    
    /**
     * A system font adds its leading to the font height. A bitmap font adds slot 4 to the row
     * height in slot 2.
     */
    public static int getFontHeight(int fontId)
    {
        if (fontId < fonts.length)
        {
            return fonts[fontId].getHeight() + fontLeading[fontId];
        }
        
        int i = glyphMap[(fontId - fonts.length) << 1] * GLYPH_INFO_SIZE;
        return glyphInfo[i + 4] + glyphInfo[i + 2];
    }
    
    /**
     * For a bitmap font this is slot 4, the same value getGlyphOffsetY returns.
     */
    public static final int getFontLeading(int fontIndex)
    {
        if (fontIndex < fonts.length)
        {
            return fontLeading[fontIndex];
        }
        
        return glyphInfo[glyphMap[(fontIndex - fonts.length) << 1] * GLYPH_INFO_SIZE + 4];
    }
    
    /**
     * Accepts -1 (the default) and any non-negative id. ANY_PALETTE (-2) and anything below it are
     * rejected, so a draw can never match every cached palette.
     */
    public final void setPalette(int paletteId)
    {
        if(paletteId < -1)
        {
            throw new IllegalArgumentException("paletteId must be bigger or equals to 0 or set to DEF_PALETTE");
        } else
        {
            this.palette = paletteId;
            return;
        }
    }
    
    public final int getPalette()
    {
        return palette;
    }
    
    public static final void setCacheEnabled(boolean flag)
    {
        cacheEnabled = flag;
    }
    
    /**
     * Decodes without touching the cache or cacheBytes (fromCache is false), so the returned image
     * is not tracked by the cache. Returns null when the raw bytes could not be read.
     */
    public static Image loadImage(int imageId, int paletteId) throws Throwable
    {
        Object image = decodeImage(getImageIndex(imageId), imageId, paletteId, false);
        if(image instanceof short[])
        {
            return null;
        } else
        {
            return (Image)image;
        }
    }
    
    /**
     * Zero is ignored here. flushCache() is the form that passes zero, which evictEntries needs
     * before it removes anything.
     */
    public static final void flushCache(int paletteId)
    {
        if(paletteId != 0)
        {
            flushPaletteImages(paletteId);
        }
    }
    
    /**
     * Evicts every cached palette of every image, leaving only the anchors and the LRU sentinels.
     */
    public static final void flushCache()
    {
        flushPaletteImages(0);
    }
    
    private static final void flushPaletteImages(int poolId)
    {
        for(int i = 0; i < imageSlots.length; i++)
        {
            evictEntries(i, ANY_PALETTE, poolId);
        }
    }
    
    /**
     * A sprite id that names a frame maps to the image the frame is cut from; any other sprite id
     * already holds an image index.
     */
    public static int getImageIndex(int imageId)
    {
        short resourceId = spriteIds[imageId];
        return resolveImageIndex(resourceId);
    }
    
    private static int resolveImageIndex(int resourceId)
    {
        int result = resourceId;
        if(resourceId >= frameBase)
        {
            result = frameData[(result - frameBase) * 9 + 0];
        }
        return result;
    }
    
    /**
     * Logs the cached entries from most to least recently used. The walk stops at the tail
     * sentinel, whose image slot is null.
     */
    public static final void dumpCache()
    {
        Object n = lruHead[1];
        int i = 0;
        while (n != null && ((Object[])n)[ENTRY_IMAGE] != null)
        {
            i++;
            Log.log(new StringBuffer().append(i).append(") filename = '")
                .append(ResourcePaths.imagePaths[((Integer)((Object[])n)[ENTRY_IMAGE_INDEX]).intValue()])
                .append("' palette = ").append(((Integer)((Object[])n)[ENTRY_PALETTE]).intValue()).toString());
            n = ((Object[])n)[ENTRY_NEXT];
        }
    }
    
    /**
     * Returns slot 3 of the font's glyph info, or 0 for system fonts so that the shared measuring
     * formulas reduce to plain sums.
     */
    public static final int getGlyphSpacing(int fontIndex)
    {
        if(fontIndex - fonts.length < 0)
        {
            return 0;
        }
        
        int i = glyphMap[(fontIndex - fonts.length) << 1] * 8 + 3;
        return glyphInfo[i];
    }
    
    /**
     * Returns slot 4 of the font's glyph info, the same value getFontLeading returns for a bitmap
     * font.
     */
    public static final int getGlyphOffsetY(int fontId)
    {
        if(fontId - fonts.length < 0)
        {
            return 0;
        }
        
        int i = glyphMap[(fontId - fonts.length) << 1] * 8 + 4;
        return glyphInfo[i];
    }
    
    /**
     * Creates a canvas with no image; attach must give it a Graphics before any drawing.
     */
    ImageCanvas()
    {
    }
    
    /**
     * Lets an image-less canvas draw into a Graphics supplied from outside. It resets the
     * foreground and fill colors to 0, the draw mode to outline only, and the palette to the
     * default, but leaves shadowColor and outlineMask as they were. An image-backed canvas throws
     * IllegalStateException.
     */
    void attach(Graphics graphics2d)
    {
        if(image != null)
        {
            throw new IllegalStateException();
        } else
        {
            graphics = graphics2d;
            foregroundColor = 0;
            fillColor = 0;
            drawMode = 2;
            palette = -1;
            return;
        }
    }
    
    /**
     * Reads the resource set in the fixed order the stream must follow: the cache limit, the
     * sprite table, image records (resource id, palettized flag, width, height), frame records of
     * nine shorts, system fonts (family, face, size, leading, baseline), glyph info with its
     * tables, and finally the glyph map.
     */
    static void load(DataInputStream resSetInputStream) throws IOException
    {
        InputHandler.beginProfile();
        
        // Cache size limit
        maxCacheBytes = resSetInputStream.readInt();
        
        // Sprite to image/frame table
        int count = resSetInputStream.readUnsignedShort();
        spriteIds = new short[count];
        for(int i = 0; i < count; i++)
        {
            spriteIds[i] = resSetInputStream.readShort();
        }
        
        // Images
        count = resSetInputStream.readUnsignedShort();
        imageSlots = new Object[count];
        resourceIds = new int[count];
        imageSizes = new short[count << 1];
        palettized = new boolean[count];
        
        for(int i = 0; i < count; i++)
        {
            // Each image gets an empty anchor entry, and findEntry and attachEntry hang palette
            // variants off its chain slots.
            imageSlots[i] = new Object[ENTRY_SIZE];
            resourceIds[i] = resSetInputStream.readUnsignedShort();
            palettized[i] = resSetInputStream.readBoolean();
            imageSizes[i << 1] = resSetInputStream.readShort();
            imageSizes[i * 2 + 1] = resSetInputStream.readShort();
        }
        // Sprite ids from this value upward denote frames.
        frameBase = count;
        
        // Frames, 9 values each
        count = resSetInputStream.readUnsignedShort();
        frameData = new short[count * 9];
        for(int i = 0; i < count * 9; i++)
        {
            frameData[i] = resSetInputStream.readShort();
        }
        
        // Prepare LRU cache
        lruHead = new Object[ENTRY_SIZE];
        lruTail = new Object[ENTRY_SIZE];
        // An empty list is the two sentinels pointing at each other.
        lruTail[0] = lruHead;
        lruHead[1] = lruTail;
        
        // System fonts
        count = resSetInputStream.readUnsignedShort();
        fonts = new Font[count];
        fontLeading = new short[count];
        fontBaseline = new short[count];
        for(int i = 0; i < count; i++)
        {
            byte family = resSetInputStream.readByte();
            byte face = resSetInputStream.readByte();
            byte size = resSetInputStream.readByte();
            fonts[i] = Font.getFont(family, face, size);
            
            fontLeading[i] = resSetInputStream.readShort();
            fontBaseline[i] = resSetInputStream.readShort();
        }
        
        // Bitmap font info and glyph tables
        count = resSetInputStream.readUnsignedShort();
        glyphTables = new short[count][];
        glyphInfo = new short[count << 3];
        for(int i = 0; i < count; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                glyphInfo[(i << 3) + j] = resSetInputStream.readShort();
            }
            
            int geometryCount = resSetInputStream.readUnsignedShort();
            glyphTables[i] = new short[geometryCount];
            for(int k = 0; k < glyphTables[i].length; k++)
            {
                glyphTables[i][k] = resSetInputStream.readShort();
            }
        }
        
        // Bitmap font maps
        glyphMap = new byte[resSetInputStream.readUnsignedShort()];
        resSetInputStream.readFully(glyphMap);
        
        InputHandler.endProfile();
    }
    
    /**
     * Removes matching entries from both the palette chain and the LRU list and takes their pixels
     * off cacheBytes. A nonzero poolId returns before any change. With ANY_PALETTE it loops until
     * findEntry finds nothing. With a specific palette it removes only the first match, since
     * loadCachedImage adds an entry only on a miss and so a chain holds at most one entry per
     * palette.
     */
    private static final void evictEntries(int imageIndex, int paletteId, 
              int poolId)
    {
        InputHandler.beginProfile();
        
        if(poolId != 0)
        {
            return;
        }
        Object[] currentImage;
        do
        {
            currentImage = findEntry(imageIndex, paletteId);
            if(currentImage == null)
            {
                return;
            }
            detachEntry(currentImage);
            unlinkEntry(currentImage);
            subtractCachedBytes(currentImage);
        } while(currentImage != null && paletteId == ANY_PALETTE);
        InputHandler.endProfile();
    }
    
    /**
     * Returns the decoded Image for an image and palette, decoding it on a miss, or null when
     * decoding fails. A hit is moved to the front of the LRU list. After a new entry is added, the
     * oldest entries are evicted until cacheBytes is back within maxCacheBytes. The new entry is
     * at the front, so it goes last; if it alone exceeds the limit the loop empties the cache, and
     * the image is still returned.
     */
    private static Object loadCachedImage(int imageIndex, int imageId, int paletteId)
    {
        InputHandler.beginProfile();
        
        // Images without a palette share one entry under -1, whatever palette the canvas uses.
        if(!palettized[imageIndex])
        {
            paletteId = -1;
        }
        
        Object image[] = findEntry(imageIndex, paletteId);
        if (image != null && image[ENTRY_IMAGE] != null)
        {
            unlinkEntry(image);
            insertEntry(image);
        }
        else
        {
            Object createdImage = null;
            try
            {
                Framework.checkpoint();
                createdImage = decodeImage(imageIndex, imageId, paletteId, true);
                Framework.checkpoint();
            } catch(OutOfMemoryError e)
            {
                // Free the oldest entries and retry until the image fits or the cache is empty
                boolean cacheEmpty;
                // Each pass frees the least recently used entry and retries the decode. Once the
                // cache is empty, one last decode is tried and then the loop stops whatever the
                // result.
                do
                {
                    image = removeOldest();
                    cacheEmpty = image == null;
                    if(!cacheEmpty)
                    {
                        subtractCachedBytes(image);
                    }
                    try
                    {
                        createdImage = decodeImage(imageIndex, imageId, paletteId, true);
                    } catch(Throwable t)
                    {
                        Log.logChannels(0x40000000, new StringBuffer().append("Can't load image #").append(imageIndex)
                                                    .append(t.toString()).toString());
                    }
                } while(!cacheEmpty && createdImage == null);
                
                if(createdImage == null)
                {
                    Log.logChannels(0x40000000, new StringBuffer().append("Can not created the image '")
                                .append(ResourceManager.getResourceName(resourceIds[imageIndex]))
                                .append("': ").append(e.toString()).toString());
                }
            } catch(Throwable fatalError)
            {
                Log.logChannels(0x40000000, new StringBuffer().append("Can not created the image '")
                            .append(ResourceManager.getResourceName(resourceIds[imageIndex]))
                            .append("': ").append(fatalError.toString()).toString());
            }
            
            if(createdImage != null)
            {
                // The new entry goes into the image's palette chain and to the front of the LRU
                // list. decodeImage has already added its pixels to cacheBytes.
                image = new Object[ENTRY_SIZE];
                image[ENTRY_IMAGE] = createdImage;
                image[ENTRY_PALETTE] = new Integer(paletteId);
                image[ENTRY_IMAGE_INDEX] = new Integer(imageIndex);
                
                // Save loaded image to the cache
                Object entry[] = (Object[])imageSlots[imageIndex];
                attachEntry(entry, image);
                insertEntry(image);
                while(cacheBytes > maxCacheBytes)
                {
                    entry = removeOldest();
                    if(entry == null)
                    {
                        break;
                    }
                    subtractCachedBytes(entry);
                }
            }
        }
        InputHandler.endProfile();
        return image != null ? image[ENTRY_IMAGE] : null;
    }
    
    /**
     * Standard CRC-32 as used for PNG chunks: reflected polynomial 0xedb88320, with the initial
     * value and the final XOR all ones, computed through a 256-entry table. The result fits in the
     * low 32 bits of the long.
     */
    private static long crc32(byte bytes[], int start, int length)
    {
        if(CRC_TABLE == null)
        {
            CRC_TABLE = new long[256];
            for(int i = 0; i < 256; i++)
            {
                long c = i;
                for(int k = 0; k < 8; k++)
                {
                    if((c & 1L) != 0x00L)
                    {
                        c = 0xedb88320L ^ c >> 1;
                    }else
                    {
                        c >>= 1;
                    }
                }
                CRC_TABLE[i] = c;
            }
        }
        long crcValue = 0xffffffffL;
        for(int i = start; i < start + length; i++)
        {
            // The byte is sign-extended in the XOR, but masking the index with 0xff keeps only the
            // low 8 bits, so a negative byte picks the same table entry as its unsigned value.
            crcValue = CRC_TABLE[(int)(crcValue ^ bytes[i]) & 0xff] ^ crcValue >> 8;
        }
        return crcValue ^ 0xffffffffL;
    }
    
    // Returns the offset of the PLTE chunk data, or 0 if not found
    private static int findPaletteOffset(byte src[])
    {
        InputHandler.beginProfile();
        int index = 0;
        int chunkLength = 0;
        int length = src.length;
        // PNG_SIGNATURE is read from its last element down while src is read forward, so the
        // reversed array is compared in file order.
        int i = PNG_SIGNATURE.length;
        try
        {
            while(index < length)
            {
                // Check PNG signature
                if(--i >= 0)
                {
                    if(PNG_SIGNATURE[i] != src[index++])
                    {
                        InputHandler.endProfile();
                        return 0;
                    }
                } else
                {
                    // Find PLTE Chunk
                    if(src[index + 4] == 80 && 
                       src[index + 5] == 76 && 
                       src[index + 6] == 84 && 
                       src[index + 7] == 69)
                    {
                        // index still points at the chunk's length field, so adding 8 skips the
                        // length and type and lands on the data.
                        InputHandler.endProfile();
                        return index + 8;
                    }
                    
                    // Skip chunk
                    chunkLength = (((src[index++] & 0xff) << 8) + (src[index++] & 0xff) << 8);
                    chunkLength = chunkLength + (src[index++] & 0xff) << 8;
                    chunkLength = chunkLength + ((src[index++] & 0xff) + 8);
                    // The four length bytes were consumed by the reads above, and the added 8
                    // covers the type and CRC, so index lands on the next chunk's length.
                    index += chunkLength;
                }
            }
        } catch(ArrayIndexOutOfBoundsException e)
        {
            
        }
        
        // Running off the array without a match, whether at the end or inside a truncated chunk,
        // gives 0. That can never be a real data offset, because the signature fills the first
        // bytes.
        InputHandler.endProfile();
        return 0;
    }
    
    /**
     * Looks up the cache the way loadCachedImage does, but neither reorders the LRU list nor
     * decodes; returns null on a miss.
     */
    private static Object peekCachedImage(int imageIndex, int paletteId)
    {
        if(!palettized[imageIndex])
        {
            paletteId = -1;
        }
        Object imageFromEntry[] = findEntry(imageIndex, paletteId);
        return imageFromEntry != null ? imageFromEntry[ENTRY_IMAGE] : null;
    }
    
    /**
     * Creates the Image, or returns null when raw bytes were needed but could not be read.
     * Excluded, writable and palettized resources are read as bytes and decoded with
     * createImage(byte[]); all others load by resource name. For a palettized image drawn with a
     * real palette, the PLTE chunk data is passed to Framework.game.fillPalette inside the byte
     * array, and the chunk's CRC is then recomputed over the possibly changed data. With fromCache
     * set, the image's pixel count is added to cacheBytes.
     */
    private static Object decodeImage(int imageIndex, int imageId, int paletteId, 
            boolean fromCache) throws Throwable
    {
        InputHandler.beginProfile();
        Log.logChannels(0x40000000, new StringBuffer().append("Graphics2D is loading image #").append(imageIndex)
                            .append(" with filename = '").append(ResourceManager.getResourceName(resourceIds[imageIndex]))
                            .append("'").toString());
        byte pngData[] = null;
        boolean failed;
        int resourceId = resourceIds[imageIndex];
        
        // Such resources are read as raw bytes instead of by name
        boolean readAsBytes = ResourceManager.isExcluded(resourceId) || ResourceManager.isWritableResource(resourceId);
        
        if(readAsBytes || palettized[imageIndex])
        {
            pngData = ResourceManager.readBytes(resourceId);
        }
        failed = pngData == null && (readAsBytes || palettized[imageIndex]);
        Log.logIfFalse(!failed, new StringBuffer().append("Graphics2D::createImage() - Image ")
                                .append(ResourceManager.getResourceName(resourceId))
                               .append(" is null. Check existing resources in .jar file or correct description filename in resources.txt").toString());
        if(failed)
        {
            InputHandler.endProfile();
            return null;
        }        
        
        if(palettized[imageIndex])
        {
            if(!cacheEnabled)
            {
                unloadImage(imageId);
            }
            // The default palette (-1) or an image id of -1 decodes the bytes unchanged.
            if(imageId != -1 && paletteId != -1)
            {
                Log.logChannels(0x40000000, new StringBuffer().append("Palettized picture ID = ").append(imageId)
                                    .append(" paletteID = ").append(paletteId).append(" is creating").toString());

                if(palettized[imageIndex])
                {
                    int paletteOffset = findPaletteOffset(pngData);
                    if(paletteOffset > 0)
                    {
                        // The data length comes from the two low bytes of the big-endian chunk
                        // length, which sits 8 to 5 bytes before the data; the two high bytes are
                        // not read.
                        int paletteLen = (pngData[paletteOffset - 5] & 0xff) + ((pngData[paletteOffset - 6] & 0xff) << 8);
                        Framework.game.fillPalette(pngData, paletteOffset, paletteLen, imageId, paletteId);
                        
                        // Write new CRC at the end of the palette chunk
                        paletteOffset += paletteLen;
                        // The CRC covers the 4 type bytes and the data, so it starts 4 bytes
                        // before the data. It is written big-endian into the 4 bytes after the
                        // data, where PNG keeps a chunk's CRC.
                        int i = (int)(crc32(pngData, paletteOffset - paletteLen - 4, paletteLen + 4) & 0xffffffff);
                        pngData[paletteOffset] = (byte)(i >> 24 & 0xff);
                        paletteOffset++;
                        pngData[paletteOffset] = (byte)(i >> 16 & 0xff);
                        paletteOffset++;
                        pngData[paletteOffset] = (byte)(i >> 8 & 0xff);
                        paletteOffset++;
                        pngData[paletteOffset] = (byte)(i & 0xff);
                    }
                }
            }
        }
        
        Image createdImage = null;
        if(readAsBytes ||
           palettized[imageIndex])
        {
            createdImage = Image.createImage(pngData, 0, pngData.length);
        } else
        {
            createdImage = Image.createImage(ResourceManager.getResourceName(resourceId));
        }
        
        if(createdImage != null && fromCache)
        {
            // Pixel count, the same measure subtractCachedBytes uses, so additions and removals
            // balance.
            cacheBytes += createdImage.getWidth() * createdImage.getHeight();
        }
        InputHandler.endProfile();
        return createdImage;
    }
    
    // Binary search over glyph triples (char, x, width); returns the triple offset or -1
    private static int findGlyphIndex(short glyphs[], char character)
    {
        int i = 0;
        int j = glyphs.length / 3 - 1;
        // i and j count triples, and k is their midpoint times 3, the array position of that
        // triple's char; by precedence i + j >> 1 means (i + j) >> 1. Example for 'C' in A, B, C:
        // j = 2 and k = 3 holds 'B', so i becomes 2 and k becomes 6. The loop then ends with i ==
        // j, glyphs[6] matches, and 6 is returned. An empty table gives k = -3 and returns -1.
        int k = i + j >> 1;
        k *= 3;

        while (i < j && glyphs[k] != character)
        {
            if (glyphs[k] > character)
            {
                j = (k /= 3) - 1;
            } else
            {
                i = (k /= 3) + 1;
            }
            k = i + j >> 1;
            k *= 3;
        }

        // This final check covers a loop that ended with i reaching j without comparing that
        // triple, and a k outside the array.
        return k >= 0 && k < glyphs.length && glyphs[k] == character ? k : -1;
    }

    /**
     * Draws one bitmap-font glyph with (x, y) as its top-left and returns the advance to the next
     * glyph, spacing included. A char without a glyph draws nothing but still advances by slot 5
     * plus spacing, matching charWidth.
     */
    private int drawGlyph(char character, int x, int y)
    {
        int k = bitmapFontIndex << 1;
        short resourceId = glyphInfo[glyphMap[k] * 8 + 0];
        
        int imageIndex = getImageIndex(resourceId);
        Object image = loadCachedImage(imageIndex, resourceId, palette);
        
        short glyphHeight = glyphInfo[glyphMap[k] * 8 + 2];
        // Vertical start of this font's glyphs in the image
        int strideY = glyphHeight * glyphMap[k + 1] * glyphInfo[glyphMap[k] * 8 + 6];
        short glyphs[] = glyphTables[glyphMap[k]];
        
        // spacing between glyphs
        int spacing = getGlyphSpacing(currentFontIndex);
        // Glyph x positions run past the image width onto further rows of glyphHeight. Example: an
        // image width of 100 and gx of 250 give row 2, source x 50 and source y strideY + 2 *
        // glyphHeight.
        short imageWidth = imageSizes[imageIndex << 1];
        int index = findGlyphIndex(glyphs, character);
        if(-1 != index)
        {
            short gw = glyphs[index + 2];
            short gx = glyphs[index + 1];
            int row = gx / imageWidth;
            graphics.drawRegion(((Image)image), row == 0 ? gx : gx % imageWidth, strideY + row * glyphHeight, gw, glyphHeight, 0, x, y, 0);
            return gw + spacing;
        } else
        {
            return glyphInfo[glyphMap[k] * 8 + 5] + spacing;
        }
    }

    /**
     * Aligns the whole segment once with measureSubstring unless LEFT is set, then draws it glyph
     * by glyph. The caller has already turned y into the top.
     */
    private void drawStringSegment(String text, int offset, int len, int x, int y, 
            int anchor)
    {
        int advance = 0;
        int cachedX;
        if((anchor & 4) != 4)
        {
            cachedX = alignX(x, measureSubstring(currentFontIndex, text, offset, len), anchor);
        } else
        {
            cachedX = x;
        }
        len += offset;
        for(int i = offset; i < len; i++)
        {
            advance += drawGlyph(text.charAt(i), cachedX + advance, y);
        }
    }
    
    /**
     * Pairs with restoreClip through the saved fields; a second save before a restore overwrites
     * the first.
     */
    private final void saveClip()
    {
        savedClipX = getClipX();
        savedClipY = getClipY();
        savedClipWidth = getClipWidth();
        savedClipHeight = getClipHeight();
    }

    private final void restoreClip()
    {
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    
    /**
     * RIGHT wins over HCENTER when both are set, and LEFT or no horizontal bit keeps x. Example: a
     * width of 30 at x 100 gives 70 for RIGHT and 85 for HCENTER.
     */
    private static int alignX(int anchorX, int width, int anchor)
    {
        if((anchor & 8) == 8)
        {
            return anchorX - width;
        }
        if((anchor & 1) == 1)
        {
            return anchorX - width / 2;
        }
        return anchorX;
    }

    /**
     * BOTTOM takes precedence. VCENTER and BASELINE both centre on the height, and any other
     * anchor keeps y.
     */
    private static final int alignY(int y, int height, int anchor)
    {
        if((anchor & 32) == 32)
        {
            return y - height;
        }
        if((anchor & 2) != 2 && 
                (anchor & 64) != 64)
        {
            return y;
        }
        return y - height / 2;
    }

    /**
     * Turns an anchored y into the top of the text. BASELINE subtracts the font's baseline
     * distance: fontBaseline for a system font, or glyph info slot 7 for a bitmap font. Any other
     * anchor aligns the full font height, leading included, through alignY.
     */
    private static final int getFontBaseYOf(int y, int anchor, int fontIndex)
    {
        int baseY;
        if((anchor & 64) == 64)
        {
            if(fontIndex < fonts.length)
            {
                baseY = y - fontBaseline[fontIndex];
            } else
            {
                baseY = y - glyphInfo[glyphMap[(fontIndex - fonts.length) << 1] * 8 + 7];
            }
        } else
        {
            baseY = alignY(y, getFontHeight(fontIndex), anchor);
        }
        return baseY;
    }
    
    /**
     * Links an entry right after lruHead, making it the most recently used. The entry must not
     * already be in the list, so callers unlink it first.
     */
    private static final void insertEntry(Object entry[])
    {
        if(entry == null)
        {
            return;
        }
        Object head[] = lruHead;
        Object nextEntry[] = (Object[])head[ENTRY_NEXT];
        entry[ENTRY_NEXT] = nextEntry;
        nextEntry[ENTRY_PREV] = entry;
        head[ENTRY_NEXT] = entry;
        entry[ENTRY_PREV] = head;
    }

    /**
     * Leaves the entry's own links set; callers either reinsert the entry or drop it.
     */
    private static final void unlinkEntry(Object entry[])
    {
        if(entry == null)
        {
            return;
        }
        Object prevEntry[] = (Object[])entry[ENTRY_PREV];
        Object nextEntry[] = (Object[])entry[ENTRY_NEXT];
        prevEntry[ENTRY_NEXT] = nextEntry;
        nextEntry[ENTRY_PREV] = prevEntry;
    }

    /**
     * Puts the entry first in the chain after the anchor; a null next link marks the end of the
     * chain.
     */
    private static final void attachEntry(Object anchor[], Object entry[])
    {
        if(entry == null)
        {
            return;
        }
        Object next[] = (Object[])anchor[ENTRY_CHAIN_NEXT];
        entry[4] = next;
        if(next != null)
        {
            next[5] = entry;
        }
        anchor[4] = entry;
        entry[5] = anchor;
    }

    /**
     * The previous link is never null, because the chain always starts at the image's anchor.
     */
    private static final void detachEntry(Object entry[])
    {
        if(entry == null)
        {
            return;
        }
        Object next[] = (Object[])entry[ENTRY_CHAIN_NEXT];
        Object prev[] = (Object[])entry[ENTRY_CHAIN_PREV];
        if(next != null)
        {
            next[5] = prev;
        }
        prev[4] = next;
    }
    
    /**
     * Unlinks the least recently used entry from both lists and returns it, leaving callers to
     * subtract its pixels. Returns null when only the sentinels remain.
     */
    private static final Object[] removeOldest()
    {
        Object anchor[] = lruTail;
        Object removedEntry = anchor[0];
        // The head sentinel at the tail means the list is empty
        if(removedEntry == null || removedEntry == lruHead)
        {
            return null;
        } else
        {
            anchor = (Object[])removedEntry;
            unlinkEntry(anchor);
            detachEntry(anchor);
            return anchor;
        }
    }

    /**
     * Walks the image's chain from its anchor; an anchor with no next link means no variant is
     * cached. The anchor's palette slot is null, so only real entries can match. Returns the first
     * match, which in chain order is the most recently added.
     */
    private static final Object[] findEntry(int imageIndex, int paletteId)
    {
        Object entry[] = (Object[])imageSlots[imageIndex];
        if(entry[4] != null)
        {
            while(entry != null)
            {
                Object entryPalette = entry[3];
                
                if(entryPalette != null &&
                   (((Integer)entryPalette).intValue() == paletteId ||
                    paletteId == ANY_PALETTE))
                {
                    return entry;
                }
                entry = (Object[])entry[ENTRY_CHAIN_NEXT];
            }
        }
        return null;
    }

    /**
     * Slot 2 always holds an Image here, because loadCachedImage creates entries only for a
     * decoded image.
     */
    private static final void subtractCachedBytes(Object entry[])
    {
        Image image = (Image)entry[2];
        cacheBytes -= image.getWidth() * image.getHeight();
    }
    
    /**
     * Calls cacheImage with the palette of the first cached variant, or with -1 if none is cached.
     * A cached variant is then only moved to the front of the LRU list, while an uncached image is
     * decoded with the default palette. Returns the palette used.
     */
    private static final int refreshImage(int imageId)
    {
        int paletteId = -1;
        
        Object entry[] = findEntry(getImageIndex(imageId), ANY_PALETTE);
        if(entry != null)
        {
            paletteId = ((Integer)entry[3]).intValue();
        }
        cacheImage(imageId, paletteId);

        return paletteId;
    }
    
    /**
     * Resource id of the image behind a sprite or frame id.
     */
    public static int getResourceId(int imageId)
    {
        return resourceIds[getImageIndex(imageId)];
    }
}
