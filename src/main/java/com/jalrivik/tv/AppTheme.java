/*
 * Fully opaque ARGB color constants (alpha 0xFF) for the TV app's palette; the private constructor
 * prevents instances.
 */
package com.jalrivik.tv;

final class AppTheme {
    static final int BACKGROUND = 0xFF050B07;
    static final int SURFACE = 0xFF0D1B12;
    static final int CARD = 0xFF153222;
    static final int BORDER = 0xFF285C3B;
    static final int TEXT = 0xFFFFFFFF;
    static final int MUTED = 0xFFB9D7C3;
    static final int PRIMARY = 0xFF1DB954;
    static final int CYAN = 0xFF1DB954;
    static final int FOCUS = 0xFF1ED760;

    private AppTheme() {}
}
