/*
 * Holds tunable combat settings as static state: a table of per-slot entries plus timing and
 * damage parameters, and helpers that map move groups and levels to slot and string IDs. save
 * writes a version number, the slot count, seven ints per slot and then the scalar parameters.
 * load reads the version first and picks the field list that version stored, with each newer
 * version appending fields at the end. loadFromStorage and saveToStorage run these over byte
 * streams for resource record 63, and a record that cannot be read falls back to resetDefaults.
 */
package userapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import vallevel.ResourceManager;

public class SettingsStore2 {
  // ================================================================
  // Constants
  // ================================================================

  private static final int VERSION      = 7;

  public static final int KIND_STRIKE     = 0;
  public static final int KIND_THROW       = 1;
  public static final int KIND_SPECIAL = 2;

  public static final int SUB_0   = 0;
  public static final int SUB_1   = 1;
  public static final int SUB_2    = 2;
  public static final int SUB_3 = 3;

  public static final int MAX_SUB_LEVEL = 15;

  public static final int SLOT_COUNT = 27;

  // ================================================================
  // Static fields
  // ================================================================

  /** All slots. */
  public static Slot[] slots = new Slot[28];

  public static int maxSpeed   = 6000;

  public static int minSpeed  = 3000;

  public static int protectionTime = 5000;

  public static int maxWeakness  = 20000;

  public static int damageScale = 6000;

  public static int clashTime    = 400;
  public static int clashStaminaCut = 0;
  public static int clashHealthCut = 300;
  public static int repeatCount = 50;
  public static int minWait = 300;
  public static int maxWait = 600;
  public static int rushHitDistance = 4000;
  public static int missThreshold = 1800;
  public static int hitStreakCut = 30;

  // ================================================================
  // Member class
  // ================================================================

  /**
   * Settings for a single slot.
   */
  static class Slot {

    public int spriteId = 0;

    public int healthDamage = 0;

    public int staminaDamage = 0;

    public int altSpriteId = 0;

    public int cellA = 0;

    public int cellB = 0;

    public int kind = KIND_STRIKE;
  }

  // ================================================================
  // Percent helpers
  // ================================================================

  /**
   * Recreates all slots and resets the delays to their defaults.
   */
  public static void resetDefaults() {
    // Replaces the whole array, so Slot references taken earlier no longer track the current
    // table.
    slots = new Slot[SLOT_COUNT + 1];
    for (int i = 0; i < SLOT_COUNT + 1; i++) {
      slots[i] = new Slot();
    }

    // Only these five parameters are reset, and maxWeakness becomes 12000 rather than its initial
    // 20000; the clash cuts, repeat count, waits, rush distance, miss threshold and streak cut
    // keep their current values.
    maxSpeed  = 6000;
    minSpeed = 3000;
    protectionTime = 5000;
    maxWeakness  = 12000;

    clashTime    = 400;
  }

  /**
   * Returns the healthDamage value of the given slot scaled to 4096 units.
   *
   * @param sub slot index
   * @return scaled healthDamage value
   */
  public static int getScaledHealthDamage(final int sub) {
    // Treats the stored value as a percent and converts it to 4096-based fixed point with
    // truncation, so 50 gives 2048 and 33 gives 135168/100 = 1351.
    return slots[sub].healthDamage * 4096 / 100;
  }
  /**
   * Returns the staminaDamage value of the given slot scaled to 4096 units.
   *
   * @param sub slot index
   * @return scaled staminaDamage value
   */
  public static int getScaledStaminaDamage(final int sub) {
    // Uses the same conversion as the health version; an index outside the table throws
    // ArrayIndexOutOfBoundsException.
    return slots[sub].staminaDamage * 4096 / 100;
  }

  // ================================================================
  // ID helpers
  // ================================================================

  // Each helper maps an index in 0..3 onto its block of IDs and
  // returns -1 for any other index.

  public static int getThrowGroupNameId(final int group) {
    if (group >= 0 && group < 4) {
      return 23 + group;
    }
    return -1;
  }

