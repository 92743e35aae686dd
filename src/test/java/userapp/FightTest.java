/*
 * JUnit tests that play whole fights through the Phone harness: key taps, presses, frames and
 * waits drive the game, and Phone.get and Phone.set reach its fields by name. Each test begins
 * with fight(level), which returns to the title, picks Fight at that career level, waits for the
 * fight state and caches the battle screen, both fighters and the opponent's AI. The helpers then
 * bring the fight to a known phase. The assertions compare health and stamina, which start at
 * 4096, with the percentages of the moves table. Game state is static and carries over between
 * tests, so each test passes through fight first.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import vallevel.Framework;
import vallevel.Phone;
import vallevel.StringTable;

/**
 * The fight's jobs (JOBS.md 9 to 17) from the title's Fight entry, with the keys the fight
 * reads: 4/6 (52/54) walk, rush and block, 5 (53) punch, 8 (56) kick, 2 (50) grab, the soft
 * keys -21 (power-up) and -22 (pause menu) and key code 0; then the rules they rest on.
 */
public class FightTest
{
	private BattleScreen battle;
	private Boxer player;
	private Boxer rival;
	private CreatureBrain brain;

	static Object field (Object owner, String name) throws Exception
	{
		return Phone.get (owner.getClass (), owner, name);
	}

	/**
	 * Unboxes the named field, which must hold an Integer.
	 */
	static int number (Object owner, String name) throws Exception
	{
		return ((Integer) field (owner, name)).intValue ();
	}

	/**
	 * The game's state: 1 while a fight runs, 0 once it is back at the title.
	 */
	static int mode () throws Exception
	{
		return ((Integer) Phone.get (BrewGame.class, null, "state")).intValue ();
	}

	static TitleScreen title () throws Exception
	{
		return (TitleScreen) Phone.get (BrewGame.class, null, "titleScreen");
	}

	/** Back to the title's main menu from wherever the last test left the game, then Fight against the opponent. */
	void fight (int opponent) throws Exception
	{
		Phone.start ();
		backToTheTitle ();
		// A pending sound prompt is answered with 5 before the main menu is entered directly.
		if (number (title (), "currentPage") == TitleScreen.PAGE_SOUND)
			Phone.key (53);
		title ().enter (TitleScreen.PAGE_MAIN);
		((OptionMenu[]) field (title (), "pages"))[TitleScreen.PAGE_MAIN].setSelected (0);
		// Set before the key, because startFight reads the level when Fight is selected.
		UpgradeStore.baseLevel = opponent;
		Phone.key (53);
		enterFight ();
	}

	/** The other game tests find the title's main menu, as a player leaves a fight. */
	@AfterClass
	public static void backToTheTitle () throws Exception
	{
		// Ends a running fight through battle action 2; the 3000 ms wait lets the game settle on
		// the title.
		if (mode () == 1)
			((BattleScreen) Phone.get (BrewGame.class, null, "battleScreen")).performAction (2);
		Phone.wait (3000);
	}

	/** Through the loading transition into the fight, with the game's generator at a known seed. */
	void enterFight () throws Exception
	{
		// Up to 100 frames for the loading transition; the assertion fails if the fight is not
		// reached by then.
		for (int i = 0; i < 100 && mode () != 1; i++)
			Phone.frames (1);
		assertEquals (1, mode ());
		battle = (BattleScreen) Phone.get (BrewGame.class, null, "battleScreen");
		player = battle.getPlayer ();
		rival = battle.getOpponent ();
		brain = (CreatureBrain) field (battle, "opponentAi");
		// Seeded after the fighters are cached, so every test's random draws start from the same
		// point.
		BrewGame.seedRandom (7);
	}

	int phase () throws Exception
	{
		// Phases used here: 8 shows message lines, 0 is the free fight, 1 and 3 lead into the
		// grab, 4 is the clinch, 6 follows a kept balance, and 7 is the ropes aim.
		return number (battle, "stateIndex");
	}

	MenuController menu () throws Exception
	{
		return (MenuController) field (battle, "menu");
	}

	int page () throws Exception
	{
		return number (menu (), "currentPage");
	}

	String message () throws Exception
	{
		String[] lines = (String[]) field (battle.getMessageBox (), "lines");
		// Null when the box has no lines.
		return lines == null ? null : String.join (" ", lines);
	}

