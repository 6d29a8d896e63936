/*
 * Runs a fixed 132x176 J2ME canvas game. Resources come from data.bin as big-endian words whose
 * entries pack image indices, reference counts and child lists, and the acquire/release methods
 * walk these to load and free PNG images and map files. The flags word selects game (0x2000), menu
 * (0x1000) or intro (0x4000) mode, and updateState, handleKey and paintState dispatch to that
 * mode's handlers; changeState tears the old mode down with saveState before applyState builds the
 * new one. Each frame runs because paint queues run through callSerially, and run updates,
 * repaints, sleeps and so schedules the next paint. Inside game mode the state field steps through
 * timed phases, a fixed-point camera follows actor 0, and triggers spawn enemies.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main game class — handles game loop, input, rendering, state management.
 */
public class Game extends Canvas implements Runnable {

    // ---- Resource / tile management ----
    public int spriteHeight;
    /**
     * Graphics that drawCell passes to drawClipped; drawTiles sets it to currentGraphics before
     * drawing any cell.
     */
    public Graphics tileGraphics;
    /**
     * Words decoded from data.bin. Sprite entries keep an image index in the upper 16 bits and a
     * reference count in bits 8-15. Map entries keep, in their second word, a map index in the top
     * byte, a count in bits 16-23 and a tileset sprite ref in the low half. Child lists hold their
     * count in the upper half of their first word.
     */
    public int[] dataWords;
    /**
     * Image slots indexed by the upper half of a sprite entry; acquireSprite fills a slot on its
     * first reference and releaseSprite nulls it on the last.
     */
    public Image[] sprites = new Image[48];
    /**
     * Tile grids indexed by map number, one byte per 16x16 cell, with -1 marking an empty cell;
     * acquireMap fills them and releaseMap clears them.
     */
    public byte[][] mapBytes = new byte[48][];
    public byte[][] altMapBytes = new byte[48][];
    /**
     * Index into sprites of the tileset image; drawTiles sets it for each call and drawCell reads
     * it.
     */
    public int currentSprite;

    // ---- Game state ----
    public int flags;
    /**
     * Copy of flags taken by changeState just before the mode switch.
     */
    public int savedFlags;
    public int stateCounter;
    /**
     * Time of the previous run call, in milliseconds; start resets it so the first delta after a
     * resume stays small.
     */
    public long lastFrameTime;
    public int[] timers = new int[4];
    public boolean loaded;

    // ---- Screen geometry ----
    public int screenWidth, screenHeight;
    /**
     * While true, run returns at once and queues no repaint, so the frame loop stops until start
     * clears it.
     */
    public boolean paused;
    /**
     * Set by a failing update or the exit confirm screen; run then hides, stops and destroys the
     * MIDlet.
     */
    public boolean quitRequested;
    /**
     * Target frame length in ms; run sleeps whatever the update and paint left over, but never
     * less than minSleep.
     */
    public int frameDelay = 50;
    public int minSleep = 5;
    /**
     * When true, paint treats every frame as a full redraw and drawFrame marks the whole play area
     * dirty.
     */
    public boolean overlayMode = false;
    /**
     * Consumed by paint each frame as the full-redraw argument to paintState.
     */
    public boolean needsRedraw;

    // ---- Clipping rect ----
    public int clipX, clipY, clipWidth, clipHeight;

    // ---- Dirty-rect tracking ----
    public int dirtyX, dirtyY, dirtyWidth, dirtyHeight;
    /**
     * addDirtyRect does nothing while this is false; drawFrame turns it on only for the part of
     * the frame it wants recorded.
     */
    public boolean dirtyEnabled;
    public boolean forceRepaint;

    // ---- Speed / sound ----
    public int speedLevel;
    private MusicPlayer soundPlayer;
    public boolean vibrateEnabled;

    // ---- Menu / animation effects ----
    public PathWalker dialog;
    /**
     * Twelve actor slots. Slot 0 is the player and a kind of 0 marks a free slot; spawnActor never
     * hands out slot 0.
     */
    public Sprite[] actors;
    /**
     * Scratch array that drawActors refills and sorts every frame.
     */
    public Sprite[] sortedActors;
    public PathWalker[] sortedEffects;
    public PathWalker[] effects;

    // ---- Text renderers ----
    public TextRenderer painter;
    public TextRenderer smallPainter;

    // ---- Camera / scrolling ----
    public int cameraX, cameraY;
    /**
     * Camera at the end of the previous update; a difference means the map must be redrawn.
     */
    public int lastCameraX, lastCameraY;

    // ---- Game-state variables ----
    public int cameraOffset;
    public int state;               // Main state machine variable
    /**
     * Milliseconds spent in the current state. updateGame adds the delta at the end of every
     * frame, and every transition sets it back to 0.
     */
    public int stateTimer;
    /**
     * Level number 0..10; it indexes startPositions in threes and is matched against levelTable,
     * objectTable and trigger records.
     */
    public int level;
    /**
     * Row of objectTable for the current section of the level; -1 tells restartLevel to pick the
     * level's first row.
     */
    public int levelIndex;
    public int lastLevelIndex;
    /**
     * The same entry is passed to acquireMap and releaseMap, and its first word gives the map size
     * in 16-pixel cells.
     */
    public int mapRef;              // map data word index
    public int killCount;
    public int deathCount;
    public int startY;
    public int startX;
    public int maxCameraX;
    public int maxCameraY;
    public int pendingKey;
    public boolean inputPending;
    /**
     * Bits used by drawHud: 1 top and bottom bars, 2 continues, 4 lives, 8 energy bar, 16 bonus
     * icons, 32 extras row, 64 left soft-key label.
     */
    public int drawFlags;           // HUD dirty flags
    public int energy;
    public int lives;
    public int bonusCount;
    public int continues;
    public int extraCount;
    public boolean energyDrain;
    public boolean hudVisible;
    public int boxOpening;
    /**
     * Message id that drawMessage shows while state is 19; 0 means no message.
     */
    public int messageId;
    public boolean playing;
    public boolean boxOpened;
    public int stage;
    public boolean ready;
    public boolean actorsActive;
    public boolean nearEnd;
    public boolean bonusMode;
    public int resetCounter;
    public boolean blink;
    public boolean continueGained;
    /**
     * Read by the player's jump, which plays no sound while it is set; nothing sets it.
     */
    public boolean holdKey;
    /**
     * Cleared by a kind 23 boss when it spawns and while it falls; nothing reads it.
     */
    public boolean bossLocked;

    // ---- Level asset tables ----
    public int selectedCount;
    /**
     * Data refs of the subtrees loadLevelSprites acquired, in order, with the count in
     * selectedCount, so unloadLevelSprites can release them in reverse.
     */
    public int[] selectedIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Three ints per level; restartLevel reads only the first of each triple, as the map entry for
     * that level.
     */
    public int[] startPositions = {
            383, 20, 240,  381, 20, 240,  393, 20, 80,   379, 20, 240,
            391, 20, 80,   377, 20, 240,  389, 20, 80,   375, 20, 240,
            387, 20, 80,   373, 20, 320,  385, 20, 80
    };

    /**
     * Pairs of group id and subtree data ref. loadLevelSprites acquires every subtree whose group
     * id appears for the current level in levelTable.
     */
    public int[] spawnTable = {
            16, 477,  16, 457,  16, 419,  16, 487,  16, 467,
            17, 562,  17, 552,  17, 514,  17, 533,  17, 572,
            18, 660,  18, 639,  18, 599,  18, 671,  18, 1087,
            19, 769,  19, 749,  19, 701,  19, 720,  19, 805,
            20, 861,  20, 851,  20, 832,  20, 891,
            23, 993,  23, 971,  23, 918,  23, 1004, 23, 960,
            23, 1503, 23, 1510, 23, 1048, 23, 1087, 24, 1048,
            36, 1558, 32, 1496, 33, 1503, 34, 1510, 130, 1061,
            140, 1068, 134, 1115, 135, 1115, 135, 1115, 137, 1115
    };

    /**
     * Pairs of level and group id, 42 in all; one level may list up to 10 groups because
     * loadLevelSprites collects them in a 10-slot array.
     */
    public int[] levelTable = {
            0,16, 0,18, 0,17, 0,36, 0,24, 0,134, 0,140,
            1,16, 1,17, 1,18, 1,130, 1,36, 1,134, 1,140,
            2,18, 2,17, 3,16, 3,17, 3,18, 3,24,
            4,23, 5,16, 5,17, 5,18, 5,36, 5,24,
            6,19, 7,16, 7,17, 7,18, 7,36, 7,24, 7,19,
            8,20, 9,16, 9,18, 9,17, 9,36, 9,19, 9,130,
            10,23, 10,16
    };

    /**
     * Three ints per record: actor type, x << 16 | y, and the index of the trigger that spawns it.
     */
    public int[] enemyTable;   // loaded from enm.bin

    /**
     * Six ints per level section, 23 rows. Field 0 is the level, field 3 the start y, field 4 the
     * exit x and field 5 the start x; a level's rows are contiguous, with the first and last found
     * by restartLevel.
     */
    public int[] objectTable = {
            0, 16, 624, 240, 616, 20,  0, 16, 624, 160, 24, 612,  0, 16, 624, 80, 616, 20,
            1, 16, 624, 240, 616, 20,  1, 16, 624, 160, 24, 612,  1, 16, 624, 80, 616, 20,
            2, 16, 176, 80, -32, 20,
            3, 16, 624, 240, 616, 20,  3, 16, 624, 160, 24, 612,  3, 16, 624, 80, 616, 20,
            4, 16, 176, 80, -32, 20,
            5, 16, 624, 240, 616, 20,  5, 16, 624, 160, 24, 612,  5, 16, 624, 80, 616, 20,
            6, 16, 176, 80, -32, 20,
            7, 16, 624, 240, 616, 20,  7, 16, 624, 160, 24, 612,  7, 16, 624, 80, 616, 20,
            8, 16, 192,  80, -32, 20,
            9, 16, 624, 240, 616, 20,  9, 16, 624, 160, 24, 612,  9, 16, 624, 80, 616, 20,
            10, 16, 176, 80, -132, 20
    };

    /**
     * Four ints per trigger: level, two packed bound words, and a fired flag that restartLevel
     * clears and updateGame sets.
     */
    public int[] triggers;  // loaded from tbx.bin

    // ---- Menu state ----
    public int idleTime;
    /**
     * Menu screen id; paintMenu draws 2 and 9 as the main menu, 5 and 6 as scrolling text, 10 and
     * 11 as confirms, 12 as settings.
     */
    public int screen;
    public int aboutScroll;
    public int instructionsScroll;
    public int subSelection;
    public int menuSelection;
    /**
     * Last menu key handled; while nonzero handleInput ignores keys, and paintMenu clears it, so
     * at most one key is acted on per painted frame.
     */
    public int pendingKeyEvent;
    /**
     * Restored from byte 0 of the config record. Menu item 0 is offered only while it is above
     * zero, and that item starts the level equal to it.
     */
    public int savedLevel;
    public TextRenderer menuPainter;
    public TextRenderer hintPainter;
    public boolean soundOn;

    // ---- Cheat code state ----
    public int[] cheatCodes;
    public int cheatProgress;
    /**
     * Level started from the confirm screen or from menu item 1; a key pressed right after the
     * sequence completes can change it.
     */
    public int keyLevel;
    public boolean cheatReady;

    // ---- Intro / splash ----
    public int splashTime;
    public int splashState;
    public Image leftSoftImage, rightSoftImage;
    public String[] strings;

    /**
     * Locales with their own string and ready-image resources; the first one is the fallback.
     */
    private static final String[] locales = {"en", "fr", "de", "es"};
    /**
     * Set once by pickLocale and used to build the names of the string file and the localized
     * image.
     */
    private static String locale;

    // ---- Platform abstraction (J2ME MIDlet) ----
    private AppMain midlet;
    public Graphics currentGraphics;
    public boolean ignoreEvents = false;
    /**
     * Set while a run is queued. MicroEmulator's serviceRepaints, called from run on its event
     * thread, paints at once but leaves run's repaint queued, so without this mark each frame
     * would queue a second run and the loops would pile up in front of the key events.
     */
    private boolean runQueued;
    public boolean needsRepaint = false;
    /**
     * Seeded from the clock, so the streaks on the game-over screen differ per run.
     */
    public Random random = new Random(System.currentTimeMillis());
    public String[] buttonLabels = {"OK","Select","Next","Options","Exit","Back","Pause","Done","Cancel"};
    /**
     * When nonzero, mapKey replaces raw key -1 with this value and drawEdges draws leftSoftImage.
     */
    public int leftSoftKey = 0;
    /**
     * When nonzero, mapKey replaces raw key -4 with this value and drawEdges draws rightSoftImage.
     */
    public int rightSoftKey = 0;

    // ================================================================
    //  Resource loading / unloading
    // ================================================================

    public void loadData() throws Exception {
        // The stream starts with an int byte count; the bytes that follow are packed into count >>
        // 2 words, so up to three trailing bytes are ignored.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
        int bytesLen = dis.readInt();
        dataWords = new int[bytesLen >> 2];
        byte[] bytes = new byte[bytesLen];
        dis.readFully(bytes);
        int wordCount = bytesLen >> 2;
        for (int i = 0; i < wordCount; i++) {
            int o = i << 2;
            // Big-endian packing. The first byte needs no mask because shifting by 24 drops its
            // sign extension, while the other three are masked so a negative byte cannot set
            // higher bits. Bytes 01 02 03 04 give 0x01020304.
            dataWords[i] = (bytes[o]<<24) | ((bytes[o+1]&0xFF)<<16) | ((bytes[o+2]&0xFF)<<8) | (bytes[o+3]&0xFF);
        }
        dis.close();
    }

