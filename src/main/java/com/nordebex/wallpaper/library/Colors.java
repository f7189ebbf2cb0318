/*
 * Holds 20 opaque ARGB colors and returns them with a lower alpha: masking with 0x40FFFFFF keeps
 * the RGB part and turns alpha 0xFF into 0x40, about a quarter of full opacity.
 */
package com.nordebex.wallpaper.library;

public class Colors {

    private static final int[] colors = new int[]{
            0xFFDC4F76, 0xFFDD8951,
            0xFF714AD6, 0xFF4E9BDC,
            0xFF2937B6, 0xFF38C79A,
            0xFF1DA107, 0xFFB62929,
            0xFF4AD6D1, 0xFFA78A27,
            0xFF9A4314, 0xFF4AD6D1,
            0xFF9A4314, 0xFF38C738,
            0xFFEB2D63, 0xFFEB2D63,
            0xFF714AD6, 0xFF4E51DC,
            0xFF9C9114, 0xFF9AB629
    };

    public static int randomColor() {
        return colors[Rand.nextInt(colors.length)] & 0x40FFFFFF;
    }

    public static int orderColor(int i) {
        // Cycles through the palette for non-negative i; i = 23 gives index 3.
        return colors[i % colors.length] & 0x40FFFFFF;
    }

}
