/*
 * Picks opaque ARGB colors for avatars by two separate routes. getColor hashes the digits of a
 * name joined with the stored member id into an index over the eight-entry COLORS palette, so the
 * same name can map to different colors for different signed-in members. getCharColor instead maps
 * one initial through a fixed table, and getFirstCharColor and getColorForNames only choose which
 * initial to pass it. The two routes share nothing but the read-only palette used by the hash
 * route.
 */
package com.brirorix.instateam.util;

import android.text.TextUtils;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;

/**
 * This class is used to get color based on name First letter of first name + last name Based on this
 * it will return color
 */
public class AvatarColors {

    /**
     * Eight ARGB colors; they are negative because the 0xFF alpha byte sets the sign bit. Indexes
     * from getColorIndex fall in 0..7.
     */
    private static int[] COLORS = {-3516848, -2589911, -3694052, -11488718,
            -12406360, -11627828, -11627828, -2401379};

    /**
     * Returns 0 for a null or empty name; otherwise the result is a value in 0..7, taken from a
     * hash byte or, if any step throws, from v % 8.
     */
    public static int getColorIndex(String name) {
        int color = 0;
        long v = 0L;
        if (TextUtils.isEmpty(name)) {
            return color;
        }

        try {
            name = name + PreferenceStore.getUserMemberId();
            // Cutting to 15 characters before the digit filter keeps at most 15 digits, so
            // parseLong cannot overflow a long.
            if (name.length() > 15) {
                name = name.substring(0, 15);
            }
            name = name.toLowerCase(java.util.Locale.getDefault());
            // Only ASCII digits survive; if none do, parseLong throws, v is still 0 and the catch
            // yields index 0.
            name = name.replaceAll("[^\\d]", "");
            name = name.replace("\"", "");
            v = Long.parseLong(name);
            byte[] bytes = java.security.MessageDigest.getInstance("MD5").digest(name.getBytes());
            // The MD5 digest is 16 bytes and v is non-negative, so v % 16 picks one of them; for
            // example, digits "7305" give 7305 % 16 = 9, the tenth byte.
            int b = bytes[(int) Math.abs(v % 16)];


            // Java bytes are signed; adding 256 maps -3 to 253, and 253 % 8 gives index 5.
            if (b < 0) {
                b = b + 256;
            }
            color = Math.abs(b) % COLORS.length;
        } catch (Exception e) {
            Logger.recordMessage("Rak", "getColorIndex() : e = " + e);
            color = (int) (v % COLORS.length);
        }
        return color;
    }

    /**
     * getColorIndex can only return 0..7, so this lookup stays inside COLORS.
     */
    public static int getColor(String name) {
        int index = getColorIndex(name);
        return COLORS[index];
    }


    /**
     * Upper and lower case share a color, and digits 0 to 9 share the colors of a to j. Null, a
     * space or any other character gets the 0xFF999999 default. Null is tested first because the
     * switch unboxes the Character.
     */
    public static int getCharColor(Character ch) {

        int color = 0xFF999999;
        if (ch == null || ch == ' ') return color;
        switch (ch) {
            case 'a':
            case 'A':
            case '0':
                color = -9778581;
                break;
            case 'b':
            case 'B':
            case '1':
                color = -9921846;
                break;
            case 'c':
            case 'C':
            case '2':
                color = -9988326;
                break;
            case 'd':
            case 'D':
            case '3':
                color = -9778278;
                break;
            case 'e':
            case 'E':
            case '4':
                color = -16744320;
                break;
            case 'f':
            case 'F':
            case '5':
                color = -10066228;
                break;
            case 'g':
            case 'G':
            case '6':
                color = -157401;
                break;
            case 'h':
            case 'H':
            case '7':
                color = -10053376;
                break;
            case 'i':
            case 'I':
            case '8':
                color = -10066432;
                break;
            case 'j':
            case 'J':
            case '9':
                color = -157375;
                break;
            case 'k':
            case 'K':
                color = -10066381;
                break;
            case 'l':
            case 'L':
                color = -10079488;
                break;
            case 'm':
            case 'M':
                color = -39424;
                break;
            case 'n':
            case 'N':
                color = -6724096;
                break;
            case 'o':
            case 'O':
                color = -39322;
                break;
            case 'p':
            case 'P':
                color = -52429;
                break;
            case 'q':
            case 'Q':
                color = -6737101;
                break;
            case 'r':
            case 'R':
                color = -3394765;
                break;
            case 's':
            case 'S':
                color = -11893016;
                break;
            case 't':
            case 'T':
                color = -3407872;
                break;
            case 'u':
            case 'U':
                color = -10066024;
                break;
            case 'v':
            case 'V':
                color = -3394714;
                break;
            case 'w':
            case 'W':
                color = -12165821;
                break;
            case 'x':
            case 'X':
                color = -9922151;
                break;
            case 'y':
            case 'Y':
                color = -3407821;
                break;
            case 'z':
            case 'Z':
                color = -10066177;
                break;

        }
        return color;
    }

    /**
     * A null or empty name gets the default color by passing a space.
     */
    public static int getFirstCharColor(String name) {
        if (!TextUtils.isEmpty(name)) {
            return getCharColor(name.charAt(0));
        } else {
            return getCharColor(' ');
        }
    }

    /**
     * The last name's initial wins; the first name is used only when the last name is empty, and
     * the default when both are.
     */
    public static int getColorForNames(String fName, String lName) {
        if (!TextUtils.isEmpty(lName)) {
            return getCharColor(lName.charAt(0));
        } else if (!TextUtils.isEmpty(fName)) {
            return getCharColor(fName.charAt(0));
        } else {
            return getCharColor(' ');
        }
    }
}