    /**
     * Any later readDataWord or acquire call would fail with a null array, so this runs last in
     * shutdown.
     */
    public void releaseData() {
        dataWords = null;
    }

    /**
     * Reads element index of a 16-bit list at offset whose first half-word is the count.
     * Incrementing the index skips that count, and odd positions take the low half. Index 0
     * becomes 1 and reads the low half of word offset; index 1 becomes 2 and reads the high half
     * of word offset + 1.
     */
    public int readDataWord(int offset, int index) {
        index++;
        int pos = offset + (index >> 1);
        if ((index & 1) != 0) {
            return dataWords[pos] & 0xFFFF;
        }
        return (dataWords[pos] >> 16) & 0xFFFF;
    }

    /**
     * Does nothing while sound is switched off in settings.
     */
    public synchronized void playEffect(int musicId) {
        if (soundOn) {
            soundPlayer.playTrack(musicId);
        }
    }

    /**
     * Draws only the part of src that lies under the current clip by turning the clip into a
     * source region with drawRegion, so the image is placed with its top-left at destX, destY.
     * With clip 10,20 16x16 and dest 4,8, transform 0 copies region 6,12 to 10,20. For the mirror
     * transforms, 1 (vertical), 2 (horizontal) and 3 (both), the region is counted from the far
     * edge: with a 128-wide image, transform 2 starts at 128 - (6 + 16) = 106. The region must fit
     * inside the image, or drawRegion throws.
     */
    public void drawClipped(Graphics g, Image src, int destX, int destY, int anchor, int transform) {
        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        switch (transform) {
            case 0:
                g.drawRegion(src, clipLeft - destX, clipTop - destY, clipW, clipH, transform, clipLeft, clipTop, anchor);
                break;
            case 1:
                g.drawRegion(src, clipLeft - destX, srcH - (clipTop - destY + clipH), clipW, clipH, transform, clipLeft, clipTop, anchor);
                break;
            case 2:
                g.drawRegion(src, srcW - (clipLeft - destX + clipW), clipTop - destY, clipW, clipH, transform, clipLeft, clipTop, anchor);
                break;
            case 3:
                g.drawRegion(src, srcW - (clipLeft - destX + clipW), srcH - (clipTop - destY + clipH), clipW, clipH, transform, clipLeft, clipTop, anchor);
                break;
        }
    }

    /**
     * Increments the sprite entry's count and loads the PNG only on the 0 to 1 step. Image index
     * 20 loads the localized ready image; every other index loads its number plus ".png". Every
     * call must be balanced by releaseSprite on the same entry.
     */
    public void acquireSprite(int dataRef, boolean flag) throws Exception {
        int refCount = (byte)((dataWords[dataRef] & 0xFF00) >> 8);
        if (0 == refCount++) {
            short index = (short)((dataWords[dataRef] & 0xFFFF0000) >> 16);
            if (index == 20) {
                sprites[index] = Image.createImage(new StringBuffer().append("/ready_").append(locale).append(".png").toString());
            } else {
                sprites[index] = Image.createImage(new StringBuffer().append("/").append(Integer.toString(index)).append(".png").toString());
            }
        }
        // Writes the new count back into bits 8-15 and keeps the other 24 bits.
        dataWords[dataRef] = ((dataWords[dataRef] & 0xFFFF00FF) | (refCount << 8));
    }

    /**
     * Decrements the count and nulls the image slot when it reaches zero; the stored count is
     * written back in any case.
     */
    public void releaseSprite(int dataRef) {
        int refCount = (byte)((dataWords[dataRef] & 0xFF00) >> 8);
        if (--refCount == 0) {
            short index = (short)((dataWords[dataRef] & 0xFFFF0000) >> 16);
            sprites[index] = null;
        }
        dataWords[dataRef] = ((dataWords[dataRef] & 0xFFFF00FF) | (refCount << 8));
    }