	/** The opponent's intro lines, 5 a line, into the free fight. */
	void skipIntro () throws Exception
	{
		for (int i = 0; i < 6 && phase () == 8; i++)
			Phone.key (53);
		assertEquals (0, phase ());
	}

	/** The free fight with the opponent standing still near the player, not healing. */
	void quietRival () throws Exception
	{
		skipIntro ();
		brain.actor = null;
		rival.regenRate = 0;
		rival.posX = player.posX + 3000;
		Phone.wait (400);
	}

	/** The rival is down for good: 5 pins him, held for three seconds. */
	void pinRival () throws Exception
	{
		rival.stamina = 0;
		rival.knockDown ();
		rival.posX = player.posX + 3000;
		// 5 next to a downed rival starts the pin, player state 16; 3100 ms is just past the
		// three-second hold.
		Phone.key (53);
		assertEquals (16, player.getState ());
		Phone.wait (3100);
	}

	/** Walk back into the ropes, holding 4 a little longer than the bounce. */
	IntroScene ropes () throws Exception
	{
		Phone.press (52);
		for (int i = 0; i < 100 && phase () != 7; i++)
			Phone.frames (1);
		// Holds 4 for three frames past reaching phase 7, then releases it; the aim scene is
		// states[7].
		Phone.frames (3);
		Phone.release (52);
		assertEquals (7, phase ());
		return (IntroScene) ((GameState[]) field (battle, "states"))[7];
	}

	/** A key on the fight's menu, once its keys are unlocked. */
	void menuKey (int key) throws Exception
	{
		Phone.wait (150);
		Phone.key (key);
	}

	@Test
	public void fightShowsTheIntroLinesThenTheAiFights () throws Exception
	{
		fight (1);
		assertEquals (110, GameSave.opponentId);
		assertEquals (StringTable.getString (235), message ());
		assertEquals (StringTable.getString (84), GameSave.opponentName);
		HelpScreen help = (HelpScreen) ((GameState[]) field (battle, "states"))[8];
		help.start (battle, battle.getMessageBox (), player, 229, false);
		help.onEnter ();
		Phone.wait (1000);
		assertEquals ("empty lines are skipped once", StringTable.getString (231), message ());
		skipIntro ();
		int start = player.posX;
		Phone.press (54);
		Phone.wait (500);
		Phone.release (54);
		assertTrue (player.posX > start);
		// Painting a full 240 by 320 frame must not throw.
		battle.paint (new vallevel.ImageCanvas (240, 320));
		int before = player.health;
		for (int i = 0; i < 400 && player.health >= before; i++)
			Phone.frames (1);
		assertTrue ("the opponent attacks", player.health < before);
	}

	@Test
	public void grabLeadsThroughTheClinchToTheSpecial () throws Exception
	{
		fight (1);
		quietRival ();
		rival.stamina = 1000;
		Phone.key (50);
		Phone.wait (500);
		assertEquals (1, phase ());
		// After 500 ms of the grab the rival stands exactly 3368 ahead.
		assertEquals (3368, rival.posX - player.posX);
		// While phase 1 lasts, 5 is pressed whenever the player reaches state 21.
		for (int i = 0; i < 200 && phase () == 1; i++)
			if (player.getState () == 21)
				Phone.key (53);
			else
				Phone.frames (1);
		assertEquals (3, phase ());
		Phone.key (50);
		Phone.wait (600);
		assertEquals (4, phase ());
		ClinchMinigame clinch = (ClinchMinigame) ((GameState[]) field (battle, "states"))[4];
		// The clinch's edge scales 1200 by center/4096; with center 2048 the edge is 600, so 4 is
		// pressed above 400 while swaying up and 6 below 200 while swaying down.
		int edge = 1200 * number (clinch, "center") / 4096;
		for (int i = 0; i < 200 && phase () == 4; i++)
		{
			int balance = number (clinch, "balance");
			int sway = number (clinch, "swayDirection");
			if (balance > edge * 2 / 3 && sway > 0)
				Phone.key (52);
			else if (balance < edge / 3 && sway < 0)
				Phone.key (54);
			else
				Phone.frames (1);
		}
		assertEquals ("kept the balance", 6, phase ());
		Phone.wait (500);
		Phone.key (53);
		Phone.wait (1400);
		assertEquals (0, phase ());
		assertTrue (player.lastMove >= SettingsStore2.getSpecialSlot (0, 0) && player.lastMove <= SettingsStore2.getSpecialSlot (2, 3));
		// Damage is the move's percentage of 4096, truncated: 10 percent gives 4096 - 409 = 3687.
		assertEquals (4096 - SettingsStore2.slots[player.lastMove].healthDamage * 4096 / 100, rival.health);
	}

