/*
 * Keeps the sound, music and vibration flags in static fields and stores them in resource 65 as a
 * version int followed by three booleans. load reads that record, and when the record is absent it
 * writes defaults back so a record exists. A version mismatch resets the flags to their defaults.
 * After a write fails, save stops trying.
 */
package userapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import vallevel.ResourceManager;

final class SettingsStore {
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrateOn;
    private static final int VERSION = 2;
    public static boolean storageAvailable;

    public static void resetDefaults() {
        musicOn = true;
        soundOn = true;
        vibrateOn = true;
    }

    public static void writeTo(DataOutputStream output) throws IOException {
        output.writeInt(VERSION);
        output.writeBoolean(soundOn);
        output.writeBoolean(musicOn);
        output.writeBoolean(vibrateOn);
        output.flush();
    }

    /**
     * Any version other than 2 resets to defaults without reading the booleans.
     */
    public static void readFrom(DataInputStream input) throws IOException {
        int version = input.readInt();
        if (version == VERSION) {
            soundOn = input.readBoolean();
            musicOn = input.readBoolean();
            vibrateOn = input.readBoolean();
        } else {
            resetDefaults();
        }
    }

    public static void load() {
        byte[] data = ResourceManager.readBytes(65);
        if (data == null) {
            resetDefaults();
            save();
            return;
        }
        // Read failures are swallowed, so flags read before the failure keep their new values and
        // the rest keep their old ones.
        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            try {
                DataInputStream dataInput = new DataInputStream(byteInput);
                try {
                    readFrom(dataInput);
                } finally {
                    dataInput.close();
                }
            } finally {
                byteInput.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * storageAvailable takes the result of writeResource, or false after an exception, so one
     * failed write disables every later save.
     */
    public static void save() {
        if (!storageAvailable) {
            return;
        }
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            try {
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                try {
                    writeTo(dataOutput);
                    storageAvailable = ResourceManager.writeResource(65, byteOutput.toByteArray(), null);
                } catch (Exception ex) {
                    storageAvailable = false;
                } finally {
                    dataOutput.close();
                }
            } finally {
                byteOutput.close();
            }
        } catch (Exception ex) {
        }
    }

    static {
        // All three flags start on and storage is assumed available until the first write attempt.
        soundOn = true;
        musicOn = true;
        vibrateOn = true;
        storageAvailable = true;
    }
}
