/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves, so
 * that the game runs in MicroEmulator. It draws through MIDP 2.0 Graphics: drawRegion mirrors
 * images, and polygons in an ARGB colour are drawn, alpha included, as an RGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    /** Mirrors the image left-right; the value is the MIDP transform that does it. */
    public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img at x, y by anchor, mirrored when manipulation is FLIP_HORIZONTAL. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), manipulation, x, y, anchor);
    }

    /**
     * Fills the polygon of nPoints corners, read from xPoints at xOffset and yPoints at yOffset,
     * in argbColor: each pixel whose centre lies inside (even-odd rule) takes the colour.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int width = maxX - minX;
        int height = maxY - minY;
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            double cy = minY + row + 0.5;
            for (int col = 0; col < width; col++) {
                double cx = minX + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy) && cx < xi + (cy - yi) * (xj - xi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[row * width + col] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }
}
