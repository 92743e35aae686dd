package userapp;

import vallevel.ImageCanvas;

class MenuScreen extends GameState
{
	private int leftHold = 0;

	private int rightHold = 0;

	public MenuScreen()
	{ }

	public void render(ImageCanvas f1)
    { }

	public void onUpdate(int i)
	{
		leftHold += i;
		rightHold += i;
	}

	public void onKeyPressed(int i)
	{
		int state = i;

        switch (state)
        {
            case -3:
            case 52:
            {
            	if (leftHold < 350)
            		owner.stepOneBack();
            	else
            	{
            		owner.moveOneRight();
            		leftHold = 0;
            	}
                break;
            }

            case -4:
            case 54:
            {
            	if (rightHold < 350)
            		owner.stepOneForward();
            	else
            	{
            		owner.moveOneLeft();
            		rightHold = 0;
            	}
                break;
            }
        }
	}

	public void onKeyReleased(int i)
	{
        switch (i)
        {
        	case -1:
        	case 50:
	    		owner.dashOne();
	    		break;
	
	    	case -2:
	    	case 56:
	    		owner.kickOne();
	    		break;
	    		
	    	case -5:
	    	case 53:
	    		owner.attackOne();
	    		break;
	    		
        	case -4:
        	case 54:
            	owner.releaseRight();
            	break;
        	case -3:
        	case 52:
	    		owner.releaseLeft();
	    		break;
    	}
	}

	public void release()
	{
		owner = null;
	}
}
