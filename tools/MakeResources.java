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
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        new File(OUT + "res/SE_176_220").mkdirs();
        new File(OUT + "text").mkdirs();
        try (FileOutputStream f = new FileOutputStream(OUT + "text/server.txt")) {
            f.write("127.0.0.1\r\n20002\r\n".getBytes("US-ASCII"));
        }
        pak("res/SE_176_220/logo.pak", png(176, 60, 0x202040), png(176, 40, 0x202040), png(120, 120, 0x402020), png(176, 220, 0x000000));

        List<byte[]> main = new ArrayList<>();
        main.add(text(Texts.LABELS));
        main.add(text(Texts.LABELS2));
        main.add(text(Texts.ALERTS));
        main.add(png(120, 10, 0x40a040));              // loading bar
        main.add(png(16, 16, 0x808080));               // busy spinner sheet
        main.add(table(5, 0, 0, 16, 16));              // spinner frames 0-4
        int[] colours = {0xffffff, 0xffd040, 0x40ff40, 0xff4040};
        for (int i = 0; i < 4; i++) main.addAll(font(colours[i]));
        main.add(png(10, 10, 0xffd040));               // currency icons
        main.add(png(10, 10, 0xc0c0c0));
        for (int i = 0; i < 3; i++) main.add(png(32, 32, 0x6060a0)); // alert icons
        main.add(png(12, 10, 0xffffff));               // new mail
        main.add(png(12, 10, 0xa0a0a0));               // mail read
        pak("res/SE_176_220/mainres.pak", main.toArray(new byte[0][]));

        List<byte[]> common = new ArrayList<>();
        common.add(png(16, 16, 0x283048));             // screen background tile
        for (int i = 0; i < 4; i++) common.add(png(16, 16, 0x404868));
        int[] counts = {24, 17, 17, 10, 17, 9, 16};
        for (int c : counts) {
            common.add(png(64, 64, 0x5060a0));
            common.add(c == 16 ? buttonRegions() : regions(c, 8, 8));
        }
        common.add(png(16, 12, 0xc04040));             // filled bar
        common.add(png(16, 12, 0x402020));             // empty bar
        common.add(new byte[] {3, 0, 0, 0, 4, 12, 1, 0, 0, 8, 12, 2, 0, 0, 4, 12});
        common.add(png(64, 64, 0x80a0c0));             // class icons
        common.add(regions(6, 16, 16));
        pak("res/SE_176_220/commonres.pak", common.toArray(new byte[0][]));

        List<byte[]> menu = new ArrayList<>();
        menu.add(png(16, 16, 0xa0a040));
        menu.add(table(5, 0, 0, 12, 12));
        for (int i = 0; i < 6; i++) menu.add(png(16, 16, 0x808080));
        menu.add(midi());
        pak("res/SE_176_220/menu.pak", menu.toArray(new byte[0][]));

        pak("res/smsres.pak", text(Texts.SMS_NUMBERS), text(Texts.SMS_KEY), text(Texts.SMS_TEMPLATE), text(Texts.SMS_TARIFFS));
        byte[][] help = new byte[Texts.HELP.length][];
        for (int i = 0; i < help.length; i++) help[i] = text(new String[] {Texts.HELP[i]});
        pak("res/help.pak", help);
    }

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

    /** SpriteSheet region table: index size 1, count, then count records id,x,y,w,h. */
    static byte[] regions(int n, int w, int h) {
        byte[] t = table(n, 0, 0, w, h);
        byte[] b = new byte[2 + t.length];
        b[0] = 1;
        b[1] = (byte) n;
        System.arraycopy(t, 0, b, 2, t.length);
        return b;
    }

    /** The item frame and panel sheet: region 0 is the 30-pixel item cell, wider than regions 3 and 4 together. */
    static byte[] buttonRegions() {
        byte[] b = regions(16, 4, 4);
        b[2 + 3] = 30;
        b[2 + 4] = 30;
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
        int n = chars.length, cols = 16, cellW = 9, cellH = 12;
        BufferedImage img = new BufferedImage(cols * cellW, ((n + cols - 1) / cols) * cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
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
        metrics[1] = (byte) cellH;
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
