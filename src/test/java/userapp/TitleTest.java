/*
 * Drives the game's title menus through the emulated phone and checks each menu's result. Tests
 * press keys through Phone, and most go through choose. They then read the current page, menu and
 * text from private fields by reflection. The helpers chain: title reads BrewGame's static title
 * screen, page reads its currentPage, menu uses that page to index pages, and text joins that
 * menu's wrapped lines. All tests share one running MIDlet, so each test first calls toMain
 * instead of assuming a page. Tests save profile and settings into records 64 and 65, so those
 * bytes are captured before the first test and written back after the last.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import vallevel.ImageCanvas;
import vallevel.Phone;
import vallevel.ResourceManager;
import vallevel.SoundManager;
import vallevel.StringTable;

/** The title's jobs, each from the main menu, with the keys its menus read. */
public class TitleTest
{
	/**
	 * Raw bytes of records 64 and 65 as they were before any test ran; restoreSaves writes them
	 * back.
	 */
	static byte[] profile, settings;

	@BeforeClass
	public static void startPhone () throws Exception
	{
		// Phone.start returns at once when the framework already has an instance, so the MIDlet
		// starts only once per JVM.
		Phone.start ();
		profile = ResourceManager.readBytes (64);
		settings = ResourceManager.readBytes (65);
	}

	// The player's own saves stay as they were before the tests
	@AfterClass
	public static void restoreSaves ()
	{
		ResourceManager.writeResource (64, profile, null);
		ResourceManager.writeResource (65, settings, null);
		// Writing the records alone leaves the static fields holding the test values; reloading
		// both stores makes them match the restored bytes again.
		UpgradeStore.loadState ();
		SettingsStore.load ();
	}

	static Object title () throws Exception
	{
		// The owner is null because titleScreen is a static field of BrewGame.
		return Phone.get (BrewGame.class, null, "titleScreen");
	}

	static int page () throws Exception
	{
		return ((Integer) Phone.get (TitleScreen.class, title (), "currentPage")).intValue ();
	}

	static OptionMenu menu () throws Exception
	{
		// The title and page are read again on every call, so after each key this follows whatever
		// page is now shown.
		return ((OptionMenu[]) Phone.get (TitleScreen.class, title (), "pages"))[page ()];
	}

	static String text () throws Exception
	{
		// Each wrapped line is followed by a newline, so a phrase split by wrapping would not be
		// found by indexOf.
		String[] lines = (String[]) Phone.get (OptionMenu.class, menu (), "wrappedLines");
		StringBuffer text = new StringBuffer ();
		for (int i = 0; i < lines.length; i++)
			text.append (lines[i]).append ('\n');
		return text.toString ();
	}

	// Down to the item, then fire
	static void choose (int item) throws Exception
	{
		// This makes at most 8 presses; if the item is never reached, fire still hits the current
		// selection, so a wrong item shows up in a later assertion rather than as a hang.
		for (int i = 0; i < 8 && menu ().getSelected () != item; i++)
			Phone.key (56);
		Phone.key (53);
	}

	// Back to the main menu, from a fight or any title page
	static void toMain () throws Exception
	{
		// State 1 is left by switching straight to state 0 rather than by keys.
		if (((Integer) Phone.get (BrewGame.class, null, "state")).intValue () == 1)
			BrewGame.changeState (0);
		// This waits up to 200 frames (10 s at 50 ms each) until the state is 0 and the splash
		// page has passed.
		for (int i = 0; i < 200 && (((Integer) Phone.get (BrewGame.class, null, "state")).intValue () != 0 || page () == TitleScreen.PAGE_SPLASH); i++)
			Phone.frames (1);
		// The music prompt takes fire on its default selection before the back keys can work.
		if (page () == TitleScreen.PAGE_SOUND)
			Phone.key (53);
		// The assertion below checks that four presses of -21 were enough to reach the main page
		// from the deepest menu used.
		for (int i = 0; i < 4; i++)
			Phone.key (-21);
		assertEquals (TitleScreen.PAGE_MAIN, page ());
	}

	// The title's part of the MIDlet's start: BrewGame's new TitleScreen, then onInit
	static void restart () throws Exception
	{
		BrewGame game = (BrewGame) Phone.get (vallevel.Framework.class, null, "game");
		// A new TitleScreen starts on the splash page, which the first test asserts.
		Phone.set (BrewGame.class, null, "titleScreen", new TitleScreen (game));
		game.onInit ();
	}

	// What record 64 holds
	static void reload ()
	{
		// Defaults are set before loading, so the values read afterwards come from record 64 and
		// not from what the test left in memory.
		UpgradeStore.resetDefaults ();
		UpgradeStore.loadState ();
	}

