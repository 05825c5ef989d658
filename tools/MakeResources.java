import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources in the .pak layout ResourceReader reads
 * (int count, count int sizes, then the entries XORed with 21). Art is a blank one-colour
 * placeholder of the size its region table and drawing code need; the four bitmap fonts are drawn
 * from the Java runtime's own font so that the screens can be read. Run: java tools/MakeResources.java
 *
 * Region sizes follow the drawing code in GameCanvas.java (the method named above each table).
 * Every commonres sheet is one colour with all its regions at (0,0); the text boxes they frame
 * use the bar table's 14-pixel height, one line of the 12-pixel bitmap fonts.
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";
    static final String RES = "res/SE_176_220/";

    /** Height of every bar (soft keys, message boxes, input fields, stat bars): one font line. */
    static final int BAR = 14;

    /** Body colours of the six character types (fighters, class portraits). */
    static final int[] TYPE_COLOURS = {0xd04040, 0x40a0d0, 0x50c050, 0xd0a030, 0xa060d0, 0xd0d0d0};

    public static void main(String[] args) throws Exception {
        new File(OUT + RES).mkdirs();
        new File(OUT + "text").mkdirs();
        try (FileOutputStream f = new FileOutputStream(OUT + "text/server.txt")) {
            f.write("127.0.0.1\r\n20002\r\n".getBytes("US-ASCII"));
        }
        pak(RES + "logo.pak", png(176, 60, 0x202040), png(176, 40, 0x202040), png(120, 120, 0x402020), png(176, 220, 0x000000));

        List<byte[]> main = new ArrayList<>();
        main.add(text(Texts.LABELS));
        main.add(text(Texts.LABELS2));
        main.add(text(Texts.ALERTS));
        main.add(png(120, 10, 0x40a040));              // loading bar
        main.add(png(16, 16, 0x808080));               // busy spinner sheet
        main.add(table(5, 0, 0, 16, 16));              // spinner frames 0-4 (drawWaitAnimation)
        int[] colours = {0xffffff, 0xffd040, 0x40ff40, 0xff4040};
        for (int i = 0; i < 4; i++) main.addAll(font(colours[i]));
        main.add(png(10, 10, 0xffd040));               // currency icons
        main.add(png(10, 10, 0xc0c0c0));
        for (int i = 0; i < 3; i++) main.add(png(32, 32, 0x6060a0)); // alert icons (drawInfoPanel)
        main.add(png(12, 10, 0xffffff));               // new mail
        main.add(png(12, 10, 0xa0a0a0));               // mail read
        pak(RES + "mainres.pak", main.toArray(new byte[0][]));

        List<byte[]> common = new ArrayList<>();
        common.add(png(16, 16, 0x283048));             // screen background tile
        // Panel fills: 0 and 1 mark the focused slot / row / panel, 2 and 3 the others.
        common.add(png(16, 16, 0x6070a8));
        common.add(png(16, 16, 0x5868a0));
        common.add(png(16, 16, 0x3a4468));
        common.add(png(16, 16, 0x343c60));
        common.addAll(sheet(0x7888c0, MAIN_LAYOUT));
        common.addAll(sheet(0x90a8d8, BOX_PANEL));
        common.addAll(sheet(0x98b0e0, PANEL_SPRITES));
        common.addAll(sheet(0xf0d040, LAYOUT));
        common.addAll(sheet(0xc08848, MENU_LAYOUT));
        common.addAll(sheet(0xe0b070, BOTTOM_MENU));
        common.addAll(sheet(0x88b8d8, BUTTON_PANEL));
        common.add(png(8, BAR, 0xc04040));             // focused / filled bar (cursorImage)
        common.add(png(8, BAR, 0x402830));             // plain / empty bar (barBack)
        // drawBar: 0 left cap, 1 tiled middle, 2 right cap; width x height. barSizes[0] is also the
        // bar's rise above a panel's bottom edge and barSizes[1] the label clip height.
        common.add(barTable(new int[][] {{3, BAR}, {8, BAR}, {3, BAR}}));
        common.addAll(sheet(0x80c080, BOSS_SPRITE));
        pak(RES + "commonres.pak", common.toArray(new byte[0][]));

        List<byte[]> menu = new ArrayList<>();
        menu.add(png(12, 12, 0xa0a040));
        menu.add(table(5, 0, 0, 12, 12));              // battle list type icons 1-4 and lock icon 0
        for (int i = 0; i < 6; i++) menu.add(png(24, 32, TYPE_COLOURS[i])); // class portraits
        menu.add(midi());
        pak(RES + "menu.pak", menu.toArray(new byte[0][]));

        pak("res/smsres.pak", text(Texts.SMS_NUMBERS), text(Texts.SMS_KEY), text(Texts.SMS_TEMPLATE), text(Texts.SMS_TARIFFS));
        byte[][] help = new byte[Texts.HELP.length][];
        for (int i = 0; i < help.length; i++) help[i] = text(new String[] {Texts.HELP[i]});
        pak("res/help.pak", help);

        battle();
        pak(RES + "level1.pak", png(176, 110, 0x304830));  // arena backdrops (bannerImage)
        pak(RES + "level2.pak", png(176, 110, 0x483830));
        fighters();
        goods();
    }

    // ---- commonres region tables: {id, width, height}, all at (0,0) of a one-colour sheet ----

    /**
     * mainLayout. drawTitleBar: 19 left end (its width centres the new-mail icon), 20, 22, 21 right
     * end, 23 tiled; 15 high, the title text (one 12-pixel line) starts at y 3. drawMenuWithLabel
     * (soft keys, left even parts, right odd parts, 80 wide): 0/1 outer side, 10/11 inner side, 16
     * bottom edge and 17 top edge tiled around a 14-pixel bar that sits 2 above the screen bottom;
     * 18 is the strip tiled across the full width under both keys.
     */
    static final int[][] MAIN_LAYOUT = {
        {0, 2, 18}, {1, 2, 18}, {2, 2, 2}, {3, 2, 2}, {4, 2, 2}, {5, 2, 2}, {6, 2, BAR}, {7, 2, BAR},
        {8, 2, 2}, {9, 2, 2}, {10, 2, 18}, {11, 2, 18}, {12, 2, 2}, {13, 2, 2}, {14, 2, 2}, {15, 2, 2},
        {16, 8, 2}, {17, 8, 2}, {18, 8, 10},
        {19, 16, 15}, {20, 4, 15}, {21, 16, 15}, {22, 4, 15}, {23, 8, 15},
    };

    /**
     * boxPanel, drawMessageBox (buttons and choice boxes, 18 high): 1/7 upper and 0/6 lower halves of
     * the left and right sides (9 high each, so labels drawn at y + heights[1] are centred), 3/4/10
     * and the tiled 12 the top edge, 2/5/9/8 and the tiled 11 the bottom edge; the bar fills the
     * middle 14 rows. 13-16 are not drawn.
     */
    static final int[][] BOX_PANEL = {
        {0, 2, 9}, {1, 2, 9}, {2, 2, 2}, {3, 2, 2}, {4, 2, 2}, {5, 2, 2}, {6, 2, 9}, {7, 2, 9},
        {8, 2, 2}, {9, 2, 2}, {10, 2, 2}, {11, 8, 2}, {12, 8, 2},
        {13, 1, 1}, {14, 1, 1}, {15, 1, 1}, {16, 1, 1},
    };

    /**
     * panelSprites, drawDialogPanel (login, registration and character fields, 34 high): a label tab
     * on top (3 left side, 4/5 top edge, 6 right side, 2 its foot) whose grey box is
     * (widths[4]+widths[5]) x (heights[3]-heights[2]-heights[4]) = 64 x 14, then the field below it
     * (1/0 left side, 12/11 right side, 8/7 top edge, 9/10/14/13 and the tiled 16 bottom edge) with
     * the 14-pixel value bar. Region 7's width is the tab's width under it, so the tiled top edge
     * starts right of the tab.
     */
    static final int[][] PANEL_SPRITES = {
        {0, 2, 9}, {1, 2, 9}, {2, 2, 2}, {3, 2, 18}, {4, 2, 2}, {5, 62, 2}, {6, 2, 18}, {7, 58, 2},
        {8, 2, 2}, {9, 2, 2}, {10, 2, 2}, {11, 2, 9}, {12, 2, 9}, {13, 2, 2}, {14, 2, 2}, {15, 2, 2},
        {16, 8, 2},
    };

    /**
     * layout: 0-3 the selection arrows left (0 above, 1 below the middle line) and right (2, 3) of
     * a box, 2 pixels off it; 4 wide so the arrows right of the slots at x 140 and 142 stay on
     * screen. 4-9 the scroll indicator of drawFrameCorners: 4/5 top cap, 6/7 bottom cap, 8/9 the
     * thumb, 6 wide at the right screen edge.
     */
    static final int[][] LAYOUT = {
        {0, 4, 5}, {1, 4, 5}, {2, 4, 5}, {3, 4, 5},
        {4, 3, 3}, {5, 3, 3}, {6, 3, 3}, {7, 3, 3}, {8, 3, 10}, {9, 3, 10},
    };

    /**
     * menuLayout, drawWindow (menus and the battle message window): a 3-pixel frame. 0/1/3 top
     * (3 covers the top right corner, so its width is widths[4]+widths[10]), 13 tiled top edge,
     * 2/4 and the vertically tiled 14/15 sides, 5/6/7/8 and the tiled 16 bottom; 9-12 inner
     * corners.
     */
    static final int[][] MENU_LAYOUT = {
        {0, 3, 3}, {1, 3, 3}, {2, 3, 3}, {3, 6, 3}, {4, 3, 3}, {5, 3, 3}, {6, 3, 3}, {7, 3, 3},
        {8, 3, 3}, {9, 1, 1}, {10, 3, 3}, {11, 1, 1}, {12, 1, 1}, {13, 4, 3}, {14, 3, 4}, {15, 3, 4},
        {16, 4, 3},
    };

    /**
     * bottomMenu, drawWindow's inner trims: 0/1/2 a band under the top edge (its height puts the
     * first menu row), 3/4/5 and 6/7/8 two bands over the bottom edge; 2, 5, 8 tiled.
     */
    static final int[][] BOTTOM_MENU = {
        {0, 2, 2}, {1, 2, 2}, {2, 4, 2}, {3, 2, 2}, {4, 2, 2}, {5, 4, 2}, {6, 2, 2}, {7, 2, 2},
        {8, 4, 2},
    };

    /**
     * buttonPanel. 0-6 the 28 x 24 item frame (drawFrame, drawFramedImage): 0 top edge, 1 upper
     * and 4 lower left side (the arrows split at heights[0]+heights[1], the middle), 2/3 right
     * side, 6 and 5 the bottom edge; its 24 x 20 inside holds a goods picture, and
     * (heights[0]+heights[1]+heights[3]+heights[5])/2 = 12 centres the counters and marks.
     * 7-15 the 3-pixel frame of drawPanel: 7/8/9 left, 10/11 right, 12/15 tiled top and bottom,
     * 13/14 tiled sides.
     */
    static final int[][] BUTTON_PANEL = {
        {0, 28, 2}, {1, 2, 10}, {2, 2, 10}, {3, 2, 10}, {4, 2, 12}, {5, 24, 2}, {6, 2, 2},
        {7, 3, 3}, {8, 3, 3}, {9, 3, 3}, {10, 3, 3}, {11, 3, 3}, {12, 4, 3}, {13, 3, 4}, {14, 3, 4},
        {15, 4, 3},
    };

    /** avatarSprite: class icons 0-5, centred in 16- and 20-pixel list rows. */
    static final int[][] BOSS_SPRITE = {
        {0, 12, 12}, {1, 12, 12}, {2, 12, 12}, {3, 12, 12}, {4, 12, 12}, {5, 12, 12},
    };

    // ---- battle.pak, imone_battle.pak, goods ----

    /** battle.pak: menu texts, barLayout, choiceLayout, the two cursor images. */
    static void battle() throws Exception {
        // barLayout (drawBattleScreen health bars at x 4 and 92, y 17): 0 left and 1 right side,
        // 2 top and 3 bottom edge, 4 the empty bar and 5 the fill clipped to the health share.
        // Sheet rows: frame colour 0-15, empty bar 16-27, fill 28-39.
        int[][] bar = {
            {0, 0, 0, 2, 16}, {1, 0, 0, 2, 16}, {2, 0, 0, 78, 2}, {3, 0, 0, 78, 2},
            {4, 0, 16, 78, 12}, {5, 0, 28, 78, 12},
        };
        byte[] barPng = bands(78, new int[][] {{0, 16, 0xb0b0b0}, {16, 12, 0x402020}, {28, 12, 0xd03030}});
        // choiceLayout (drawRibbon, the attack/defence zone rows, 14 high, 15 apart from y 30):
        // triples left cap, right cap, tiled middle; 0-2 a chosen zone, 3-5 a free zone, 6-8 the
        // cursor row. Sheet rows, one colour each: chosen 0-13, free 14-27, cursor 28-41.
        int[][] choice = new int[9][];
        for (int t = 0; t < 3; t++) {
            choice[3 * t] = new int[] {3 * t, 0, 14 * t, 3, 14};
            choice[3 * t + 1] = new int[] {3 * t + 1, 0, 14 * t, 3, 14};
            choice[3 * t + 2] = new int[] {3 * t + 2, 0, 14 * t, 8, 14};
        }
        byte[] choicePng = bands(8, new int[][] {{0, 14, 0xc04040}, {14, 14, 0x506088}, {28, 14, 0xe0c040}});
        pak(RES + "battle.pak", text(Texts.BATTLE_MENU), barPng, regionTable(bar), choicePng, regionTable(choice),
            png(10, 10, 0xffffff), png(10, 10, 0xffff80));
    }

    /**
     * imone_battle.pak. fighterAnimation: sequence type*5 + k, k = 0 idle, 1 attack, 2 and 3 hit, 4 death
     * (drawn BOTTOM|LEFT at x -7, mirrored at x 183, on the baseline backdrop height - 11, so a
     * 60-pixel fighter stands behind the four 15-pixel zone rows from y 30). Regions: 0-5 the
     * standing body of each type (18 x 60, the type's colour), 6-11 the fallen body (60 x 14),
     * 12 a weapon (24 x 4), 13 a hit flash (8 x 8). Six frames a type: stand; lean back; strike
     * (body forward, weapon out); hit high (knocked back, flash at the head); hit low (knocked
     * back, flash at the waist); fallen. effectSheet: one sequence of a growing spark.
     */
    static void fighters() throws Exception {
        BufferedImage img = new BufferedImage(132, 102, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        List<int[]> regions = new ArrayList<>();
        for (int t = 0; t < 6; t++) {
            g.setColor(new Color(TYPE_COLOURS[t]));
            g.fillRect(t * 18, 0, 18, 60);
            regions.add(new int[] {t, t * 18, 0, 18, 60});
            int lx = (t % 2) * 60, ly = 60 + (t / 2) * 14;
            g.fillRect(lx, ly, 60, 14);
            regions.add(new int[] {6 + t, lx, ly, 60, 14});
        }
        g.setColor(new Color(0xf0f0f0));
        g.fillRect(108, 0, 24, 4);
        regions.add(new int[] {12, 108, 0, 24, 4});
        g.setColor(new Color(0xffe040));
        g.fillRect(108, 8, 8, 8);
        regions.add(new int[] {13, 108, 8, 8, 8});
        g.dispose();

        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(36);
        for (int t = 0; t < 6; t++) {
            frame(frames, 16, 0, new int[][] {{t, 0, 0}});                 // 0 stand
            frame(frames, 16, 0, new int[][] {{t, -4, 0}});                // 1 lean back
            frame(frames, 16, 0, new int[][] {{t, 6, 0}, {12, 22, 18}});   // 2 strike
            frame(frames, 16, 0, new int[][] {{t, -8, 0}, {13, 6, 4}});    // 3 hit high
            frame(frames, 16, 0, new int[][] {{t, -8, 0}, {13, 6, 30}});   // 4 hit low
            frame(frames, 16, 0, new int[][] {{6 + t, -8, 0}});            // 5 fallen
        }
        List<byte[]> entries = new ArrayList<>();
        entries.add(encode(img));
        entries.add(regionTable(regions.toArray(new int[0][])));
        entries.add(frames.toByteArray());
        for (int t = 0; t < 6; t++) {
            int f = 6 * t;
            entries.add(sequence(new int[][] {{f, 1000}}));                              // idle
            entries.add(sequence(new int[][] {{f + 1, 200}, {f + 2, 350}, {f, 100}}));   // attack
            entries.add(sequence(new int[][] {{f + 3, 400}, {f, 100}}));                 // hit
            entries.add(sequence(new int[][] {{f + 4, 400}, {f, 100}}));                 // hit
            entries.add(sequence(new int[][] {{f + 5, 1000}}));                          // death
        }
        // effectSheet: regions 0-2 squares of 6, 12 and 18, one frame each, played once.
        entries.add(png(18, 18, 0xffe040));
        entries.add(regionTable(new int[][] {{0, 0, 0, 6, 6}, {1, 0, 0, 12, 12}, {2, 0, 0, 18, 18}}));
        ByteArrayOutputStream fx = new ByteArrayOutputStream();
        fx.write(3);
        for (int i = 0; i < 3; i++) frame(fx, 0, 0, new int[][] {{i, 0, 0}});
        entries.add(fx.toByteArray());
        entries.add(sequence(new int[][] {{0, 150}, {1, 150}, {2, 200}}));
        pak(RES + "imone_battle.pak", entries.toArray(new byte[0][]));
    }

    /** goods1-4: 10 item pictures each; goods5: 26 scroll pictures, drawn over a tint colour. */
    static void goods() throws Exception {
        for (int p = 1; p <= 4; p++) {
            byte[][] items = new byte[10][];
            for (int i = 0; i < 10; i++) items[i] = png(24, 20, Color.HSBtoRGB((p - 1) / 4f + i / 40f, 0.5f, 0.85f) & 0xffffff);
            pak(RES + "goods" + p + ".pak", items);
        }
        byte[][] scrolls = new byte[26][];
        for (int i = 0; i < 26; i++) {
            // A transparent 3-pixel margin lets drawFramedImage's tint show round the picture.
            BufferedImage img = new BufferedImage(24, 20, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xe8e0c0));
            g.fillRect(3, 3, 18, 14);
            g.dispose();
            scrolls[i] = encode(img);
        }
        pak(RES + "goods5.pak", scrolls);
    }

    // ---- helpers ----

    static byte[] text(String[] lines) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append(l).append('\n');
        return b.toString().getBytes("windows-1251");
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img);
    }

    /** A PNG of horizontal bands {y, height, colour}, each the full width. */
    static byte[] bands(int w, int[][] bands) throws Exception {
        int h = 0;
        for (int[] b : bands) h = Math.max(h, b[0] + b[1]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int[] b : bands) {
            g.setColor(new Color(b[2]));
            g.fillRect(0, b[0], w, b[1]);
        }
        g.dispose();
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Raw 5-byte records id,x,y,w,h for ids 0..n-1, no count byte. */
    static byte[] table(int n, int x, int y, int w, int h) {
        byte[] b = new byte[5 * n];
        for (int i = 0; i < n; i++) {
            b[5 * i] = (byte) i; b[5 * i + 1] = (byte) x; b[5 * i + 2] = (byte) y; b[5 * i + 3] = (byte) w; b[5 * i + 4] = (byte) h;
        }
        return b;
    }

    /** SpriteSheet region table: index size 1, count, then records {id, x, y, w, h}. */
    static byte[] regionTable(int[][] regions) {
        byte[] b = new byte[2 + 5 * regions.length];
        b[0] = 1;
        b[1] = (byte) regions.length;
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            if (r[0] >= regions.length || r[3] < 1 || r[4] < 1 || r[1] + r[3] > 255 || r[2] + r[4] > 255) {
                throw new IllegalArgumentException("bad region " + java.util.Arrays.toString(r));
            }
            for (int k = 0; k < 5; k++) b[2 + 5 * i + k] = (byte) r[k];
        }
        return b;
    }

    /**
     * A one-colour sheet just big enough for its regions {id, w, h}, all at (0,0), and its region
     * table.
     */
    static List<byte[]> sheet(int rgb, int[][] regions) throws Exception {
        int w = 1, h = 1;
        int[][] full = new int[regions.length][];
        for (int i = 0; i < regions.length; i++) {
            if (regions[i][0] != i) throw new IllegalArgumentException("region ids out of order at " + i);
            w = Math.max(w, regions[i][1]);
            h = Math.max(h, regions[i][2]);
            full[i] = new int[] {i, 0, 0, regions[i][1], regions[i][2]};
        }
        List<byte[]> out = new ArrayList<>();
        out.add(png(w, h, rgb));
        out.add(regionTable(full));
        return out;
    }

    /** The bar table: a count, then records index, x, y, width, height (all at 0,0). */
    static byte[] barTable(int[][] parts) {
        byte[] b = new byte[1 + 5 * parts.length];
        b[0] = (byte) parts.length;
        for (int i = 0; i < parts.length; i++) {
            b[1 + 5 * i] = (byte) i;
            b[4 + 5 * i] = (byte) parts[i][0];
            b[5 + 5 * i] = (byte) parts[i][1];
        }
        return b;
    }

    /** One animation frame: part count, origin x, origin y, then {region, dx, dy} per part. */
    static void frame(ByteArrayOutputStream out, int originX, int originY, int[][] parts) {
        out.write(parts.length);
        out.write(originX);
        out.write(originY);
        for (int[] p : parts) {
            out.write(p[0]);
            out.write(p[1]);
            out.write(p[2]);
        }
    }

    /** An animation sequence: count, then {frame id, duration ms} as little-endian shorts. */
    static byte[] sequence(int[][] steps) {
        byte[] b = new byte[1 + 4 * steps.length];
        b[0] = (byte) steps.length;
        for (int i = 0; i < steps.length; i++) {
            b[1 + 4 * i] = (byte) steps[i][0];
            b[2 + 4 * i] = (byte) (steps[i][0] >> 8);
            b[3 + 4 * i] = (byte) steps[i][1];
            b[4 + 4 * i] = (byte) (steps[i][1] >> 8);
        }
        return b;
    }

    /** One bitmap font: image, charset, glyph regions, metrics. */
    static List<byte[]> font(int rgb) throws Exception {
        ByteArrayOutputStream cs = new ByteArrayOutputStream();
        for (int c = 0x21; c <= 0x7e; c++) cs.write(c);
        for (int c = 0xc0; c <= 0xff; c++) cs.write(c);
        cs.write(0xa8); cs.write(0xb8); cs.write(0xb9);
        byte[] chars = cs.toByteArray();
        String decoded = new String(chars, "windows-1251");
        int n = chars.length, cols = 16, cellW = 7, cellH = 9;
        BufferedImage img = new BufferedImage(cols * cellW, ((n + cols - 1) / cols) * cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        g.setColor(new Color(rgb));
        FontMetrics fm = g.getFontMetrics();
        ByteArrayOutputStream reg = new ByteArrayOutputStream();
        reg.write(n);
        for (int i = 0; i < n; i++) {
            int x = (i % cols) * cellW, y = (i / cols) * cellH;
            String s = decoded.substring(i, i + 1);
            g.drawString(s, x, y + fm.getAscent() - 1);
            reg.write(i); reg.write(x); reg.write(y); reg.write(Math.max(1, Math.min(cellW, fm.stringWidth(s)))); reg.write(cellH);
        }
        g.dispose();
        ByteArrayOutputStream charset = new ByteArrayOutputStream();
        charset.write(chars);
        charset.write(new byte[] {0x0d, 0x0a, '4', 0x0d});
        byte[] metrics = new byte[2 + 2 * n];
        metrics[0] = (byte) (cellH - 2);
        metrics[1] = (byte) (cellH + 3); // line height: the glyphs and a leading the layouts take back with negative spacing
        List<byte[]> out = new ArrayList<>();
        out.add(encode(img));
        out.add(charset.toByteArray());
        out.add(reg.toByteArray());
        out.add(metrics);
        return out;
    }

    /** A standard MIDI file with one short note. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 60, 64, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0xff, 0x2f, 0};
    }

    static void pak(String name, byte[]... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(out);
        d.writeInt(entries.length);
        for (byte[] e : entries) d.writeInt(e.length);
        for (byte[] e : entries) for (byte b : e) d.write(b ^ 21);
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(out.toByteArray());
        }
    }
}
final class Texts {
    static final String[] LABELS = {
        "Логин",            // 0: login/register name field + name form title (drawLoginMenu, drawRegisterMenu, showForm mode 0); title of "find player" form (mode 14)
        "Пароль",           // 1: password field (login/register) + password form title; battle password form title (mode 47)
        "Боец 1",           // 2: character type 0 (labels[2 + menuSlot], drawCharacterSelect; defaultLevel 0..5)
        "Боец 2",           // 3: character type 1
        "Боец 3",           // 4: character type 2
        "Боец 4",           // 5: character type 3
        "Боец 5",           // 6: character type 4
        "Боец 6",           // 7: character type 5
        "-",                // 8: never used
        "Уровень",          // 9: level row (drawStatsScreen, item card "Уровень:", drawInfoScreen)
        "Сила",             // 10: stat 1 (stat rows, point allocation, item bonus rows)
        "Ловкость",         // 11: stat 2
        "Удача",            // 12: stat 4 (drawn 4th)
        "Мудрость",         // 13: stat 5 (drawn 5th)
        "Стойкость",        // 14: stat 3 (drawn 3rd)
        "Очки",             // 15: first word of "labels[15] labels[16]" + coins (drawStatsScreen, drawInfoScreen)
        "рейтинга",         // 16: second word of the coins row
        "Опыт",             // 17: experience bar label (its width also places both bars)
        "Тип",              // 18: character type label (drawCharacterSelect); battle type label (create/find battle)
        "Арена",            // 19: arena label (create/find battle; battleMap -> level1/level2.pak)
        "Ник",              // 20: nickname form title (labels[0x14], form mode 49)
        "1 на 1",           // 21: battle type 1 (labels[21 + fightersPerSide - 1])
        "2 на 2",           // 22: battle type 2
        "3 на 3",           // 23: battle type 3
        "Арена 1",          // 24: arena 0 (labels[24 + battleMap])
        "Арена 2",          // 25: arena 1
        "-",                // 26: never used
        "Бойцы",            // 27: title "Бойцы: n/m" (drawBattleSlotsScreen, drawJoinBattleScreen)
        "-",                // 28: never used
        "-",                // 29: never used
        "Команда 1",        // 30: side choice 0 (drawJoinBattleScreen window, battleState 0)
        "Команда 2",        // 31: side choice 1 (drawJoinBattleScreen window, battleState 1)
        "Уровень",          // 32: level range label, upper line (create/find battle)
        "бойцов",           // 33: level range label, lower line
        "Название",         // 34: battle title label, upper line (create/find battle)
        "боя",              // 35: battle title label, lower line
        "Пароль",           // 36: battle password label, upper line (create battle)
        "боя",              // 37: battle password label, lower line
        "-",                // 38: never used
        "Показать",         // 39: find battle, list size (prices 10/20/50/100) label, upper line
        "боев",             // 40: find battle, list size label, lower line
        "от",               // 41: "from" before the min level counter (create/find battle)
        "до",               // 42: "to" before the max level counter
        "Выбросить вещь?",  // 43: discard confirm (handleEquipKeys, handleShopGoodsKeys own item)
        "Сохранить изменения?", // 44: apply equipment changes confirm (handleEquipKeys back)
        "Жизнь",            // 45: HP bar label (drawStatsScreen, drawInfoScreen)
        "Вещь куплена и надета", // 46: notice after buying a wearable item (packet 148)
        "У вас уже есть эта вещь. Купить еще?", // 47: buy an owned item confirm (handleShopGoodsKeys)
        "Сдаться?",         // 48: surrender confirm (battle menu item 3)
        "Выйти из игры?",   // 49: exit confirm (main menu back)
        "-",                // 50: never used
        "Отправить SMS для оплаты?", // 51: SMS payment confirm (handleSmsKeys)
        "Не удалось отправить SMS", // 52: SMS send failed (handleSmsKeys thread)
    };
    static final String[] LABELS2 = {
        "Готово",           // 0: form OK command (showForm msgStart)
        "Назад",            // 1: form Cancel command; left soft key "back" on most screens
        "Далее",            // 2: item 2 on login (connect, packet 2) and on registration (go to character select, state 6)
        "Регистрация",      // 3: go to registration button (drawLoginMenu item 3)
        "Выход",            // 4: left soft key on login screen and main menu (quit)
        "Ввод",             // 5: right soft key while a text field has focus (login/register/char select)
        "Отмена",           // 6: left soft key: cancel / close submenu; Cancel of find-player form
        "Создать",          // 7: create character button (drawCharacterSelect, menuIndex 50)
        "Персонаж",         // 8: main menu item 5 (state 8)
        "Чат",              // 9: main menu item 6 (chat)
        "Зал боев",         // 10: main menu item 7 (state 22)
        "Магазин",          // 11: main menu item 8 (state 24)
        "Руководство",      // 12: main menu item 9 (state 11)
        "Зал славы",        // 13: main menu item 10 (packet 160)
        "Настройки",        // 14: main menu item 11 (state 21)
        "Инвентарь",        // 15: character submenu 0 (state 9)
        "Счет",             // 16: character submenu 1 (state 10, SMS account)
        "Найти игрока",     // 17: character submenu 2 (find player form)
        "В друзья",         // 18: add to friends (chat player, profile, friends list submenus)
        "Во враги",         // 19: add to enemies (same submenus)
        "OK",               // 20: right soft key select/confirm; alert dismiss; OK of find-player form
        "Оплатить",         // 21: right soft key on account page (drawAccount, SMS confirm)
        "Введение",         // 22: guide entry 21 -> guidePage1
        "О бойцах",         // 23: guide entry 22 -> guidePage2
        "О битвах",         // 24: guide entry 23 -> guidePage3
        "О вещах",          // 25: guide entry 24 -> guidePage4
        "О свитках",        // 26: guide entry 25 -> guidePage5
        "Мир игры",         // 27: guide entry 26 -> guidePage6
        "О рейтинге",       // 28: guide entry 27 -> guidePage7
        "Лучшие бойцы",     // 29: hall of fame list 1 header (drawGloryTop, topRatingList)
        "Лучшие за день",   // 30: hall of fame list 2 header (drawGloryRecent, recentRatingList)
        "-",                // 31: never used
        "Музыка",           // 32: settings row 28 (music, bit 0)
        "Звуки",            // 33: settings row 29 (optionBit1, no reader)
        "Вибрация",         // 34: settings row 30 (vibrationFlag; vibrate on hit)
        "Помнить пароль",   // 35: settings row 31 (rememberPasswordFlag, remember password)
        "Создать бой",      // 36: battle hall item 32 (state 28)
        "Найти бой",        // 37: battle hall item 33 (state 29)
        "Написать",         // 38: chat popup 34 (write); chat player 0 (private msg); profile 2 / friends 3 (letter)
        "Контакты",         // 39: chat popup 35 (players, state 27); character submenu 3 (friends/enemies, state 36)
        "Письма",           // 40: character submenu 4 (mail, state 37)
        "Письмо",           // 41: chat player submenu 4 (letter, form 60)
        "Читать",           // 42: mail submenu 0 (read)
        "Ответить",         // 43: mail submenu 1 (reply)
        "Вещи: слот 1",     // 44: shop category 36 (slot 1); title of goods screen
        "Вещи: слот 2",     // 45: shop category 37 (slot 2)
        "Вещи: слот 3",     // 46: shop category 38 (slot 3)
        "Вещи: слот 4",     // 47: shop category 39 (slot 4)
        "Свитки",           // 48: shop category 40 (usable items, type 10)
        "Купить",           // 49: right soft key on shop goods side (drawShopGoodsScreen, leftSideActive)
        "Меню",             // 50: soft key opening a submenu / battle menu
        "Профиль",          // 51: chat player submenu 1 (profile, packet 5)
        "Да",               // 52: right soft key in confirmations
        "Нет",              // 53: left soft key in confirmations
        "Удалить",          // 54: right soft key on own items (inventory, goods screen); delete in friends/mail submenus
    };
    static final String[] ALERTS = {
        "Связь с сервером потеряна",        // 0: transition 1 (dropConnection/onDisconnect, empty login reply)
        "Неверный логин или пароль",        // 1: transition 2 (packet 3 id<=0 at login)
        "Регистрация не удалась, логин занят", // 2: transition 3 (packet 3 id<=0 at registration)
        "Не удалось создать бой",           // 3: transition 4 (packet 41 id<=0)
        "Неверный пароль боя",              // 4: transition 5 (packet 45 result 2)
        "Бой не найден",                    // 5: transition 6 (packet 45 other result, battle dropped)
        "Ваш уровень не подходит",          // 6: transition 7 (packet 45 result 4)
        "Нет свободных мест",               // 7: transition 8 (packet 45 result 5)
        "Бой уже начался",                  // 8: transition 9 (packet 45 result 6, battle dropped)
        "Недостаточно средств (счет 2)",    // 9: alertTexts[9] (packet 71 / 148 fail, price in balance 2)
        "Недостаточно средств (счет 1)",    // 10: alertTexts[10] (packet 71 / 148 fail, price in balance 1)
        "Не удалось подключиться к серверу", // 11: transition 12 (connectServer failed)
    };
    static final String[] SMS_NUMBERS = {
        "1111", // smsres 0 line 1: sms:// number, page 56
        "2222", // smsres 0 line 2: page 57
        "3333", // smsres 0 line 3: page 58
        "4444", // smsres 0 line 4: page 59
    };
    static final String[] SMS_KEY = {
        "FIGHT", // smsres 1: %KEY%, SMS payload prefix
    };
    static final String[] SMS_TEMPLATE = {
        "Отправьте SMS с текстом \"%KEY% %T%\" на номер %N%. Вы получите %I% игровых денег за %P%.", // smsres 2: account page template
    };
    static final String[] SMS_TARIFFS = {
        "100",     // smsres 3: page 1 %I%
        "30 руб.", // page 1 %P%
        "250",     // page 2 %I%
        "60 руб.", // page 2 %P%
        "500",     // page 3 %I%
        "100 руб.", // page 3 %P%
        "1000",    // page 4 %I%
        "180 руб.", // page 4 %P%
    };
    static final String[] HELP = {
        "Введение. Вы управляете бойцом, который сражается с другими игроками. Побеждайте в боях, получайте опыт и деньги, покупайте вещи.", // guidePage1: guide 21 "ВВЕДЕНИЕ"
        "О бойцах. У бойца есть уровень, жизнь, опыт и пять характеристик. С новым уровнем вы получаете очки и распределяете их между характеристиками.", // guidePage2: guide 22 (about the fighters)
        "О битвах. Создайте бой или найдите его в Зале боев. Создавая бой, выберите число бойцов с каждой стороны, место боя, уровни участников, название и, если нужно, пароль. В поиске задайте те же условия или оставьте их пустыми, и выберите бой из списка. Бой начинается, когда все места заняты. В каждом ходе нападающий выбирает одну зону удара, а защищающийся - две зоны защиты; подтвердите ход правой клавишей. Если за 30 секунд ход не сделан, он уходит пустым. Удар в незащищенную зону отнимает жизнь. Через меню боя можно прочесть свиток, сменить цель или сдаться. За победу вы получаете опыт, деньги и очки рейтинга.", // guidePage3: guide 23 "О БИТВАХ" (long enough to scroll)
        "О вещах. Вещи покупаются в магазине и надеваются в инвентаре. Вещь дает прибавку к характеристикам, если ваш уровень не ниже уровня вещи. В магазине пять разделов: четыре вида вещей и свитки. Влево и вправо листают товары, вверх и вниз переводят от товаров магазина к вашим вещам. Купленная вещь сразу надевается, если позволяет уровень. В инвентаре влево и вправо выбирают вид вещи, вверх и вниз - вещь; выше первой вещи место пустое. Уходя из инвентаря, подтвердите изменения. Ненужную вещь можно выбросить. Четыре вещи одного комплекта дают добавочную прибавку.", // guidePage4: guide 24 "О ВЕЩАХ" (long enough to scroll)
        "О свитках. Свитки покупаются в магазине и используются в бою через меню боя. Доступны с третьего уровня, один свиток за бой.", // guidePage5: guide 25 "О СВИТКАХ"
        "Мир игры. Общайтесь в чате, пишите письма, добавляйте игроков в друзья или во враги.", // guidePage6: guide 26 (the game world)
        "О рейтинге. За победы вы получаете очки рейтинга. Лучшие бойцы попадают в Зал славы.", // guidePage7: guide 27 "О РЕЙТИНГЕ"
    };
    static final String[] BATTLE_MENU = {
        "Продолжить",   // battle.pak 0 line 1: menuItems[0] resume
        "Свитки",       // menuItems[1] use a scroll/card, drawn as "Свитки (n)"
        "Сменить цель", // menuItems[2] choose target (hidden in 1x1)
        "Сдаться",      // menuItems[3] surrender (confirm labels[48])
    };
}
