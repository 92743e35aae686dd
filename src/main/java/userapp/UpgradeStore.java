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
    private static final int SAVE_VERSION = 2;

    public static int skillPoints = 0;

    public static int baseLevel = 0;

    public static int maxLevel = 3;

    public static int bonus = 0;

    public static int penalty = 5;

    public static String profileName = null;

    public static int[] attackLevels = null;

    public static int[] armorLevels = null;

    public static int[] speedLevels = null;

    public static boolean autoSave = true;

    public static int getBaseLevel()
    {
        return baseLevel;
    }

    private static int sumLevels()
    {
        int total = 0;
        for (int i = 0; i < 3; i++)
        {
            total += attackLevels[i]
                    + (armorLevels[i] - 2)
                    + (speedLevels[i] - 2);
        }
        if (total < 0) {
            total = 0;
        }
        return total;
    }

    public static int getPortraitId()
    {
        int total = sumLevels();
        if (total > 35) {
            return 184;
        }
        return 177 + (total - 1) / 5;
    }

    public static int getRank()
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

    public static int getAttackIconBase()
    {
        return 109 + baseLevel;
    }

    public static int getAttackIconFor(int index)
    {
        return 109 + index;
    }

    public static int getArmorIconBase()
    {
        return 83 + baseLevel;
    }

    public static int getArmorIconFor(int index)
    {
        return 83 + index;
    }

    public static int getSpeedIconBase()
    {
        return 37 + baseLevel;
    }

    public static int getSpeedIconFor(int index)
    {
        return 37 + index;
    }

    public static final int attackCost(int pointType)
    {
        if (pointType == 0) {
            return 5 * (attackLevels[pointType] + 1);
        }
        if (pointType == 1) {
            return 3 * (attackLevels[pointType] + 1);
        }
        if (pointType == 2) {
            return 2 * (attackLevels[pointType] + 1);
        }
        return -1;
    }

    public static boolean upgradeAttack(int pointType)
    {
        int cost = attackCost(pointType);
        if (cost > skillPoints) {
            return false;
        }
        if (attackLevels[pointType] > 7) {
            return false;
        }
        skillPoints -= cost;
        attackLevels[pointType] += 1;
        return true;
    }

    public static boolean isAttackUpgradable(int pointType)
    {
        if (attackLevels[pointType] > 7) {
            return false;
        }
        return true;
    }

    public static boolean canAffordAttack(int pointType)
    {
    	int cost = attackCost(pointType);
        if (cost > skillPoints) {
            return false;
        }
        return true;
    }

    public static int armorCost(int index)
    {
        if ((index > 2) || (index < 0)) {
            return -1;
        }
        if (armorLevels[index] == 2) {
            return 30;
        }
        if (armorLevels[index] == 3) {
            return 60;
        }
        return -1;
    }

    public static boolean upgradeArmor(int index)
    {
        int cost = armorCost(index);
        if (cost > skillPoints) {
            return false;
        }
        if (armorLevels[index] > 3) {
            return false;
        }
        skillPoints -= cost;
        armorLevels[index] += 1;
        return true;
    }

    public static boolean isArmorUpgradable(int index)
    {
        if (armorLevels[index] > 3) {
            return false;
        }
        return true;
    }

    public static boolean canAffordArmor(int index)
    {
    	int cost = armorCost(index);
        if (cost > skillPoints) {
            return false;
        }
        return true;
    }

    public static int speedCost(int index)
    {
        if ((index > 2) || (index < 0)) {
            return -1;
        }
        if (speedLevels[index] == 2) {
            return 30;
        }
        if (speedLevels[index] == 3) {
            return 60;
        }
        return -1;
    }

    public static boolean upgradeSpeed(int index)
    {
        int cost = speedCost(index);
        if (cost > skillPoints) {
            return false;
        }
        if (speedLevels[index] > 3) {
            return false;
        }
        skillPoints -= cost;
        speedLevels[index] += 1;
        return true;
    }

    public static boolean isSpeedUpgradable(int index)
    {
        if (speedLevels[index] > 3) {
            return false;
        }
        return true;
    }

    public static boolean canAffordSpeed(int index)
    {
    	int cost = speedCost(index);
        if (cost > skillPoints) {
            return false;
        }
        return true;
    }

    public static void resetDefaults()
    {
        baseLevel = 0;
        skillPoints = 0;
        armorLevels = new int[3];
        armorLevels[0] = 2;
        armorLevels[1] = 2;
        armorLevels[2] = 2;
        speedLevels = new int[3];
        speedLevels[0] = 2;
        speedLevels[1] = 2;
        speedLevels[2] = 2;
        attackLevels = new int[3];
        attackLevels[0] = 0;
        attackLevels[1] = 0;
        attackLevels[2] = 0;
        maxLevel = 3;
        bonus = 0;
        penalty = 5;
        profileName = StringTable.getString(82);
    }

    public static void writeState(DataOutputStream stream) throws IOException
    {
        stream.writeInt(2);
        stream.writeInt(skillPoints);
        stream.writeInt(baseLevel);
        stream.writeInt(maxLevel);
        stream.writeInt(bonus);
        stream.writeInt(penalty);
        stream.writeUTF(profileName);
        stream.writeInt(attackLevels[0]);
        stream.writeInt(attackLevels[1]);
        stream.writeInt(attackLevels[2]);
        for (int i = 0; i < 3; i++)
            stream.writeInt(armorLevels[i]);
        for (int i = 0; i < 3; i++)
            stream.writeInt(speedLevels[i]);
        stream.flush();
    }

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
        maxLevel = stream.readInt();
        bonus = stream.readInt();
        penalty = stream.readInt();
        profileName = stream.readUTF();
        attackLevels = new int[3];
        attackLevels[0] = stream.readInt();
        attackLevels[1] = stream.readInt();
        attackLevels[2] = stream.readInt();
        armorLevels = new int[3];
        for (int i = 0; i < 3; i++)
            armorLevels[i] = stream.readInt();
        speedLevels = new int[3];
        for (int i = 0; i < 3; i++)
            speedLevels[i] = stream.readInt();
    }

    public static void loadState()
    {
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
