/*
 * Runs the MIDlet life cycle and serves the canvas as a static toolkit: lookup tables read from
 * resources, sprite and animation drawing, word wrapping, two random generators, a frame-driven
 * tone sequencer, a stacked menu system and record-store access. Sound plays only as updateAll is
 * called each frame, stepping through the note lists that playSound selects. Menus share one set
 * of static fields: showMenu fills the item arrays and sets menuActive, the key handlers move
 * selection or call performAction, and openSub pushes a page, selection and menu page that goBack
 * pops in reverse order. Records live in one store keyed by id, and a slot is written by calling
 * openWrite, writing to writeStream, then commitSlot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the game's static engine: life cycle, the sprite, animation and text tables read
 * from /sprites, /anims, /objects and /text.en, text drawing, the two random generators, tones
 * for the sound ids, the menus drawn while a menu is up, and the record store.
 */
public final class HG extends MIDlet {

    // --- LIFE CYCLE ---
    public static HG midlet;
    /**
     * Set only by toMenu, from fromList: true when the level that ended was started from the level
     * list.
     */
    public static boolean resumePending;
    /**
     * Follows menuActive: showMenu sets it, close clears it, and updateAll copies menuActive into
     * it every frame.
     */
    public static boolean interrupted;
    /**
     * Cleared by init and set once setLocale has filled the text table.
     */
    public static boolean loading;
    /**
     * True for levels picked from a list and false for the prologue of a new game.
     */
    public static boolean returnToMenu;
    private static GameCanvas canvas;
    /**
     * Makes destroyApp run its body at most once, so notifyDestroyed is not called twice.
     */
    private static boolean destroyed;

    // --- ASSETS ---
    public static boolean[] flags = new boolean[7];
    /**
     * Indexed by object id; isReady loads or releases each entry according to objectData.
     */
    public static Image[] objects = new Image[0];
    /**
     * Ten ints per object: entry 8 holds the kind read from /objects, and a nonzero entry 9 asks
     * isReady to load the image.
     */
    public static int[] objectData = new int[0];
    /**
     * Ten shorts per sprite: [0] object image, [1] frame columns, [3] anchor bits, [4] and [5]
     * frame width and height, [6] and [7] drawing offset.
     */
    public static short[] spriteInfo;
    /**
     * One row per animation: the sprite id, then pairs of frame and duration in ticks.
     */
    public static short[][] frameTable;
    private static String[] texts;

    // --- TEXT STYLE ---
    private static int textStyle;
    private static boolean highlight;

    // --- MENUS ---
    public static Stack menuStack = new Stack();
    public static boolean menuActive;
    public static int menuPage;
    /**
     * Page id shown by the menu, -1 for none.
     */
    public static int dialogType = -1;
    public static int leftAction = -1;
    public static int rightAction = -1;
    /**
     * Index into the item arrays of the highlighted entry.
     */
    private static int selection;
    /**
     * Action performed by goBack when the stack has no page below; -1 disables it and hides the
     * right soft-key label.
     */
    private static int backAction = -1;
    /**
     * Number of entries used in the three item arrays, which hold at most 40; the longest page,
     * the story level list, adds 32.
     */
    private static int itemCount;
    private static String[] itemLabels = new String[40];
    private static int[] itemActions = new int[40];
    private static int[] itemArgs = new int[40];
    private static String menuTitle;
    private static Vector menuBody;
    /**
     * Last selection per page id below 40, saved whenever a page is left; only pages 0 to 3
     * restore it.
     */
    private static int[] lastSelection = new int[40];
    /**
     * 0 for the story list, which shows star marks and two extra entries, 1 for the free list;
     * also passed as the game mode when a level starts.
     */
    private static int listMode;
    /**
     * Copied into resumePending by toMenu, so the menus can reopen the level list after a level.
     */
    private static boolean fromList;
    /**
     * Record id, 4 to 8, of the saved bridge whose page is open.
     */
    private static int chosenSlot;
    /**
     * Slot loaded by Retry and Replay; startLevel sets it.
     */
    private static int lastBridge = 2;
    /**
     * Set when showScreen opens the achievement page on the way out, so its OK leads to the menus
     * instead of the results page.
     */
    private static boolean bonusToMenu;
    /**
     * Frame of the last scroll call and frame the current press began, used by scrollStep for key
     * repeat.
     */
    private static int scrollFrame, scrollStart;

    // menu actions; 15 is the one GameCanvas sends from the pause dialog
    private static final int A_START = 1, A_PLAY = 2, A_FREE = 3, A_SLOTS = 4, A_OPTIONS = 5,
            A_EXIT = 6, A_LEVEL = 7, A_MUSIC = 8, A_EFFECTS = 9, A_TIPS = 10, A_RESUME = 11,
            A_LEAVE = 12, A_SAVE = 13, A_SLOT = 14, A_CHEAT = 15, A_SAVE_SLOT = 16, A_BUILD = 17,
            A_WATCH = 18, A_RETRY = 19, A_NEXT = 20, A_REPLAY = 21, A_MENU = 22, A_OK = 23,
            A_CLOSE = 24;

    // --- SOUND ---
    /** notes (MIDI numbers) played for each sound id; ids 0-4 are music, 18 and 19 loop */
    private static final byte[][] TUNES = {
        {60, 64, 67, 72}, {62, 66, 69, 74}, {64, 67, 71, 76}, {57, 60, 64, 69}, {55, 59, 62, 67},
        {72, 76}, {84}, {70}, {67, 72}, {72, 76, 79, 84},
        {67, 63, 60}, {70}, {76}, {70}, {70},
        {60}, {55}, {69, 69}, {43}, {48},
        {40, 36}, {70}, {88}
    };
    /**
     * Music channel: current sound id (-1 idle), index of the next note, and frames left before
     * that note.
     */
    private static int musicId = -1, musicPos, musicWait;
    private static int effectId = -1, effectPos, effectWait;
    /**
     * The two looping sounds, 18 and 19, each with its own on flag and frame countdown.
     */
    private static boolean[] loopOn = new boolean[2];
    private static int[] loopWait = new int[2];
    /**
     * Music to restart on resume; set only by suspendMusic.
     */
    private static int pausedMusic = -1;

