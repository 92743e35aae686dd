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

  public static final int MODE_NONE     = 0;
  public static final int MODE_ONE       = 1;
  public static final int MODE_TWO = 2;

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

  public static int startDelay   = 6000;

  public static int pauseDelay  = 3000;

  public static int holdDelay = 5000;

  public static int maxDelay  = 20000;

  public static int damageScale = 6000;

  public static int lockDelay    = 400;
  public static int offset = 0;
  public static int repeatDelay = 300;
  public static int repeatCount = 50;
  public static int intervalA = 300;
  public static int intervalB = 600;
  public static int totalTime = 4000;
  public static int missThreshold = 1800;
  public static int rate = 30;

  // ================================================================
  // Member class
  // ================================================================

  /**
   * Settings for a single slot.
   */
  static class Slot {

    public int spriteId = 0;

    public int percentA = 0;

    public int percentB = 0;

    public int altSpriteId = 0;

    public int cellA = 0;

    public int cellB = 0;

    public int subLevel = MODE_NONE;
  }

  // ================================================================
  // Percent helpers
  // ================================================================

  /**
   * Recreates all slots and resets the delays to their defaults.
   */
  public static void resetDefaults() {
    slots = new Slot[SLOT_COUNT + 1];
    for (int i = 0; i < SLOT_COUNT + 1; i++) {
      slots[i] = new Slot();
    }

    startDelay  = 6000;
    pauseDelay = 3000;
    holdDelay = 5000;
    maxDelay  = 12000;

    lockDelay    = 400;
  }

  /**
   * Returns the percentA value of the given slot scaled to 4096 units.
   *
   * @param sub slot index
   * @return scaled percentA value
   */
  public static int getScaledPercentA(final int sub) {
    return slots[sub].percentA * 4096 / 100;
  }
  /**
   * Returns the percentB value of the given slot scaled to 4096 units.
   *
   * @param sub slot index
   * @return scaled percentB value
   */
  public static int getScaledPercentB(final int sub) {
    return slots[sub].percentB * 4096 / 100;
  }

  // ================================================================
  // ID helpers
  // ================================================================

  // Each helper maps an index in 0..3 onto its block of IDs and
  // returns -1 for any other index.

  public static int getSideId(final int side) {
    if (side >= 0 && side < 4) {
      return 23 + side;
    }
    return -1;
  }

  public static int getSideAltId(final int side) {
    if (side >= 0 && side < 4) {
      return 26 + side;
    }
    return -1;
  }

  public static int getThirdGridId(final int group, final int index) {
    if (index >= 0 && index < 4) {
      return 29 + group * 4 + index;
    }
    return -1;
  }

  public static int getFourthGridId(final int group, final int index) {
    if (index >= 0 && index < 4) {
      return 41 + group * 4 + index;
    }
    return -1;
  }

  public static int getFirstGridId(final int group, final int index) {
    if (index >= 0 && index < 4) {
      return 3 + group * 4 + index;
    }
    return -1;
  }

  public static int getSecondGridId(final int group, final int index) {
    if (index >= 0 && index < 4) {
      return 15 + group * 4 + index;
    }
    return -1;
  }

  /**
   * Returns the settings for a single slot.
   *
   * @param subLevel slot index
   * @return Slot object, or null if the index is past the end
   */
  public Slot getSlot(int subLevel) {
    if (subLevel >= slots.length) {
      return null;
    }
    return slots[subLevel];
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
    dataOut.writeInt(VERSION);
    dataOut.writeInt(slots.length);

    for (int i = 0; i < slots.length; i++) {
      Slot slot = slots[i];
      dataOut.writeInt(slot.spriteId);
      dataOut.writeInt(slot.percentA);
      dataOut.writeInt(slot.percentB);
      dataOut.writeInt(slot.altSpriteId);
      dataOut.writeInt(slot.cellA);
      dataOut.writeInt(slot.cellB);
      dataOut.writeInt(slot.subLevel);
    }

    // Delays (v2+)
    dataOut.writeInt(startDelay);
    dataOut.writeInt(pauseDelay);
    dataOut.writeInt(holdDelay);

    // Further parameters (v3+)
    dataOut.writeInt(lockDelay);

dataOut.writeInt(offset);

dataOut.writeInt(repeatDelay);

dataOut.writeInt(repeatCount);

dataOut.writeInt(intervalA);

dataOut.writeInt(intervalB);

dataOut.writeInt(totalTime);

dataOut.writeInt(rate);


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
    final int version = in.readInt();
    if (version == 0) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentB = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }

    } else if (version == 1) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentA = in.readInt();
        slots[i].percentB  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }

    } else if (version == 2) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentA = in.readInt();
        slots[i].percentB  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }
      startDelay  = in.readInt();
      pauseDelay = in.readInt();
      holdDelay = in.readInt();

    } else if (version == 3) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentA = in.readInt();
        slots[i].percentB  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }
      startDelay  = in.readInt();
      pauseDelay = in.readInt();
      holdDelay = in.readInt();
      lockDelay    = in.readInt();

    } else if (version == 4) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentA = in.readInt();
        slots[i].percentB  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }
      startDelay  = in.readInt();
      pauseDelay = in.readInt();
      holdDelay = in.readInt();
      lockDelay    = in.readInt();

offset = in.readInt();

repeatDelay = in.readInt();

repeatCount = in.readInt();


    } else if (version == 5) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentA = in.readInt();
        slots[i].percentB  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }
      startDelay  = in.readInt();
      pauseDelay = in.readInt();
      holdDelay = in.readInt();
      lockDelay    = in.readInt();

offset = in.readInt();

repeatDelay = in.readInt();

repeatCount = in.readInt();

intervalA = in.readInt();

intervalB = in.readInt();


    } else if (version == 6) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentA = in.readInt();
        slots[i].percentB  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }
      startDelay  = in.readInt();
      pauseDelay = in.readInt();
      holdDelay = in.readInt();
      lockDelay    = in.readInt();

offset = in.readInt();

repeatDelay = in.readInt();

repeatCount = in.readInt();

intervalA = in.readInt();

intervalB = in.readInt();

totalTime = in.readInt();


    } else if (version == 7) {
      final int nSlots = in.readInt();
      slots = new Slot[nSlots];
      for (int i = 0; i < nSlots; i++) {
        slots[i] = new Slot();
        slots[i].spriteId    = in.readInt();
        slots[i].percentA = in.readInt();
        slots[i].percentB  = in.readInt();
        slots[i].altSpriteId = in.readInt();
        slots[i].cellA       = in.readInt();
        slots[i].cellB       = in.readInt();
        slots[i].subLevel    = in.readInt();
      }
      startDelay  = in.readInt();
      pauseDelay = in.readInt();
      holdDelay = in.readInt();
      lockDelay    = in.readInt();

offset = in.readInt();

repeatDelay = in.readInt();

repeatCount = in.readInt();

intervalA = in.readInt();

intervalB = in.readInt();

totalTime = in.readInt();

rate = in.readInt();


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
    if (data == null) {
      return;
    }
    try {
      final ByteArrayInputStream bin = new ByteArrayInputStream(data);
      try {
        final DataInputStream in = new DataInputStream(bin);
        try {
          load(in);
        } finally {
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
