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
            		owner.playerActionLeft();
            	else
            	{
            		owner.startMoveLeft();
            		leftHold = 0;
            	}
                break;
            }

            case -4:
            case 54:
            {
            	if (rightHold < 350)
            		owner.playerActionRight();
            	else
            	{
            		owner.startMoveRight();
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
	    		owner.playerGrab();
	    		break;
	
	    	case -2:
	    	case 56:
	    		owner.playerHeavyAttack();
	    		break;
	    		
	    	case -5:
	    	case 53:
	    		owner.playerLightAttack();
	    		break;
	    		
        	case -4:
        	case 54:
            	owner.stopMoveRight();
            	break;
        	case -3:
        	case 52:
	    		owner.stopMoveLeft();
	    		break;
    	}
	}

	public void release()
	{
		owner = null;
	}
}
