/*
 * Plays a scripted help message of up to four strings, starting at messageId and taking the next
 * three ids in turn, alternating speech from the speaker boxer with plain text. The first string
 * appears on entry, or after a 2000-unit countdown when delayed. Each key release moves on,
 * strings of length one or less are skipped, and after the fourth step the box hides and the owner
 * is told the scene is finished.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.SoundManager;
import vallevel.StringTable;

class HelpScreen extends GameState
{
	private MessageBox messageBox;
	
	private Boxer speaker;
	
	private int step = 0;
	private int messageId = 0;
	private int timer = 0;
	private boolean done = false;
	
	public HelpScreen()
	{ }

	public void start(BattleScreen screen, MessageBox messageBox, Boxer speaker, int messageId, boolean delayed)
	{
		super.init(screen);
		
		this.messageBox = messageBox;
		this.speaker = speaker;
		this.step = 0;
		this.messageId = messageId;
		if (delayed)
			this.timer = 2000;
		this.done = false;
	}
	
	public void onEnter()
	{
		if (this.timer == 0)
			showMessage();
	}

	public void showMessage()
	{
		SoundManager.playThrottled(0x10, false);
		String text = StringTable.getString(messageId);
		// Set before showing so that onUpdate shows the first string only once, even when it is
		// skipped.
		done = true;
		if (text != null && text.length() > 1)
		{
			messageBox.showSpeech(text);
			messageBox.setMaxTime(0);
			speaker.setState(Boxer.STATE_SPEAK);
		}
		else
			advance();
	}

    public void onUpdate(int delta)
    {
		if (timer > 0)
			timer -= delta;
		else if (!done)
    		showMessage();
    }
    
    public void render(ImageCanvas g)
    { }

    public void onKeyPressed(int keyCode)
    {
        
    }
	
	public void onKeyReleased(int keyCode)
	{
    	switch (keyCode)
    	{
    		case -5:
    		case 53:
    			advance();
    			break;
    	}
	}

	private void advance()
	{
		// Skipping recurses into the next step, so a run of empty strings still ends at step 4.
		step++;
		speaker.setState(Boxer.STATE_IDLE1);

		// Missing or empty messages are skipped
		String text = null;
		switch (step)
		{
			case 1:
				text = StringTable.getString(messageId + 1);
				if (text != null && text.length() > 1)
				{
					messageBox.showText(text);
					messageBox.setMaxTime(0);
				}
				else
					advance();
				break;

			case 2:
				text = StringTable.getString(messageId + 2);
				if (text != null && text.length() > 1)
				{
					messageBox.showSpeech(text);
					messageBox.setMaxTime(0);
					speaker.setState(Boxer.STATE_SPEAK);
				}
				else
					advance();
				break;

			case 3:
				text = StringTable.getString(messageId + 3);
				if (text != null && text.length() > 1)
				{
					messageBox.showText(text);
					messageBox.setMaxTime(0);
				}
				else
					advance();
				break;

			case 4:
				messageBox.hide();
				owner.onSceneFinished();
				break;
		}
	}

	public boolean isDone()
    {
        return false;
    }
	
    public void release()
    {
        owner = null;
    }
}
