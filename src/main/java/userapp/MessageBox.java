/*
 * Shows a timed message panel in one of three styles: plain text, a speech panel, or text beside a
 * key icon in a one- or multi-line layout. Each show method sets mode, timer and style flags
 * before splitting the text, because the wrap width depends on those flags. update advances
 * frameTimer, switches from the opening animation to the open state when it ends, and hides the
 * panel after maxTime. draw lays out frames and lines for the current state. A negative frameTimer
 * means hidden, and then draw and update do nothing.
 */
package userapp;

final class MessageBox
{
   // Fields
   private anim2d.Animation background;
   /**
    * Only load(true) creates this animation. showMessage panels draw it, so they need that form of
    * load.
    */
   private anim2d.Animation keyIcons;
   private int keyIcon = 0;
   /**
    * -1 while hidden; otherwise the milliseconds since the current mode began, also used as the
    * animation time.
    */
   private int frameTimer = -1;
   /**
    * Also passed to background.draw as the animation index, so the opening and open states play
    * different animations.
    */
   private int displayMode = 0;
   private String[] lines = null;

   private static final int DEFAULT_MAX_TIME = 5000;
   /**
    * 0 disables auto-hide. Every show method restores the 5000 ms default, so setMaxTime must be
    * called after the show call.
    */
   private int maxTime = DEFAULT_MAX_TIME;

   public static final int MODE_OPENING = 0;
   public static final int MODE_OPEN = 1;
   public static final int STYLE_ONE_LINE = 2;
   public static final int STYLE_KEY_ICON = 4;

   /**
    * Bit 0 marks the speech layout set by showSpeech; STYLE_KEY_ICON and STYLE_ONE_LINE come from
    * showMessage.
    */
   private int styleFlags = 0;

   // Methods
   public void load(boolean withKeyIcons)
   {
      background = new anim2d.Animation(124, 271);
      if (withKeyIcons)
         keyIcons = new anim2d.Animation(131, 281);
      vallevel.ImageCanvas.cacheImage(277);
      vallevel.ImageCanvas.cacheImage(279);
      vallevel.ImageCanvas.cacheImage(280);
   }

   public void release()
   {
      // After release, load must run again before a panel other than the speech style is drawn.
      background = null;
      keyIcons = null;
      vallevel.ImageCanvas.unloadImage(271);
      vallevel.ImageCanvas.unloadImage(281);
      vallevel.ImageCanvas.unloadImage(282);
      vallevel.ImageCanvas.unloadImage(283);
      vallevel.ImageCanvas.unloadImage(284);
      vallevel.ImageCanvas.unloadImage(277);
      vallevel.ImageCanvas.unloadImage(279);
      vallevel.ImageCanvas.unloadImage(280);
      lines = null;
   }

