package userapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class GameSave
{
   // Fields
   private static final int SAVE_VERSION = 10;

   public static int sfxVolume = 85;
   public static int musicVolume = 65;
   public static int startLives = 25;
   public static int playerSpeed = 40;
   public static int playerJump = 40;
   public static int bestScore = 0;
   public static int coinCount = 0;
   public static int enemyCount = 10;
   public static int stageIndex = 10;
   public static int enemySpeed = 10;
   public static int spawnDelay = 30;
   public static int bonusCount = 10;
   public static int goalX = 35;
   public static int hazardCount = 10;
   public static int hazardSpeed = 10;
   public static int platformCount = 10;
   public static int platformSpeed = 10;
   public static int powerupCount = 10;
   public static int powerupTimer = 10;
   public static int trapCount = 35;
   public static int trapTimer = 35;
   public static int cameraShake = 10;
   public static int lifeBonus = 5;
   public static int timeBonus = 20;
   public static int levelTime = 75;
   public static int stageScore = 25;
   public static int maxScore = 5000;
   public static int scoreLimit = 3000;
   public static int scoreStep = 1000;
   public static int ropeCount = 25;
   public static int ropeLength = 200;
   public static int ropeSpeed = 10;
   public static int unlockFlagA = 0;
   public static int unlockFlagB = 0;
   public static int unlockFlagC = 0;
   public static int continueCount = 0;
   public static boolean soundEnabled = false;
   public static int[] levelCounts = null;
   public static int[] listA = null;
   public static int[] listB = null;
   public static int stageMode = 0;

   public static int lastSlot = -1;
   public static String saveName = null;

   // Methods
   public static int getLayoutOffset()
   {
      return 231 + (lastSlot - 109) * 4;
   }

   public static int getStageOffset()
   {
      switch (stageMode)
      {
         case 0:  return 0;
         case 1:  return 52;
         case 2:  return 63;
         case 3:  return 74;
         case 4:  return 85;
         default: return 0;
      }
   }

   private static void resetDefaults()
   {
      listA = new int[3];
      listA[0] = 2;
      listA[1] = 2;
      listA[2] = 2;

      listB = new int[3];
      listB[0] = 2;
      listB[1] = 2;
      listB[2] = 2;

      levelCounts = new int[3];
      levelCounts[0] = 0;
      levelCounts[1] = 0;
      levelCounts[2] = 0;

      stageMode = 1;
   }

   private static void readState(DataInputStream stream) throws IOException
   {
      int version = stream.readInt();

      // Version 9 saves lack ropeLength; any other unknown version falls back to defaults
      if (version == 9)
      {
         sfxVolume = stream.readInt();
         musicVolume = stream.readInt();
         startLives = stream.readInt();
         playerSpeed = stream.readInt();
         playerJump = stream.readInt();
         bestScore = stream.readInt();
         coinCount = stream.readInt();
         enemyCount = stream.readInt();
         stageIndex = stream.readInt();
         enemySpeed = stream.readInt();
         spawnDelay = stream.readInt();
         bonusCount = stream.readInt();
         goalX = stream.readInt();
         hazardCount = stream.readInt();
         hazardSpeed = stream.readInt();
         platformCount = stream.readInt();
         platformSpeed = stream.readInt();
         powerupCount = stream.readInt();
         powerupTimer = stream.readInt();
         trapCount = stream.readInt();
         trapTimer = stream.readInt();
         cameraShake = stream.readInt();
         lifeBonus = stream.readInt();
         timeBonus = stream.readInt();
         levelTime = stream.readInt();
         stageScore = stream.readInt();
         maxScore = stream.readInt();
         scoreLimit = stream.readInt();
         ropeCount = stream.readInt();
         ropeSpeed = stream.readInt();
         scoreStep = stream.readInt();
         unlockFlagA = stream.readInt();
         unlockFlagB = stream.readInt();
         unlockFlagC = stream.readInt();

         levelCounts = new int[3];
         levelCounts[0] = stream.readInt();
         levelCounts[1] = stream.readInt();
         levelCounts[2] = stream.readInt();

         int listALength = stream.readInt();
         listA = new int[listALength];
         for (int i = 0; i < listALength; i++)
         {
            listA[i] = stream.readInt();
         }

         int listBLength = stream.readInt();
         listB = new int[listBLength];
         for (int j = 0; j < listBLength; j++)
         {
            listB[j] = stream.readInt();
         }

         stageMode = stream.readInt();
         continueCount = stream.readInt();
         soundEnabled = stream.readBoolean();
      }
      else if (version == 10)
      {
         sfxVolume = stream.readInt();
         musicVolume = stream.readInt();
         startLives = stream.readInt();
         playerSpeed = stream.readInt();
         playerJump = stream.readInt();
         bestScore = stream.readInt();
         coinCount = stream.readInt();
         enemyCount = stream.readInt();
         stageIndex = stream.readInt();
         enemySpeed = stream.readInt();
         spawnDelay = stream.readInt();
         bonusCount = stream.readInt();
         goalX = stream.readInt();
         hazardCount = stream.readInt();
         hazardSpeed = stream.readInt();
         platformCount = stream.readInt();
         platformSpeed = stream.readInt();
         powerupCount = stream.readInt();
         powerupTimer = stream.readInt();
         trapCount = stream.readInt();
         trapTimer = stream.readInt();
         cameraShake = stream.readInt();
         lifeBonus = stream.readInt();
         timeBonus = stream.readInt();
         levelTime = stream.readInt();
         stageScore = stream.readInt();
         maxScore = stream.readInt();
         scoreLimit = stream.readInt();
         ropeCount = stream.readInt();
         ropeLength = stream.readInt();
         ropeSpeed = stream.readInt();
         scoreStep = stream.readInt();
         unlockFlagA = stream.readInt();
         unlockFlagB = stream.readInt();
         unlockFlagC = stream.readInt();

         levelCounts = new int[3];
         levelCounts[0] = stream.readInt();
         levelCounts[1] = stream.readInt();
         levelCounts[2] = stream.readInt();

         int listALength = stream.readInt();
         listA = new int[listALength];
         for (int i = 0; i < listALength; i++)
         {
            listA[i] = stream.readInt();
         }

         int listBLength = stream.readInt();
         listB = new int[listBLength];
         for (int j = 0; j < listBLength; j++)
         {
            listB[j] = stream.readInt();
         }

         stageMode = stream.readInt();
         continueCount = stream.readInt();
         soundEnabled = stream.readBoolean();
      }
      else
      {
         resetDefaults();
      }
   }

   private static void writeState(DataOutputStream stream) throws IOException
   {
      stream.writeInt(10);
      stream.writeInt(sfxVolume);
      stream.writeInt(musicVolume);
      stream.writeInt(startLives);
      stream.writeInt(playerSpeed);
      stream.writeInt(playerJump);
      stream.writeInt(bestScore);
      stream.writeInt(coinCount);
      stream.writeInt(enemyCount);
      stream.writeInt(stageIndex);
      stream.writeInt(enemySpeed);
      stream.writeInt(spawnDelay);
      stream.writeInt(bonusCount);
      stream.writeInt(goalX);
      stream.writeInt(hazardCount);
      stream.writeInt(hazardSpeed);
      stream.writeInt(platformCount);
      stream.writeInt(platformSpeed);
      stream.writeInt(powerupCount);
      stream.writeInt(powerupTimer);
      stream.writeInt(trapCount);
      stream.writeInt(trapTimer);
      stream.writeInt(cameraShake);
      stream.writeInt(lifeBonus);
      stream.writeInt(timeBonus);
      stream.writeInt(levelTime);
      stream.writeInt(stageScore);
      stream.writeInt(maxScore);
      stream.writeInt(scoreLimit);
      stream.writeInt(ropeCount);
      stream.writeInt(ropeLength);
      stream.writeInt(ropeSpeed);
      stream.writeInt(scoreStep);
      stream.writeInt(unlockFlagA);
      stream.writeInt(unlockFlagB);
      stream.writeInt(unlockFlagC);

      stream.writeInt(levelCounts[0]);
      stream.writeInt(levelCounts[1]);
      stream.writeInt(levelCounts[2]);

      stream.writeInt(listA.length);
      for (int i = 0; i < listA.length; i++)
      {
         stream.writeInt(listA[i]);
      }

      stream.writeInt(listB.length);
      for (int j = 0; j < listB.length; j++)
      {
         stream.writeInt(listB[j]);
      }

      stream.writeInt(stageMode);
      stream.writeInt(continueCount);
      stream.writeBoolean(soundEnabled);
      stream.flush();
   }

   public static void load(int resourceId)
   {
      byte[] data = vallevel.ResourceManager.readBytes(resourceId);
      if (data == null)
      {
         resetDefaults();
         return;
      }

      try
      {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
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
      catch (Exception ex)
      {
         resetDefaults();
      }
   }

   public static boolean save(int resourceId)
   {
      try
      {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         try
         {
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            try
            {
               writeState(dataStream);
               return vallevel.ResourceManager.writeResource(resourceId, byteStream.toByteArray(), null);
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
      catch (Exception ex)
      {
      }
      return false;
   }
}