    // --- RANDOM ---
    private static Random generalRandom = new Random(System.currentTimeMillis());
    /**
     * Fixed seed 0, so the seeded sequence repeats until setSeed changes it.
     */
    private static Random seededRandom = new Random(0);

    // --- RECORD STORE ---
    public static DataInputStream inStream;
    /**
     * Buffer stream that openWrite creates and commitSlot stores.
     */
    public static DataOutputStream writeStream;
    public static ByteArrayOutputStream byteOut;
    public static ByteArrayInputStream byteIn;
    /**
     * Counts successful record writes.
     */
    public static int saveCount;
    /**
     * Name of the single record store that holds options and saved bridges.
     */
    private static final String STORE_NAME = "bridge";

    // ===================================================================== life cycle

    public void startApp() {
        // The first start builds the tables and canvas; a later startApp, after pauseApp, only
        // shows the canvas again and resumes it.
        if (canvas == null) {
            midlet = this;
            // Indices read in this file: 0 text, 3 menu background, 14 outline and shadow, 19
            // title and selected item, 26 selection bar.
            GameCanvas.colors = new int[] {
                0xFFFFFF, 0xC0C0C0, 0x808080, 0x102030, 0x404040, 0x607090, 0xFFFFFF, 0xFFE070,
                0xC0E0FF, 0xFFA040, 0x40E040, 0xFF4040, 0xFFFFFF, 0x000000, 0x000000, 0x808080,
                0x000000, 0x000000, 0xFFFFFF, 0xFFE070, 0x000000, 0x000000, 0x000000, 0x000000,
                0x000000, 0x000000, 0x304060, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
                0x000000, 0x000000, 0x000000, 0x000000, 0x203050, 0x000000, 0x000000, 0x000000,
                0x000000, 0x88C8F0, 0x3070B0, 0xF0D8A0, 0x202840, 0xFFFFFF
            };
            // Indices used by the menus here: 0 soft keys, 1 items, 2 title, 5 body text.
            GameCanvas.fonts = new Font[] {
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
            };
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // Data must be loaded before the first screen change, which may already need the
            // tables.
            GameCanvas.getInstance().loadData();
            canvas.changeScreen(3);
            // The canvas runs as a Runnable on the display thread through callSerially.
            Display.getDisplay(this).callSerially(canvas);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            // Display focus first, then the canvas restores its own state.
            canvas.resume();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            // Tells the canvas it is hidden, then silences every channel so no tone plays while
            // paused.
            canvas.hideNotify();
        }
        stopSound();
    }

    public void destroyApp(boolean unconditional) {
        // A second call, for example from a platform after an earlier destroy, does nothing.
        if (destroyed) {
            return;
        }
        destroyed = true;
        stopSound();
        notifyDestroyed();
    }

    /** Called by GameCanvas.resume when the interruption screen is left. */
    public static final void resumeGame() {
        // The music restarts from its first note, since playSound resets the position; playSound
        // skips it when the music option is off.
        if (pausedMusic >= 0) {
            playSound(pausedMusic);
        }
        pausedMusic = -1;
        // Only a menu still open keeps the game interrupted after resuming.
        interrupted = menuActive;
    }

    /** Once per 80 ms frame: keeps interrupted in step with menuActive and plays the next note of each running sound. */
    public static final void updateAll() {
        // Keeps interrupted in step even when menuActive is changed outside showMenu and close.
        interrupted = menuActive;
        // playSound sets the wait to 0, so the first note plays on the next call; each later note
        // waits two frames. A four-note tune plays on calls 1, 3, 5 and 7 and the channel goes
        // idle on call 9.
        if (musicId >= 0 && --musicWait <= 0) {
            if (musicPos < TUNES[musicId].length) {
                tone(TUNES[musicId][musicPos++]);
                musicWait = 2;
            } else {
                musicId = -1;
            }
        }
        // Same stepping as the music channel; one effect plays at a time.
        if (effectId >= 0 && --effectWait <= 0) {
            if (effectPos < TUNES[effectId].length) {
                tone(TUNES[effectId][effectPos++]);
                effectWait = 2;
            } else {
                effectId = -1;
            }
        }
        // Each active loop replays its single note every eight frames, starting on the first call
        // after playSound.
        for (int i = 0; i < 2; i++) {
            if (loopOn[i] && --loopWait[i] <= 0) {
                tone(TUNES[18 + i][0]);
                loopWait[i] = 8;
            }
        }
    }

    // ===================================================================== assets

    /** First load step: fresh option flags and general generator; loading stays off until the texts are read. */
    public static final void init() {
        // Resets every option to off; finishLoad later applies the stored or default values.
        flags = new boolean[7];
        generalRandom = new Random(System.currentTimeMillis());
        loading = false;
    }

