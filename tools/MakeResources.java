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
final class Texts {
    static final String[] LABELS = {
        "Логин",            // 0: login/register name field + name form title (drawLoginMenu, drawRegisterMenu, showForm mode 0); title of "find player" form (mode 14)
        "Пароль",           // 1: password field (login/register) + password form title; battle password form title (mode 47)
        "Боец %d",           // 2: character type 0 (labels[2 + menuSlot], drawCharacterSelect; defaultLevel 0..5)
        "Боец %d",           // 3: character type 1
        "Боец %d",           // 4: character type 2
        "Боец %d",           // 5: character type 3
        "Боец %d",           // 6: character type 4
        "Боец %d",           // 7: character type 5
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
        "Арена",            // 19: arena label (create/find battle; flagB -> level1/level2.pak)
        "Ник",              // 20: nickname form title (labels[0x14], form mode 49)
        "1 на 1",           // 21: battle type 1 (labels[21 + choiceMode - 1])
        "2 на 2",           // 22: battle type 2
        "3 на 3",           // 23: battle type 3
        "Арена 1",          // 24: arena 0 (labels[24 + flagB])
        "Арена 2",          // 25: arena 1
        "-",                // 26: never used
        "Бойцы",            // 27: title "Бойцы: n/m" (drawBattleSlotsScreen, paintSelection)
        "-",                // 28: never used
        "-",                // 29: never used
        "Команда 1",        // 30: side choice 0 (paintSelection window, battleState 0)
        "Команда 2",        // 31: side choice 1 (paintSelection window, battleState 1)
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
        "Выбросить вещь?",  // 43: discard confirm (handleEquipKeys, handleMailList own item)
        "Сохранить изменения?", // 44: apply equipment changes confirm (handleEquipKeys back)
        "Жизнь",            // 45: HP bar label (drawStatsScreen, drawInfoScreen)
        "Вещь куплена и надета", // 46: notice after buying a wearable item (packet 148)
        "У вас уже есть эта вещь. Купить еще?", // 47: buy an owned item confirm (handleMailList)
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
        "Введение",         // 22: guide entry 21 -> infoLine1
        "О бойцах",         // 23: guide entry 22 -> infoLine2
        "О битвах",         // 24: guide entry 23 -> infoLine3
        "О вещах",          // 25: guide entry 24 -> infoLine4
        "О свитках",        // 26: guide entry 25 -> infoLine5
        "Мир игры",         // 27: guide entry 26 -> infoLine6
        "О рейтинге",       // 28: guide entry 27 -> infoLine7
        "Лучшие бойцы",     // 29: hall of fame list 1 header (drawGloryTop, menuItems2)
        "Лучшие за день",   // 30: hall of fame list 2 header (drawGloryRecent, archiveItems)
        "-",                // 31: never used
        "Музыка",           // 32: settings row 28 (music, bit 0)
        "Звуки",            // 33: settings row 29 (optionBit1, no reader)
        "Вибрация",         // 34: settings row 30 (hintsFlag; vibrate on hit)
        "Помнить пароль",   // 35: settings row 31 (extraFlag, remember password)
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
        "Купить",           // 49: right soft key on shop goods side (paintBattleResults, leftSideActive)
        "Меню",             // 50: soft key opening a submenu / battle menu
        "Профиль",          // 51: chat player submenu 1 (profile, packet 5)
        "Да",               // 52: right soft key in confirmations
        "Нет",              // 53: left soft key in confirmations
        "Удалить",          // 54: right soft key on own items (inventory, goods screen); delete in friends/mail submenus
    };
    static final String[] ALERTS = {
        "Связь с сервером потеряна",        // 0: transition 1 (resetState/onDisconnect, empty login reply)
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
        "Введение. Вы управляете бойцом, который сражается с другими игроками. Побеждайте в боях, получайте опыт и деньги, покупайте вещи.", // infoLine1: guide 21 "ВВЕДЕНИЕ"
        "О бойцах. У бойца есть уровень, жизнь, опыт и пять характеристик. С новым уровнем вы получаете очки и распределяете их между характеристиками.", // infoLine2: guide 22 (about the fighters)
        "О битвах. Создайте бой или найдите его в Зале боев. В каждом ходе выберите зону удара или две зоны защиты и подтвердите ход.", // infoLine3: guide 23 "О БИТВАХ"
        "О вещах. Вещи покупаются в магазине и надеваются в инвентаре. Вещь дает прибавку к характеристикам, если ваш уровень не ниже уровня вещи.", // infoLine4: guide 24 "О ВЕЩАХ"
        "О свитках. Свитки покупаются в магазине и используются в бою через меню боя. Доступны с третьего уровня, один свиток за бой.", // infoLine5: guide 25 "О СВИТКАХ"
        "Мир игры. Общайтесь в чате, пишите письма, добавляйте игроков в друзья или во враги.", // infoLine6: guide 26 (the game world)
        "О рейтинге. За победы вы получаете очки рейтинга. Лучшие бойцы попадают в Зал славы.", // infoLine7: guide 27 "О РЕЙТИНГЕ"
    };
    static final String[] BATTLE_MENU = {
        "Продолжить",   // battle.pak 0 line 1: menuItems[0] resume
        "Свитки",       // menuItems[1] use a scroll/card, drawn as "Свитки (n)"
        "Сменить цель", // menuItems[2] choose target (hidden in 1x1)
        "Сдаться",      // menuItems[3] surrender (confirm labels[48])
    };
}