	@Test
	public void ropesAimAndLaunchTheFlyingAttack () throws Exception
	{
		fight (1);
		quietRival ();
		IntroScene aim = ropes ();
		// The aim's scrollX is followed until it is within 1000 of the rival, placed at 10000.
		rival.posX = 10000;
		for (int i = 0; i < 100 && Math.abs (number (aim, "scrollX") - rival.posX) > 1000; i++)
			Phone.frames (1);
		Phone.key (53);
		assertEquals (36, player.getState ());
		Phone.wait (700);
		assertEquals (4096 - SettingsStore2.slots[27].healthDamage * 4096 / 100, rival.health);
		assertEquals (33, rival.getState ());
		Phone.wait (1000);
		assertEquals (0, phase ());
		ropes ();
		// 8 while aiming cancels back to the free fight and a standing player.
		Phone.key (56);
		assertEquals ("down cancels", 0, phase ());
		assertEquals (0, player.getState ());
	}

	@Test
	public void threeSpecialsChargeThePowerUp () throws Exception
	{
		fight (1);
		quietRival ();
		// Each of the three specials leaves powerUps at 0 until the third one charges it.
		for (int move = 0; move < 3; move++)
		{
			assertEquals (0, player.powerUps);
			battle.performPlayerMove (true, move, 0);
			Phone.wait (300);
		}
		assertEquals (1, player.powerUps);
		player.setState (0);
		rival.setState (0);
		rival.posX = player.posX + 3000;
		player.health = 1000;
		// In a fight, -21 spends the power-up, restoring full health and halving the next hit.
		Phone.key (-21);
		assertEquals (0, player.powerUps);
		assertEquals (4096, player.health);
		battle.opponentLightAttack ();
		for (int i = 0; i < 40 && player.health == 4096; i++)
			Phone.frames (1);
		assertEquals ("protection halves the damage", 4096 - SettingsStore2.slots[0].healthDamage * 4096 / 100 / 2, player.health);
	}

	@Test
	public void pinWinsAwardsPointsAndTheNextOpponent () throws Exception
	{
		fight (1);
		quietRival ();
		int points = UpgradeStore.skillPoints;
		pinRival ();
		assertTrue (menu ().isPending ());
		assertEquals (6, page ());
		// The time bonus is PACE_SLOW minus the whole seconds of roundTime at the end.
		int timeBonus = BattleScreen.PACE_SLOW - number (battle, "roundTime") / 1000;
		assertEquals (points + BattleScreen.BONUS_BASE + timeBonus + BattleScreen.BONUS_BIG, UpgradeStore.skillPoints);
		assertEquals (2, UpgradeStore.baseLevel);
		Phone.pause ();
		Phone.resume ();
		Thread.sleep (5);
		// The first 5 after a pause by the host answers the pause, so the results must still be
		// pending.
		menuKey (53);
		assertTrue ("the results stay after a pause by the host", menu ().isPending ());
		Phone.wait (1000);
		Phone.key (53);
		for (int i = 0; i < 100 && mode () != 0; i++)
			Phone.frames (1);
		// Zeroing and reloading proves the win was written to the save.
		UpgradeStore.baseLevel = 0;
		UpgradeStore.loadState ();
		assertEquals ("saved", 2, UpgradeStore.baseLevel);
		Phone.wait (2500);
		Phone.key (53);
		enterFight ();
		assertEquals (111, GameSave.opponentId);
		assertEquals (StringTable.getString (239), message ());
	}