   public void draw(vallevel.ImageCanvas canvas)
   {
      if (frameTimer < 0) return;

      int fontHeight = vallevel.ImageCanvas.getFontHeight(1);
      int textX = 0;
      int textY = 0;

      // The speech layout draws frame 277 at (50, 110) and starts text at (60, 120). Each line
      // past two raises frame 280 and the text by one font height, so four lines with font height
      // 12 start the text at y 96.
      if ((styleFlags & 0x1) != 0)
      {
         textX = 60;
         textY = 120;
         canvas.drawFrame(277, 50, 110, 20);
         if (lines != null && lines.length > 2)
         {
            canvas.drawFrame(280, 50, 110 - fontHeight * (lines.length - 2), 20);
            textY -= fontHeight * (lines.length - 2);
         }
      }
      else
      {
         // The other styles draw the background animation at BrewGame's base y, with frameTimer as
         // the animation time.
         background.draw(canvas, displayMode, frameTimer, 0, BrewGame.getMessageBaseY(), 0);
         if (displayMode == MODE_OPEN)
         {
            canvas.drawFrame(279, 40, BrewGame.getMessageBaseY() - 2, 36);
            // Each line beyond two moves the extra frame up by one font height. Past four lines, a
            // second frame 280 is placed at the two-extra-line height.
            if (lines != null && lines.length > 2)
            {
               int drawY = BrewGame.getMessageBaseY() - 2 - fontHeight * (lines.length - 2)
                  - vallevel.ImageCanvas.getFrameHeight(279);
               if (lines.length > 4)
               {
                  canvas.drawFrame(280, 70,
                     BrewGame.getMessageBaseY() - 2 - fontHeight * 2
                     - vallevel.ImageCanvas.getFrameHeight(279), 20);
               }
               canvas.drawFrame(280, 70, drawY, 20);
            }
         }

         if (displayMode == MODE_OPEN && lines != null)
         {
            // The key icon sits at x 84 and the text starts 43 pixels to its right. The multi-line
            // form resets the text y to base minus 30 before the common lift below.
            if ((styleFlags & STYLE_KEY_ICON) != 0)
            {
               textX = 84;
               textY = BrewGame.getMessageBaseY() - 20;
               if (lines != null && lines.length > 2)
               {
                  textY -= (lines.length - 2) * fontHeight;
               }
               keyIcons.draw(canvas, keyIcon, frameTimer, textX, textY, 0);
               textX += 43;
               if ((styleFlags & STYLE_ONE_LINE) == 0)
               {
                  textY = BrewGame.getMessageBaseY() - 30;
               }
            }
            else
            {
               textY = BrewGame.getMessageBaseY() - 30;
               textX = 84;
            }
            if (lines.length > 2)
            {
               textY -= (lines.length - 2) * fontHeight;
            }
         }
         else
         {
            // While opening, no text is drawn, because the drawing below requires MODE_OPEN.
            textY = BrewGame.getMessageBaseY();
         }
      }

      if (displayMode == MODE_OPEN && lines != null)
      {
         // Multi-line styles draw every line in white font 1, one font height apart; the one-line
         // style draws only lines[0], in font 2.
         if ((styleFlags & STYLE_ONE_LINE) == 0)
         {
            int lineCount = lines.length;
            canvas.setFont(1);
            canvas.setForegroundColor(0xFFFFFF);
            for (int i = 0; i < lineCount; i++)
            {
               canvas.drawString(lines[i], textX, textY, 20);
               textY += fontHeight;
            }
         }
         else
         {
            canvas.setFont(2);
            canvas.drawString(lines[0], textX, textY, 6);
         }
      }
   }

   public void update(int deltaMs)
   {
      if (frameTimer < 0) return;

      frameTimer += deltaMs;
      if (displayMode == MODE_OPENING)
      {
         // When the opening animation ends, the panel opens and the timer restarts, so maxTime is
         // counted from fully open.
         if (frameTimer >= background.getAnimationLength(displayMode))
         {
            displayMode = MODE_OPEN;
            frameTimer = 0;
         }
      }
      else if (displayMode == MODE_OPEN && frameTimer > maxTime && maxTime != 0)
      {
         // With the default 5000, the panel hides on the first update after it has been open more
         // than 5000 ms.
         hide();
      }
   }

   public void showText(String text)
   {
      displayMode = MODE_OPENING;
      frameTimer = 0;
      maxTime = DEFAULT_MAX_TIME;
      styleFlags = 0;
      // The text is split after styleFlags is set, because getBoxWidth reads those flags.
      lines = StringUtils.splitText(text, getBoxWidth(), 1);
   }

   public void showSpeech(String text)
   {
      // The speech style skips the opening animation and starts open.
      displayMode = MODE_OPEN;
      frameTimer = 0;
      maxTime = DEFAULT_MAX_TIME;
      styleFlags = 1;
      lines = StringUtils.splitText(text, getBoxWidth(), 1);
   }

   public void showMessage(String text, int icon, boolean multiLine)
   {
      displayMode = MODE_OPENING;
      frameTimer = 0;
      maxTime = DEFAULT_MAX_TIME;
      styleFlags = STYLE_KEY_ICON;
      if (!multiLine)
      {
         // Without multiLine, the one-line layout is used and draw shows only the first wrapped
         // line.
         styleFlags |= STYLE_ONE_LINE;
      }
      keyIcon = icon;
      lines = StringUtils.splitText(text, getBoxWidth(), 1);
   }

   public void hide()
   {
      // Setting -1 stops draw and update and makes isVisible return false until the next show
      // call.
      frameTimer = -1;
      lines = null;
   }

   public void setMaxTime(int ms)
   {
      maxTime = ms;
   }

   private int getBoxWidth()
   {
      // Key-icon styles wrap at 95 because their text starts 43 pixels right of the icon; speech
      // and plain text wrap at 138.
      if ((styleFlags & 0x1) != 0)
         return 138;
      else if ((styleFlags & STYLE_KEY_ICON) != 0)
         return 95;
      else
         return 138;
   }

   public boolean isVisible()
   {
      return frameTimer >= 0;
   }
}
