package com.dradara.krzak.Fremtris;

import java.util.Random;

/*
 * Color Picker
 */
public class FremtrisColor {
    /**
     * Standard colors table used in framework
     */
    private static final int[] colorsTableCol = { 0xd2d9ff, 0xfd4545, 0xab0c,
            0x90ff, 0xff946a, 0x4444ef, 0x355ef8 };

    /**
     * Color table for black n white gameplay
     */
    private static final int colorsTableBW[] = new int[colorsTableCol.length];
    
    /**
     * Chosesn color table
     */
    private static final int[] colorsTable = (Fremtris.mono) ? colorsTableBW
            : colorsTableCol;

    /**
     * Returns color value RRGGBB
     * 
     * @param i
     *            - Color id
     * @return RRGGBB
     */
    public static int getColorRGB(final int i) {
        // i must be in 0..6. There is no range check, so other values throw
        // ArrayIndexOutOfBoundsException.
        return colorsTable[i];
    }

    /**
     * Returns a random color id other than 0
     */
    public static int getRandomColor() {
        int colorId;
        do {
            // The mask clears the sign bit so the remainder is never negative. The loop redraws on
            // 0, so the result is in 1..length-1.
            colorId = (Math.abs((new Random().nextInt() & 0x7fffffff) % colorsTable.length));
        } while (colorId == 0);
        return colorId;
    }
}