	@Test
	public void pauseMenuContinuesSetsTheMusicAndQuits () throws Exception
	{
		fight (1);
		skipIntro ();
		Phone.key (-22);
		assertTrue (menu ().isPending ());
		menuKey (53);
		assertFalse ("continue", menu ().isPending ());
		// Key code 0 leaves the pause menu on page 0; in what follows, 8 and 2 move down and up
		// the list and 5 picks.
		Phone.key (0);
		assertEquals (0, page ());
		menuKey (56);
		menuKey (53);
		assertEquals ("options", 1, page ());
		boolean music = SettingsStore.musicOn;
		menuKey (53);
		assertEquals (!music, SettingsStore.musicOn);
		menuKey (0);
		menuKey (56);
		menuKey (53);
		assertEquals ("help", 2, page ());
		menuKey (53);
		menuKey (56);
		menuKey (53);
		assertEquals ("quit?", 3, page ());
		menuKey (53);
		assertEquals ("no", 0, page ());
		menuKey (53);
		menuKey (50);
		menuKey (53);
		for (int i = 0; i < 100 && mode () != 0; i++)
			Phone.frames (1);
		assertEquals (TitleScreen.PAGE_MAIN, number (title (), "currentPage"));
	}

	@Test
	public void pauseByTheHostWaitsForFive () throws Exception
	{
		fight (1);
		skipIntro ();
		Phone.pause ();
		Phone.resume ();
		int time = number (battle, "roundTime");
		Phone.wait (1000);
		// After a pause by the host, roundTime is frozen until 5 opens the pause menu and a second
		// 5 continues.
		assertEquals (time, number (battle, "roundTime"));
		Thread.sleep (5);
		Phone.key (53);
		assertTrue (menu ().isPending ());
		assertEquals (0, page ());
		menuKey (53);
		Phone.wait (200);
		assertTrue (number (battle, "roundTime") > time);
	}

	@Test
	public void resumeByTheHostWakesTheLoopAboutToWait () throws Exception
	{
		fight (1);
		skipIntro ();
		Phone.pause ();
		Object lock = Phone.get (Framework.class, null, "lock");
		Thread loop = new Thread ((Runnable) Phone.get (Framework.class, null, "instance"));
		// A fresh loop thread runs the Framework instance, with ready cleared and keepRunning set.
		Phone.set (Framework.class, null, "ready", Boolean.FALSE);
		Phone.set (Framework.class, null, "keepRunning", Boolean.TRUE);
		// The host resumes while the loop, having read the pause, is about to wait on the lock
		synchronized (lock)
		{
			loop.start ();
			// BLOCKED means the loop waits to enter a monitor, here the lock the test holds, so
			// the resume lands after the loop has read the pause and before it can wait.
			while (!((Boolean) Phone.get (Framework.class, null, "ready")).booleanValue () || loop.getState () != Thread.State.BLOCKED)
				Thread.sleep (5);
			Phone.resume ();
		}
		// With keepRunning cleared, the loop must notice the resume and end within the one-second
		// join.
		Phone.set (Framework.class, null, "keepRunning", Boolean.FALSE);
		loop.join (1000);
		Thread.sleep (5);
		Phone.key (53);
		assertFalse ("the loop runs on", loop.isAlive ());
	}

	@Test
	public void tutorialHintsHoldTheFightUntilFive () throws Exception
	{
		// Level 0 is the tutorial opponent, 109.
		fight (0);
		assertEquals (109, GameSave.opponentId);
		assertEquals (StringTable.getString (231), message ());
		skipIntro ();
		// Hints 221 and 222 each lock the input and freeze the clock and the rival until 5.
		for (int hint = 221; hint <= 222; hint++)
		{
			Phone.frames (1);
			assertTrue (battle.inputLocked);
			assertEquals (StringTable.getString (hint), message ());
			int time = number (battle, "roundTime");
			Phone.wait (4000);
			assertEquals ("held", time, number (battle, "roundTime"));
			assertEquals (0, rival.getState ());
			Phone.key (53);
		}
		assertFalse (battle.inputLocked);
		// Bringing the rival close shows hint 223, which does not hold the fight: roundTime passes
		// 3000.
		rival.posX = player.posX + 3000;
		Phone.frames (1);
		assertEquals ("the first pending hint", StringTable.getString (223), message ());
		Phone.wait (4000);
		assertTrue (number (battle, "roundTime") > 3000);
	}

