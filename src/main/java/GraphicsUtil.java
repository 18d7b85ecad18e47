/*
 * Static drawing helpers for the MIDP lcdui API: building translucent overlays, loading PNG
 * resources, composing a number image from a digit strip, drawing boxes, shadowed text and arcs,
 * picking random integers and breaking text into lines that fit a width. createNumberImage depends
 * on makeColorTransparent to turn the digits' background transparent. randomInt draws from one
 * shared Random.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    private static Random random = new Random();

    /**
     * Fills a mutable image with black, then rewrites every pixel's top byte with alpha, giving an
     * even black overlay. An alpha of 128 yields 0x80000000 in each pixel, half-transparent black.
     */
    public static Image createAlphaImage(int i, int alpha, int width, int height) {
        Image bitmap = Image.createImage(width, height);
        Graphics g = bitmap.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getRGB(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int j = 0; j < pixels.length; j++) {
            pixels[j] = alpha << 24 | pixels[j] & 0xffffff;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Resources are looked up under /images with a .png suffix; any failure is printed and yields
     * null.
     */
    public static final Image loadImage(String s) {
        try {
            return Image.createImage("/images/" + s + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The strip holds ten digits side by side, each j wide and k high, digit l starting at x = l *
     * j. Drawing the strip at -j * l inside a j-by-k clip leaves only digit l in view. For i = 305
     * and j = 8 the result is 24 wide, with 3, 0 and 5 at x 0, 8 and 16. i must not be negative,
     * since a '-' would reach Integer.parseInt and throw NumberFormatException. If the strip
     * cannot be loaded, the digit images stay blank.
     */
    public static final Image createNumberImage(int i, String s, int j, int k) {
        Image strip = null;
        Image[] digits;
        try {
            strip = Image.createImage("/images/" + s + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // cut the digit strip into ten single-digit images
        digits = new Image[10];
        for (int l = 0; l < digits.length; l++) {
            digits[l] = Image.createImage(j, k);
            Graphics g = digits[l].getGraphics();
            g.setColor(0);
            g.setClip(0, 0, j, k);
            if (strip != null) {
                g.drawImage(strip, -j * l, 0, GameData.topLeft);
            }
        }
        String s1 = Integer.toString(i);
        Image number = Image.createImage(j * s1.length(), k);
        Graphics numberGraphics = number.getGraphics();
        int offsetX = 0;
        for (int position = 0; position < s1.length(); position++) {
            int digit = Integer.parseInt(String.valueOf(s1.charAt(position)));
            // Only the digit equal to the parsed character is drawn, and the offset moves one
            // digit width per character.
            for (int n = 0; n < digits.length; n++) {
                if (digit != n) {
                    continue;
                }
                numberGraphics.drawImage(digits[n], offsetX, 0, GameData.topLeft);
                offsetX += j;
                break;
            }

        }
        return makeColorTransparent(number);
    }

    /**
     * Every pixel matching the top-left one becomes fully transparent zero, wherever it sits in
     * the image.
     */
    private static Image makeColorTransparent(Image image) {
        int i = image.getWidth();
        int j = image.getHeight();
        int pixels[] = new int[i * j];
        image.getRGB(pixels, 0, i, 0, 0, i, j);
        // the top-left pixel's colour is taken as the background
        int k = pixels[0];
        for (int l = 0; l < pixels.length; l++) {
            if (pixels[l] == k) {
                pixels[l] = 0;
            }
        }
        return Image.createRGBImage(pixels, i, j, true);
    }

    /**
     * Clips to the whole screen, then fills a black arc in a 500-pixel square whose top edge lies
     * 500 above j, so the arc hangs above the given point.
     */
    public static final void drawPieSlice(int i, int j, int k, int l, int startAngle, int arcAngle, boolean flag, int extra, Graphics graphics) {
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        int top = j - 500;
        graphics.setColor(0);
        graphics.fillArc(i, top, 500, 500, startAngle, arcAngle);
    }

    /**
     * Draws a pale filled rounded box, a black outline shifted one pixel down-right as a shadow,
     * then a white outline on the box's own edge.
     */
    public static final void drawRoundBox(int i, int j, int k, int l, Graphics graphics) {
        graphics.setColor(0xf5dc82);
        graphics.fillRoundRect(i, j, k, l, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(i + 1, j + 1, k, l, 8, 8);
        graphics.setColor(255, 255, 255);
        graphics.drawRoundRect(i, j, k, l, 8, 8);
    }

    /**
     * The black copy one pixel down and right is drawn first so the coloured text lands on top; k
     * is the anchor passed to drawString.
     */
    public static final void drawShadowText(String string, int i, int j, int k,
            int color, Graphics graphics) {
        graphics.setColor(0);
        graphics.drawString(string, i + 1, j + 1, k);
        graphics.setColor(color);
        graphics.drawString(string, i, j, k);
    }

    /**
     * nextInt can be negative and % keeps the sign, so Math.abs folds the remainder into 0..j-i.
     * For i = 3 and j = 5 the remainder lies in -2..2, which gives 3..5 inclusive.
     */
    public static final int randomInt(int i, int j) {
        return Math.abs(random.nextInt() % (j - i + 1)) + i;
    }

    /**
     * Returns null for null, empty or all-line-break text, and also when an exception is caught. A
     * newline always ends the current line, and each piece is trimmed.
     */
    public static final String[] wrapText(String s, int i, Font font) {
        String[] strings = null;
        try {
            if (s == null || s.equals("")) {
                return null;
            }
            s = s.trim();
            int start = 0;
            Vector vector = new Vector();
            for (int k = 0; k < s.length(); k++) {
                if (s.substring(k, k + 1).equals("\n")) {
                    vector.addElement(s.substring(start, k).trim());
                    start = k + 1;
                    continue;
                }
                // When the text up to and with k is wider than i, the text before k becomes a line
                // and k starts the next, so a word may be split.
                if (font.stringWidth(s.substring(start, k + 1).trim()) > i) {
                    vector.addElement(s.substring(start, k).trim());
                    start = k;
                }
            }
            // Adds whatever follows the last break as the final line.
            if (start != s.length()) {
                vector.addElement(s.substring(start).trim());
            }
            if (vector.size() == 0) {
                return null;
            }
            strings = new String[vector.size()];
            for (int l = 0; l < strings.length; l++) {
                strings[l] = (String) vector.elementAt(l);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return strings;
    }
}
