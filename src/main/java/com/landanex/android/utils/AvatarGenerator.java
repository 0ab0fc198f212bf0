/*
 * Builds letter avatars as plain drawables sized for the screen. generate trims the name, takes
 * its first code point upper-cased, picks a palette colour from the trimmed name's hash and wraps
 * these in a LetterDrawable. That drawable paints the circle and letter scaled to whatever bounds
 * it is given, not to its intrinsic size.
 */
package com.landanex.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Letter avatars: a coloured circle with the first character of the name. The colour comes from
 * the name's hash, so a name always gets the same colour. A null or blank name shows "?".
 */
public class AvatarGenerator {

    /**
     * Intrinsic size in dp; generate converts it to pixels.
     */
    private static final int SIZE_DP = 48;

    /**
     * Ten fixed colours; the array length is the modulus that picks one.
     */
    private static final int[] COLORS = {
            Color.parseColor("#E57373"), Color.parseColor("#F06292"), Color.parseColor("#BA68C8"),
            Color.parseColor("#7986CB"), Color.parseColor("#4FC3F7"), Color.parseColor("#4DB6AC"),
            Color.parseColor("#81C784"), Color.parseColor("#FFB74D"), Color.parseColor("#A1887F"),
            Color.parseColor("#90A4AE")
    };

    public static Drawable generate(Context context, String name) {
        String label = name != null ? name.trim() : "";
        if (label.isEmpty()) {
            label = "?";
        }
        // Taking a whole code point keeps a character outside the basic plane, such as an emoji,
        // from being cut in half; Locale.ROOT keeps upper-casing the same whatever the device
        // language.
        String letter = new String(Character.toChars(label.codePointAt(0))).toUpperCase(Locale.ROOT);
        // Masking clears the sign bit so a negative hash still gives an index from 0 to 9, e.g. -3
        // becomes 2147483645, and 2147483645 % 10 = 5.
        int color = COLORS[(label.hashCode() & 0x7fffffff) % COLORS.length];
        // The intrinsic size lets the drawable serve as a MenuItem icon as well as an ImageView
        // image or a Glide placeholder.
        int size = (int) (SIZE_DP * context.getResources().getDisplayMetrics().density);
        // The size is SIZE_DP times density, truncated to int, e.g. 48 × 2.75 = 132 pixels.
        return new LetterDrawable(letter, color, size);
    }

    private static class LetterDrawable extends Drawable {
        private final String letter;
        private final int size;
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterDrawable(String letter, int color, int size) {
            this.letter = letter;
            this.size = size;
            circlePaint.setColor(color);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The radius comes from the shorter side so the circle fits non-square bounds, e.g.
            // 120 by 80 gives radius 40.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            canvas.drawCircle(cx, cy, radius, circlePaint);
            // The text size equals the radius, so the letter scales with the bounds.
            textPaint.setTextSize(radius);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their average puts the glyph
            // box's middle at cy, e.g. ascent -30 and descent 8 put the baseline at cy + 11.
            canvas.drawText(letter, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            // Both paints get the alpha and the colour filter below, so circle and letter fade or
            // tint together before invalidateSelf redraws.
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