    /**
     * Acquires the tileset sprite named in the low half of word + 1 first, then loads the map file
     * on the first reference. The file is an int byte length followed by that many grid bytes.
     */
    public void acquireMap(int dataRef) throws Exception {
        acquireSprite((short)((dataWords[dataRef + 1] & 0xFFFF) >> 0), false);
        int refCount = (byte)((dataWords[dataRef + 1] & 0x00FF0000) >> 16);
        if (0 == refCount++) {
            byte mapIndex = (byte)((dataWords[dataRef + 1] & 0xFF000000) >> 24);
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                new StringBuffer().append("/").append(Integer.toString(mapIndex)).append(".map").toString()));
            int len = dis.readInt();
            mapBytes[mapIndex] = new byte[len];
            dis.readFully(mapBytes[mapIndex]);
            dis.close();
        }
        dataWords[dataRef + 1] = ((dataWords[dataRef + 1] & 0xFF00FFFF) | (refCount << 16));
    }

    /**
     * Releases the tileset and, on the last reference, drops the grid; it must pair with an
     * earlier acquireMap on the same entry.
     */
    public void releaseMap(int dataRef) {
        releaseSprite((short)((dataWords[dataRef + 1] & 0xFFFF) >> 0));
        int refCount = (byte)((dataWords[dataRef + 1] & 0x00FF0000) >> 16);
        if (--refCount == 0) {
            byte mapIndex = (byte)((dataWords[dataRef + 1] & 0xFF000000) >> 24);
            mapBytes[mapIndex] = null;
        }
        dataWords[dataRef + 1] = ((dataWords[dataRef + 1] & 0xFF00FFFF) | (refCount << 16));
    }

    /**
     * Draws one tile clipped to the sub-rectangle offX..w by offY..h of its 16x16 cell at destX,
     * destY. The low 6 bits of cellValue pick a tile in a tileset 8 tiles (128 px) wide, bit 7
     * flips it vertically and bit 6 horizontally. Cell 0x0B gives x 48 and y 16.
     */
    public void drawCell(int cellValue, int destX, int destY, int offX, int w, int offY, int h) {
        int col = (cellValue & 0x3F & 7) << 4;
        int row = ((cellValue & 0x3F) >> 3) << 4;
        int totalW = w - offX;
        int totalH = h - offY;
        int transform = 0;
        currentGraphics.setClip(destX, destY, totalW, totalH);

        int tileY;
        // Grid bytes arrive sign-extended, so a cell with bit 7 set is negative here, but the bit
        // tests still work. A flipped tile's position is measured from the far edge of the
        // tileset, so the mirrored image lines the same tile up under the clip.
        if ((cellValue & 0x80) != 0) {
            transform |= 1;
            tileY = spriteHeight - row - 16 + offY;
        } else {
            tileY = offY + row;
        }
        int tileX;
        if ((cellValue & 0x40) != 0) {
            transform |= 2;
            tileX = 128 - col - 16 + offX;
        } else {
            tileX = offX + col;
        }
        drawClipped(tileGraphics, sprites[currentSprite], destX - tileX, destY - tileY, Graphics.TOP | Graphics.LEFT, transform);
    }

    // ---- Resource reference helpers ----
    private void loadSpriteAt(int dataRef, boolean flag) throws Exception {
        acquireSprite((short)((dataWords[dataRef + 2] & 0xFFFF0000) >> 16), flag);
    }

    private void releaseSpriteAt(int dataRef) {
        releaseSprite((short)((dataWords[dataRef + 2] & 0xFFFF0000) >> 16));
    }

    /**
     * Object entries: word 0 is an x/y offset from the given origin, word 1 is the drawn
     * rectangle's size (stored in srcX and srcY), word 2 low and word 3 high are the frame's
     * position inside the sheet (stored in width and height), and word 2 high names the sprite
     * entry. The sheet is drawn at origin minus frame position so the clipped rectangle shows just
     * that frame.
     */
    public void drawObject(int dataRef, int offsetX, int offsetY) {
        int screenX = offsetX + (short)((dataWords[dataRef + 0] & 0xFFFF0000) >> 16);
        int screenY = offsetY + (short)((dataWords[dataRef + 0] & 0x0000FFFF) >> 0);
        short srcX = (short)((dataWords[dataRef + 1] & 0xFFFF0000) >> 16);
        short srcY = (short)((dataWords[dataRef + 1] & 0x0000FFFF) >> 0);
        short width = (short)((dataWords[dataRef + 2] & 0x0000FFFF) >> 0);
        short height = (short)((dataWords[dataRef + 3] & 0xFFFF0000) >> 16);
        short childRef = (short)((dataWords[dataRef + 2] & 0xFFFF0000) >> 16);
        short imgIdx = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);

        // Entries 368 and 358 are centred horizontally and moved down 10 px, and 368 also gets a
        // fixed 143-px rectangle height. A rectangle 124 wide on a 132-wide screen starts at (132
        // - 124) / 2 = 4.
        if (dataRef == 368 || dataRef == 358) {
            if (dataRef == 368) {
                srcY = 143;
            }
            screenX = (screenWidth - srcX) / 2;
            screenY += 10;
        }
        drawSpriteRect(imgIdx, screenX - width, screenY - height, screenX, screenY, srcX, srcY, false);
    }

    /**
     * Mirrored version of drawObject. The x offset is subtracted, the rectangle ends at the anchor
     * instead of starting there, and the sheet is flipped horizontally, so the frame's x is
     * counted back from the image's right edge.
     */
    public void drawObjectMirrored(int dataRef, int offsetX, int offsetY) {
        int screenX = offsetX - (short)((dataWords[dataRef + 0] & 0xFFFF0000) >> 16);
        int screenY = offsetY + (short)((dataWords[dataRef + 0] & 0x0000FFFF) >> 0);
        short srcX = (short)((dataWords[dataRef + 1] & 0xFFFF0000) >> 16);
        short srcY = (short)((dataWords[dataRef + 1] & 0x0000FFFF) >> 0);
        short width = (short)((dataWords[dataRef + 2] & 0x0000FFFF) >> 0);
        short height = (short)((dataWords[dataRef + 3] & 0xFFFF0000) >> 16);
        short childRef = (short)((dataWords[dataRef + 2] & 0xFFFF0000) >> 16);
        short imgIdx = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        drawSpriteRect(imgIdx, screenX + width - sprites[imgIdx].getWidth(), screenY - height, screenX - srcX, screenY, srcX, srcY, true);
    }

    /**
     * Clips the rectangle at srcX, srcY of size w by h to the logical clip, records it as dirty,
     * then draws the whole image at destX, destY through that clip. With clip x 0 and a rectangle
     * at x -5 width 20, drawing starts at 0 with width 15. Nothing is drawn when either size ends
     * at zero or below.
     */
    public void drawSpriteRect(int image, int destX, int destY, int srcX, int srcY, int w, int h, boolean flip) {
        if (srcX < clipX) {
            w -= clipX - srcX;
            srcX = clipX;
        }
        if (srcX + w > clipX + clipWidth) {
            w = clipX + clipWidth - srcX;
        }
        if (srcY < clipY) {
            h -= clipY - srcY;
            srcY = clipY;
        }
        if (srcY + h > clipY + clipHeight) {
            h = clipY + clipHeight - srcY;
        }
        if (w > 0 && h > 0) {
            addDirtyRect(srcX, srcY, w, h);
            currentGraphics.setClip(srcX, srcY, w, h);
            if (flip) {
                drawClipped(currentGraphics, sprites[image], destX, destY, Graphics.TOP | Graphics.LEFT, 2);
            } else {
                currentGraphics.drawImage(sprites[image], destX, destY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Acquires the sprite of every object listed at the ref in the upper half of word + 1;
     * releaseGroup undoes it.
     */
    private void loadGroup(int dataRef, boolean flag) throws Exception {
        short childRef = (short)((dataWords[dataRef + 1] & 0xFFFF0000) >> 16);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            loadSpriteAt(readDataWord(childRef, i), flag);
        }
    }

    private void releaseGroup(int dataRef) {
        short childRef = (short)((dataWords[dataRef + 1] & 0xFFFF0000) >> 16);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            releaseSpriteAt(readDataWord(childRef, i));
        }
    }

    /**
     * Draws two parallel lists: objects from the ref in the upper half of word + 1, and offset
     * entries from the ref in the low half, adding each offset entry's word-0 x and y to the
     * origin.
     */
    private void drawGroupAt(int dataRef, int offsetX, int offsetY) {
        short childRef = (short)((dataWords[dataRef + 1] & 0xFFFF0000) >> 16);
        short idxRef = (short)((dataWords[dataRef + 1] & 0x0000FFFF) >> 0);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            int nested = readDataWord(idxRef, i);
            drawObject(readDataWord(childRef, i),
                       offsetX + (short)((dataWords[nested + 0] & 0xFFFF0000) >> 16),
                       offsetY + (short)((dataWords[nested + 0] & 0x0000FFFF) >> 0));
        }
    }

    /**
     * Same walk as drawGroupAt, but subtracts the x offsets and draws each object mirrored.
     */
    private void drawGroupMirrored(int dataRef, int offsetX, int offsetY) {
        short childRef = (short)((dataWords[dataRef + 1] & 0xFFFF0000) >> 16);
        short idxRef = (short)((dataWords[dataRef + 1] & 0x0000FFFF) >> 0);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            int nested = readDataWord(idxRef, i);
            drawObjectMirrored(readDataWord(childRef, i),
                               offsetX - (short)((dataWords[nested + 0] & 0xFFFF0000) >> 16),
                               offsetY + (short)((dataWords[nested + 0] & 0x0000FFFF) >> 0));
        }
    }

    /**
     * Acquires every group in the list named by the upper half of word 0. Release the same ref
     * with releaseSubtree to keep the counts balanced.
     */
    private void loadSubtree(int dataRef, boolean flag) throws Exception {
        short childRef = (short)((dataWords[dataRef + 0] & 0xFFFF0000) >> 16);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            int nested = readDataWord(childRef, i);
            loadGroup(nested, flag);
        }
    }

    private void releaseSubtree(int dataRef) {
        short childRef = (short)((dataWords[dataRef + 0] & 0xFFFF0000) >> 16);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            int nested = readDataWord(childRef, i);
            releaseGroup(nested);
        }
    }

    /**
     * Word + 1 low half is an entry whose sprite is acquired through loadSpriteAt.
     */
    private void loadObject(int dataRef) throws Exception {
        loadSpriteAt((short)((dataWords[dataRef + 1] & 0xFFFF) >> 0), false);
    }

    private void releaseObject(int dataRef) {
        releaseSpriteAt((short)((dataWords[dataRef + 1] & 0xFFFF) >> 0));
    }

    /**
     * Acquires the sprites of the objects in the list named by the low half of word + 1; other
     * classes reach it through loadTreeOf.
     */
    private void loadObjectTree(int dataRef) throws Exception {
        short childRef = (short)((dataWords[dataRef + 1] & 0xFFFF) >> 0);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            loadObject(readDataWord(childRef, i));
        }
    }

    private void releaseObjectTree(int dataRef) {
        short childRef = (short)((dataWords[dataRef + 1] & 0xFFFF) >> 0);
        short count = (short)((dataWords[childRef + 0] & 0xFFFF0000) >> 16);
        for (int i = 0; i < count; i++) {
            releaseObject(readDataWord(childRef, i));
        }
    }

    /**
     * Draws the map from entry dataRef with its top-left at offsetX, offsetY, limited to the
     * logical clip. Word 0 gives the size in 16-px cells, the top byte of word 1 picks the grid,
     * and the low half of word 1 (held in tilesetRef) names the tileset's sprite entry. Cells are
     * drawn row by row: partial left, full middle and partial right columns, under a partial top
     * row, full middle rows and a partial bottom row.
     */
    private void drawTiles(int dataRef, int offsetX, int offsetY) {
        int startCol2 = 0;
        int startRow2 = 0;
        int width = (short)((dataWords[dataRef + 0] & 0xFFFF0000) >> 16);
        int height = (short)((dataWords[dataRef + 0] & 0x0000FFFF) >> 0);
        width <<= 4;
        height <<= 4;
        int destX = offsetX;
        int destY = offsetY;
        int destRight = offsetX + width;
        int destBottom = offsetY + height;
        int clipLeft = clipX;
        int clipTop = clipY;
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;

        // A map entirely outside the clip draws nothing and adds nothing to the dirty box.
        if (destRight <= clipLeft || destX >= clipRight || destBottom <= clipTop || destY >= clipBottom) {
            return;
        }

        // When the map starts below the clip top, the gap above it is filled with black.
        if (offsetY > clipY) {
            currentGraphics.setColor(0);
            currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            currentGraphics.fillRect(0, clipY, screenWidth, offsetY - clipY);
        }

        // After trimming, startCol2 and startRow2 are the pixels skipped at the map's left and
        // top, and width and height are the visible right and bottom edges, also measured from the
        // map origin.
        if (destX < clipLeft) {
            startCol2 += clipLeft - destX;
            destX = clipLeft;
        }
        if (destRight > clipRight) {
            width += clipRight - destRight;
            destRight = clipRight;
        }
        if (destY < clipTop) {
            startRow2 += clipTop - destY;
            destY = clipTop;
        }
        if (destBottom > clipBottom) {
            height += clipBottom - destBottom;
            destBottom = clipBottom;
        }

        if (width <= startCol2 || height <= startRow2) {
            return;
        }

        addDirtyRect(destX, destY, destRight - destX, destBottom - destY);

        // Splits the visible span into cells and sub-cell remainders. With offsetX -20 and a
        // 132-wide clip on a 640-px map, startCol2 is 20 (cell 1, 4 px in) and width is 152 (cell
        // 9, 8 px in). That gives a 12-px first cell, 7 full cells and an 8-px last cell, 132 px
        // in all.
        int startCol = startCol2 >> 4;
        int startRow = startRow2 >> 4;
        int endCol = width >> 4;
        int endRow = height >> 4;
        int offX2 = startCol2 & 0xF;
        int offY2 = startRow2 & 0xF;
        int cellW = width & 0xF;
        int cellH = height & 0xF;
        short mapCols = (short)((dataWords[dataRef + 0] & 0xFFFF0000) >> 16);
        short tilesetRef = (short)((dataWords[dataRef + 1] & 0x0000FFFF) >> 0);
        currentSprite = (short)((dataWords[tilesetRef + 0] & 0xFFFF0000) >> 16);
        byte[] grid = mapBytes[(byte)((dataWords[dataRef + 1] & 0xFF000000) >> 24)];
        spriteHeight = sprites[currentSprite].getHeight();
        tileGraphics = currentGraphics;
        int gridIdx = startCol + startRow * mapCols;
        int destYi = destY;
        int destXi = destX;
        // The top row is cut to cellH when the visible span starts and ends in the same cell row,
        // and a first column that is also the last is cut to cellW; the same rule repeats for each
        // row below.
        int topRowH = (endRow == startRow) ? cellH : 16;
        byte cellVal = grid[gridIdx];

        // Draws the top row, which starts offY2 px down into its cells.
        if (cellVal != -1) {
            drawCell(cellVal, destXi, destYi, offX2, (endCol == startCol) ? cellW : 16, offY2, topRowH);
        }

        destXi += 16 - offX2;
        for (int col = 1; col < endCol - startCol; col++) {
            cellVal = grid[gridIdx + col];
            if (cellVal != -1) {
                drawCell(cellVal, destXi, destYi, 0, 16, offY2, topRowH);
            }
            destXi += 16;
        }

        if (cellW != 0 && endCol != startCol) {
            cellVal = grid[gridIdx + (endCol - startCol)];
            if (cellVal != -1) {
                drawCell(cellVal, destXi, destYi, 0, cellW, offY2, topRowH);
            }
        }

        destYi += 16 - offY2;
        int gridRow = gridIdx + mapCols;

        // Full-height middle rows, each starting again at the left edge.
        for (int row = startRow + 1; row < endRow; row++) {
            destXi = destX;
            cellVal = grid[gridRow];
            if (cellVal != -1) {
                drawCell(cellVal, destXi, destYi, offX2, (endCol == startCol) ? cellW : 16, 0, 16);
            }

            destXi += 16 - offX2;
            Image tex = sprites[currentSprite];
            int rowEnd = gridRow + (endCol - startCol);

            // Middle cells of middle rows are drawn here with the same placement math as drawCell,
            // with zero offsets, using a fixed 16x16 clip.
            for (int col = gridRow + 1; col < rowEnd; col++) {
                cellVal = grid[col];
                if (cellVal != -1) {
                    currentGraphics.setClip(destXi, destYi, 16, 16);
                    int tileX = (cellVal & 7) << 4;
                    int tileY = ((cellVal & 0x3F) >> 3) << 4;
                    if ((cellVal & 0xC0) == 192) {
                        drawClipped(tileGraphics, tex, destXi + 16 - 128 + tileX, destYi + 16 - spriteHeight + tileY, Graphics.TOP | Graphics.LEFT, 3);
                    } else if ((cellVal & 0x80) != 0) {
                        drawClipped(tileGraphics, tex, destXi - tileX, destYi + 16 - spriteHeight + tileY, Graphics.TOP | Graphics.LEFT, 1);
                    } else if ((cellVal & 0x40) != 0) {
                        drawClipped(tileGraphics, tex, destXi + tileX + 16 - 128, destYi - tileY, Graphics.TOP | Graphics.LEFT, 2);
                    } else {
                        currentGraphics.drawImage(tex, destXi - tileX, destYi - tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // advance past empty cells too, so later cells keep their column
                destXi += 16;
            }
            if (cellW != 0 && endCol != startCol) {
                cellVal = grid[gridRow + (endCol - startCol)];
                if (cellVal != -1) {
                    drawCell(cellVal, destXi, destYi, 0, cellW, 0, 16);
                }
            }

            destYi += 16;
            gridRow += mapCols;
        }

        // Bottom row, cut to cellH px, drawn only when the visible span ends partway into a cell
        // row below the top row.
        if (cellH != 0 && endRow != startRow) {
            destXi = destX;
            cellVal = grid[gridRow];
            if (cellVal != -1) {
                drawCell(cellVal, destXi, destYi, offX2, (endCol == startCol) ? cellW : 16, 0, cellH);
            }

            destXi += 16 - offX2;
            int col;
            for (col = 1; col < endCol - startCol; col++) {
                cellVal = grid[gridRow + col];
                if (cellVal != -1) {
                    drawCell(cellVal, destXi, destYi, 0, 16, 0, cellH);
                }
                destXi += 16;
            }

            if (cellW != 0 && endCol != startCol) {
                cellVal = grid[gridRow + col];
                if (cellVal != -1) {
                    drawCell(cellVal, destXi, destYi, 0, cellW, 0, cellH);
                }
            }
        }
    }

    // ================================================================
    //  Random
    // ================================================================

    public int nextRandom() {
        // Draws from the shared clock-seeded generator; callers mask the result to the range they
        // need.
        return random.nextInt();
    }

    // ================================================================
    //  Thread / lifecycle
    // ================================================================

    public void onPause() {
        // Switching to the menu leaves the level loaded, so play can resume. If that fails the
        // game shuts down and the MIDlet exits.
        if ((flags & 0x2000) != 0) {  // STATE_GAME
            try {
                enterMenu();
            } catch (Exception e) {
                shutdown();
                midlet.notifyDestroyed();
                return;
            }
        }
        paused = true;
    }

    /**
     * Unpauses, forces a full redraw and runs one frame at once; that frame's paint queues the
     * following ones.
     */
    public void start() {
        paused = false;
        needsRedraw = true;
        lastFrameTime = System.currentTimeMillis();
        run();
    }

    public void setSpeed(int level) {
        speedLevel = level;
        for (int i = 0; i < 15; i++) {
        }
    }

    /**
     * Draws soft-key images in the bottom corners with a full-screen clip; slots whose key value
     * is 0 are skipped.
     */
    private void drawEdges(boolean flag) {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (leftSoftKey != 0) {
            currentGraphics.drawImage(leftSoftImage, 0, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightSoftKey != 0) {
            currentGraphics.drawImage(rightSoftImage, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Raw -1 and -4 are replaced by the configured soft-key values when those are set; any other
     * code passes through.
     */
    private int mapKey(int key) {
        if (key == -1 && leftSoftKey != 0) {
            return leftSoftKey;
        }
        if (key == -4 && rightSoftKey != 0) {
            return rightSoftKey;
        }
        return key;
    }

    /**
     * Saves a three-byte record (level, sound, vibration) as record 1, adding it the first time.
     * Any storage error is swallowed, so the previous record stays.
     */
    private void saveConfig() {
        byte[] data = new byte[3];
        data[0] = (byte) level;
        data[1] = soundOn ? (byte) 1 : (byte) 0;
        data[2] = vibrateEnabled ? (byte) 1 : (byte) 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("config", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Starts from sound and vibration on. A missing store is created from the current values
     * through saveConfig. Otherwise byte 0 restores savedLevel and bytes 1 and 2 the two switches,
     * where any value above zero means on.
     */
    private void loadConfig() {
        soundOn = true;
        vibrateEnabled = true;
        byte[] data = new byte[3];
        try {
            RecordStore rs = RecordStore.openRecordStore("config", false);
            rs.getRecord(1, data, 0);
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            saveConfig();
            return;
        } catch (Exception e) {
            savedLevel = 0;
            soundOn = true;
            vibrateEnabled = true;
            return;
        }
        savedLevel = data[0];
        soundOn = data[1] > 0;
        vibrateEnabled = data[2] > 0;
    }

    // ================================================================
    //  Drawing helpers
    // ================================================================

    public void fillRectColor(int x, int y, int w, int h, int color) {
        // Resets the Graphics clip to the logical clip first, because drawSpriteRect and drawCell
        // leave it narrowed. Colours are 0xRRGGBB.
        currentGraphics.setColor(color);
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        currentGraphics.fillRect(x, y, w, h);
    }

    public void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Grows the dirty box to cover the new rectangle. From box 10,10 20x20, adding 5,40 10x10
     * moves x to 5 (width 25) and stretches height to 40 so the bottom reaches 50.
     */
    public void addDirtyRect(int x, int y, int w, int h) {
        if (!dirtyEnabled) {
            return;
        }
        if (dirtyWidth < 0) {
            dirtyX = x;
            dirtyY = y;
            dirtyWidth = w;
            dirtyHeight = h;
        } else {
            if (dirtyX > x) {
                dirtyWidth += dirtyX - x;
                dirtyX = x;
            }
            if (dirtyX + dirtyWidth < x + w) {
                dirtyWidth = x + w - dirtyX;
            }
            if (dirtyY > y) {
                dirtyHeight += dirtyY - y;
                dirtyY = y;
            }
            if (dirtyY + dirtyHeight < y + h) {
                dirtyHeight = y + h - dirtyY;
            }
        }
    }

    /**
     * A width of -1 marks the box empty, so the next addDirtyRect copies its rectangle instead of
     * merging it.
     */
    public void resetDirty() {
        dirtyX = 0;
        dirtyY = 0;
        dirtyWidth = -1;
        dirtyHeight = -1;
    }

    public void enableDirty() {
        dirtyEnabled = true;
    }

    public void disableDirty() {
        dirtyEnabled = false;
    }

    public void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Runs only once until shutdown. The order matters: the locale must be known before the string
     * file and localized image are named, data.bin before anything reads dataWords, and the sound
     * player before any effect plays. flags 16384 is the intro bit, so applyState starts the
     * splash.
     */
    public void initGame() throws Exception {
        if (!loaded) {
            screenWidth = 132;
            screenHeight = 176;
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            pickLocale();
            loadData();
            loadConfig();
            setSpeed(speedLevel);
            soundPlayer = new MusicPlayer();
            startGame();
            flags = 16384;
            applyState();
            loaded = true;
            Display.getDisplay(midlet).setCurrent(this);
            setFullScreenMode(true);
        }
    }

    /**
     * Pauses the loop and detaches the canvas. If loaded, it tears down the current mode and the
     * level, then drops data.bin's words last, since the release calls still read them.
     */
    public void shutdown() {
        paused = true;
        Display.getDisplay(midlet).setCurrent(null);
        if (loaded) {
            saveState();
            flags = 0;
            releaseLevel();
            cleanup();
            releaseData();
            loaded = false;
        }
    }

    /**
     * ms is passed to Display.vibrate as the duration, and intensity is not used; nothing happens
     * while vibration is off.
     */
    public void vibrate(int intensity, int ms) {
        if (vibrateEnabled) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    /**
     * Loads the config and sets up menu data, then reads strings, triggers and enemies; the locale
     * must already be chosen.
     */
    public void startGame() throws Exception {
        savedFlags = 0;
        stateCounter = 0;
        initMenus();
        loadTables();
    }

    public void cleanup() {
        clearNothing();
        clearExtras();
    }

    /**
     * Builds the mode chosen by flags and forces a full redraw. On failure flags becomes 0, so no
     * dispatcher acts on a half-built mode, and the error is rethrown.
     */
    public void applyState() throws Exception {
        try {
            if ((flags & 0x2000) != 0) {
                startLevel();
            } else if ((flags & 0x1000) != 0) {
                enterMainMenu();
            } else if ((flags & 0x4000) != 0) {
                enterIntro();
            }
            requestRedraw();
        } catch (Exception e) {
            flags = 0;
            throw e;
        }
    }

    /**
     * Tears down whichever mode flags selects; changeState and shutdown call it before flags
     * changes.
     */
    public void saveState() {
        if ((flags & 0x2000) != 0) {
            releaseLevel();
        } else if ((flags & 0x1000) != 0) {
            leaveMenu();
        } else if ((flags & 0x4000) != 0) {
            leaveIntro();
        }
    }

    /**
     * Garbage collection runs between teardown and setup so the images just freed can be reclaimed
     * before the new mode loads its own.
     */
    public void changeState(int newState) throws Exception {
        savedFlags = flags;
        saveState();
        System.gc();
        flags = newState;
        applyState();
    }

    /**
     * Forwards the frame delta in milliseconds to the handler of the current mode; the intro
     * ignores keys until its last phase.
     */
    public void updateState(int deltaTime) throws Exception {
        if ((flags & 0x2000) != 0) {
            updateGame(deltaTime);
        } else if ((flags & 0x1000) != 0) {
            addTime(deltaTime);
        } else if ((flags & 0x4000) != 0) {
            updateSplash(deltaTime);
        }
    }

    public void handleKey(int key, int action) throws Exception {
        if ((flags & 0x2000) != 0) {
            handleKeyAction(key, action);
        } else if ((flags & 0x1000) != 0) {
            handleInput(key, action);
        } else if ((flags & 0x4000) != 0) {
            handleSplashKey(key, action);
        }
    }

    /**
     * Only game mode reacts to key releases.
     */
    public void handleKeyUp(int key, int action) {
        if ((flags & 0x2000) != 0) {
            markInput(key, action);
        }
    }

    /**
     * Forwards the full-redraw flag to the current mode's painter; paint guarantees
     * currentGraphics is set during this call.
     */
    public void paintState(boolean flag) {
        if ((flags & 0x2000) != 0) {
            drawCurrent(flag);
        } else if ((flags & 0x1000) != 0) {
            paintMenu(flag);
        } else if ((flags & 0x4000) != 0) {
            drawSplash(flag);
        }
    }

    // ================================================================
    //  Locale / string loading
    // ================================================================

    private String getString(int index) {
        return strings[index];
    }

    /**
     * A null code is never supported; otherwise it must equal one of the entries exactly.
     */
    private static final boolean isSupportedLocale(String code) {
        if (code != null) {
            for (int i = 0; i < locales.length; i++) {
                if (code.equals(locales[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Tries the application property first, then the first two letters of the platform locale, and
     * falls back to the first supported locale if neither is supported. Any exception while
     * reading either source is ignored.
     */
    private void pickLocale() {
        System.out.println("Getting Locale");
        String loc = null;
        try {
            loc = midlet.getAppProperty("Force-Locale");
        } catch (NullPointerException e) {
        }
        if (!isSupportedLocale(loc)) {
            try {
                loc = System.getProperty("microedition.locale").substring(0, 2);
            } catch (Exception e) {
            }
        }
        if (!isSupportedLocale(loc)) {
            loc = locales[0];
        }
        System.out.println(new StringBuffer().append("Locale = ").append(loc).toString());
        locale = loc;
    }

    /**
     * Splits the localized text file into up to 151 lines on byte 10, trimming each so carriage
     * returns and spaces go. Each byte becomes one char, so multi-byte encodings are not decoded.
     * The resource name has no leading slash, so it resolves relative to this class's package. The
     * text after the last newline is stored too, even when empty.
     */
    private void loadStrings() throws Exception {
        strings = new String[151];
        int num = 0;
        InputStream is = getClass().getResourceAsStream(new StringBuffer().append("ssb_").append(locale).append(".txt").toString());
        StringBuffer sb = new StringBuffer();
        boolean eof = false;
        byte[] buf = new byte[1];
        while (!eof) {
            if (is.read(buf) != -1) {
                if (buf[0] == 10) {
                    String line = sb.toString().trim();
                    strings[num] = line;
                    num++;
                    sb.setLength(0);
                } else {
                    sb.append((char)(buf[0] & 0xFF));
                }
            } else {
                eof = true;
                strings[num] = sb.toString().trim();
            }
        }
        is.close();
    }

    /**
     * Reads 104 nine-byte records: a signed level byte, then two big-endian ints. The fourth slot
     * of each trigger starts at 0, meaning not yet fired.
     */
    private void loadTriggers() throws Exception {
        triggers = new int[416];
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/tbx.bin"));
        byte[] raw = new byte[936];
        dis.readFully(raw);
        for (int i = 0; i < 104; i++) {
            triggers[i * 4] = raw[i * 9];
            triggers[i * 4 + 1] = (raw[i * 9 + 1] << 24) | ((raw[i * 9 + 2] & 0xFF) << 16) | ((raw[i * 9 + 3] & 0xFF) << 8) | (raw[i * 9 + 4] & 0xFF);
            triggers[i * 4 + 2] = (raw[i * 9 + 5] << 24) | ((raw[i * 9 + 6] & 0xFF) << 16) | ((raw[i * 9 + 7] & 0xFF) << 8) | (raw[i * 9 + 8] & 0xFF);
            triggers[i * 4 + 3] = 0;
        }
        dis.close();
    }

    /**
     * Reads 188 six-byte records: an unsigned type byte, a big-endian int with x and y, and an
     * unsigned trigger index.
     */
    private void loadEnemies() throws Exception {
        enemyTable = new int[564];
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/enm.bin"));
        byte[] raw = new byte[1128];
        dis.readFully(raw);
        for (int i = 0; i < 188; i++) {
            int o = i * 6;
            enemyTable[i * 3] = raw[o] & 0xFF;
            enemyTable[i * 3 + 1] = (raw[o+1] << 24) | ((raw[o+2] & 0xFF) << 16) | ((raw[o+3] & 0xFF) << 8) | (raw[o+4] & 0xFF);
            enemyTable[i * 3 + 2] = raw[o+5] & 0xFF;
        }
        dis.close();
    }

    /**
     * Clearing ready and actorsActive first makes releaseLevel and endLevel skip until startLevel
     * and restartLevel set them again.
     */
    private void loadTables() throws Exception {
        ready = false;
        actorsActive = false;
        loadStrings();
        loadTriggers();
        loadEnemies();
    }

    private void clearNothing() {
    }

    /**
     * Opens the main menu over the running game without tearing the level down. The selection
     * preset here is recomputed by enterMainMenu; if that fails, flags goes back to game mode
     * before the error is rethrown.
     */
    private void enterMenu() throws Exception {
        requestRedraw();
        try {
            menuSelection = (continues < 1) ? 0 : 2;
            enterMainMenu();
        } catch (Exception e) {
            flags = 8192;
            throw e;
        }
    }

    /**
     * Returns from the menu to the loaded game. It frees the menu painters and sets flags straight
     * to game mode without applyState, so the level carries on where it stopped, and it marks the
     * whole HUD for redraw, including the extras row on even levels 2-10 when extras remain.
     */
    private void resumeGame() {
        leaveMenu();
        flags = 8192;
        drawFlags = 31;
        if ((level == 2 || level == 4 || level == 6 || level == 8 || level == 10) && extraCount > 0) {
            drawFlags |= 32;
        }
        requestRedraw();
    }

    /**
     * Builds the level-wide objects: 12 actors, two text painters and the fixed sprites and
     * subtrees, which releaseLevel releases in exactly the reverse order. It then restarts at the
     * level's first section with three continues.
     */
    private void startLevel() throws Exception {
        sortedActors = new Sprite[12];
        actors = new Sprite[12];
        for (int i = 0; i < 12; i++) {
            actors[i] = new Sprite(this);
        }
        painter = new TextRenderer(this);
        painter.reset();
        painter.setGlyph(1075);
        smallPainter = new TextRenderer(this);
        smallPainter.reset();
        smallPainter.setGlyph(1075);
        smallPainter.setColor(255, 255, 255);
        loadSpriteAt(257, false);
        loadSpriteAt(161, false);
        loadSpriteAt(156, false);
        loadSpriteAt(353, false);
        loadSpriteAt(363, false);
        loadSubtree(1407, true);
        loadSubtree(1290, true);
        loadSubtree(1263, true);
        loadSubtree(1217, true);
        loadSubtree(1203, true);
        loadSubtree(1129, true);
        loadSubtree(1354, true);
        loadSubtree(1315, true);
        loadSubtree(1496, false);
        loadSubtree(1094, false);
        loadSubtree(1101, false);
        loadSubtree(1108, false);
        loadSubtree(1080, false);
        loadSubtree(1523, false);
        continues = 3;
        bonusCount = 0;
        bonusMode = false;
        ready = true;
        levelIndex = -1;
        restartLevel();
    }

    /**
     * First collects up to 10 group ids that levelTable lists for the current level, then acquires
     * every spawnTable subtree with one of those ids. Level 2 lists groups 18 and 17, so it
     * acquires the five subtrees of group 18 and then the five of group 17.
     */
    private void loadLevelSprites() throws Exception {
        int count = 0;
        int[] groups = new int[10];
        for (int i = 0; i < 42; i++) {
            if (levelTable[2 * i] == level) {
                groups[count] = levelTable[2 * i + 1];
                count++;
            }
        }
        selectedCount = 0;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 41; j++) {
                if (spawnTable[j * 2] == groups[i]) {
                    selectedIds[selectedCount] = spawnTable[j * 2 + 1];
                    loadSubtree(selectedIds[selectedCount], true);
                    selectedCount++;
                }
            }
        }
    }

    /**
     * Releases in reverse order of acquisition and empties the list, so calling it twice is
     * harmless.
     */
    private void unloadLevelSprites() {
        if (selectedCount > 0) {
            for (int i = selectedCount - 1; i > -1; i--) {
                releaseSubtree(selectedIds[i]);
            }
        }
        selectedCount = 0;
    }

    /**
     * Skipped until startLevel has run. It ends the level first if actors are live, so the map and
     * level sprites are released before the shared ones.
     */
    private void releaseLevel() {
        if (!ready) {
            return;
        }
        if (actorsActive) {
            endLevel();
        }
        sortedActors = null;
        actors = null;
        sortedEffects = null;
        effects = null;
        releaseSubtree(1523);
        releaseSubtree(1080);
        releaseSubtree(1108);
        releaseSubtree(1101);
        releaseSubtree(1094);
        releaseSubtree(1496);
        releaseSubtree(1315);
        releaseSubtree(1354);
        releaseSubtree(1129);
        releaseSubtree(1203);
        releaseSubtree(1217);
        releaseSubtree(1263);
        releaseSubtree(1290);
        releaseSubtree(1407);
        releaseSpriteAt(363);
        releaseSpriteAt(353);
        releaseSpriteAt(156);
        releaseSpriteAt(161);
        releaseSpriteAt(257);
        smallPainter.clearGlyph();
        painter.clearGlyph();
    }

    /**
     * Clears pendingKey; called on every key press, on hide and while a message box is shown.
     */
    private void resetTurn() {
        pendingKey = 0;
    }

    /**
     * Game-mode key handling. Raw key -26 is treated as 53, and the right soft key opens the menu
     * except on the game-over screen. States 3 and 19 remember the key so updateGame can use it
     * for exits.
     */
    private void handleKeyAction(int key, int action) throws Exception {
        if (key == -26) {
            key = 53;
        }
        inputPending = false;
        if (key == -4 && state != 14) {
            enterMenu();
        }
        // Reads as state 14, or else states 16 and 17 with key -1; clearing playing lets the intro
        // or result card move on.
        if (state == 14 || (state == 16 || state == 17) && key == -1) {
            playing = false;
        }
        // A tutorial box in state 19 closes only once it has fully opened (boxOpened) and the
        // key listed for its message id is pressed; on even levels 2-10 key -1 also closes it. The
        // key is kept as pendingKey only on level 0.
        if (state == 19 && key != -4 && (messageId == 14 && (key == 52 || key == 54) || messageId == 15 && (key == 49 || key == 51)
                || messageId == 16 && key == 56 || messageId == 17 && (key == 55 || key == 57) || messageId == 18 && key == 50
                || messageId == 19 && (key == 49 || key == 51) || messageId == 20 && key == 53
                || (level == 2 || level == 6 || level == 4 || level == 8 || level == 10) && key == -1) && boxOpened) {
            state = 3;
            requestRedraw();
            pendingKey = level == 0 ? key : 0;
            boxOpening = 0;
            messageId = 0;
            drawFlags = 31;
            if ((level == 2 || level == 4 || level == 6 || level == 8 || level == 10) && extraCount > 0) {
                drawFlags |= 32;
            }
        }
        // On the game-over screen, key -1 with continues left clears savedLevel and goes to the
        // menu. With none left it restarts the current level from scratch with three continues.
        // The right soft key always clears them and goes to the menu.
        if (state == 14) {
            if (key == -1) {
                if (continues > 0) {
                    if (continues > 0) {
                        savedLevel = 0;
                    }
                    continues = 0;
                    enterMenu();
                } else {
                    endLevel();
                    stage = 0;
                    bonusMode = false;
                    levelIndex = -1;
                    continues = 3;
                    bonusCount = 0;
                    restartLevel();
                }
            }
            if (key == -4) {
                if (continues > 0) {
                    savedLevel = 0;
                }
                continues = 0;
                enterMenu();
            }
        }
        if (state == 3 || state == 19) {
            pendingKey = key;
        }
    }

    /**
     * A key release makes updateGame clear pendingKey at the end of the next frame, so a pressed
     * key counts only until it is released.
     */
    private void markInput(int key, int action) {
        inputPending = true;
    }

    /**
     * Releases the map, the level's subtrees and each actor's animation. It must follow a
     * restartLevel, because restartLevel is what acquired the map.
     */
    private void endLevel() {
        releaseMap(mapRef);
        unloadLevelSprites();
        for (int i = 0; i < 12; i++) {
            actors[i].releaseAnim();
        }
        actorsActive = false;
    }

    /**
     * Resets actors, swaps the level's subtrees and acquires the level's map, whose cell size
     * times 16 gives the camera limits. Even levels 2-10 switch bonus mode on and start in state
     * 8; other levels show the intro card (state 16) and reset the tutorial stage and counters.
     */
    private void restartLevel() throws Exception {
        saveConfig();
        for (int i = 0; i < 12; i++) {
            actors[i].reset();
        }
        unloadLevelSprites();
        loadLevelSprites();
        mapRef = startPositions[3 * level + 0];
        acquireMap(mapRef);
        maxCameraX = (short)((dataWords[mapRef + 0] & 0xFFFF0000) >> 16) << 4;
        maxCameraY = (short)((dataWords[mapRef + 0] & 0x0000FFFF) >> 0) << 4;
        stateTimer = 0;

        bonusMode |= level == 2 || level == 4 || level == 6 || level == 8 || level == 10;
        if (bonusMode) {
            state = 8;
        } else {
            state = 16;
            stage = 0;
            playEffect(2);
            killCount = 0;
            deathCount = 0;
        }

        // Finds the first and last objectTable rows of the level; level 3 has rows 7-9, so a fresh
        // start uses row 7.
        for (int i = 0; i < 23; i++) {
            if (objectTable[i * 6] == level) {
                if (levelIndex == -1) {
                    levelIndex = i;
                }
                lastLevelIndex = i;
            }
        }

        boxOpening = 0;
        playing = true;
        hudVisible = false;
        // Places the player at the section start with the camera 20 px left of centre. Row 7 gives
        // startX 20 and startY 240, so cameraX = (20 - 66 - 20) << 8, which is negative and
        // clamped to 0 on the next update, and cameraY = (240 - 176 + 16) << 8 = 80 << 8.
        startX = objectTable[6 * levelIndex + 5];
        startY = objectTable[6 * levelIndex + 3];
        cameraX = (startX - (screenWidth >> 1) - 20) << 8;
        cameraY = (startY - screenHeight + 16) << 8;
        actors[0].spawn(1, startX, startY, 0);
        actorsActive = true;
        lives = 1;
        energy = 0;
        extraCount = 0;
        drawFlags = 31;
        requestRedraw();
        // Every trigger can fire again after a restart.
        for (int i = 0; i < 104; i++) {
            triggers[i * 4 + 3] = 0;
        }
    }

    /**
     * Releases the two images enterIntro acquired.
     */
    public void leaveIntro() {
        releaseSpriteAt(358);
        releaseSpriteAt(368);
    }

    public void collectGarbage() {
        System.gc();
    }

    /**
     * Advances one game frame of deltaTime ms. It runs actor physics in the active states, steps
     * the timed state machine, moves the camera, fires triggers, drives the level 0 tutorial and
     * handles section exits, then adds the delta to stateTimer.
     */
    private void updateGame(int deltaTime) throws Exception {
        if (state == 3 || state == 9 || state == 5 || state == 18 || state == 7) {
            for (int i = 0; i < 12; i++) {
                Sprite actor = actors[i];
                if (actor.kind != 0) {
                    actor.updatePhysics(deltaTime);
                    actor.active = true;
                }
            }
        }

        // Losing all lives or actor 0 reaching state 62 starts the death sequence: state 9, then
        // after 500 ms state 5, which costs one continue.
        if (state == 3 && (lives <= 0 || actors[0].state == 62)) {
            state = 9;
            stateTimer = 0;
        }

        // Ready phase: the prompt blinks with a 500 ms cycle, and the effect plays once per cycle
        // when it enters the 200-500 ms half; play starts after 2 s.
        if (state == 2) {
            if (stateTimer % 500 > 200 && !blink) {
                playEffect(-1);
                blink = true;
            }
            if (stateTimer % 500 < 200) {
                blink = false;
            }
            if (stateTimer > 2000) {
                state = 3;
                stateTimer = 0;
            }
            actors[0].updatePhysics(deltaTime);
            actors[0].active = true;
        }

        // States 8 then 6 refill lives by one per frame up to 7, flagging the lives display only
        // while the count still grows; 8 lasts 500 ms and 6 lasts 1 s before the ready phase.
        if (state == 6) {
            if (++lives > 7) {
                lives = 7;
            } else {
                drawFlags |= 4;
            }
            if (stateTimer > 1000) {
                state = 2;
                stateTimer = 0;
            }
            actors[0].updatePhysics(deltaTime);
            actors[0].active = true;
        }

        if (state == 8) {
            if (++lives > 7) {
                lives = 7;
            } else {
                drawFlags |= 4;
            }
            if (stateTimer > 500) {
                state = 6;
                stateTimer = 0;
            }
            actors[0].updatePhysics(deltaTime);
            actors[0].active = true;
        }

        if (state == 9 && stateTimer > 500) {
            continues--;
            drawFlags |= 2;
            state = 5;
            stateTimer = 0;
        }

        // After 3 s of fade, a death restarts the level and a level change (18) shows the result
        // card (17). With no continues, or past level 10, the game-over screen (14) follows, and
        // the level is ended only in the past-10 case.
        if ((state == 5 || state == 18) && stateTimer > 3000) {
            stateTimer = 0;
            if (continues > 0 && level <= 10) {
                if (state == 5) {
                    endLevel();
                    restartLevel();
                } else {
                    state = 17;
                    playing = true;
                }
            } else {
                if (level > 10) {
                    endLevel();
                }
                state = 14;
                boxOpening = 0;
                resetCounter = 0;
            }
            return;
        }

        // Leaving the result card on levels 3, 5, 7 or 9 grants a continue, capped at 4.
        // continueGained stays set only when the continue was actually gained, and drawResultCard
        // shows its message only then.
        if (state == 17 && !playing) {
            if (level == 3 || level == 5 || level == 9 || level == 7) {
                continues++;
                continueGained = true;
                if (continues > 4) {
                    continues = 4;
                    continueGained = false;
                }
            }
            endLevel();
            restartLevel();
        }

        // Section transition: after 2224 ms play resumes with every actor but the player removed.
        if (state == 7 && stateTimer > 2224) {
            state = 3;
            stateTimer = 0;
            for (int i = 1; i < 12; i++) {
                actors[i].kind = 0;
            }
        }
        // Chained timed states: 10 and 11 last 200 ms each and lead to the transition state 7; 12
        // returns to play after 400 ms.
        if (state == 10 && stateTimer > 200) {
            state = 11;
            stateTimer = 0;
        }
        if (state == 11 && stateTimer > 200) {
            state = 7;
            stateTimer = 0;
            actors[0].state = 80;
        }
        if (state == 12 && stateTimer > 400) {
            state = 3;
            stateTimer = 0;
        }
        if (state == 15) {
            enterMenu();
        }

        // The camera aims 20 px behind the screen centre on the side the player faces and moves
        // toward that target by 10 fixed-point units per ms, about 2 px per 50 ms frame, snapping
        // when it would overshoot. Facing right at x 200 gives the target (200 - 66 + 20) << 8 =
        // 39424.
        boolean facingLeft = actors[0].facing < 0;
        int playerX = actors[0].posX >> 8;
        int playerY = actors[0].posY >> 8;
        int camSpeed = 10;

        if (facingLeft) {
            if (cameraX > ((playerX - (screenWidth >> 1) - 20) << 8)) {
                cameraX -= camSpeed * deltaTime;
            }
            if (cameraX < ((playerX - (screenWidth >> 1) - 20) << 8)) {
                cameraX = (playerX - (screenWidth >> 1) - 20) << 8;
            }
        } else {
            if (cameraX < ((playerX - (screenWidth >> 1) + 20) << 8)) {
                cameraX += camSpeed * deltaTime;
            }
            if (cameraX > ((playerX - (screenWidth >> 1) + 20) << 8)) {
                cameraX = (playerX - (screenWidth >> 1) + 20) << 8;
            }
        }

        // Vertical position follows the player at once; only x is clamped to the map width.
        cameraY = (playerY - screenHeight + 32 + cameraOffset) << 8;
        if (cameraX > (maxCameraX - screenWidth) << 8) {
            cameraX = (maxCameraX - screenWidth) << 8;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX != lastCameraX || cameraY != lastCameraY) {
            requestRedraw();
        }

        // During play or the refill state, a trigger of the current level fires once when the
        // player is inside its packed bounds. Each enemy record with that trigger index is then
        // spawned at x from its high half and y from its low half.
        if (state == 3 || state == 6) {
            for (int i = 0; i < 104; i++) {
                if (level == triggers[i * 4 + 0] && playerX >= (triggers[i * 4 + 1] >> 16) && playerX <= (triggers[i * 4 + 2] >> 16) && playerY >= (triggers[i * 4 + 1] & 0xFFFF) && playerY <= (triggers[i * 4 + 2] & 0xFFFF) && triggers[i * 4 + 3] == 0) {
                    triggers[i * 4 + 3] = 1;
                    for (int j = 0; j < 188; j++) {
                        if (enemyTable[3 * j + 2] == i) {
                            spawnActor(enemyTable[3 * j + 0], enemyTable[3 * j + 1] >> 16, enemyTable[3 * j + 1] & 0xFFFF);
                        }
                    }
                }
            }
        }

        // Level 0 tutorial: each x range, reached in stage order, picks a message id and enters
        // state 19 until the matching key closes it. The stage-3 test comes before the stage-2
        // test for the same range, so one visit cannot advance both.
        if (level == 0 && state == 3) {
            if (playerX < 30 && stage == 0) {
                messageId = 14;
                stage = 1;
            } else if (playerX > 112 && playerX < 176 && stage == 1) {
                messageId = 15;
                stage = 2;
            } else if (playerX > 272 && playerX < 292 && stage == 3 && actors[0].state == 31) {
                messageId = 17;
                stage = 4;
            } else if (playerX > 272 && playerX < 292 && stage == 2) {
                messageId = 16;
                stage = 3;
            } else if (playerX > 368 && playerX < 384 && stage == 4) {
                messageId = 18;
                stage = 5;
            } else if (playerX > 368 && playerX < 384 && (actors[0].height >> 8) > 26 && stage == 5) {
                messageId = 19;
                stage = 6;
            } else {
                boxOpening = 0;
                messageId = 0;
            }
            if (messageId > 0) {
                state = 19;
            }
        }

        // The exit becomes active within 16 px of the section's exit x while the player is on the
        // ground; any live actor of kind 16-25 blocks it.
        if (state == 3) {
            nearEnd = playerX > objectTable[levelIndex * 6 + 4] - 16 && playerX < objectTable[levelIndex * 6 + 4] + 16 && actors[0].height == 0;
        }
        nearEnd = nearEnd && state == 3;
        for (int i = 1; i < 12; i++) {
            if (actors[i].kind >= 16 && actors[i].kind <= 25) {
                nearEnd = false;
            }
        }

        // Leaving needs key 50 or -59 unless this is the level's last section. Past the last
        // section comes the level-change fade (18) and the next level; otherwise the transition
        // state 7 moves to the next section.
        if (nearEnd && (pendingKey == 50 || pendingKey == -59 || levelIndex == lastLevelIndex)) {
            levelIndex++;
            if (levelIndex > lastLevelIndex) {
                state = 18;
                stateTimer = 0;
                level++;
                levelIndex = -1;
                inputPending = true;
                actors[0].state = 94;
                bonusMode = false;
                stage = 0;
            } else {
                stateTimer = 0;
                state = 7;
                actors[0].state = 90;
                actors[0].untargetable = true;
            }
        }

        // Energy falls by 1 per ms and stops at 0, which ends the drain; the bar is redrawn every
        // draining frame.
        if (energyDrain) {
            energy -= deltaTime;
            if (energy < 0) {
                energy = 0;
                energyDrain = false;
                drawFlags |= 8;
            }
            drawFlags |= 8;
        }

        stateTimer += deltaTime;
        if (inputPending) {
            pendingKey = 0;
        }

        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    // ---- Actor management ----

    private int spawnActor(int type, int offsetX, int offsetY) {
        // Returns the slot used, or 0 when all eleven non-player slots are taken, in which case
        // nothing spawns.
        int idx = findFreeActor();
        if (idx > 0) {
            actors[idx].spawn(type, offsetX, offsetY, 0);
        }
        return idx;
    }

    private int findFreeActor() {
        for (int i = 1; i < 12; i++) {
            if (actors[i].kind == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Gathers live actors and selection-sorts them by ascending drawLayer, so lower values are
     * drawn first and end up underneath.
     */
    private void drawActors(boolean flag) {
        int count = 0;
        for (int i = 0; i < 12; i++) {
            if (actors[i].kind != 0) {
                sortedActors[count++] = actors[i];
            }
        }
        for (int i = 0; i < count - 1; i++) {
            int minIdx = i;
            int minZ = sortedActors[i].drawLayer;
            for (int j = i + 1; j < count; j++) {
                int z = sortedActors[j].drawLayer;
                if (z < minZ) {
                    minIdx = j;
                    minZ = z;
                }
            }
            Sprite tmp = sortedActors[i];
            sortedActors[i] = sortedActors[minIdx];
            sortedActors[minIdx] = tmp;
        }
        for (int i = 0; i < count; i++) {
            sortedActors[i].draw(flag);
        }
    }

    /**
     * A full redraw repaints the whole play area between the 16-px bars. Otherwise only the dirty
     * box from the previous frame's actors is repainted, clamped to the play area; nothing is
     * drawn when that box is empty.
     */
    private void drawMap(boolean flag) {
        if (flag) {
            setClipRect(0, 16, screenWidth, screenHeight - 32);
            // Unary minus applies before the shift, so a camera of 66 << 8 gives a map origin of
            // -66.
            drawTiles(mapRef, -cameraX >> 8, -cameraY >> 8);
        } else if (dirtyWidth > 0) {
            if (dirtyY < 16) {
                dirtyY = 16;
            }
            if (dirtyHeight > screenHeight - 32) {
                dirtyHeight = screenHeight - 32;
            }
            setClipRect(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
            drawTiles(mapRef, -cameraX >> 8, -cameraY >> 8);
        }
    }

    /**
     * Repaints only the HUD parts flagged in drawFlags, then clears all the flags. The energy bar
     * is energy >> 8 px wide, capped at 43 above 11008 (43 * 256); energy 5120 gives a 20-px bar.
     */
    private void drawHud(boolean full) {
        setClipRect(0, 0, screenWidth, screenHeight);
        if ((drawFlags & 1) != 0) {
            fillRectColor(0, 0, screenWidth, 16, 0);
            fillRectColor(0, screenHeight - 16, screenWidth, 16, 0);
            smallPainter.drawText(getString(99), 0, getString(99).length(), screenWidth - 1, screenHeight - smallPainter.fontHeight() - 1, 2);
        }
        if ((drawFlags & 64) != 0) {
            smallPainter.drawText(getString(100), 0, getString(100).length(), 1, screenHeight - smallPainter.fontHeight() - 1, 0);
        }
        if ((drawFlags & 4) != 0) {
            fillRectColor(3, 3, 45, 6, 3744);
            fillRectColor(4, 4, 43, 4, 0);
            for (int i = 0; i < lives; i++) {
                drawObject(156, 5 + i * 6, 4);
            }
        }
        if ((drawFlags & 32) != 0) {
            fillRectColor(3, screenHeight - 14, 63, 6, 3744);
            fillRectColor(4, screenHeight - 15, 61, 4, 0);
            for (int i = 0; i < extraCount; i++) {
                drawObject(156, 5 + i * 6, screenHeight - 15);
            }
        }
        if (((drawFlags & 8) != 0 || energyDrain) && hudVisible) {
            fillRectColor(3, 10, 45, 4, 3744);
            if (stateTimer % 500 > 250 && energyDrain) {
                fillRectColor(3, 10, 45, 4, 0xFFFFFF);
            }
            fillRectColor(4, 11, 43, 2, 0);
            fillRectColor(4, 11, energy > 11008 ? 43 : energy >> 8, 2, 41120);
        }
        if ((drawFlags & 16) != 0) {
            fillRectColor(screenWidth - 75, 0, 30, 16, 0);
            for (int i = 0; i < bonusCount; i++) {
                drawObject(257, screenWidth - 75 + i * 5, 3);
            }
        }
        if ((drawFlags & 2) != 0) {
            fillRectColor(screenWidth - 46, 0, 46, 16, 0);
            for (int i = 0; i < continues; i++) {
                drawObject(161, screenWidth - 12 - i * 11, 3);
            }
        }
        drawFlags = 0;
    }

    /**
     * Repaints the map under last frame's dirty box, then resets the box and records this frame's
     * actor drawing in it, so the next frame knows what to erase. The refill state 6 always
     * redraws in full.
     */
    private void drawFrame(boolean full) {
        if (state == 6) {
            full = true;
        }
        drawHud(full);
        setClipRect(0, 16, screenWidth, screenHeight - 32);
        if (overlayMode) {
            resetDirty();
            enableDirty();
            addDirtyRect(0, 16, screenWidth, screenHeight - 32);
        }
        drawMap(full);
        resetDirty();
        enableDirty();
        // Fade bars grow from the top and bottom by stateTimer / 16 px; at 800 ms each is 50 px.
        if (state == 5 || state == 18) {
            setClipRect(0, 16, screenWidth, screenHeight - 32);
            fillRectColor(0, 16, screenWidth, stateTimer >> 4, 0);
            fillRectColor(0, screenHeight - (stateTimer >> 4) - 16, screenWidth, stateTimer >> 4, 0);
        }
        setClipRect(0, 16, screenWidth, screenHeight - 32);
        drawActors(full);
        // The clip is one pixel taller so the black line at the top of the bottom bar is not cut
        // off.
        setClipRect(0, 16, screenWidth, screenHeight - 31);
        fillRectColor(0, screenHeight - 16, screenWidth, 1, 0);
        if (messageId > 0 && state == 19) {
            drawMessage(messageId);
        }
        if (stateTimer % 500 > 200 && state == 2) {
            drawObject(353, (screenWidth >> 1) - 22, (screenHeight >> 1) - 6);
        }
        if (stateTimer % 500 > 200 && nearEnd) {
            drawObject(363, (actors[0].posX - cameraX >> 8) - 7, (screenHeight >> 1) - 20);
        }
        // The refill state opens the view from the middle as bars shrink by stateTimer / 16 px;
        // state 8 keeps the play area black.
        if (state == 6) {
            fillRectColor(0, 16, screenWidth, (screenHeight >> 1) - 16 - (stateTimer >> 4), 0);
            fillRectColor(0, (screenHeight >> 1) + (stateTimer >> 4), screenWidth, (screenHeight >> 1) - 16 - (stateTimer >> 4), 0);
        }
        if (state == 8) {
            fillRectColor(0, 16, screenWidth, screenHeight - 16, 0);
        }
        disableDirty();
    }

    // ---- Message dialog ----

    private void drawMessage(int messageId) {
        // Shows the box for a message id. Ids 1-13 also show the left soft-key label, and ids
        // 14-20 are the level 0 tutorial prompts. pendingKey is cleared every frame while a box is
        // up.
        resetTurn();
        if (messageId >= 1 && messageId <= 13) {
            drawFlags |= 64;
        }
        switch (messageId) {
            case 1:
                drawBox(120, 20, getString(50), getString(51), getString(52), 0);
                break;
            case 2:
                drawBox(4, 20, getString(53), getString(54), getString(55), 1);
                break;
            case 3:
                drawBox(4, 20, getString(56), getString(57), getString(58), 1);
                break;
            case 4:
                drawBox(120, 20, getString(59), getString(60), getString(61), 0);
                break;
            case 5:
                drawBox(120, 20, getString(62), getString(63), getString(64), 0);
                break;
            case 6:
                drawBox(4, 20, getString(65), getString(66), getString(67), 1);
                break;
            case 7:
                drawBox(120, 20, getString(68), getString(69), getString(70), 0);
                break;
            case 10:
                drawBox(120, 20, getString(71), getString(72), getString(73), 0);
                break;
            case 12:
                drawBox(4, 20, getString(74), getString(75), getString(76), 1);
                break;
            case 13:
                drawBox(120, 20, getString(77), getString(78), getString(79), 0);
                break;
            case 14:
                drawBox(22, 20, getString(36), getString(37), "", 1);
                break;
            case 15:
                drawBox(22, 20, getString(38), getString(39), "", 1);
                break;
            case 16:
                drawBox(18, 20, getString(40), getString(41), "", 1);
                break;
            case 17:
                drawBox(18, 20, getString(42), getString(43), "", 1);
                break;
            case 18:
                drawBox(18, 20, getString(44), getString(45), "", 1);
                break;
            case 19:
                drawBox(18, 20, getString(46), getString(47), "", 1);
                break;
            case 20:
                drawBox(18, 20, getString(48), getString(49), "", 1);
                break;
            default:
                break;
        }
    }

    private void drawBox(int centerX, int y, String line1, String line2, String line3, int style) {
        boxOpening += 10;
        int len1 = painter.measureWidth(line1, 0, line1.length());
        int len2 = painter.measureWidth(line2, 0, line2.length());
        if (len1 < len2) {
            len1 = len2;
        }
        int len3 = painter.measureWidth(line3, 0, line3.length());
        if (len1 < len3) {
            len1 = len3;
        }
        if (len1 > 122) {
            len1 = 122;
        }
        int boxX = centerX - len1 / 2;
        if (boxX + len1 > 122) {
            boxX = 122 - len1;
        }
        if (boxX < 4) {
            boxX = 4;
        }
        int outerW = len1 + 4;
        int h = painter.fontHeight() + 1;
        int outerH = h + 4;
        if (line3 != "") {
            outerH = 3 * h + 4;
        } else if (line2 != "") {
            outerH = 2 * h + 4;
        }
        if (boxOpening > outerW / 2) {
            boxOpening = outerW / 2;
            boxOpened = true;
        } else {
            boxOpened = false;
        }
        setClipRect(boxX + len1 / 2 - boxOpening - 1, y - 1, boxOpening * 2 + 2, outerH + 2 + 3);
        fillRectColor(boxX + len1 / 2 - boxOpening - 1, y - 1, boxOpening * 2 + 2, outerH + 2, 0xFFFFFF);
        fillRectColor(boxX + len1 / 2 - boxOpening, y, boxOpening * 2, outerH, 0);
        // Styles above 0 print white text; style 0 prints red.
        if (style > 0) {
            painter.setColor(255, 255, 255);
        } else {
            painter.setColor(255, 0, 0);
        }
        painter.drawText(line1, 0, line1.length(), boxX, y + 2, 0);
        if (line2 != "") {
            painter.drawText(line2, 0, line2.length(), boxX, y + h + 2, 0);
        }
        if (line3 != "") {
            painter.drawText(line3, 0, line3.length(), boxX, y + h * 2 + 2, 0);
        }
    }

    /**
     * Draws the level intro card shown in state 16: level number, level name and preview
     * animations. Levels 0 and 1 preview subtrees already acquired by loadLevelSprites, while 3,
     * 5, 7 and 9 acquire and release their preview around the single draw. Once playing is
     * cleared, the card moves on to state 8 with bonus mode on.
     */
    private void drawLevelIntro(boolean flag) {
        String text = new String();
        int levelNumber = 1;
        dialog = new PathWalker(this);
        setClipRect(0, 0, screenWidth, screenHeight);
        fillRectColor(0, 0, screenWidth, screenHeight, 0);
        painter.setColor(255, 255, 255);

        switch (level) {
            case 0:
                levelNumber = 1;
                text = getString(0);
                dialog.initPath(477, false, false, 65536);
                dialog.applyPoint(100, 96, true);
                dialog.initPath(419, false, false, 65536);
                dialog.applyPoint(112, 96, true);
                break;
            case 1:
                levelNumber = 2;
                text = getString(1);
                dialog.initPath(660, false, false, 65536);
                dialog.applyPoint(100, 96, true);
                break;
            case 3:
                levelNumber = 3;
                text = getString(2);
                try {
                    loadSubtree(993, false);
                    dialog.initPath(993, false, false, 65536);
                    dialog.applyPoint(100, 96, true);
                    releaseSubtree(993);
                } catch (Exception e) {
                }
                break;
            case 5:
                levelNumber = 4;
                text = getString(3);
                try {
                    loadSubtree(701, false);
                    dialog.initPath(701, false, false, 65536);
                    dialog.applyPoint(100, 96, true);
                    releaseSubtree(701);
                } catch (Exception e) {
                }
                break;
            case 7:
                levelNumber = 5;
                text = getString(4);
                try {
                    loadSubtree(861, false);
                    dialog.initPath(861, false, false, 65536);
                    dialog.applyPoint(100, 96, true);
                    releaseSubtree(861);
                } catch (Exception e) {
                }
                break;
            case 9:
                levelNumber = 6;
                text = getString(5);
                try {
                    loadSubtree(993, false);
                    dialog.initPath(993, false, false, 65536);
                    dialog.applyPoint(100, 96, true);
                    releaseSubtree(993);
                } catch (Exception e) {
                }
                break;
        }

        painter.drawText(new StringBuffer().append(getString(149)).append(" ").append(levelNumber).toString(), 0, new StringBuffer().append(getString(149)).append(" ").append(levelNumber).toString().length(), 64, 20, 1);
        painter.drawText(text, 0, text.length(), 64, 36, 1);
        dialog.initPath(1340, true, false, 65536);
        dialog.applyPoint(28, 96, false);
        dialog = null;
        smallPainter.drawText(getString(99), 0, getString(99).length(), screenWidth - 1, screenHeight - smallPainter.fontHeight() - 1, 2);
        smallPainter.drawText(getString(100), 0, getString(100).length(), 1, screenHeight - smallPainter.fontHeight() - 1, 0);
        if (!playing) {
            state = 8;
            bonusMode = true;
        }
    }

    /**
     * Result card for state 17: kills and deaths on most levels; on levels 3, 5, 7 and 9, a
     * message only when continueGained is set.
     */
    private void drawResultCard(boolean flag) {
        setClipRect(0, 0, screenWidth, screenHeight);
        fillRectColor(0, 0, screenWidth, screenHeight, 0);
        painter.setColor(255, 255, 255);
        painter.drawText(getString(16), 0, getString(16).length(), 64, 40, 1);
        painter.setColor(255, 0, 0);
        if (level != 3 && level != 5 && level != 7 && level != 9) {
            painter.drawText(new StringBuffer().append(getString(17)).append(killCount).toString(), 0, new StringBuffer().append(getString(17)).append(killCount).toString().length(), 64, 56, 1);
            painter.drawText(new StringBuffer().append(getString(18)).append(deathCount).toString(), 0, new StringBuffer().append(getString(18)).append(deathCount).toString().length(), 64, 66, 1);
        } else if ((level == 3 || level == 9 || level == 7 || level == 5) && continueGained) {
            painter.drawText(getString(19), 0, getString(19).length(), 64, 56, 1);
        }
        smallPainter.drawText(getString(99), 0, getString(99).length(), screenWidth - 1, screenHeight - smallPainter.fontHeight() - 1, 2);
        smallPainter.drawText(getString(100), 0, getString(100).length(), 1, screenHeight - smallPainter.fontHeight() - 1, 0);
    }

    /**
     * State 14 screen. With no continues it shows game-over text over four random grey streaks,
     * each at x 0-127, 0-3 px wide, with a shade of 64-191. Otherwise it shows the continue text
     * over a background that is acquired, drawn and released at once.
     */
    private void drawGameOver(boolean flag) {
        setClipRect(0, 0, screenWidth, screenHeight);
        fillRectColor(0, 0, screenWidth, screenHeight, 0);
        painter.setColor(255, 0, 0);
        if (continues <= 0) {
            for (int i = 0; i < 4; i++) {
                int shade = (nextRandom() & 0x7F) + 64;
                fillRectColor(nextRandom() & 0x7F, 0, nextRandom() & 3, screenHeight, shade << 16 | shade << 8 | shade);
            }
            actors[0].anim.initPath(1241, true, false, 65536);
            actors[0].anim.applyPoint(64, 70, false);
            painter.drawText(getString(12), 0, getString(12).length(), 64, 74, 1);
            painter.drawText(getString(13), 0, getString(13).length(), 64, 84, 1);
            smallPainter.drawText(getString(104), 0, getString(104).length(), 1, screenHeight - smallPainter.fontHeight() - 1, 0);
            smallPainter.drawText(getString(105), 0, getString(105).length(), screenWidth - 1, screenHeight - smallPainter.fontHeight() - 1, 2);
        } else {
            try {
                loadSpriteAt(343, false);
                drawObject(343, 0, 0);
                releaseSpriteAt(343);
            } catch (Exception e) {
            }
            painter.drawText(getString(6), 0, getString(6).length(), 64, 64, 1);
            painter.drawText(getString(7), 0, getString(7).length(), 64, 74, 1);
            painter.drawText(getString(8), 0, getString(8).length(), 64, 84, 1);
            painter.drawText(getString(9), 0, getString(9).length(), 64, 94, 1);
            painter.drawText(getString(10), 0, getString(10).length(), 64, 104, 1);
            smallPainter.drawText(getString(100), 0, getString(100).length(), 1, screenHeight - smallPainter.fontHeight() - 1, 0);
            smallPainter.drawText(getString(100), 0, getString(100).length(), screenWidth - 1, screenHeight - smallPainter.fontHeight() - 1, 2);
        }
    }

    /**
     * States 14, 16 and 17 are full-screen cards; every other state draws the play view.
     */
    private void drawCurrent(boolean flag) {
        if (state == 14) {
            drawGameOver(flag);
        } else if (state == 16) {
            drawLevelIntro(flag);
        } else if (state == 17) {
            drawResultCard(flag);
        } else {
            drawFrame(flag);
        }
    }

    // ================================================================
    //  Menu / Options system
    // ================================================================

    public void initMenus() throws Exception {
        // Sound on means speed level 5, off means 0; the same rule is applied when the setting is
        // toggled.
        loadConfig();
        if (soundOn) {
            setSpeed(5);
        } else {
            setSpeed(0);
        }
        cheatCodes = new int[5];
        cheatCodes[0] = 35;
        cheatCodes[1] = 50;
        cheatCodes[2] = 52;
        cheatCodes[3] = 54;
        cheatCodes[4] = 56;
    }

    public void clearExtras() {
    }

    /**
     * Screen 9 waits 500 ms after the last key, then switches to game mode, which tears down the
     * menu and builds the chosen level.
     */
    public void addTime(int deltaTime) throws Exception {
        idleTime += deltaTime;
        if (screen == 9 && idleTime > 500) {
            changeState(8192);
        }
    }

    /**
     * Sets flags directly rather than through changeState, so a running game stays loaded
     * underneath. Item 0 is preselected when a level is saved, else item 1, and the resume item 2
     * whenever continues remain.
     */
    public void enterMainMenu() throws Exception {
        flags = 4096;
        screen = 2;
        menuPainter = new TextRenderer(this);
        menuPainter.reset();
        menuPainter.setGlyph(1075);
        menuPainter.setShadow(0);
        hintPainter = new TextRenderer(this);
        hintPainter.reset();
        hintPainter.setGlyph(1075);
        hintPainter.setColor(255, 255, 255);
        loadSpriteAt(358, false);
        menuSelection = (savedLevel > 0) ? 0 : 1;
        if (continues > 0) {
            menuSelection = 2;
        }
    }

    public void leaveMenu() {
        releaseSpriteAt(358);
        collectGarbage();
        hintPainter.clearGlyph();
        menuPainter.clearGlyph();
    }

    /**
     * One key per painted frame. A key right after a completed sequence picks keyLevel before the
     * sequence is checked again. Left/right cycle through seven items, skipping item 0 without a
     * saved level and item 2 without a running game with continues; from item 1 with no saved
     * level, left lands on 6.
     */
    public void handleInput(int key, int action) throws Exception {
        idleTime = 0;
        if (pendingKeyEvent > 0) {
            return;
        }

        if (cheatReady) {
            cheatReady = false;
            switch (key) {
                case 42: keyLevel = 10; break;
                case 48: keyLevel = 9; break;
                case 49: keyLevel = 0; break;
                case 50: keyLevel = 1; break;
                case 51: keyLevel = 2; break;
                case 52: keyLevel = 3; break;
                case 53: keyLevel = 4; break;
                case 54: keyLevel = 5; break;
                case 55: keyLevel = 6; break;
                case 56: keyLevel = 7; break;
                case 57: keyLevel = 8; break;
                default: break;
            }
        }

        if (screen == 6) {
            if (key == cheatCodes[cheatProgress]) {
                cheatProgress++;
                if (cheatProgress >= 5) {
                    cheatReady = true;
                    cheatProgress = 0;
                }
            } else {
                cheatProgress = 0;
            }
        }

        if (key == -61 || key == 52) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = 6;
            }
            if (menuSelection == 2 && (!ready || continues < 1)) {
                menuSelection = 1;
            }
            if (menuSelection == 0 && savedLevel <= 0) {
                menuSelection = 6;
            }
        }

        if (key == -62 || key == 54) {
            menuSelection++;
            if (menuSelection > 6) {
                menuSelection = 0;
            }
            if (menuSelection == 0 && savedLevel <= 0) {
                menuSelection = 1;
            }
            if (menuSelection == 2 && (!ready || continues < 1)) {
                menuSelection = 3;
            }
        }

        // Up and down scroll both text screens and toggle the settings row all at once, whatever
        // the current screen.
        if (key == -59 || key == 50) {
            aboutScroll--;
            if (aboutScroll < 0) {
                aboutScroll = 0;
            }
            instructionsScroll--;
            if (instructionsScroll < 0) {
                instructionsScroll = 0;
            }
            subSelection = (subSelection == 0) ? 1 : 0;
        }

        if (key == -60 || key == 56) {
            aboutScroll++;
            if (aboutScroll > 9) {
                aboutScroll = 9;
            }
            instructionsScroll++;
            if (instructionsScroll > 28) {
                instructionsScroll = 28;
            }
            subSelection = (subSelection == 0) ? 1 : 0;
        }

        // Selecting on the level confirm discards any loaded game and queues keyLevel; selecting
        // on the exit confirm ends the app after the frame.
        if ((key == -1 || key == 53) && screen == 10) {
            releaseLevel();
            level = keyLevel;
            screen = 9;
            idleTime = 0;
        }

        if ((key == -1 || key == 53) && screen == 11) {
            quitRequested = true;
        }

        if (key == -1 || key == 53) {
            handleAction(0, 0);
        }

        // The right soft key resumes a running game from the main menu, or goes back to the main
        // menu from a sub-screen.
        if (key == -4 && screen == 2 && ready && continues > 0) {
            resumeGame();
            requestRedraw();
        }

        if (key == -4 && (screen == 12 || screen == 5 || screen == 6 || screen == 10 || screen == 11)) {
            screen = 2;
            requestRedraw();
        }

        // Navigation and select keys play a click, except for toggles on the settings screen's
        // second row.
        if ((key == -61 || key == 52 || key == -62 || key == 54 || key == -1 || key == 53) && (screen != 12 || subSelection == 0)) {
            playEffect(-1);
        }

        pendingKeyEvent = key;
    }

    /**
     * Selects the highlighted main-menu item, or toggles the highlighted setting and saves the
     * config straight away.
     */
    public void handleAction(int key, int action) throws Exception {
        switch (screen) {
            case 2:
                switch (menuSelection) {
                    case 0:
                        releaseLevel();
                        level = savedLevel;
                        screen = 9;
                        idleTime = 0;
                        stage = 0;
                        break;
                    case 1:
                        // With no saved level and level 0 the game starts at keyLevel directly;
                        // otherwise the player is asked to confirm first.
                        if (savedLevel <= 0 && level <= 0) {
                            releaseLevel();
                            level = keyLevel;
                            screen = 9;
                            idleTime = 0;
                        } else {
                            screen = 10;
                        }
                        break;
                    case 2:
                        resumeGame();
                        break;
                    case 3:
                        screen = 12;
                        subSelection = 0;
                        break;
                    case 4:
                        screen = 5;
                        instructionsScroll = 0;
                        break;
                    case 5:
                        screen = 6;
                        aboutScroll = 0;
                        break;
                    case 6:
                        screen = 11;
                        break;
                }
                break;

            case 12:
                if (subSelection == 0) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        setSpeed(5);
                    } else {
                        setSpeed(0);
                    }
                } else {
                    vibrateEnabled = !vibrateEnabled;
                    if (vibrateEnabled) {
                        vibrate(50, 100);
                    }
                }
                saveConfig();
                break;
        }

        requestRedraw();
    }

    /**
     * Shows a 10-line window that starts at string 106 + instructionsScroll. The range 0..28 covers
     * strings 106-143, and up and down arrows appear while more lines lie in that direction.
     */
    public void drawInstructions(boolean flag) {
        fillRectColor(0, 0, screenWidth, screenHeight, 0);
        menuPainter.setColor(255, 255, 255);

        for (int i = 0; i < 10; i++) {
            menuPainter.drawText(getString(106 + i + instructionsScroll), 0, getString(106 + i + instructionsScroll).length(), 2, 10 + i * 10, 0);
        }

        if (instructionsScroll > 0) {
            fillRectColor(63, screenHeight - 10, 2, 1, 0xFFFFFF);
            fillRectColor(62, screenHeight - 9, 4, 1, 0xFFFFFF);
            fillRectColor(61, screenHeight - 8, 6, 1, 0xFFFFFF);
        }

        if (instructionsScroll < 28) {
            fillRectColor(61, screenHeight - 6, 6, 1, 0xFFFFFF);
            fillRectColor(62, screenHeight - 5, 4, 1, 0xFFFFFF);
            fillRectColor(63, screenHeight - 4, 2, 1, 0xFFFFFF);
        }

        hintPainter.drawText(getString(102), 0, getString(102).length(), screenWidth - 1, screenHeight - hintPainter.fontHeight() - 1, 2);
    }

    /**
     * Same scrolling window over strings 80 + aboutScroll; the range 0..9 covers strings
     * 80-98.
     */
    public void drawAbout(boolean flag) {
        fillRectColor(0, 0, screenWidth, screenHeight, 0);
        menuPainter.setColor(255, 255, 255);

        for (int i = 0; i < 10; i++) {
            menuPainter.drawText(getString(80 + i + aboutScroll), 0, getString(80 + i + aboutScroll).length(), 2, 10 + i * 10, 0);
        }

        if (aboutScroll > 0) {
            fillRectColor(63, screenHeight - 10, 2, 1, 0xFFFFFF);
            fillRectColor(62, screenHeight - 9, 4, 1, 0xFFFFFF);
            fillRectColor(61, screenHeight - 8, 6, 1, 0xFFFFFF);
        }
        if (aboutScroll < 9) {
            fillRectColor(61, screenHeight - 6, 6, 1, 0xFFFFFF);
            fillRectColor(62, screenHeight - 5, 4, 1, 0xFFFFFF);
            fillRectColor(63, screenHeight - 4, 2, 1, 0xFFFFFF);
        }

        hintPainter.drawText(getString(102), 0, getString(102).length(), screenWidth - 1, screenHeight - hintPainter.fontHeight() - 1, 2);
    }

    /**
     * The cursor triangle moves 10 px down to mark the second row when subSelection is 1.
     */
    public void drawSettings(boolean flag) {
        fillRectColor(0, 0, screenWidth, screenHeight, 0);
        menuPainter.setColor(255, 255, 255);
        drawObject(358, (screenWidth - 124) >> 1, 14);

        if (soundOn) {
            menuPainter.drawText(getString(23), 0, getString(23).length(), 40, 80, 0);
        } else {
            menuPainter.drawText(getString(24), 0, getString(24).length(), 40, 80, 0);
        }
        if (vibrateEnabled) {
            menuPainter.drawText(getString(29), 0, getString(29).length(), 40, 90, 0);
        } else {
            menuPainter.drawText(getString(30), 0, getString(30).length(), 40, 90, 0);
        }

        fillRectColor(30, 81 + subSelection * 10, 1, 6, 0xFFFFFF);
        fillRectColor(31, 82 + subSelection * 10, 1, 4, 0xFFFFFF);
        fillRectColor(32, 83 + subSelection * 10, 1, 2, 0xFFFFFF);

        hintPainter.drawText(getString(103), 0, getString(103).length(), 1, screenHeight - hintPainter.fontHeight() - 1, 0);
        hintPainter.drawText(getString(102), 0, getString(102).length(), screenWidth - 1, screenHeight - hintPainter.fontHeight() - 1, 2);
    }

    /**
     * A full redraw clears the screen and draws the logo. Otherwise only the 20-px band holding
     * the item text is repainted. Screen 9 shows a fixed text while addTime waits to start the
     * game.
     */
    public void drawMainMenuScreen(boolean full) {
        String text = "";
        if (full) {
            setClipRect(0, 0, screenWidth, screenHeight);
            fillRectColor(0, 0, screenWidth, screenHeight, 0);
            drawObject(358, (screenWidth - 124) >> 1, 14);
        } else {
            setClipRect(0, 84, screenWidth, 20);
            fillRectColor(0, 84, screenWidth, 20, 0);
        }
        menuPainter.setColor(255, 255, 255);

        if (screen == 2) {
            switch (menuSelection) {
                case 0: text = getString(20); break;
                case 1: text = getString(21); break;
                case 2: text = getString(22); break;
                case 3: text = getString(31); break;
                case 4: text = getString(25); break;
                case 5: text = getString(26); break;
                case 6: text = getString(27); break;
            }
            menuPainter.drawText(text, 0, text.length(), 64, 89, 1);
            fillRectColor(21, 90, 1, 6, 0xFFFFFF);
            fillRectColor(20, 91, 1, 4, 0xFFFFFF);
            fillRectColor(19, 92, 1, 2, 0xFFFFFF);
            fillRectColor(105, 90, 1, 6, 0xFFFFFF);
            fillRectColor(106, 91, 1, 4, 0xFFFFFF);
            fillRectColor(107, 92, 1, 2, 0xFFFFFF);
        } else {
            menuPainter.drawText(getString(28), 0, getString(28).length(), 64, 89, 1);
        }

        hintPainter.drawText(getString(103), 0, getString(103).length(), 1, screenHeight - hintPainter.fontHeight() - 1, 0);
        if (ready && continues > 0) {
            hintPainter.drawText(getString(101), 0, getString(101).length(), screenWidth - 1, screenHeight - hintPainter.fontHeight() - 1, 2);
        }
    }

    /**
     * Screen 10 asks about starting a level in three lines; screen 11 asks about exiting in two.
     */
    public void drawConfirm(boolean full) {
        if (full) {
            setClipRect(0, 0, screenWidth, screenHeight);
            fillRectColor(0, 0, screenWidth, screenHeight, 0);
            drawObject(358, (screenWidth - 124) >> 1, 14);
        } else {
            setClipRect(0, 84, screenWidth, 20);
            fillRectColor(0, 84, screenWidth, 20, 0);
        }
        menuPainter.setColor(255, 255, 255);

        if (screen == 10) {
            menuPainter.drawText(getString(144), 0, getString(144).length(), 64, 80, 1);
            menuPainter.drawText(getString(145), 0, getString(145).length(), 64, 90, 1);
            menuPainter.drawText(getString(146), 0, getString(146).length(), 64, 100, 1);
        } else {
            menuPainter.drawText(getString(147), 0, getString(147).length(), 64, 85, 1);
            menuPainter.drawText(getString(148), 0, getString(148).length(), 64, 95, 1);
        }

        hintPainter.drawText(getString(104), 0, getString(104).length(), 1, screenHeight - hintPainter.fontHeight() - 1, 0);
        hintPainter.drawText(getString(105), 0, getString(105).length(), screenWidth - 1, screenHeight - hintPainter.fontHeight() - 1, 2);
    }

    /**
     * Clearing pendingKeyEvent after drawing is what lets handleInput accept the next key.
     */
    public void paintMenu(boolean full) {
        setClipRect(0, 0, screenWidth, screenHeight);
        switch (screen) {
            case 2:
            case 9:
                drawMainMenuScreen(full);
                break;
            case 5:
                drawInstructions(full);
                break;
            case 6:
                drawAbout(full);
                break;
            case 10:
            case 11:
                drawConfirm(full);
                break;
            case 12:
                drawSettings(full);
                break;
        }
        pendingKeyEvent = 0;
    }

    // ================================================================
    //  Splash / intro screen
    // ================================================================

    public void enterIntro() throws Exception {
        // Acquires the two splash images; leaveIntro releases them when the intro mode is torn
        // down.
        loadSpriteAt(368, false);
        loadSpriteAt(358, false);
    }

    /**
     * Phase 0 lasts 2 s, phase 2 lasts 100 ms and then plays the effect, and phase 3 switches to
     * the menu after 2.3 s or earlier on any key.
     */
    public void updateSplash(int deltaTime) throws Exception {
        splashTime += deltaTime;

        if (splashState == 0 && splashTime >= 2000) {
            splashState = 2;
            splashTime = 0;
        } else if (splashState == 2 && splashTime >= 100) {
            playEffect(2);
            splashTime = 0;
            splashState = 3;
        } else if (splashState == 3 && splashTime >= 2300) {
            changeState(4096);
        }
    }

    /**
     * Each phase repaints the whole screen.
     */
    public void drawSplash(boolean flag) {
        setClipRect(0, 0, screenWidth, screenHeight);

        if (splashState == 0) {
            fillRectColor(0, 0, screenWidth, screenHeight, 0);
            drawObject(368, 0, 0);
            drawObject(358, 2, 1);
        }

        if (splashState == 2) {
            fillRectColor(0, 0, screenWidth, screenHeight, 0xF0E5E1);
        }

        if (splashState == 3) {
            fillRectColor(0, 0, screenWidth, screenHeight, 0);
            drawObject(358, (screenWidth - 124) >> 1, 14);
        }
    }

    public void handleSplashKey(int key, int action) throws Exception {
        if (splashState == 3) {
            changeState(4096);
        }
    }

    // ================================================================
    //  Lifecycle / MIDlet handlers
    // ================================================================

    public Game(AppMain midlet) {
        this.midlet = midlet;
    }

    /**
     * Synchronized like the other entry points, so platform callbacks never overlap a frame.
     */
    public synchronized void startApp() throws Exception {
        initGame();
    }

    /**
     * Restarts the frame loop when the canvas becomes visible again.
     */
    public synchronized void showNotify() {
        start();
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    /**
     * Pauses and, in game mode, moves to the menu so play does not continue unseen.
     */
    public synchronized void hideNotify() {
        resetTurn();
        onPause();
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    public synchronized void stopApp() {
        shutdown();
    }

    /**
     * One frame: the delta since the last frame is capped at 500 ms so timers do not jump after a
     * stall, and any update failure ends the app. repaint and serviceRepaints then run paint at
     * once, which queues the next run; the thread sleeps the rest of frameDelay, at least
     * minSleep, so a 20-ms frame sleeps 30 ms.
     */
    public synchronized void run() {
        runQueued = false;
        if (paused) {
            return;
        }
        long frameStart = System.currentTimeMillis();
        int delta = (int)(frameStart - lastFrameTime);
        lastFrameTime = frameStart;
        if (delta > 500) {
            delta = 500;
        }
        try {
            updateState(delta);
        } catch (Exception e) {
            quitRequested = true;
        }
        if (quitRequested) {
            hideNotify();
            stopApp();
            midlet.notifyDestroyed();
        } else {
            repaint();
            serviceRepaints();
            try {
                int elapsed = (int)(System.currentTimeMillis() - frameStart);
                int sleep = frameDelay - elapsed;
                if (sleep < minSleep) {
                    sleep = minSleep;
                }
                Thread.sleep(sleep);
            } catch (Exception e) {
            }
        }
    }

    /**
     * currentGraphics is valid only inside this call, so every drawing helper must run from here.
     * Queueing run only after painting is what keeps the loop going, one run at a time; while
     * ignoreEvents is set, no frames follow.
     */
    public synchronized void paint(Graphics g) {
        currentGraphics = g;
        if (!ignoreEvents) {
            if (overlayMode) {
                needsRedraw = true;
            }
            boolean redraw = needsRedraw;
            needsRedraw = false;
            paintState(redraw);
            if (redraw || forceRepaint) {
                drawEdges(true);
                forceRepaint = false;
            }
            if (!runQueued) {
                runQueued = true;
                Display.getDisplay(midlet).callSerially(this);
            }
        }
        currentGraphics = null;
    }

    /**
     * Codes whose masked bits equal 0x90000 skip getGameAction and get action 0. A failing handler
     * stops and exits the app.
     */
    public synchronized void keyPressed(int keyCode) {
        resetTurn();
        try {
            int mapped = mapKey(keyCode);
            int action = 0;
            if ((mapped & 0xFFFF0) != 0x90000) {
                action = getGameAction(mapped);
            }
            handleKey(mapped, action);
        } catch (Exception e) {
            stopApp();
            midlet.notifyDestroyed();
            return;
        }
        if (quitRequested) {
            return;
        }
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    /**
     * Passes the raw code without soft-key mapping; only game mode uses it.
     */
    public synchronized void keyReleased(int keyCode) {
        handleKeyUp(keyCode, getGameAction(keyCode));
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    /**
     * Static entry points that let other classes reach this game's private tree, draw and spawn
     * methods.
     */
    public static void releaseTreeOf(Game target, int ref) {
        target.releaseObjectTree(ref);
    }

    public static void loadTreeOf(Game target, int ref) throws Exception {
        target.loadObjectTree(ref);
    }

    public static void drawGroupMirroredOf(Game target, int ref, int offsetX, int offsetY) {
        target.drawGroupMirrored(ref, offsetX, offsetY);
    }

    public static void drawGroupAtOf(Game target, int ref, int offsetX, int offsetY) {
        target.drawGroupAt(ref, offsetX, offsetY);
    }

    public static int spawnActorOf(Game target, int type, int offsetX, int offsetY) {
        return target.spawnActor(type, offsetX, offsetY);
    }
}
