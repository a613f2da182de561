package net.ixvoro.abuhanzalah.chilat;

import android.graphics.Color;

/**
 * Parses a colour such as "#bebebe"; an unknown colour throws IllegalArgumentException.
 */
final class ColorParser {
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