    /** Loads the text table; only English exists, so other locales fall back to it. */
    public static final void setLocale(String locale) {
        // English is the default when the locale is null or shorter than two characters.
        String lang = "en";
        // Only the language part is kept, so a locale such as "en_US" reads "/text.en".
        if (locale != null && locale.length() >= 2) {
            lang = locale.substring(0, 2).toLowerCase();
        }
        byte[] data = readResource("/text." + lang);
        if (data == null) {
            data = readResource("/text.en");
        }
        Vector lines = new Vector(400);
        if (data != null) {
            String all;
            try {
                // Decodes as UTF-8, or with the platform's default encoding when that fails.
                all = new String(data, "UTF-8");
            } catch (Exception e) {
                all = new String(data);
            }
            // The line index becomes the text id; the loop runs while start equals the length, so
            // "a\nb\n" gives "a", "b" and a final "".
            int start = 0;
            while (start <= all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // Drops the carriage return of a CRLF line end.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
        }
        String[] t = new String[lines.size()];
        lines.copyInto(t);
        texts = t;
        loading = true;
    }

    /** Reads the sprite table, the animation table and the object kinds. */
    public static final void loadAssets() {
        // The sprite count also sizes the object arrays below.
        int sprites = 0;
        try {
            // A missing resource or a short read ends in the catch and leaves an empty table,
            // which makes drawSprite draw nothing.
            DataInputStream in = new DataInputStream(HG.class.getResourceAsStream("/sprites"));
            sprites = in.readShort();
            short[] info = new short[sprites * 10];
            for (int i = 0; i < info.length; i++) {
                info[i] = in.readShort();
            }
            in.close();
            spriteInfo = info;
        } catch (Exception e) {
            spriteInfo = new short[0];
        }
        try {
            DataInputStream in = new DataInputStream(HG.class.getResourceAsStream("/anims"));
            // Format: a row count, then each row as a length followed by that many shorts.
            int count = in.readShort();
            short[][] table = new short[count][];
            for (int i = 0; i < count; i++) {
                table[i] = new short[in.readShort()];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = in.readShort();
                }
            }
            in.close();
            frameTable = table;
        } catch (Exception e) {
            frameTable = new short[0][];
        }
        // A failure keeps kinds empty, or with the unread entries left at zero.
        short[] kinds = new short[0];
        try {
            DataInputStream in = new DataInputStream(HG.class.getResourceAsStream("/objects"));
            kinds = new short[in.readShort()];
            for (int i = 0; i < kinds.length; i++) {
                kinds[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
        }
        // Fresh arrays release every loaded image; entry 9 of each object starts at zero, so
        // isReady loads no image until it is set.
        int count = Math.max(kinds.length, sprites);
        objects = new Image[count];
        objectData = new int[count * 10];
        for (int i = 0; i < kinds.length; i++) {
            objectData[i * 10 + 8] = kinds[i];
        }
    }

    /** Completes the first load: reads the options record. */
    public static final void finishLoad() {
        // Music, effects and tips default to on; a missing record 3 or one shorter than three
        // bytes keeps these defaults.
        flags[1] = true;
        flags[2] = true;
        flags[6] = true;
        byte[] data = readRecord(3);
        if (data != null && data.length >= 3) {
            flags[1] = data[0] != 0;
            flags[2] = data[1] != 0;
            flags[6] = data[2] != 0;
        }
    }

    /** Loads every enabled object image and drops the others; true when all enabled ones are loaded. */
    public static final boolean isReady() {
        // A failed load clears ready and leaves the entry null, so the next call tries again.
        boolean ready = true;
        for (int i = 0; i < objects.length; i++) {
            if (objectData[i * 10 + 9] != 0) {
                if (objects[i] == null) {
                    try {
                        // The image of object i is the resource "/o" plus i plus ".png".
                        objects[i] = Image.createImage("/o" + i + ".png");
                    } catch (Exception e) {
                        ready = false;
                    }
                }
            } else {
                // Disabled objects release their image.
                objects[i] = null;
            }
        }
        return ready;
    }

    private static final byte[] readResource(String name) {
        try {
            // A missing resource returns null rather than an empty array, so setLocale can tell it
            // apart and fall back.
            InputStream in = HG.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ===================================================================== drawing

    public static final void drawSprite(Graphics g, int x, int y, int sprite, int frame) {
        // The local copies keep one consistent table while drawing.
        short[] info = spriteInfo;
        // The sprite needs all ten of its shorts in the table.
        if (sprite < 0 || info == null || sprite * 10 + 9 >= info.length) {
            return;
        }
        int b = sprite * 10;
        int o = info[b];
        Image[] objs = objects;
        // Entry 0 picks the object image; an index outside the loaded objects draws nothing.
        if (o < 0 || o >= objs.length) {
            return;
        }
        Image img = objs[o];
        int w = info[b + 4];
        int h = info[b + 5];
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int col;
        int row;
        // Bit 0x4000 marks a linear frame index split by the column count: with 4 columns, index 6
        // is column 2, row 1. Otherwise the low nibble is the column and the next the row, so 0x23
        // is column 3, row 2.
        if ((frame & 0x4000) != 0) {
            int n = frame & 0x3FFF;
            // A column count of zero or less counts as one column.
            int cols = info[b + 1] > 0 ? info[b + 1] : 1;
            col = n % cols;
            row = n / cols;
        } else {
            col = frame & 15;
            row = (frame >> 4) & 15;
        }
        // A frame lying outside the image is skipped rather than clipped.
        if ((col + 1) * w > img.getWidth() || (row + 1) * h > img.getHeight()) {
            return;
        }
        // The offset is removed, then the anchor bits move the point to the top-left corner: with
        // width 16, HCENTER and offset 0, x = 100 draws from 92.
        int anchor = info[b + 3];
        x -= info[b + 6];
        y -= info[b + 7];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** An animation record: [0] animation id (-1 none), [1] step, [2] sprite, [3] frame, [4] ticks left. */
    public static final short[] createAnim(int sprite) {
        // The record starts without an animation, so drawAnim shows frame 0 of the given sprite
        // until setAnim is called.
        return new short[] {-1, 0, (short) sprite, 0, 0};
    }

    /** Starts row animId of frameTable; -1 keeps the sprite and frame already in the record. */
    public static final void setAnim(short[] a, int animId) {
        // An unknown id only marks the record idle; its sprite and frame stay as they were.
        if (animId < 0 || frameTable == null || animId >= frameTable.length || frameTable[animId] == null) {
            a[0] = -1;
            return;
        }
        short[] row = frameTable[animId];
        a[0] = (short) animId;
        a[1] = 0;
        // The sprite comes from the row, and the first frame and its duration when the row holds
        // at least one pair.
        a[2] = row[0];
        if (row.length >= 3) {
            a[3] = row[1];
            a[4] = row[2];
        }
    }

    /** Advances one 80 ms tick; the animation loops. */
    public static final void updateAnim(short[] a) {
        if (a[0] < 0) {
            return;
        }
        short[] row = frameTable[a[0]];
        // Pairs after the sprite id; a row holding only the sprite never advances.
        int steps = (row.length - 1) / 2;
        // The countdown in a[4] advances the step when it reaches zero: for row {s, f0, 3, f1, 2},
        // f0 shows for three updates, f1 for two, then f0 again.
        if (steps <= 0 || --a[4] > 0) {
            return;
        }
        // The step wraps to 0 after the last pair, which makes the animation loop.
        a[1] = (short) ((a[1] + 1) % steps);
        a[3] = row[1 + a[1] * 2];
        a[4] = row[2 + a[1] * 2];
    }

    public static final void drawAnim(Graphics g, short[] a, int x, int y) {
        drawSprite(g, x, y, a[2], a[3]);
    }

    // ===================================================================== text

    public static final String getText(int id) {
        // Out-of-range ids and a table not yet loaded both give null.
        String[] t = texts;
        if (t == null || id < 0 || id >= t.length) {
            return null;
        }
        return t[id];
    }

    /** Word-wraps s at spaces and '\n'; lineW[i], when given, is the width of line i instead of maxW. */
    public static final Vector wrapText(String s, Font f, int maxW, int[] lineW) {
        Vector lines = new Vector(4);
        if (s == null) {
            s = "";
        }
        StringBuffer line = new StringBuffer();
        int len = s.length();
        int i = 0;
        while (i < len) {
            int end = i;
            // A word ends at a space, a newline or the end of the string.
            while (end < len && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                end++;
            }
            String word = s.substring(i, end);
            // Consecutive spaces produce empty words, which are skipped.
            if (word.length() > 0) {
                // The current line's index is the number of lines already finished, which selects
                // its width in lineW.
                int width = lineW != null && lines.size() < lineW.length ? lineW[lines.size()] : maxW;
                // The first word of a line is always placed, even when wider than the line; words
                // are never split.
                if (line.length() == 0) {
                    line.append(word);
                } else if (f.stringWidth(line.toString() + ' ' + word) <= width) {
                    line.append(' ').append(word);
                } else {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            // A newline closes the line even when empty, so "\n\n" yields blank lines.
            if (end < len && s.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            // Skips the delimiter; the position may pass the end, which ends the loop.
            i = end + 1;
        }
        // A trailing partial line is kept, and empty input gives one empty line, so the result
        // always has a line.
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    public static final int getStringWidth(String s, Font f) {
        return f.stringWidth(s);
    }

    public static final int getFontHeight(int fontIdx) {
        Font[] f = GameCanvas.fonts;
        // Returns 0 before the fonts exist.
        return f == null ? 0 : f[fontIdx].getHeight();
    }

    /**
     * effect bit 1 adds a shadow and bit 2 an outline in color2; when effect is 0 the style set by
     * setTextStyle is used. With setHighlight(true) the text is drawn twice, one pixel apart.
     */
    public static final void drawText(Graphics g, int x, int y, String s, int font, int anchor, int effect, int color, int color2) {
        // Nothing is drawn for null text or before the fonts exist.
        if (s == null || GameCanvas.fonts == null) {
            return;
        }
        g.setFont(GameCanvas.fonts[font]);
        if (effect == 0) {
            effect = textStyle;
        }
        // Outline and shadow come first in color2 so the main text covers them.
        g.setColor(color2);
        // Bit 2 draws the text shifted one pixel in each of the four directions, forming an
        // outline.
        if ((effect & 2) != 0) {
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        // Bit 1 draws one copy down and to the right as a shadow.
        if ((effect & 1) != 0) {
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
        // The second pass one pixel to the right thickens the strokes.
        if (highlight) {
            g.drawString(s, x + 1, y, anchor);
        }
    }

    public static final void setTextStyle(int style) {
        textStyle = style;
    }

    public static final void setHighlight(boolean on) {
        highlight = on;
    }

    // ===================================================================== random

    private static final Random generator(boolean seeded) {
        // true selects the seeded generator, false the one seeded with the clock.
        return seeded ? seededRandom : generalRandom;
    }

    /** Inclusive; the bounds may come in either order. */
    public static final int randomRange(int min, int max, boolean seeded) {
        // Swapped bounds give the same range: randomRange(5, 2, s) returns 2 to 5.
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        // The span plus one is the count of possible values, so min + nextInt(span + 1) reaches
        // max.
        return min + generator(seeded).nextInt(max - min + 1);
    }

    public static final int randomInt(int n, boolean seeded) {
        // A bound of zero or less returns 0 instead of calling the generator.
        return n <= 0 ? 0 : generator(seeded).nextInt(n);
    }

    public static final int nextRandom(boolean seeded) {
        return generator(seeded).nextInt();
    }

    public static final boolean randomFlag(boolean seeded) {
        // Even values give true, odd values false.
        return (generator(seeded).nextInt() & 1) == 0;
    }

    /** Seeds the generator that the `true` argument selects. */
    public static final void setSeed(int seed) {
        // Only the seeded generator changes; the general one keeps its clock seed.
        seededRandom.setSeed(seed);
    }

    // ===================================================================== sound

    /** Sound ids 0-4 are music (option 1), the others effects (option 2); 18 and 19 loop until stopped. */
    public static final void playSound(int id) {
        // Ids outside the tune table are ignored.
        if (id < 0 || id >= TUNES.length) {
            return;
        }
        // Music replaces any running music and is dropped while option 1 is off.
        if (id <= 4) {
            if (!isSettingOn(1)) {
                return;
            }
            musicId = id;
            musicPos = 0;
            musicWait = 0;
        } else if (isSettingOn(2)) {
            // A loop stays on until stopSound ends it; a wait of 0 plays its note on the next
            // frame.
            if (id == 18 || id == 19) {
                loopOn[id - 18] = true;
                loopWait[id - 18] = 0;
            } else {
                // A new effect cuts off the one playing.
                effectId = id;
                effectPos = 0;
                effectWait = 0;
            }
        }
    }

    public static final void stopSound() {
        // Clears every channel but keeps pausedMusic, which suspendMusic relies on.
        musicId = -1;
        effectId = -1;
        loopOn[0] = false;
        loopOn[1] = false;
    }

    public static final void stopSound(int id) {
        // Only the channel now playing that id stops, so stopping a sound that already ended does
        // nothing.
        if (id == 18 || id == 19) {
            loopOn[id - 18] = false;
        } else if (id == musicId) {
            musicId = -1;
        } else if (id == effectId) {
            effectId = -1;
        }
    }

    /** 0 while the sound is playing, 1 otherwise. */
    public static final int getSoundState(int id) {
        // Loops report their on flag; other ids count as playing only while one of the two
        // channels holds them.
        if (id == 18 || id == 19) {
            return loopOn[id - 18] ? 0 : 1;
        }
        return id >= 0 && (id == musicId || id == effectId) ? 0 : 1;
    }

    /**
     * Each note lasts 120 ms at volume 60; failures are ignored, so a device without tones stays
     * silent.
     */
    private static final void tone(int note) {
        try {
            Manager.playTone(note, 120, 60);
        } catch (Exception e) {
        }
    }

    /** 1 music, 2 sound effects, 6 tips. */
    public static final boolean isSettingOn(int i) {
        // Out-of-range indices read as off.
        boolean[] f = flags;
        return f != null && i >= 0 && i < f.length && f[i];
    }

    public static final boolean hasFlag(int i) {
        return isSettingOn(i);
    }

    /** On an interruption with music only: stops the sound and keeps the music to replay on resume. */
    public static final void suspendMusic() {
        // Must store the id before stopSound clears musicId.
        pausedMusic = musicId;
        stopSound();
    }

    /** On a pause or an interruption: stops every sound. */
    public static final void stopMusic() {
        // Clears pausedMusic so a later resumeGame does not restart the music.
        pausedMusic = -1;
        stopSound();
    }

    private static final void saveOptions() {
        // Three bytes for options 1, 2 and 6, in the order finishLoad reads them.
        writeRecord(3, new byte[] {(byte) (flags[1] ? 1 : 0), (byte) (flags[2] ? 1 : 0), (byte) (flags[6] ? 1 : 0)});
    }

    // ===================================================================== menus

    private static final void addItem(String label, int action, int arg) {
        // No capacity check; a page must add no more than 40 items.
        itemLabels[itemCount] = label;
        itemActions[itemCount] = action;
        itemArgs[itemCount] = arg;
        itemCount++;
    }

    private static final void addItem(int textId, int action) {
        addItem(getText(textId), action, 0);
    }

    /**
     * Builds "name: state", with text 323 for on and 324 for off.
     */
    private static final String onOff(int textId, int flag) {
        return getText(textId) + ": " + getText(isSettingOn(flag) ? 323 : 324);
    }

    private static final void setBody(String s) {
        Font[] f = GameCanvas.fonts;
        // The width leaves 8 pixels on each side, matching the left margin of 8 used by
        // paintInterrupted.
        menuBody = s == null || f == null ? null : wrapText(s, f[5], GameCanvas.screenWidth - 16, null);
    }

    /**
     * Pages: 11 first prompt, 0 main, 1 level list, 2 options, 3 saved bridges, 4 one saved
     * bridge, 5 save to a slot, 8 pause, 13 viewer help (paged), 28 after a level, 29 all levels
     * beaten, 32 achievements.
     */
    public static final void showMenu(int id) {
        // a page already showing is kept as it is
        if (menuActive && id == dialogType) {
            return;
        }
        // Remembers the selection of the page being left.
        if (dialogType >= 0 && dialogType < lastSelection.length) {
            lastSelection[dialogType] = selection;
        }
        GameCanvas c = GameCanvas.getInstance();
        dialogType = id;
        // Every page starts from a blank title, body, item list, soft keys and text style.
        menuPage = 0;
        itemCount = 0;
        menuTitle = null;
        menuBody = null;
        leftAction = -1;
        rightAction = -1;
        backAction = -1;
        textStyle = 0;
        highlight = false;
        switch (id) {
            case 11:
                menuTitle = getText(310);
                setBody(getText(311));
                addItem(312, A_START);
                break;
            case 0:
                menuTitle = getText(310);
                addItem(313, A_PLAY);
                addItem(314, A_FREE);
                addItem(315, A_SLOTS);
                addItem(316, A_OPTIONS);
                addItem(317, A_EXIT);
                break;
            case 1:
                menuTitle = getText(listMode == 0 ? 313 : 314);
                // Entries run up to the last open level, capped at 29, so at most 30 levels; each
                // entry's argument is the level index.
                for (int i = 0; i <= Math.min(GameCanvas.lastOpenLevel, 29); i++) {
                    String mark = "";
                    // Results below 3 mark the level with "***".substring(result): 0 gives three
                    // stars, 2 one; a result of 3 gets no mark.
                    if (listMode == 0 && c.levelResults[i] < 3) {
                        mark = "  " + "***".substring(c.levelResults[i]);
                    }
                    addItem(getText(320) + " " + (i + 1) + mark, A_LEVEL, i);
                }
                // The story list adds two more entries, for levels 31 and 30.
                if (listMode == 0) {
                    addItem(getText(321), A_LEVEL, 31);
                    addItem(getText(322), A_LEVEL, 30);
                }
                break;
            case 2:
                menuTitle = getText(316);
                addItem(onOff(325, 1), A_MUSIC, 0);
                addItem(onOff(326, 2), A_EFFECTS, 0);
                addItem(onOff(327, 6), A_TIPS, 0);
                break;
            case 3:
            case 5:
                menuTitle = getText(id == 3 ? 315 : 331);
                // Records 4 to 8 appear as slots 1 to 5, each labeled with the stored level plus
                // one, or text 333 when empty.
                for (int slot = 4; slot <= 8; slot++) {
                    String label = getText(330) + " " + (slot - 3) + ": ";
                    if (hasSlot(slot)) {
                        label += getText(320) + " " + (c.slotLevels[slot - 4] + 1);
                    } else {
                        label += getText(333);
                    }
                    // The same list opens a slot on page 3 and saves into it on page 5.
                    addItem(label, id == 3 ? A_SLOT : A_SAVE_SLOT, slot);
                }
                break;
            case 4:
                // Shows the slot number the player saw in the list.
                menuTitle = getText(330) + " " + (chosenSlot - 3);
                addItem(334, A_BUILD);
                addItem(335, A_WATCH);
                break;
            case 8:
                menuTitle = getText(301);
                addItem(336, A_RESUME);
                // Saving is offered only while building, before the vehicles run.
                if (GameCanvas.gameState == 101 && !Note.enabled) {
                    addItem(331, A_SAVE);
                }
                addItem(337, A_LEAVE);
                // Back on the pause page resumes the game.
                backAction = A_RESUME;
                break;
            case 13:
                menuTitle = getText(319);
                // The help starts on text 266; the page buttons show texts 266 to 272.
                setBody(getText(266));
                backAction = A_CLOSE;
                break;
            case 28:
                menuTitle = getText(GameCanvas.levelWon ? 64 : 61);
                addItem(338, A_RETRY);
                // Next needs a won story level below 29 whose successor is already open.
                if (GameCanvas.levelWon && GameCanvas.gameMode == 0 && c.currentLevel < 29
                        && c.currentLevel < GameCanvas.lastOpenLevel) {
                    addItem(339, A_NEXT);
                }
                addItem(340, A_REPLAY);
                addItem(331, A_SAVE);
                addItem(341, A_MENU);
                break;
            case 29:
                menuTitle = getText(342);
                addItem(345, A_OK);
                backAction = A_OK;
                break;
            case 32:
                menuTitle = getText(343);
                StringBuffer sb = new StringBuffer();
                // Each of the 19 bits set in newAchievements adds its text 350 + i as one body
                // line.
                for (int i = 0; i < 19; i++) {
                    if ((c.newAchievements & (1 << i)) != 0) {
                        sb.append(getText(350 + i)).append('\n');
                    }
                }
                setBody(sb.toString());
                addItem(345, A_OK);
                backAction = A_OK;
                break;
            default:
                break;
        }
        // Pages 0 to 3 restore their last selection, clamped to the items: a saved 5 with three
        // items gives 2, and no items give 0.
        selection = 0;
        if (id < 4) {
            selection = Math.max(0, Math.min(lastSelection[id], itemCount - 1));
        }
        // Both flags go up, so the canvas hands painting and keys to the menu.
        interrupted = true;
        menuActive = true;
    }

    public static final int getMenuSelection(int id) {
        // Pages not showing report their saved selection, or 0 for ids outside the table.
        if (id == dialogType) {
            return selection;
        }
        return id >= 0 && id < lastSelection.length ? lastSelection[id] : 0;
    }

    /** Presets the selection of the level list. */
    public static final void selectLevel(int index) {
        // Page 1 restores this value the next time it opens.
        lastSelection[1] = index;
    }

    /** True on the first frame of a press and, while the key is held, from the fifth frame on. */
    private static final boolean scrollStep() {
        // A gap of more than one frame since the last call starts a new press. A press at frame 10
        // returns true at 10, false from 11 to 14, and true every frame from 15 while held.
        int f = GameCanvas.frameCount;
        if (f - scrollFrame > 1) {
            scrollStart = f;
        }
        scrollFrame = f;
        return f == scrollStart || f - scrollStart >= 5;
    }

    /** Bound to DOWN: the selection moves to the next item. */
    public static final void nextItem() {
        if (itemCount > 0 && scrollStep()) {
            // Moving past the last item wraps to the first.
            selection = (selection + 1) % itemCount;
        }
    }

    /** Bound to UP: the selection moves to the previous item. */
    public static final void previousItem() {
        if (itemCount > 0 && scrollStep()) {
            // Adding itemCount before the modulo keeps the index from going negative; from 0 it
            // wraps to the last item.
            selection = (selection + itemCount - 1) % itemCount;
        }
    }

    /** FIRE: selects the item, or turns the page of the help. */
    public static final void selectItem() {
        // Fire turns the help pages until page 6, then closes the help.
        if (dialogType == 13) {
            if (menuPage < 6) {
                nextPage();
            } else {
                performAction(A_CLOSE);
            }
        } else if (itemCount > 0) {
            performAction(itemActions[selection]);
        }
    }

    /** Right soft key: back to the page below on the stack, or the page's own back action. */
    public static final void goBack() {
        // Pops the triple in the reverse of openSub's push order: page, selection, then id.
        if (menuStack.size() >= 3) {
            int page = ((Integer) menuStack.pop()).intValue();
            int sel = ((Integer) menuStack.pop()).intValue();
            int id = ((Integer) menuStack.pop()).intValue();
            showMenu(id);
            // The restored selection is clamped, as the rebuilt page may have fewer items.
            selection = Math.max(0, Math.min(sel, itemCount - 1));
            menuPage = page;
        } else if (backAction >= 0) {
            performAction(backAction);
        }
    }

    public static final void previousPage() {
        // Same text numbering as nextPage, stopping at page 0.
        if (dialogType == 13 && menuPage > 0) {
            menuPage--;
            setBody(getText(266 + menuPage));
        }
    }

    public static final void nextPage() {
        if (dialogType == 13 && menuPage < 6) {
            menuPage++;
            setBody(getText(266 + menuPage));
        }
    }

    /** 7: leave the game, showing new achievements first; 37: the viewer help pages. */
    public static final void showScreen(int id) {
        // Leaving clears the stack, so back cannot return to pages of the previous session.
        menuStack.removeAllElements();
        if (id == 37) {
            showMenu(13);
        } else if (GameCanvas.getInstance().newAchievements != 0) {
            // The achievement page comes first; its OK then leads to toMenu.
            bonusToMenu = true;
            showMenu(32);
        } else {
            toMenu();
        }
    }

    /** Called when the main menu is entered from the game: a fresh stack and text style. */
    public static final void prepareMenu() {
        menuStack.removeAllElements();
        menuPage = 0;
        textStyle = 0;
        highlight = false;
    }

    private static final void openSub(int id) {
        // Pushes the current page's id, selection and page before replacing it, so goBack can
        // rebuild it.
        menuStack.push(new Integer(dialogType));
        menuStack.push(new Integer(selection));
        menuStack.push(new Integer(menuPage));
        showMenu(id);
    }

    private static final void close() {
        // Saves the selection, empties the stack, lowers both menu flags and enables the canvas
        // again.
        if (dialogType >= 0 && dialogType < lastSelection.length) {
            lastSelection[dialogType] = selection;
        }
        menuStack.removeAllElements();
        menuActive = false;
        interrupted = false;
        GameCanvas.isEnabled = true;
    }

    /** Back to the menus; a level started from the level list comes back to that list. */
    private static final void toMenu() {
        close();
        stopSound();
        // Must read fromList before the loader starts, as it decides whether the level list
        // returns.
        resumePending = fromList;
        menuPage = 0;
        GameCanvas.getInstance().startLoader(5);
    }

    private static final void startLevel(int level, int mode, int slot, int loader) {
        GameCanvas c = GameCanvas.getInstance();
        close();
        // A negative slot starts a level by number; with a slot, currentLevel is left unchanged.
        if (slot < 0) {
            c.currentLevel = level;
        }
        GameCanvas.gameMode = mode;
        c.bridgeSlot = slot;
        // the bridge that Retry and Replay load: the one saved at GO, or the slot being watched
        lastBridge = loader == 101 ? GameCanvas.autosaveSlot : slot >= 0 ? slot : GameCanvas.autosaveSlot;
        // The target bridge follows the rule above: loader 101 uses the autosave slot, loader 102
        // the watched slot, or the autosave slot when no slot was given.
        c.startLoader(loader);
    }

    public static final void performAction(int action) {
        GameCanvas c = GameCanvas.getInstance();
        switch (action) {
            case A_START:
                close();
                c.startLoader(5);
                break;
            case A_PLAY:
                // A game counts as new only when every level result is 3.
                boolean fresh = true;
                for (int i = 0; i < c.levelResults.length; i++) {
                    if (c.levelResults[i] != 3) {
                        fresh = false;
                    }
                }
                if (fresh) {
                    // a new game: the prologue, then its story pages lead into level 0
                    returnToMenu = false;
                    // The prologue, level 31, starts outside the list, so the game does not return
                    // to the list after it.
                    fromList = false;
                    startLevel(31, 0, -1, 101);
                } else {
                    // With any progress, Play opens the story level list instead.
                    listMode = 0;
                    openSub(1);
                }
                break;
            case A_FREE:
                listMode = 1;
                openSub(1);
                break;
            case A_SLOTS:
                openSub(3);
                break;
            case A_OPTIONS:
                openSub(2);
                break;
            case A_EXIT:
                close();
                c.changeScreen(4);
                break;
            case A_LEVEL:
                returnToMenu = true;
                fromList = true;
                // The chosen entry's argument is the level, and the list mode becomes the game
                // mode.
                startLevel(itemArgs[selection], listMode, -1, 101);
                break;
            case A_MUSIC:
            case A_EFFECTS:
            case A_TIPS:
                // Maps each toggle to its flag; turning music or effects off silences every
                // channel, the tips option does not.
                int flag = action == A_MUSIC ? 1 : action == A_EFFECTS ? 2 : 6;
                flags[flag] = !flags[flag];
                if (!flags[flag] && flag != 6) {
                    stopSound();
                }
                saveOptions();
                int keep = selection;
                // Clearing dialogType stops showMenu from keeping the page as it is, so the labels
                // are rebuilt; the saved selection is then put back.
                dialogType = -1;
                showMenu(2);
                selection = keep;
                break;
            case A_RESUME:
                close();
                c.resume();
                break;
            case A_LEAVE:
                // The game resumes before toMenu so it leaves from a running state, not a paused
                // one.
                close();
                c.resume();
                toMenu();
                break;
            case A_SAVE:
                openSub(5);
                break;
            case A_SLOT:
                // Empty slots do nothing; a filled one opens its build and watch page.
                if (hasSlot(itemArgs[selection])) {
                    chosenSlot = itemArgs[selection];
                    openSub(4);
                }
                break;
            case A_SAVE_SLOT:
                // in the pause menu before GO the bridge as it stands is stored first
                if (GameCanvas.gameState == 101 && !Note.enabled) {
                    c.saveBridge();
                }
                c.saveToSlot(itemArgs[selection]);
                // After the confirmation sound, back returns to the page that opened the save
                // list.
                playSound(12);
                goBack();
                break;
            case A_BUILD:
                fromList = false;
                // Level 0 is passed, but with a slot startLevel leaves currentLevel unchanged.
                startLevel(0, 0, chosenSlot, 101);
                break;
            case A_WATCH:
                fromList = false;
                // Loader 102 replays the stored bridge instead of building it.
                startLevel(0, 0, chosenSlot, 102);
                break;
            case A_RETRY:
                // Retry and Replay differ only in the loader and reuse the current mode and
                // lastBridge.
                startLevel(0, GameCanvas.gameMode, lastBridge, 101);
                break;
            case A_NEXT:
                startLevel(c.currentLevel + 1, 0, -1, 101);
                break;
            case A_REPLAY:
                startLevel(0, GameCanvas.gameMode, lastBridge, 102);
                break;
            case A_MENU:
                toMenu();
                break;
            case A_OK:
                // OK goes from the all-levels page to the achievement page when there are new
                // achievements; from the achievement page it goes to the menus when showScreen
                // opened it, otherwise to the results page, clearing the achievements.
                if (dialogType == 29 && c.newAchievements != 0) {
                    showMenu(32);
                } else if (dialogType == 32 && bonusToMenu) {
                    c.newAchievements = 0;
                    bonusToMenu = false;
                    toMenu();
                } else {
                    if (dialogType == 32) {
                        c.newAchievements = 0;
                    }
                    showMenu(28);
                }
                break;
            case A_CLOSE:
                close();
                break;
            case A_CHEAT:
                // Only records the cheat and plays sound 9; the menu stays as it is.
                GameCanvas.cheatUsed = true;
                playSound(9);
                break;
            default:
                break;
        }
    }

    /** Paints the open menu over the whole screen (GameCanvas.paint hands over while interrupted). */
    public static final void paintInterrupted(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        int[] col = GameCanvas.colors;
        Font[] f = GameCanvas.fonts;
        // The background always fills the whole screen, even when no menu is open.
        g.setClip(0, 0, w, h);
        g.setColor(col[3]);
        g.fillRect(0, 0, w, h);
        if (f == null || !menuActive) {
            return;
        }
        int y = 8;
        if (menuTitle != null) {
            // The title uses font 2 with a shadow.
            drawText(g, w / 2, y, menuTitle, 2, Graphics.TOP | Graphics.HCENTER, 1, col[19], col[14]);
            y += f[2].getHeight() + 8;
        }
        // Help pages after the first show frame page - 1 of sprite 203 above the text, centered by
        // its width in entry 2034 and spaced by its height in 2035; the length check ensures all
        // ten shorts of sprite 203 exist.
        if (dialogType == 13 && menuPage > 0 && spriteInfo != null && spriteInfo.length > 2039) {
            drawSpriteBox(g, (w - spriteInfo[2034]) / 2, y, 203, menuPage - 1);
            y += spriteInfo[2035] + 8;
        }
        Vector body = menuBody;
        if (body != null) {
            for (int i = 0; i < body.size(); i++) {
                drawText(g, 8, y, (String) body.elementAt(i), 5, Graphics.TOP | Graphics.LEFT, 0, col[0], col[14]);
                y += f[5].getHeight();
            }
            y += 8;
        }
        // Reserves a bottom line for the soft-key labels.
        int softH = f[0].getHeight() + 4;
        int itemH = f[1].getHeight() + 6;
        // At least one item is listed even when the title and body fill the screen.
        int visible = Math.max(1, (h - softH - y) / itemH);
        // The window is centered on the selection and clamped at both ends: ten items, four
        // visible and selection 7 list items 5 to 8; with fewer items than fit, it starts at 0.
        int first = Math.max(0, Math.min(selection - visible / 2, itemCount - visible));
        for (int i = first; i < itemCount && i < first + visible; i++) {
            if (i == selection) {
                g.setColor(col[26]);
                g.fillRect(4, y, w - 8, itemH);
            }
            drawText(g, w / 2, y + 3, itemLabels[i], 1, Graphics.TOP | Graphics.HCENTER, 0,
                    i == selection ? col[19] : col[0], col[14]);
            y += itemH;
        }
        if (dialogType == 13) {
            // Page counter of the seven help pages.
            drawText(g, w / 2, h - 2, "< " + (menuPage + 1) + "/7 >", 0, Graphics.BOTTOM | Graphics.HCENTER, 0, col[0], col[14]);
        }
        // The left key reads text 318 when there are items and text 345 otherwise.
        drawText(g, 2, h - 2, getText(itemCount > 0 ? 318 : 345), 0, Graphics.BOTTOM | Graphics.LEFT, 0, col[0], col[14]);
        // The back label follows goBack's condition: a page below on the stack or a back action.
        if (menuStack.size() >= 3 || backAction >= 0) {
            drawText(g, w - 2, h - 2, getText(332), 0, Graphics.BOTTOM | Graphics.RIGHT, 0, col[0], col[14]);
        }
    }

    /** Draws a sprite frame with its top-left corner at (left, top). */
    private static final void drawSpriteBox(Graphics g, int left, int top, int sprite, int frame) {
        // Adds back the offset and anchor shift that drawSprite removes, so the frame lands with
        // its top-left at (left, top); with HCENTER and width 16, x is left + 8 and drawSprite
        // draws from left.
        int b = sprite * 10;
        int a = spriteInfo[b + 3];
        int x = left + spriteInfo[b + 6];
        int y = top + spriteInfo[b + 7];
        if ((a & Graphics.HCENTER) != 0) {
            x += spriteInfo[b + 4] / 2;
        } else if ((a & Graphics.RIGHT) != 0) {
            x += spriteInfo[b + 4];
        }
        if ((a & Graphics.VCENTER) != 0) {
            y += spriteInfo[b + 5] / 2;
        } else if ((a & Graphics.BOTTOM) != 0) {
            y += spriteInfo[b + 5];
        }
        drawSprite(g, x, y, sprite, frame);
    }

    // ===================================================================== record store

    private static final void closeStore(RecordStore rs) {
        // Errors on closing are ignored.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Opens the store and adds empty records until record id exists. */
    public static final void openStore(int id) {
        // Record ids start at 1; empty records are added until the next id passes id, so a new
        // store given id 3 gains records 1, 2 and 3 and setRecord can replace record 3.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(new byte[0], 0, 0);
            }
        } catch (Exception e) {
        }
        closeStore(rs);
    }

    /** True when record id holds data. */
    public static final boolean hasSlot(int id) {
        // Empty records, which openStore adds, count as no data.
        byte[] data = readRecord(id);
        return data != null && data.length > 0;
    }

    public static final byte[] readRecord(int id) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // Ids not yet created return null without an exception; any other failure also gives
            // null.
            if (id < rs.getNextRecordID()) {
                data = rs.getRecord(id);
            }
        } catch (Exception e) {
            data = null;
        }
        closeStore(rs);
        return data;
    }

    public static final void writeRecord(int id, byte[] data) {
        if (data == null) {
            return;
        }
        // The record must exist before setRecord can replace it.
        openStore(id);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            rs.setRecord(id, data, 0, data.length);
            // Counts only writes that reached setRecord without an exception.
            saveCount++;
        } catch (Exception e) {
        }
        closeStore(rs);
    }

    /** Sets inStream to read record id (empty if it holds nothing). */
    public static final void openSlot(int id) {
        byte[] data = readRecord(id);
        // A missing record reads as an empty stream, so the first read throws an end-of-file
        // exception.
        byteIn = new ByteArrayInputStream(data == null ? new byte[0] : data);
        inStream = new DataInputStream(byteIn);
    }

    /** Sets writeStream to a fresh buffer; commitSlot stores it. */
    public static final void openWrite() {
        // Every call discards the previous buffer, so it must come before the writes that
        // commitSlot stores.
        byteOut = new ByteArrayOutputStream();
        writeStream = new DataOutputStream(byteOut);
    }

    public static final void commitSlot(int id) {
        try {
            // Flushing moves buffered data into byteOut before its bytes are copied.
            writeStream.flush();
        } catch (Exception e) {
        }
        writeRecord(id, byteOut.toByteArray());
    }
}
