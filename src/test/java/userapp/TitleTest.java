package userapp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import vallevel.Phone;

public class TitleTest
{
	@BeforeClass
	public static void startPhone () throws Exception
	{
		Phone.start ();
	}

	static int page () throws Exception
	{
		return ((Integer) Phone.get (TitleScreen.class, Phone.get (BrewGame.class, null, "titleScreen"), "currentPage")).intValue ();
	}

	@Test
	public void startReachesTheMainMenu () throws Exception
	{
		Phone.wait (2500);
		if (page () != TitleScreen.PAGE_MAIN) // unless another test class started the shared MIDlet first
		{
			assertEquals (TitleScreen.PAGE_SOUND, page ());
			Phone.key (53);
		}
		assertEquals (TitleScreen.PAGE_MAIN, page ());
	}
}
