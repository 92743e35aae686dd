package userapp;

import vallevel.ImageCanvas;
import vallevel.SoundManager;
import vallevel.StringTable;

class HelpScreen extends GameState
{
	private MessageBox stage;
	
	private Boxer panel;
	
	private int step = 0;
	private int messageId = 0;
	private int timer = 0;
	private boolean done = false;
	
	public HelpScreen()
	{ }

	public void start(BattleScreen f1, MessageBox stage, Boxer panel, int messageId, boolean intro)
	{
		super.init(f1);
		
		this.stage = stage;
		this.panel = panel;
		this.step = 0;
		this.messageId = messageId;
		if (intro)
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
		done = true;
		if (text != null && text.length() > 1)
		{
			stage.showTitle(text);
			stage.setMaxTime(0);
			panel.setState(Boxer.STATE_SPEAK);
		}
		else
			advance();
	}

    public void onUpdate(int i)
    {
		if (timer > 0)
			timer -= i;
		else if (!done)
    		showMessage();
    }
    
    public void render(ImageCanvas f1)
    { }

    public void onKeyPressed(int i)
    {
        
    }
	
	public void onKeyReleased(int i)
	{
    	switch (i)
    	{
    		case -5:
    		case 53:
    			advance();
    			break;
    	}
	}

	private void advance()
	{
		step++;
		panel.setState(Boxer.STATE_IDLE1);

		// Missing or empty messages are skipped
		String text = null;
		switch (step)
		{
			case 1:
				text = StringTable.getString(messageId + 1);
				if (text != null && text.length() > 1)
				{
					stage.showText(text);
					stage.setMaxTime(0);
				}
				else
					advance();
				break;

			case 2:
				text = StringTable.getString(messageId + 2);
				if (text != null && text.length() > 1)
				{
					stage.showTitle(text);
					stage.setMaxTime(0);
					panel.setState(Boxer.STATE_SPEAK);
				}
				else
					advance();
				break;

			case 3:
				text = StringTable.getString(messageId + 3);
				if (text != null && text.length() > 1)
				{
					stage.showText(text);
					stage.setMaxTime(0);
				}
				else
					advance();
				break;

			case 4:
				stage.hide();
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
