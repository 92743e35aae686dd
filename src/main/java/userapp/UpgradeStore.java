/*
 * Holds the player's progression as static state: skill points, a base level, three hue values, a
 * profile name and three arrays of three upgrade levels. The upgrade methods check the balance and
 * a level cap before deducting points and raising a level, and the rank methods turn the summed
 * levels into string and icon ids. writeState and readState share one version-2 record layout,
 * which loadState and saveState move through resource 64. The level arrays stay null until
 * resetDefaults or readState fills them, so one of those must run before any cost, upgrade or rank
 * call.
 */
package userapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import vallevel.ResourceManager;
import vallevel.StringTable;

final class UpgradeStore
{
    /**
     * Layout version readState accepts; writeState writes the same value as a literal.
     */
    private static final int SAVE_VERSION = 2;

    public static int skillPoints = 0;

    public static int baseLevel = 0;

    public static int bodyHue = 3;

    public static int maskHue = 0;

    public static int bootsHue = 5;

    public static String profileName = null;

    public static int[] trainingLevels = null;

    public static int[] throwLevels = null;

    public static int[] specialLevels = null;

    /**
     * Cleared by saveState after a failed write, after which saves are skipped.
     */
    public static boolean autoSave = true;

    public static int getBaseLevel()
    {
        return baseLevel;
    }

    /**
     * Counts levels gained above the defaults, training from 0 and throw and special from 2;
     * training 1, 0, 0 with one throw slot at 3 gives 2. Negative totals are clamped to 0.
     */
    private static int sumLevels()
    {
        int total = 0;
        for (int i = 0; i < 3; i++)
        {
            total += trainingLevels[i]
                    + (throwLevels[i] - 2)
                    + (specialLevels[i] - 2);
        }
        if (total < 0) {
            total = 0;
        }
        return total;
    }

    /**
     * Five levels per rank: totals 0 to 5 give 177, since (0 - 1) / 5 truncates to 0, 6 to 10 give
     * 178, up to 183 for 31 to 35, and anything above 35 gives 184.
     */
    public static int getRankNameId()
    {
        int total = sumLevels();
        if (total > 35) {
            return 184;
        }
        return 177 + (total - 1) / 5;
    }

    /**
     * Returns -1 below a total of 11, then one id per band of ten up to 35, and 24 beyond.
     */
    public static int getRankIconId()
    {
        int total = sumLevels();
        if (total < 11) {
            return -1;
        }
        if (total < 21) {
            return 21;
        }
        if (total < 31) {
            return 22;
        }
        if (total < 36) {
            return 23;
        }
        return 24;
    }

    /**
     * Each current getter equals its index form with baseLevel as the index; the three ranges
     * start at 109, 83 and 37.
     */
    public static int getCurrentOpponentId()
    {
        return 109 + baseLevel;
    }

    public static int getOpponentId(int index)
    {
        return 109 + index;
    }

    public static int getCurrentOpponentNameId()
    {
        return 83 + baseLevel;
    }

    public static int getOpponentNameId(int index)
    {
        return 83 + index;
    }

    public static int getCurrentOpponentDataId()
    {
        return 37 + baseLevel;
    }

    public static int getOpponentDataId(int index)
    {
        return 37 + index;
    }

    /**
     * Cost grows linearly with the level at 5, 3 or 2 points per step for types 0, 1 and 2, so
     * type 0 at level 2 costs 5 × 3 = 15; other types return -1.
     */
    public static final int trainingCost(int pointType)
    {
        if (pointType == 0) {
            return 5 * (trainingLevels[pointType] + 1);
        }
        if (pointType == 1) {
            return 3 * (trainingLevels[pointType] + 1);
        }
        if (pointType == 2) {
            return 2 * (trainingLevels[pointType] + 1);
        }
        return -1;
    }

    /**
     * Cost is checked before the cap, and the cap rejects only levels above 7, so a level of 7 can
     * still rise once and 8 is the highest reached.
     */
    public static boolean upgradeTraining(int pointType)
    {
        int cost = trainingCost(pointType);
        if (cost > skillPoints) {
            return false;
        }
        if (trainingLevels[pointType] > 7) {
            return false;
        }
        skillPoints -= cost;
        trainingLevels[pointType] += 1;
        return true;
    }

    public static boolean isTrainingUpgradable(int pointType)
    {
        if (trainingLevels[pointType] > 7) {
            return false;
        }
        return true;
    }

    public static boolean canAffordTraining(int pointType)
    {
    	int cost = trainingCost(pointType);
        if (cost > skillPoints) {
            return false;
        }
        return true;
    }

    /**
     * Two steps per slot: 30 points from level 2 to 3 and 60 from 3 to 4; any other level or slot
     * returns -1.
     */
    public static int throwCost(int index)
    {
        if ((index > 2) || (index < 0)) {
            return -1;
        }
        if (throwLevels[index] == 2) {
            return 30;
        }
        if (throwLevels[index] == 3) {
            return 60;
        }
        return -1;
    }

    /**
     * At level 4 the cost is -1, which never exceeds the balance, so the above-3 check is what
     * stops further upgrades and keeps 4 as the cap.
     */
    public static boolean upgradeThrow(int index)
    {
        int cost = throwCost(index);
        if (cost > skillPoints) {
            return false;
        }
        if (throwLevels[index] > 3) {
            return false;
        }
        skillPoints -= cost;
        throwLevels[index] += 1;
        return true;
    }

