package fr.elnonia.game.gui;

import net.minecraft.client.renderer.WorldRenderer;

/**
 * The Lookout mark (a watching eye), its developer variant and the
 * "LOOKOUT" wordmark, drawn as square cells in the accent colour.
 *
 * All three are 15 cells tall; {@code cell} is the size of one cell in
 * pixels at the current matrix.
 */
public final class Logo {

    /** The eye, 15 by 15 cells. Symmetric, so it spins cleanly about its centre. */
    private static final String[] MARK = {
            ".......#.......",
            "..#....#....#..",
            "...#.......#...",
            ".....#####.....",
            "...##.....##...",
            "..#...###...#..",
            ".#...#####...#.",
            "#...###.###...#",
            ".#...#####...#.",
            "..#...###...#..",
            "...##.....##...",
            ".....#####.....",
            "...#.......#...",
            "..#....#....#..",
            ".......#.......",
    };

    /** Width of the mark in cells. */
    public static final int MARK_WIDTH = 15;

    /** The block letters, 3 by 5 units; each unit is 3 by 3 cells. */
    private static final String[][] LETTERS = {
            {"#..", "#..", "#..", "#..", "###"}, // L
            {"###", "#.#", "#.#", "#.#", "###"}, // O
            {"###", "#.#", "#.#", "#.#", "###"}, // O
            {"#.#", "#.#", "##.", "#.#", "#.#"}, // K
            {"###", "#.#", "#.#", "#.#", "###"}, // O
            {"#.#", "#.#", "#.#", "#.#", "###"}, // U
            {"###", ".#.", ".#.", ".#.", ".#."}, // T
    };

    private static final int UNIT = 3;

    /** Width of the wordmark in cells: seven letters of 9 cells with a 3-cell gap between them. */
    public static final int WORD_WIDTH = LETTERS.length * 3 * UNIT + (LETTERS.length - 1) * UNIT;

    private Logo() {
    }

    /** The mark, opaque. */
    public static void drawMark(int x, int y, int cell) {
        drawMark(x, y, cell, 255);
    }

    /** The mark with an alpha of 0-255. */
    public static void drawMark(int x, int y, int cell, int alpha) {
        WorldRenderer wr = Draw.begin();
        cells(wr, MARK, x, y, cell, 1, withAlpha(Draw.ACCENT, alpha));
        Draw.end();
    }

    /** The developer mark: the eye in ink on an accent badge one cell wider all round. */
    public static void drawDevMark(int x, int y, int cell, int alpha) {
        Draw.roundedRect(x - cell, y - cell, x + (MARK_WIDTH + 1) * cell, y + (MARK.length + 1) * cell, 3 * cell,
                withAlpha(Draw.ACCENT, alpha));
        WorldRenderer wr = Draw.begin();
        cells(wr, MARK, x, y, cell, 1, withAlpha(Draw.ACCENT_INK, alpha));
        Draw.end();
    }

    /** The "LOOKOUT" wordmark, WORD_WIDTH by 15 cells. */
    public static void drawWordmark(int x, int y, int cell) {
        WorldRenderer wr = Draw.begin();
        for (String[] letter : LETTERS) {
            cells(wr, letter, x, y, cell, UNIT, Draw.ACCENT);
            x += 4 * UNIT * cell;
        }
        Draw.end();
    }

    private static int withAlpha(int argb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0xFFFFFF);
    }

    /** One quad per run of filled cells in a row; {@code unit} cells per pattern character. */
    private static void cells(WorldRenderer wr, String[] rows, int x, int y, int cell, int unit, int argb) {
        int size = cell * unit;
        for (int row = 0; row < rows.length; row++) {
            String line = rows[row];
            int col = 0;
            while (col < line.length()) {
                if (line.charAt(col) != '#') {
                    col++;
                    continue;
                }
                int start = col;
                while (col < line.length() && line.charAt(col) == '#') col++;
                Draw.quad(wr, x + start * size, y + row * size, x + col * size, y + (row + 1) * size, argb);
            }
        }
    }
}