	@Test
	public void lastOpponentEndsWithTheEndingText () throws Exception
	{
		fight (TitleScreen.LAST_OPPONENT);
		assertEquals (134, GameSave.opponentId);
		assertEquals (StringTable.getString (331), message ());
		quietRival ();
		pinRival ();
		assertEquals (8, phase ());
		assertEquals (46, player.getState ());
		Phone.wait (2100);
		for (int line = 335; line <= 338; line++)
		{
			assertEquals (StringTable.getString (line), message ());
			Phone.key (53);
		}
		assertTrue (menu ().isPending ());
		assertEquals (6, page ());
		// The level passes LAST_OPPONENT; startFight clamps it back and turns off the bonus.
		assertEquals (TitleScreen.LAST_OPPONENT + 1, UpgradeStore.baseLevel);
	}

	@Test
	public void punchAndKickTakeTheMovesTable () throws Exception
	{
		fight (1);
		quietRival ();
		Phone.key (53);
		for (int i = 0; i < 40 && rival.health == 4096; i++)
			Phone.frames (1);
		assertEquals (4096 - SettingsStore2.slots[0].healthDamage * 4096 / 100, rival.health);
		assertEquals (4096 - SettingsStore2.slots[0].staminaDamage * 4096 / 100, rival.stamina);
		assertEquals (6, rival.getState ());
		int health = rival.health;
		for (int i = 0; i < 40 && player.getState () != 0; i++)
			Phone.frames (1);
		// The kick waits until the player stands again after the punch.
		Phone.key (56);
		for (int i = 0; i < 40 && rival.health == health; i++)
			Phone.frames (1);
		assertEquals (7, rival.getState ());
		assertTrue ("a hurt fighter takes more", health - rival.health > SettingsStore2.slots[1].healthDamage * 4096 / 100);
	}

	@Test
	public void doubleTapBlocksThePunch () throws Exception
	{
		fight (1);
		quietRival ();
		// A tap of 4 followed by a held 4 puts the player in the block, state 17.
		Phone.key (52);
		Phone.press (52);
		assertEquals (17, player.getState ());
		battle.opponentLightAttack ();
		for (int i = 0; i < 40 && rival.getState () == 4; i++)
			Phone.frames (1);
		assertEquals (18, rival.getState ());
		assertEquals (4096, player.health);
		assertEquals (4096, player.stamina);
		Phone.release (52);
		assertEquals (0, player.getState ());
	}

	@Test
	public void repeatingAThrowIsReversed () throws Exception
	{
		fight (1);
		quietRival ();
		// Stops the player's regeneration so the reversed throw's damage can be compared exactly.
		player.regenRate = 0;
		int damage = SettingsStore2.slots[SettingsStore2.getThrowSlot (1, 0)].healthDamage * 4096 / 100;
		battle.performPlayerMove (false, 1, 0);
		assertEquals (4096 - damage, rival.health);
		Phone.wait (1000);
		// The same throw within one second is reversed: the rival's health is unchanged and the
		// player takes the same damage.
		battle.performPlayerMove (false, 1, 0);
		assertEquals (4096 - damage, rival.health);
		assertEquals (4096 - damage, player.health);
		assertEquals (15, player.getState ());
	}

	@Test
	public void pinOnAFighterAboutToRiseDoesNotDecide () throws Exception
	{
		fight (1);
		quietRival ();
		rival.stamina = 1000;
		rival.knockDown ();
		rival.posX = player.posX + 3000;
		// With stamina left, a rival whose remaining down time is 2000 or less rises during the
		// pin, so no result follows.
		for (int i = 0; i < 200 && rival.getRemainingTime () > 2000; i++)
			Phone.frames (1);
		Phone.key (53);
		assertEquals (16, player.getState ());
		Phone.wait (3100);
		assertFalse (menu ().isPending ());
		assertEquals (0, player.getState ());
	}

	@Test
	public void rivalPinsTheDownedPlayerAndWinsNothingForHim () throws Exception
	{
		fight (1);
		skipIntro ();
		int points = UpgradeStore.skillPoints;
		player.stamina = 0;
		player.knockDown ();
		rival.posX = player.posX + 3000;
		// A zero timer lets the AI act on the next frames, which must bring the pin within 100 of
		// them.
		brain.timer = 0;
		for (int i = 0; i < 100 && rival.getState () != 16; i++)
			Phone.frames (1);
		assertEquals ("the rival pins", 16, rival.getState ());
		Phone.wait (3100);
		assertTrue (menu ().isPending ());
		assertEquals (6, page ());
		// A loss awards no points and keeps the career level.
		assertEquals (points, UpgradeStore.skillPoints);
		assertEquals (1, UpgradeStore.baseLevel);
	}
}
