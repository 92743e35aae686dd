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
		UpgradeStore.attackLevels = new int[] { 2, 2, 8 };
		assertEquals (15, UpgradeStore.attackCost (0));
		assertEquals (9, UpgradeStore.attackCost (1));
		UpgradeStore.skillPoints = 1000;
		assertFalse (UpgradeStore.upgradeAttack (2));
		UpgradeStore.armorLevels = new int[] { 2, 3, 4 };
		assertEquals (30, UpgradeStore.armorCost (0));
		assertFalse (UpgradeStore.upgradeArmor (2));
		assertEquals (1000, UpgradeStore.skillPoints);
		assertTrue (UpgradeStore.upgradeArmor (1));
		assertEquals (940, UpgradeStore.skillPoints);
		assertEquals (4, UpgradeStore.armorLevels[1]);
	}

	@Test
	public void savesAreWrittenAndReadBack ()
	{
		UpgradeStore.resetDefaults ();
		UpgradeStore.skillPoints = 17;
		UpgradeStore.baseLevel = 4;
		UpgradeStore.bonus = 1;
		UpgradeStore.profileName = "Zorro";
		UpgradeStore.attackLevels[2] = 5;
		UpgradeStore.speedLevels[1] = 4;
		UpgradeStore.saveState ();
		UpgradeStore.resetDefaults ();
		UpgradeStore.loadState ();
		assertEquals (17, UpgradeStore.skillPoints);
		assertEquals (4, UpgradeStore.baseLevel);
		assertEquals (1, UpgradeStore.bonus);
		assertEquals ("Zorro", UpgradeStore.profileName);
		assertEquals (5, UpgradeStore.attackLevels[2]);
		assertEquals (4, UpgradeStore.speedLevels[1]);
		SettingsStore.musicOn = false;
		SettingsStore.save ();
		SettingsStore.musicOn = true;
		SettingsStore.load ();
		assertFalse (SettingsStore.musicOn);
	}

	@Test
	public void brokenSavesFallBackToTheDefaults () throws Exception
	{
		byte[] moves = ResourceManager.readBytes (63);
		byte[] broken = { 0, 0, 0, 2, 0, 0, 0, 17 };
		UpgradeStore.armorLevels = null;
		ResourceManager.writeResource (64, broken, null);
		UpgradeStore.loadState ();
		assertEquals (0, UpgradeStore.skillPoints);
		assertEquals (2, UpgradeStore.armorLevels[0]);
		broken[3] = 7;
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
