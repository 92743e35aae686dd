/*
 * Maps keys to the owner's player actions. Releases trigger grab, heavy and light attacks or stop
 * movement. Presses start moving left or right, or act instead when tapped again soon after.
 */
package userapp;

import vallevel.ImageCanvas;

class MenuScreen extends GameState
{
	private int sinceLeftTap = 0;

	private int sinceRightTap = 0;

	public MenuScreen()
	{ }

	public void render(ImageCanvas g)
    { }

	public void onUpdate(int delta)
	{
		sinceLeftTap += delta;
		sinceRightTap += delta;
	}

	public void onKeyPressed(int keyCode)
	{
        switch (keyCode)
        {
            case -3:
            case 52:
            {
            	// A press within 350 time units of the last move start acts instead. The timer
            	// resets only when a move starts, so a third quick tap also acts.
            	if (sinceLeftTap < 350)
            		owner.playerActionLeft();
            	else
            	{
            		owner.startMoveLeft();
            		sinceLeftTap = 0;
            	}
                break;
            }

            case -4:
            case 54:
            {
            	if (sinceRightTap < 350)
            		owner.playerActionRight();
            	else
            	{
            		owner.startMoveRight();
            		sinceRightTap = 0;
            	}
                break;
            }
        }
	}

	public void onKeyReleased(int keyCode)
	{
        switch (keyCode)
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