	@Test
	public void startShowsTheLoadingScreenTheMusicPromptThenTheMainMenu () throws Exception
	{
		toMain ();
		restart ();
		assertEquals (TitleScreen.PAGE_SPLASH, page ());
		// 2500 ms is 50 frames, enough to pass the splash page.
		Phone.wait (2500);
		assertEquals (TitleScreen.PAGE_SOUND, page ());
		assertFalse (SettingsStore.musicOn);
		choose (1);
		assertEquals (TitleScreen.PAGE_MAIN, page ());
		assertFalse (SettingsStore.musicOn);
		// Item 2 of the main menu, then item 0, opens the options menu.
		choose (2);
		choose (0);
		assertEquals ("Music: off", menu ().getItem (0));
	}

	@Test
	public void optionsAreSavedAndShownAgainAfterARestart () throws Exception
	{
		toMain ();
		choose (2);
		choose (0);
		// The effects setting before choose(1) toggles it.
		boolean effects = SettingsStore.soundOn;
		choose (1);
		// The label for the new state is string 11 when the old state was on, otherwise string 10.
		assertEquals (StringTable.getString (effects ? 11 : 10), menu ().getItem (1));
		Phone.key (-21);
		// The in-memory value is put back, so the check after the restart can only pass if the
		// toggled value was saved.
		SettingsStore.soundOn = effects;
		restart ();
		Phone.wait (2500);
		// Item 1 answers the music prompt shown after the splash.
		choose (1);
		choose (2);
		choose (0);
		assertEquals (!effects, SettingsStore.soundOn);
		assertEquals (StringTable.getString (effects ? 11 : 10), menu ().getItem (1));
	}

