/*
 * Keeps game tuning values, fighter hues, level arrays and the current opponent in static fields
 * shared by the program, and moves them to and from a stored resource. load reads the resource
 * bytes through readState, which accepts the version 9 and version 10 layouts. A missing resource,
 * any other version or a read error makes load call resetDefaults, which resets only the level
 * arrays and the sprite set. save writes the fields with writeState in the version 10 layout and
 * hands the bytes to the resource store. opponentId and opponentName are never written or read, so
 * they exist only in memory.
 */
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

   /**
    * These are defaults used until a load replaces them. A successful load overwrites every field
    * declared from here through spriteSet, except blockChanceMax when the data is version 9.
    */
   public static int attackChanceHighStamina = 85;
   public static int attackChanceMidStamina = 65;
   public static int attackChanceLowStamina = 25;
   public static int kickWeightHighHealth = 40;
   public static int punchWeightHighHealth = 40;
   public static int throwWeightHighHealth = 0;
   public static int specialWeightHighHealth = 0;
   public static int rushWeightHighHealth = 10;
   public static int punchComboWeightHighHealth = 10;
   public static int ropeWeightHighHealth = 10;
   public static int kickWeightMidHealth = 30;
   public static int punchWeightMidHealth = 10;
   public static int throwWeightMidHealth = 35;
   public static int specialWeightMidHealth = 10;
   public static int rushWeightMidHealth = 10;
   public static int punchComboWeightMidHealth = 10;
   public static int ropeWeightMidHealth = 10;
   public static int kickWeightLowHealth = 10;
   public static int punchWeightLowHealth = 10;
   public static int throwWeightLowHealth = 35;
   public static int specialWeightLowHealth = 35;
   public static int rushWeightLowHealth = 10;
   public static int punchComboWeightLowHealth = 5;
   public static int ropeWeightLowHealth = 20;
   public static int pinChance = 75;
   public static int stageScore = 25;
   public static int actionTime = 5000;
   public static int idleTime = 3000;
   public static int ropeHoldTime = 1000;
   public static int blockChance = 25;
   public static int blockChanceMax = 200;
   public static int counterChance = 10;
   public static int bodyHue = 0;
   public static int maskHue = 0;
   public static int bootsHue = 0;
   public static int continueCount = 0;
   public static boolean blackHues = false;
   /**
    * These arrays stay null until resetDefaults or a load allocates them. writeState reads
    * trainingLevels[0..2] and the length of both other arrays, so one of those must run before
    * save, or save returns false.
    */
   public static int[] trainingLevels = null;
   public static int[] throwLevels = null;
   public static int[] specialLevels = null;
   public static int spriteSet = 0;

   /**
    * These fields are not part of the saved data, so load and save leave them untouched.
    */
   public static int opponentId = -1;
   public static String opponentName = null;

   // Methods
   public static int getIntroLineId()
   {
      // Each opponent id from 109 upward maps to a block of four consecutive ids starting at 231.
      // For example, opponentId 111 gives 231 + 2 * 4 = 239.
      return 231 + (opponentId - 109) * 4;
   }

   public static int getSpriteSetShift()
   {
      // Only sprite sets 1 to 4 give a non-zero shift. Set 0 and any unknown value return 0, and
      // spriteSet 3, for example, returns 74.
      switch (spriteSet)
      {
         case 0:  return 0;
         case 1:  return 52;
         case 2:  return 63;
         case 3:  return 74;
         case 4:  return 85;
         default: return 0;
      }
   }

   /**
    * Resets only the three level arrays and spriteSet. Throw and special levels become 2 and
    * training levels become 0. Every tuning, hue and counter field keeps its current value,
    * including values a failed load had already overwritten.
    */
   private static void resetDefaults()
   {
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

      // This is 1, not the field initialiser's 0, so running with no stored save gives sprite set
      // 1 and a shift of 52.
      spriteSet = 1;
   }

   private static void readState(DataInputStream stream) throws IOException
   {
      // The first int selects which layout follows; writeState always emits 10 here.
      int version = stream.readInt();

      // Version 9 saves lack blockChanceMax; any other unknown version falls back to defaults
      if (version == 9)
      {
         attackChanceHighStamina = stream.readInt();
         attackChanceMidStamina = stream.readInt();
         attackChanceLowStamina = stream.readInt();
         kickWeightHighHealth = stream.readInt();
         punchWeightHighHealth = stream.readInt();
         throwWeightHighHealth = stream.readInt();
         specialWeightHighHealth = stream.readInt();
         rushWeightHighHealth = stream.readInt();
         punchComboWeightHighHealth = stream.readInt();
         ropeWeightHighHealth = stream.readInt();
         kickWeightMidHealth = stream.readInt();
         punchWeightMidHealth = stream.readInt();
         throwWeightMidHealth = stream.readInt();
         specialWeightMidHealth = stream.readInt();
         rushWeightMidHealth = stream.readInt();
         punchComboWeightMidHealth = stream.readInt();
         ropeWeightMidHealth = stream.readInt();
         kickWeightLowHealth = stream.readInt();
         punchWeightLowHealth = stream.readInt();
         throwWeightLowHealth = stream.readInt();
         specialWeightLowHealth = stream.readInt();
         rushWeightLowHealth = stream.readInt();
         punchComboWeightLowHealth = stream.readInt();
         ropeWeightLowHealth = stream.readInt();
         pinChance = stream.readInt();
         stageScore = stream.readInt();
         actionTime = stream.readInt();
         idleTime = stream.readInt();
         blockChance = stream.readInt();
         counterChance = stream.readInt();
         ropeHoldTime = stream.readInt();
         bodyHue = stream.readInt();
         maskHue = stream.readInt();
         bootsHue = stream.readInt();

         trainingLevels = new int[3];
         trainingLevels[0] = stream.readInt();
         trainingLevels[1] = stream.readInt();
         trainingLevels[2] = stream.readInt();

         // Unlike training levels, these arrays are length-prefixed. A negative count throws
         // NegativeArraySizeException, which load catches and turns into resetDefaults.
         int throwLevelCount = stream.readInt();
         throwLevels = new int[throwLevelCount];
         for (int i = 0; i < throwLevelCount; i++)
         {
            throwLevels[i] = stream.readInt();
         }

         int specialLevelCount = stream.readInt();
         specialLevels = new int[specialLevelCount];
         for (int j = 0; j < specialLevelCount; j++)
         {
            specialLevels[j] = stream.readInt();
         }

         spriteSet = stream.readInt();
         continueCount = stream.readInt();
         blackHues = stream.readBoolean();
      }
      else if (version == 10)
      {
         attackChanceHighStamina = stream.readInt();
         attackChanceMidStamina = stream.readInt();
         attackChanceLowStamina = stream.readInt();
         kickWeightHighHealth = stream.readInt();
         punchWeightHighHealth = stream.readInt();
         throwWeightHighHealth = stream.readInt();
         specialWeightHighHealth = stream.readInt();
         rushWeightHighHealth = stream.readInt();
         punchComboWeightHighHealth = stream.readInt();
         ropeWeightHighHealth = stream.readInt();
         kickWeightMidHealth = stream.readInt();
         punchWeightMidHealth = stream.readInt();
         throwWeightMidHealth = stream.readInt();
         specialWeightMidHealth = stream.readInt();
         rushWeightMidHealth = stream.readInt();
         punchComboWeightMidHealth = stream.readInt();
         ropeWeightMidHealth = stream.readInt();
         kickWeightLowHealth = stream.readInt();
         punchWeightLowHealth = stream.readInt();
         throwWeightLowHealth = stream.readInt();
         specialWeightLowHealth = stream.readInt();
         rushWeightLowHealth = stream.readInt();
         punchComboWeightLowHealth = stream.readInt();
         ropeWeightLowHealth = stream.readInt();
         pinChance = stream.readInt();
         stageScore = stream.readInt();
         actionTime = stream.readInt();
         idleTime = stream.readInt();
         blockChance = stream.readInt();
         // This is the one value missing from the version 9 branch. It sits between blockChance
         // and counterChance, exactly where writeState puts it.
         blockChanceMax = stream.readInt();
         counterChance = stream.readInt();
         ropeHoldTime = stream.readInt();
         bodyHue = stream.readInt();
         maskHue = stream.readInt();
         bootsHue = stream.readInt();

         trainingLevels = new int[3];
         trainingLevels[0] = stream.readInt();
         trainingLevels[1] = stream.readInt();
         trainingLevels[2] = stream.readInt();

         int throwLevelCount = stream.readInt();
         throwLevels = new int[throwLevelCount];
         for (int i = 0; i < throwLevelCount; i++)
         {
            throwLevels[i] = stream.readInt();
         }

         int specialLevelCount = stream.readInt();
         specialLevels = new int[specialLevelCount];
         for (int j = 0; j < specialLevelCount; j++)
         {
            specialLevels[j] = stream.readInt();
         }

         spriteSet = stream.readInt();
         continueCount = stream.readInt();
         blackHues = stream.readBoolean();
      }
      else
      {
         // Reached for any version other than 9 or 10, and nothing more is read from the stream.
         resetDefaults();
      }
   }

   private static void writeState(DataOutputStream stream) throws IOException
   {
      // The sequence below must match the version 10 branch of readState value for value. A field
      // added on one side only shifts every later value into the wrong variable.
      stream.writeInt(10);
      stream.writeInt(attackChanceHighStamina);
      stream.writeInt(attackChanceMidStamina);
      stream.writeInt(attackChanceLowStamina);
      stream.writeInt(kickWeightHighHealth);
      stream.writeInt(punchWeightHighHealth);
      stream.writeInt(throwWeightHighHealth);
      stream.writeInt(specialWeightHighHealth);
      stream.writeInt(rushWeightHighHealth);
      stream.writeInt(punchComboWeightHighHealth);
      stream.writeInt(ropeWeightHighHealth);
      stream.writeInt(kickWeightMidHealth);
      stream.writeInt(punchWeightMidHealth);
      stream.writeInt(throwWeightMidHealth);
      stream.writeInt(specialWeightMidHealth);
      stream.writeInt(rushWeightMidHealth);
      stream.writeInt(punchComboWeightMidHealth);
      stream.writeInt(ropeWeightMidHealth);
      stream.writeInt(kickWeightLowHealth);
      stream.writeInt(punchWeightLowHealth);
      stream.writeInt(throwWeightLowHealth);
      stream.writeInt(specialWeightLowHealth);
      stream.writeInt(rushWeightLowHealth);
      stream.writeInt(punchComboWeightLowHealth);
      stream.writeInt(ropeWeightLowHealth);
      stream.writeInt(pinChance);
      stream.writeInt(stageScore);
      stream.writeInt(actionTime);
      stream.writeInt(idleTime);
      stream.writeInt(blockChance);
      stream.writeInt(blockChanceMax);
      stream.writeInt(counterChance);
      // ropeHoldTime is written after counterChance, not in declaration order, because readState
      // expects it there.
      stream.writeInt(ropeHoldTime);
      stream.writeInt(bodyHue);
      stream.writeInt(maskHue);
      stream.writeInt(bootsHue);

      // Exactly three training levels are written with no count, so trainingLevels needs at least
      // three entries, and any beyond the third are dropped.
      stream.writeInt(trainingLevels[0]);
      stream.writeInt(trainingLevels[1]);
      stream.writeInt(trainingLevels[2]);

      // Each variable-length array is preceded by its length so that readState can size the array
      // before filling it.
      stream.writeInt(throwLevels.length);
      for (int i = 0; i < throwLevels.length; i++)
      {
         stream.writeInt(throwLevels[i]);
      }

      stream.writeInt(specialLevels.length);
      for (int j = 0; j < specialLevels.length; j++)
      {
         stream.writeInt(specialLevels[j]);
      }

      stream.writeInt(spriteSet);
      stream.writeInt(continueCount);
      stream.writeBoolean(blackHues);
      // Flushing makes every written byte reach the byte buffer before save takes its snapshot.
      stream.flush();
   }

   public static void load(int resourceId)
   {
      // A null result means there is no stored data, and load goes straight to defaults.
      byte[] data = vallevel.ResourceManager.readBytes(resourceId);
      if (data == null)
      {
         resetDefaults();
         return;
      }

      // Any exception, including EOFException on truncated data, ends in resetDefaults. Fields
      // read before the failure keep their new values.
      try
      {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         try
         {
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Each stream is closed in its own finally block, so both closes run even when
            // readState throws.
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
         // The whole payload is built in memory, so writeResource receives one complete array.
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         try
         {
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            try
            {
               writeState(dataStream);
               // The byte array is taken after writeState has flushed, and writeResource's result
               // is returned directly while the finally blocks still close both streams.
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
      // Reached only when writeState or writeResource throws. The exception is swallowed and
      // reported as false.
      return false;
   }
}
