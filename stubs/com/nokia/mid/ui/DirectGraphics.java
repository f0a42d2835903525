// Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which the phone provides and
// no registry serves. Only the members the game calls: ARGB4444 pixel drawing (turned by 0, 90,
// 180 or 270 degrees counter-clockwise, clipped) and the colour of the following Graphics fills.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argbColor) {
        // Only the low 24 bits reach Graphics, so the alpha is lost here, while the Nokia class
        // draws with it.
        graphics.setColor(argbColor & 0xFFFFFF);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        int turns = (manipulation / 90) & 3;
        int outWidth = turns % 2 == 0 ? width : height;
        int outHeight = turns % 2 == 0 ? height : width;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (p >> 12) & 15 : 15;
                int value = alpha * 17 << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                int outCol = col;
                int outRow = row;
                if (turns == 1) {
                    outCol = row;
                    outRow = width - 1 - col;
                } else if (turns == 2) {
                    outCol = width - 1 - col;
                    outRow = height - 1 - row;
                } else if (turns == 3) {
                    outCol = height - 1 - row;
                    outRow = col;
                }
                argb[outRow * outWidth + outCol] = value;
            }
        }
        // drawn only inside the clip, as the phone does
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + outWidth, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + outHeight, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom) {
            graphics.drawRGB(argb, (top - y) * outWidth + left - x, outWidth, left, top, right - left, bottom - top, true);
        }
    }
}