	// The host has no audio line: a player that counts its starts stands in for each sound
	@Test
	public void musicMutedWhilePlayingPlaysAgainWhenUnmuted () throws Exception
	{
		final int[] starts = { 0 };
		// Every player method returns 0 for long or int results and null otherwise; only start
		// calls are counted.
		Player player = (Player) Proxy.newProxyInstance (Player.class.getClassLoader (), new Class[] { Player.class }, (proxy, method, args) -> {
			if (method.getName ().equals ("start"))
				starts[0]++;
			return method.getReturnType () == long.class ? (Object) Long.valueOf (0) : method.getReturnType () == int.class ? Integer.valueOf (0) : null;
		});
		// The owner is null because players is SoundManager's static array; each slot gets the
		// counting player.
		Player[] players = (Player[]) Phone.get (SoundManager.class, null, "players");
		Arrays.fill (players, player);
		SoundManager.stopAll ();
		SoundManager.setChannelTwoMuted (false);
		SoundManager.playChannelTwo (21, true);
		SoundManager.setChannelTwoMuted (true);
		SoundManager.setChannelTwoMuted (false);
		// Two starts: one from playChannelTwo and one from unmuting, which restarts the looping
		// track.
		assertEquals (2, starts[0]);
		SoundManager.stopAll ();
		// The slots are emptied and the mute is put back to match the saved music setting.
		Arrays.fill (players, null);
		SoundManager.setChannelTwoMuted (!SettingsStore.musicOn);
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack () throws Exception
	{
		toMain ();
		choose (2);
		// Item 2, then item 1, opens help from the extras menu.
		choose (1);
		assertEquals (TitleScreen.PAGE_HELP, page ());
		assertTrue (text ().indexOf ("Wear down") >= 0);
		Phone.key (-21);
		assertEquals (TitleScreen.PAGE_EXTRAS, page ());
		choose (2);
		// The version comes from the jad file that Phone.start passes to the emulator.
		String version = BrewGame.getAppProperty ("MIDlet-Version");
		assertNotNull (version);
		assertTrue (text ().indexOf ("Version " + version) >= 0);
		Phone.key (53);
		assertEquals (TitleScreen.PAGE_EXTRAS, page ());
	}

	@Test
	public void trainingSpendsPointsOnAnUpgradeAndSavesIt () throws Exception
	{
		toMain ();
		UpgradeStore.trainingLevels[1] = 0;
		UpgradeStore.skillPoints = 4;
		choose (1);
		choose (0);
		assertEquals (TitleScreen.PAGE_TRAINING, page ());
		// Buying level 1 costs 3 of the 4 points here, leaving 1.
		choose (1);
		assertEquals (1, UpgradeStore.trainingLevels[1]);
		assertEquals (1, UpgradeStore.skillPoints);
		// Another fire on the same item leaves the level at 1.
		Phone.key (53);
		assertEquals (1, UpgradeStore.trainingLevels[1]);
		// The level and points are read back from record 64, which shows the purchase was saved.
		reload ();
		assertEquals (1, UpgradeStore.trainingLevels[1]);
		assertEquals (1, UpgradeStore.skillPoints);
	}

	@Test
	public void moveBooksUnlockThrowsAndSpecialsForTheirCost () throws Exception
	{
		toMain ();
		UpgradeStore.throwLevels[0] = 2;
		UpgradeStore.specialLevels[2] = 2;
		// 60 points is exactly what the two purchases below cost, as skillPoints ends at 0.
		UpgradeStore.skillPoints = 60;
		choose (1);
		choose (1);
		assertEquals (TitleScreen.PAGE_THROWS, page ());
		choose (0);
		assertEquals (3, UpgradeStore.throwLevels[0]);
		// The throw list shows the new third entry, named from throw 0 at index 2.
		assertTrue (text ().indexOf ("3. " + StringTable.getString (SettingsStore2.getThrowNameId (0, 2))) >= 0);
		Phone.key (-21);
		choose (2);
		choose (2);
		assertEquals (3, UpgradeStore.specialLevels[2]);
		assertEquals (0, UpgradeStore.skillPoints);
		reload ();
		assertEquals (3, UpgradeStore.throwLevels[0]);
		assertEquals (3, UpgradeStore.specialLevels[2]);
	}

	// The fighter's image in palette 2, as the fight loads it
	static int playerColour () throws Throwable
	{
		int[] rgb = new int[1];
		// One pixel at the image's origin is read, enough to see a change of hue.
		ImageCanvas.loadImage (101, 2).getRGB (rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	// The player's boots (the legs, sprite 172, in palette 2) as a fight from the main menu draws them
	static int bootsInAFight () throws Exception
	{
		toMain ();
		// Item 0 of the main menu starts a fight; the loop waits up to 100 frames for
		// FightTest.mode to report 1.
		choose (0);
		for (int i = 0; i < 100 && FightTest.mode () != 1; i++)
			Phone.frames (1);
		ImageCanvas canvas = new ImageCanvas (1, 1);
		canvas.setPalette (2);
		// Sprite 172 is drawn with palette 2 into a 1 by 1 canvas, so its origin pixel is the only
		// one read.
		canvas.drawFrame (172, 0, 0, 20);
		int[] rgb = new int[1];
		((Image) Phone.get (ImageCanvas.class, canvas, "image")).getRGB (rgb, 0, 1, 0, 0, 1, 1);
		// The fight is left so the next helper call starts from the main menu.
		toMain ();
		return rgb[0];
	}

	@Test
	public void customizeEditsTheNameAndTheHuesOfThePlayer () throws Throwable
	{
		toMain ();
		UpgradeStore.profileName = "Ab";
		UpgradeStore.bodyHue = 3;
		choose (1);
		choose (3);
		// Item 1, then item 3, then item 0 opens the name editor.
		choose (0);
		assertEquals (TitleScreen.PAGE_NAME, page ());
		// One move down and then fire appends an 'a', so "Ab" becomes "Aba".
		Phone.key (56);
		Phone.key (53);
		assertEquals ("Aba", UpgradeStore.profileName);
		int colour = playerColour ();
		choose (1);
		// Key 54 raises the body hue from 3 to 4.
		Phone.key (54);
		assertEquals (4, UpgradeStore.bodyHue);
		assertTrue (colour != playerColour ());
		Phone.key (-21);
		reload ();
		assertEquals ("Aba", UpgradeStore.profileName);
		assertEquals (4, UpgradeStore.bodyHue);
		// The boots pixel is taken before editing customize item 3, then compared after it.
		int boots = bootsInAFight ();
		choose (1);
		choose (3);
		choose (3);
		Phone.key (54);
		Phone.key (-21);
		assertTrue (boots != bootsInAFight ());
	}

	@Test
	public void moreGamesOpensAGamesLinkThenGoesBackToTheTitle () throws Exception
	{
		final Vector<String> messages = new Vector<String> ();
		// Every message text is collected, because the link request is shown as an emulator
		// message on another thread.
		Message.addListener ((type, title, text, error) -> messages.addElement (text));
		toMain ();
		choose (2);
		choose (3);
		assertNotNull (Phone.get (BrewGame.class, null, "promoScreen"));
		Phone.wait (2500);
		Phone.key (56);
		Phone.key (53);
		Phone.wait (2500);
		Phone.key (53);
		// This waits up to 40 × 50 ms = 2 s for that message.
		for (int i = 0; i < 40 && messages.isEmpty (); i++)
			Thread.sleep (50);
		// The second promoted game's link, from the jad properties, must appear in a message.
		assertTrue (messages.toString ().indexOf (BrewGame.getAppProperty ("Promote-Game-URL-2")) >= 0);
		Phone.key (-22);
		Phone.wait (2500);
		Phone.key (-22);
		// Two presses of -22 close the promotion screen and return to the extras menu.
		assertNull (Phone.get (BrewGame.class, null, "promoScreen"));
		assertEquals (TitleScreen.PAGE_EXTRAS, page ());
	}

	// The next frame would end the MIDlet that all tests share: only the request is checked
	@Test
	public void exitAsksTheMidletToEnd () throws Exception
	{
		toMain ();
		// The selection is moved by hand, because choose would fire through Phone.key.
		for (int i = 0; i < 8 && menu ().getSelected () != 3; i++)
			Phone.key (56);
		((BrewGame) Phone.get (vallevel.Framework.class, null, "game")).onKeyReleased (53);
		assertEquals (Boolean.TRUE, Phone.get (BrewGame.class, null, "pendingExit"));
		// The flag is cleared so the next frame does not end the shared MIDlet.
		Phone.set (BrewGame.class, null, "pendingExit", Boolean.FALSE);
	}
}
