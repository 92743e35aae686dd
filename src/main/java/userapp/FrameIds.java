/*
 * Named int constants for frame identifiers, where each constant's value is the number in its
 * name. No behaviour is attached to them. Values run without gaps from 36 to 65, and after that
 * only selected identifiers up to 164 are given names.
 */
package userapp;

public class FrameIds {
    public static final int FRAME_36 = 36;



    public static final int FRAME_37 = 37;



    public static final int FRAME_38 = 38;



    public static final int FRAME_39 = 39;



    public static final int FRAME_40 = 40;



    public static final int FRAME_41 = 41;



    public static final int FRAME_42 = 42;



    public static final int FRAME_43 = 43;



    public static final int FRAME_44 = 44;



    public static final int FRAME_45 = 45;



    public static final int FRAME_46 = 46;



    public static final int FRAME_47 = 47;



    public static final int FRAME_48 = 48;



    public static final int FRAME_49 = 49;



    public static final int FRAME_50 = 50;



    public static final int FRAME_51 = 51;



    public static final int FRAME_52 = 52;



    public static final int FRAME_53 = 53;



    public static final int FRAME_54 = 54;



    public static final int FRAME_55 = 55;



    public static final int FRAME_56 = 56;



    public static final int FRAME_57 = 57;



    public static final int FRAME_58 = 58;



    public static final int FRAME_59 = 59;



    public static final int FRAME_60 = 60;



    public static final int FRAME_61 = 61;



    public static final int FRAME_62 = 62;



    public static final int FRAME_63 = 63;



    public static final int FRAME_64 = 64;



    public static final int FRAME_65 = 65;



    /**
     * From here on the values are no longer consecutive. Only the listed identifiers from 70 up to
     * 164 have names.
     */
    public static final int FRAME_70 = 70;



    public static final int FRAME_73 = 73;



    public static final int FRAME_80 = 80;



    public static final int FRAME_88 = 88;



    public static final int FRAME_96 = 96;



    public static final int FRAME_105 = 105;



    public static final int FRAME_118 = 118;



    public static final int FRAME_124 = 124;



    public static final int FRAME_131 = 131;



    public static final int FRAME_133 = 133;



    public static final int FRAME_147 = 147;



    public static final int FRAME_153 = 153;



    public static final int FRAME_159 = 159;



    public static final int FRAME_164 = 164;
}
