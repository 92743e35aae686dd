/*
 * Draws a looping ring animation with random flashes, plus two edge frames in front, and loads and
 * frees the images it uses.
 */
package userapp;

import anim2d.Animation;
import vallevel.ImageCanvas;

final class SplashView
{
	private Animation ring;
	private int ringTime = 0;
	
	int flashChance = 50;

	public void init()
	{
		ring = new Animation(96,92);
		ImageCanvas.cacheImage(93);
		ImageCanvas.cacheImage(100);
	}

	public void draw(ImageCanvas g, int x)
	{
	    this.ring.draw(g, 0, ringTime, -x, 0, 0);
	    
	    // Animation time advances a fixed 50 per draw call, so its speed follows the frame rate.
	    ringTime += 50;
	    
	    // Random flash, shown with a chance of flashChance percent
		int randomPick = BrewGame.nextIntBounded(100);
	    if (this.flashChance > randomPick) {
			g.drawFrame(27, BrewGame.nextIntBounded(BrewGame
					.getHeight()), BrewGame.nextIntBounded(100),
					20);
		}
	}
	
	public void drawFront(ImageCanvas g, int x)
	{
        g.drawFrameTransformed(100, -x + 18, 181, 20, 0);
        g.drawFrameTransformed(100, -x + getWidth() - 18, 181, 24, 2);
    }

	public int getWidth()
	{
		return ImageCanvas.getFrameWidth(93) * 2;
	}
	
	public void setFlashChance(int chance)
	{
		flashChance = chance;
	}

	public void release()
	{
	    ring = null;
	    ImageCanvas.unloadImage(100);
	    ImageCanvas.unloadImage(93);
	    ImageCanvas.unloadImage(27);
	}
}