  public static int getSpecialGroupNameId(final int group) {
    if (group >= 0 && group < 4) {
      return 26 + group;
    }
    return -1;
  }

  /**
   * Only level is range-checked and group goes into the sum as given: group 1, level 2 gives 29 +
   * 4 + 2 = 35.
   */
  public static int getThrowNameId(final int group, final int level) {
    if (level >= 0 && level < 4) {
      return 29 + group * 4 + level;
    }
    return -1;
  }

  public static int getSpecialNameId(final int group, final int level) {
    if (level >= 0 && level < 4) {
      return 41 + group * 4 + level;
    }
    return -1;
  }

  /**
   * With groups 0 to 2, throw slots span 3..14 and special slots span 15..26, all inside the
   * 28-entry table.
   */
  public static int getThrowSlot(final int group, final int level) {
    if (level >= 0 && level < 4) {
      return 3 + group * 4 + level;
    }
    return -1;
  }

  public static int getSpecialSlot(final int group, final int level) {
    if (level >= 0 && level < 4) {
      return 15 + group * 4 + level;
    }
    return -1;
  }

  /**
   * Returns the settings for a single slot.
   *
   * @param index slot index
   * @return Slot object, or null if the index is past the end
   */
  public Slot getSlot(int index) {
    // Reads the static table even though this is an instance method; a negative index is not
    // caught here and throws.
    if (index >= slots.length) {
      return null;
    }
    return slots[index];
  }

  // ================================================================
  // Serialisation
  // ================================================================

  /**
   * Serialises all settings.
   *
   * @param dataOut output stream
   * @exception java.io.IOException if writing fails
   */
  public static void save(final DataOutputStream dataOut)
    throws IOException {
    // The field order must match the version-7 branch of load, so a new field needs a higher
    // VERSION, a write appended at the end and a new load branch that reads it last.
    dataOut.writeInt(VERSION);
    // The count comes from the array itself, so a table that load built with a different length is
    // saved with that length.
    dataOut.writeInt(slots.length);

    for (int i = 0; i < slots.length; i++) {
      Slot slot = slots[i];
      dataOut.writeInt(slot.spriteId);
      dataOut.writeInt(slot.healthDamage);
      dataOut.writeInt(slot.staminaDamage);
      dataOut.writeInt(slot.altSpriteId);
      dataOut.writeInt(slot.cellA);
      dataOut.writeInt(slot.cellB);
      dataOut.writeInt(slot.kind);
    }

    // Delays (v2+)
    dataOut.writeInt(maxSpeed);
    dataOut.writeInt(minSpeed);
    dataOut.writeInt(protectionTime);

    // Further parameters (v3+)
    dataOut.writeInt(clashTime);

dataOut.writeInt(clashStaminaCut);

dataOut.writeInt(clashHealthCut);

dataOut.writeInt(repeatCount);

dataOut.writeInt(minWait);

dataOut.writeInt(maxWait);

dataOut.writeInt(rushHitDistance);

dataOut.writeInt(hitStreakCut);


    // Ensures every written byte has reached the underlying stream before the caller reads it
    // back.
    dataOut.flush();
  }

  /**
   * Deserialises all settings.
   *
   * @param in input stream
   * @exception java.io.IOException if reading fails
   */
  public static void load(final DataInputStream in)
    throws IOException {
    // Each branch reads exactly what that version wrote, in save's order, and any field a version
    // lacks keeps its current value.
    final int version = in.readInt();
    // Version 0 stores six ints per slot with no healthDamage, so that field stays 0 in each new
    // Slot.
    if (version == 0) {
      final int nSlots = in.readInt();
      // The table is rebuilt from a count in the stream; a negative count throws
      // NegativeArraySizeException and a short stream throws EOFException, and loadFromStorage
      // catches both.
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].staminaDamage = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }

    } else if (version == 1) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].healthDamage = in.readInt();
        slots[i].staminaDamage  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }

    } else if (version == 2) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].healthDamage = in.readInt();
        slots[i].staminaDamage  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }
      // Version 2 adds maxSpeed, minSpeed and protectionTime after the slots.
      maxSpeed  = in.readInt();
      minSpeed = in.readInt();
      protectionTime = in.readInt();

    } else if (version == 3) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].healthDamage = in.readInt();
        slots[i].staminaDamage  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }
      maxSpeed  = in.readInt();
      minSpeed = in.readInt();
      protectionTime = in.readInt();
      // Version 3 appends clashTime.
      clashTime    = in.readInt();

    } else if (version == 4) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].healthDamage = in.readInt();
        slots[i].staminaDamage  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }
      maxSpeed  = in.readInt();
      minSpeed = in.readInt();
      protectionTime = in.readInt();
      clashTime    = in.readInt();

