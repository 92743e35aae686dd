/*
 * JUnit tests of the stores behind the title: UpgradeStore's costs, limits and save round trip,
 * SettingsStore's save, the fallback on damaged resources, and the name entry's letter keys. The
 * phone is started once through TitleTest, and the saves are restored through it after each test.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import vallevel.ResourceManager;


/** The rules under the title's jobs: upgrade costs and limits, the saves, the name's letters. */
public class TitleRulesTest
{
	@BeforeClass
	public static void startPhone () throws Exception
	{
		TitleTest.startPhone ();
	}

	@After
	public void restoreSaves ()
	{
		TitleTest.restoreSaves ();
	}

	@Test
	public void upgradesCostMoreEachLevelAndStopAtTheLast ()
	{
		UpgradeStore.resetDefaults ();
		UpgradeStore.trainingLevels = new int[] { 2, 2, 8 };
		// At the same level 2, training 0 costs 15 and training 1 costs 9, so the cost depends on
		// the index as well as the level.
		assertEquals (15, UpgradeStore.trainingCost (0));
		assertEquals (9, UpgradeStore.trainingCost (1));
		UpgradeStore.skillPoints = 1000;
		// Level 8 is refused even with 1000 points.
		assertFalse (UpgradeStore.upgradeTraining (2));
		UpgradeStore.throwLevels = new int[] { 2, 3, 4 };
		assertEquals (30, UpgradeStore.throwCost (0));
		// A throw at level 4 is refused and costs nothing; throw 1 at level 3 costs 60 (1000 to
		// 940) and reaches 4.
		assertFalse (UpgradeStore.upgradeThrow (2));
		assertEquals (1000, UpgradeStore.skillPoints);
		assertTrue (UpgradeStore.upgradeThrow (1));
		assertEquals (940, UpgradeStore.skillPoints);
		assertEquals (4, UpgradeStore.throwLevels[1]);
	}

	@Test
	public void savesAreWrittenAndReadBack ()
	{
		UpgradeStore.resetDefaults ();
		UpgradeStore.skillPoints = 17;
		UpgradeStore.baseLevel = 4;
		UpgradeStore.maskHue = 1;
		UpgradeStore.profileName = "Zorro";
		UpgradeStore.trainingLevels[2] = 5;
		UpgradeStore.specialLevels[1] = 4;
		UpgradeStore.saveState ();
		UpgradeStore.resetDefaults ();
		UpgradeStore.loadState ();
		assertEquals (17, UpgradeStore.skillPoints);
		assertEquals (4, UpgradeStore.baseLevel);
		assertEquals (1, UpgradeStore.maskHue);
		assertEquals ("Zorro", UpgradeStore.profileName);
		assertEquals (5, UpgradeStore.trainingLevels[2]);
		assertEquals (4, UpgradeStore.specialLevels[1]);
		SettingsStore.soundOn = false;
		SettingsStore.save ();
		SettingsStore.soundOn = true;
		SettingsStore.load ();
		assertFalse (SettingsStore.soundOn);
	}

	@Test
	public void brokenSavesFallBackToTheDefaults () throws Exception
	{
		byte[] moves = ResourceManager.readBytes (63);
		byte[] broken = { 0, 0, 0, 2, 0, 0, 0, 17 };
		UpgradeStore.throwLevels = null;
		// An 8-byte record in resource 64 makes loadState fall back to 0 points and rebuild
		// throwLevels from null.
		ResourceManager.writeResource (64, broken, null);
		UpgradeStore.loadState ();
		assertEquals (0, UpgradeStore.skillPoints);
		assertEquals (2, UpgradeStore.throwLevels[0]);
		broken[3] = 7;
		// The same bytes, with one changed, written over resource 63 and then loaded give a zero
		// scaled damage for move 16; the original table is written back first and reloaded after.
		ResourceManager.writeResource (63, broken, null);
		SettingsStore2.loadFromStorage ();
		ResourceManager.writeResource (63, moves, null);
		assertEquals (0, SettingsStore2.getScaledHealthDamage (16));
		SettingsStore2.loadFromStorage ();
	}

	@Test
	public void nameLettersCycleThroughTheAlphabetAndTheBlank ()
	{
		NameEntry entry = new NameEntry ();
		entry.init (240, 320, null);
		// The expected names have an upper-case letter at the start and after the blank.
		entry.setName ("Zo");
		entry.onKeyReleased (56);
		assertEquals ("Zoa", entry.getName ());
		entry.onKeyReleased (50);
		entry.onKeyReleased (50);
		assertEquals ("Zoz", entry.getName ());
		entry.onKeyReleased (54);
		entry.onKeyReleased (56);
		assertEquals ("Zoza", entry.getName ());
		entry.onKeyReleased (52);
		entry.onKeyReleased (56);
		assertEquals ("Zo A", entry.getName ());
		entry.onKeyReleased (52);
		entry.onKeyReleased (52);
		entry.onKeyReleased (56);
		assertEquals ("Ao A", entry.getName ());
		entry.onKeyReleased (50);
		assertEquals ("Zo A", entry.getName ());
	}
}
