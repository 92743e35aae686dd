package userapp;

import anim2d.Animation;
import vallevel.ImageCanvas;

final class SplashView
{
	private Animation icon;
	private int offset = 0;
	
	int threshold = 50;

	public void init()
	{
		icon = new Animation(96,92);
		ImageCanvas.cacheImage(93);
		ImageCanvas.cacheImage(100);
	}

	public void draw(ImageCanvas f1, int x)
	{
	    this.icon.draw(f1, 0, offset, -x, 0, 0);
	    
	    offset += 50;
	    
	    // Random flash, shown with a chance of threshold percent
		int randomPick = BrewGame.nextIntBounded(100);
	    if (this.threshold > randomPick) {
			f1.drawFrame(27, BrewGame.nextIntBounded(BrewGame
					.getHeight()), BrewGame.nextIntBounded(100),
					20);
		}
	}
	
	public void drawLabel(ImageCanvas f1, int x)
	{
        f1.drawFrameTransformed(100, -x + 18, 181, 20, 0);
        f1.drawFrameTransformed(100, -x + getWidth() - 18, 181, 24, 2);
    }

	public int getWidth()
	{
		return ImageCanvas.getFrameWidth(93) * 2;
	}
	
	public void setThreshold(int i)
	{
		threshold = i;
	}

	public void release()
	{
	    icon = null;
	    ImageCanvas.unloadImage(100);
	    ImageCanvas.unloadImage(93);
	    ImageCanvas.unloadImage(27);
	}
}