// Version 4 appends the two clash cuts and repeatCount.
clashStaminaCut = in.readInt();

clashHealthCut = in.readInt();

repeatCount = in.readInt();


    } else if (version == 5) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].healthDamage = in.readInt();
        slots[i].staminaDamage  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }
      maxSpeed  = in.readInt();
      minSpeed = in.readInt();
      protectionTime = in.readInt();
      clashTime    = in.readInt();

clashStaminaCut = in.readInt();

clashHealthCut = in.readInt();

repeatCount = in.readInt();

// Version 5 appends the wait range.
minWait = in.readInt();

maxWait = in.readInt();


    } else if (version == 6) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].healthDamage = in.readInt();
        slots[i].staminaDamage  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }
      maxSpeed  = in.readInt();
      minSpeed = in.readInt();
      protectionTime = in.readInt();
      clashTime    = in.readInt();

clashStaminaCut = in.readInt();

clashHealthCut = in.readInt();

repeatCount = in.readInt();

minWait = in.readInt();

maxWait = in.readInt();

// Version 6 appends rushHitDistance.
rushHitDistance = in.readInt();


    } else if (version == 7) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].healthDamage = in.readInt();
        slots[i].staminaDamage  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].kind    = in.readInt();
      }
      maxSpeed  = in.readInt();
      minSpeed = in.readInt();
      protectionTime = in.readInt();
      clashTime    = in.readInt();

clashStaminaCut = in.readInt();

clashHealthCut = in.readInt();

repeatCount = in.readInt();

minWait = in.readInt();

maxWait = in.readInt();

rushHitDistance = in.readInt();

// Version 7 appends hitStreakCut; missThreshold is stored by no version and keeps its in-memory
// value.
hitStreakCut = in.readInt();


    }
  }

  // ================================================================
  // Persistent storage
  // ================================================================

  /**
   * Loads settings from persistent storage (record 63).
   * Silently does nothing if no data is present.
   */
  public static void loadFromStorage() {
    final byte[] data = ResourceManager.readBytes(63);
    // A null result means there is no record, and the current settings are left as they are.
    if (data == null) {
      return;
    }
    // Any exception, including one from a partly read record, ends in resetDefaults, which
    // replaces the slots load may already have rebuilt along with the five parameters it resets.
    try {
      final ByteArrayInputStream bin = new ByteArrayInputStream(data);
      try {
        final DataInputStream in = new DataInputStream(bin);
        try {
          load(in);
        } finally {
          // The finally blocks close the inner stream first and then the outer one, whether or not
          // load throws.
          in.close();
        }
      } finally {
        bin.close();
      }
    } catch (Exception e) {
      // A broken record leaves the defaults
      resetDefaults();
    }
  }

  /**
   * Saves settings to persistent storage (record 63).
   */
  public static void saveToStorage() {
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      try {
        final DataOutputStream out = new DataOutputStream(bout);
        try {
          save(out);
          // The record is written inside the try, after save has flushed everything, and if save
          // throws nothing is written and the exception is dropped below.
          ResourceManager.writeResource(63, bout.toByteArray(), null);
        } finally {
          out.close();
        }
      } finally {
        bout.close();
      }
    } catch (Exception e) {
      // Ignore
    }
  }
}