    public static boolean isThrowUpgradable(int index)
    {
        if (throwLevels[index] > 3) {
            return false;
        }
        return true;
    }

    /**
     * A -1 cost also passes, so this returns true at the cap too; isThrowUpgradable reports the
     * cap separately.
     */
    public static boolean canAffordThrow(int index)
    {
    	int cost = throwCost(index);
        if (cost > skillPoints) {
            return false;
        }
        return true;
    }

    public static int specialCost(int index)
    {
        if ((index > 2) || (index < 0)) {
            return -1;
        }
        if (specialLevels[index] == 2) {
            return 30;
        }
        if (specialLevels[index] == 3) {
            return 60;
        }
        return -1;
    }

    /**
     * Same two steps and cap of 4 as upgradeThrow, applied to specialLevels.
     */
    public static boolean upgradeSpecial(int index)
    {
        int cost = specialCost(index);
        if (cost > skillPoints) {
            return false;
        }
        if (specialLevels[index] > 3) {
            return false;
        }
        skillPoints -= cost;
        specialLevels[index] += 1;
        return true;
    }

    public static boolean isSpecialUpgradable(int index)
    {
        if (specialLevels[index] > 3) {
            return false;
        }
        return true;
    }

    public static boolean canAffordSpecial(int index)
    {
    	int cost = specialCost(index);
        if (cost > skillPoints) {
            return false;
        }
        return true;
    }

    /**
     * New arrays replace the old ones, so references to the earlier arrays held elsewhere no
     * longer see changes.
     */
    public static void resetDefaults()
    {
        baseLevel = 0;
        skillPoints = 0;
        throwLevels = new int[3];
        throwLevels[0] = 2;
        throwLevels[1] = 2;
        throwLevels[2] = 2;
        specialLevels = new int[3];
        specialLevels[0] = 2;
        specialLevels[1] = 2;
        specialLevels[2] = 2;
        trainingLevels = new int[3];
        trainingLevels[0] = 0;
        trainingLevels[1] = 0;
        trainingLevels[2] = 0;
        bodyHue = 3;
        maskHue = 0;
        bootsHue = 5;
        profileName = StringTable.getString(82);
    }

    /**
     * Record layout: version, skill points, base level, the three hues, the name as UTF, then
     * three training, three throw and three special levels, all ints; readState must read in
     * exactly this order.
     */
    public static void writeState(DataOutputStream stream) throws IOException
    {
        stream.writeInt(2);
        stream.writeInt(skillPoints);
        stream.writeInt(baseLevel);
        stream.writeInt(bodyHue);
        stream.writeInt(maskHue);
        stream.writeInt(bootsHue);
        stream.writeUTF(profileName);
        stream.writeInt(trainingLevels[0]);
        stream.writeInt(trainingLevels[1]);
        stream.writeInt(trainingLevels[2]);
        for (int i = 0; i < 3; i++)
            stream.writeInt(throwLevels[i]);
        for (int i = 0; i < 3; i++)
            stream.writeInt(specialLevels[i]);
        stream.flush();
    }

    /**
     * Fields are assigned as they are read, so a stream cut short throws after some values were
     * already overwritten; loadState catches that and resets everything. A different version
     * resets to defaults without reading further.
     */
    public static void readState(DataInputStream stream) throws IOException
    {
        int version = stream.readInt();
        if (version != 2)
        {
            resetDefaults();
            return;
        }
        skillPoints = stream.readInt();
        baseLevel = stream.readInt();
        bodyHue = stream.readInt();
        maskHue = stream.readInt();
        bootsHue = stream.readInt();
        profileName = stream.readUTF();
        trainingLevels = new int[3];
        trainingLevels[0] = stream.readInt();
        trainingLevels[1] = stream.readInt();
        trainingLevels[2] = stream.readInt();
        throwLevels = new int[3];
        for (int i = 0; i < 3; i++)
            throwLevels[i] = stream.readInt();
        specialLevels = new int[3];
        for (int i = 0; i < 3; i++)
            specialLevels[i] = stream.readInt();
    }

    public static void loadState()
    {
        // With no saved data the defaults are written at once, so the next load finds a record.
        byte[] rawData = ResourceManager.readBytes(64);
        if (rawData == null)
        {
            resetDefaults();
            saveState();
            return;
        }
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
            try
            {
                DataInputStream dataStream = new DataInputStream(byteStream);
                try
                {
                    readState(dataStream);
                }
                finally
                {
                    dataStream.close();
                }
            }
            finally
            {
                byteStream.close();
            }
        }
        catch (Exception e)
        {
            // A read or format error falls back to defaults but, unlike the missing-data case,
            // does not save them.
            resetDefaults();
        }
    }

    public static void saveState()
    {
        if (!autoSave) {
            return;
        }
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try
            {
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                try
                {
                    writeState(dataStream);
                    // autoSave takes the write result, so one failed write turns off all later
                    // saves; an exception while writing does the same.
                    autoSave = ResourceManager.writeResource(64, byteStream.toByteArray(), null);
                }
                catch (Exception e)
                {
                    autoSave = false;
                }
                finally
                {
                    dataStream.close();
                }
            }
            finally
            {
                byteStream.close();
            }
        }
        catch (Exception e) {}
    }
}
