/*
 * Runs a turn-based tactics game on a full-screen MIDP canvas: one thread in run() takes at most
 * one queued key per frame, calls updateState, which dispatches on gameState to a step handler,
 * and then repaints through paint, which dispatches on the same gameState codes. Battle actions
 * are not applied directly; input and AI handlers append Event objects to Event.events, and
 * processEvents hands every non-sleeping one to Event.dispatch on each battle frame, so most
 * results land a frame or more later. Nearly all state is static and shared with Player, whose
 * fields (players, activeUnit, cursor, battleStep, terrainGrid) tie input, AI, drawing and saving
 * together. Long jobs such as image loading, round loading and saving are spread over frames by
 * counting processStep up to 16. Saved progress lives in a seven-record RecordStore.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * As a FullCanvas it receives the soft keys as ordinary key codes, which keyPressed folds into the
 * internal codes 1 and 2 used throughout the handlers.
 */
public class BattleCanvas extends FullCanvas implements CommandListener, Runnable {
    /**
     * Scratch lists rebuilt on every drawBattle call: allUnits aliases Player.players, activeUnits
     * collects the kind 0 units for depth sorting, and inactiveUnits holds every other kind, drawn
     * afterwards as effects, corpses or text popups.
     */
    private static Vector allUnits = null;
    private static Vector activeUnits = null;
    private static Vector inactiveUnits = null;
    /**
     * Polled by the run loop; once set, the loop ends after the frame in progress and asks the
     * midlet to exit.
     */
    public static boolean exitRequested = false;
    /**
     * Set after a unit finishes an action and by applyTurnEffects; handleInput reacts on the next
     * frame by selecting the next unit and clearing it. While it is set, drawBattle hides the
     * selection cursor and the stats panel.
     */
    private static boolean actionPending = false;
    /**
     * Wrapped lines of the full-screen story text, built by drawTextScreen and dropped whenever
     * the story or the game state is reset.
     */
    private static String[] infoLines = null;
    /**
     * Skill id being targeted or cast: 10 and 12 are the basic attacks, 100 to 109 the menu
     * skills. findTargetUnit, chooseSkill and decideAction write it; the castSkill callers and
     * drawSkillRange read it.
     */
    private static byte skillId = 0;
    /**
     * Centre or aim cell for area and line skills, written by canCastAoe, hasDamageArea and
     * countLineHits and passed to castSkill by decideAction.
     */
    private static int targetCellX = 0;
    private static int targetCellY = 0;
    /**
     * Id of the unit whose action was just counted towards promotion; a nonzero value makes the
     * next handleInput frame check the promotion thresholds and then reset it. removeDeadUnits
     * also adds a count for this id when a unit dies.
     */
    private static int countedUnitId = 0;
    /**
     * Id of the unit shown in the stats panel, or 0 when no panel is drawn.
     */
    private static byte infoUnitId = 0;
    private static Random random;
    /**
     * Last result of battleStatus: 0 no events, 1 only sleeping ones, 2 only script checks
     * running, 3 busy.
     */
    private static int battleState = 0;
    private static Thread gameThread = null;
    private static GameMidlet midlet;
    /**
     * Chosen by drawBattle from the vertical camera clamp: stats, dialogue, choice lists and
     * battle menus go to the bottom edge when true and to the top when false.
     */
    private static boolean infoAtBottom = false;
    /**
     * Chosen by drawBattle from the horizontal camera clamp; battle menus sit at the right edge
     * when true, and the skill description box takes the opposite side.
     */
    private static boolean menuOnRight = false;
    /**
     * Asks drawBattle to rebuild the move range grid from the active unit's movePoints on its next
     * paint in battleStep 2; set when move selection opens and when a destination is rejected.
     */
    private static boolean rangeDirty = false;
    /**
     * Selection cursor blink: blinkCounter counts paints and flips blinkOn every blinkPeriod
     * paints, switching drawBattle between the two select images.
     */
    private static boolean blinkOn = false;
    private static boolean targetInRange = false;
    private static byte blinkCounter = 0;
    private static byte blinkPeriod = 8;
    /**
     * When true, the next free-cursor frame makes the kind 0 unit under the cursor the active
     * unit; every queued cursor move sets it again.
     */
    private static boolean selectionDirty = true;
    /**
     * Cell the active unit stood on before walking, so the post-move menu's back key can put the
     * unit back there.
     */
    private static byte moveFromX = 0, moveFromY = 0;
    /**
     * Frame countdown for the shared animation flag that drawBattle toggles on the cursor.
     */
    private static int animCountdown = 0;
    /**
     * One-based position of the highlighted target among those findTargetUnit finds; direction
     * keys during attack targeting step it, and findTargetUnit wraps it back to 1 past the last
     * target.
     */
    private static int targetIndex;
    /**
     * Cached results used by the menus: when false, the attack entry (0) or the move entry (2) is
     * greyed out and skipped by the cursor.
     */
    private static boolean hasAttackTarget = false;
    private static boolean hasMoveTarget = false;
    /**
     * Top y of the unit sprite being drawn: 8 px above its cell, and one pixel lower on the idle
     * bob frame.
     */
    private static int drawY = 24;
    private static final byte
            TYPE_PLAYER = 0,
            TYPE_ALLY = 1,
            TYPE_ENEMY = 2,
            TYPE_NEUTRAL = 3,

    STATE_FOUR = 4,
            STATE_FIVE = 5,
            KEY_LEFT = 52,
            KEY_FIRE = 53,
            STATE_SIX = 6,
            STATE_SEVEN = 7,
            STATE_EIGHT = 8,
            STATE_NINE = 9,
            STATE_TEN = 10,
            STATE_ELEVEN = 11,

    MOVE_UP = 1,
            MOVE_RIGHT = 4,
            MOVE_DOWN = 5,

    FLAG_ONE = 1,
            FLAG_TWO = 2;

    /**
     * Current screen state, dispatched in both updateState and paint: 0 splash, 1 image loading, 2
     * main menu, 3 intro count, 4 battle map, 5 battle menu, 7 round events before the battle
     * starts, 8 saving, 9 round loading, 10 text form, 11 end screen, 52 post-move menu, 53 skill
     * menu.
     */
    private static int gameState = 0;
    /**
     * State the in-game menu goes back to when resumed or closed; processRoundStep sets it once a
     * round has loaded.
     */
    private static int lastState = gameState;

    /**
     * Defaults only: initLayout replaces them with the real canvas size, and the static layout
     * values below, first computed from these defaults, are recomputed there too.
     */
    private static short
            screenWidth = 128,
            screenHeight = 128,
            centerX,
            centerY;

    /**
     * Counts of 16 px map tiles that fit on screen, and their halves, which drawBattle uses to
     * centre the drawn tile window on the focus.
     */
    private static byte
            tileCols,
            tileRows,
            halfTileCols,
            halfTileRows;
    /**
     * Focus point of the previous paint; when it differs, drawBattle widens the drawn tile window
     * by one tile on each side of the axis that changed.
     */
    private static int prevCameraX = 0;
    private static int prevCameraY = 0;

    /**
     * Map pixel shown at the screen's top-left corner; drawBattle translates the Graphics by its
     * negation while drawing map-space items.
     */
    private static int
            cameraX,
            cameraY;
    /**
     * Scratch coordinates in drawBattle: first the focus point, then the running top-left pixel of
     * each tile or sprite being drawn.
     */
    private static int drawOffsetX, drawOffsetY;

    /**
     * Visible tile window, inclusive at both ends, and the pixel position of its first tile.
     */
    private static int
            firstTileX,
            firstTileY,
            firstPixelX,
            firstPixelY,
            lastTileX,
            lastTileY;

    private static byte
            scrollDX,
            scrollDY;

    /**
     * Back command placed on the help and about forms; commandAction compares against it to return
     * to the menu.
     */
    private static Command menuCommand = null;
    private static Command cancelCommand = null;
    private static final int MAX_MENU = 0;
    /**
     * Code of the key currently held, 0 after release; handleInput repeats cursor moves from it
     * once idleDeadline has passed.
     */
    private static int keyCode = 0;
    /**
     * Time after which a held key starts repeating: 800 ms after a press, and an hour after a
     * release so nothing repeats.
     */
    private static long idleDeadline = System.currentTimeMillis() + 3600000L;
    /**
     * Presses buffered between frames, at most four; run takes one per frame.
     */
    private static Vector keyQueue = new Vector(4);
    /**
     * Key handled in the current frame; run sets it from keyQueue and resets it to 0 after
     * updateState, and handlers clear it once consumed.
     */
    private static int pendingKey = 0;

    /**
     * Main menu entries, by index as chooseMainMenuItem acts on them: 0 shows the round goal, 1
     * resumes, 2 saves, 3 starts a new game, 4 loads, 5 help, 6 about and 7 exit. Entries 0 to 2
     * are disabled at the title.
     */
    private static final String[] mainMenuItems = new String[]{"胜利条件", "恢复", "保存进度", "新游戏", "读取进度", "帮助", "关于", "退出"};
    /**
     * Battle menu entries, acted on by chooseBattleMenuItem: 0 attack targeting, 1 skill menu, 2
     * move selection, 3 rest, 4 end the side's turn, 5 close.
     */
    private static final String[] battleMenuItems = {"攻击", "技能", "移动", "休息", "结束", "返回"};
    /**
     * Post-move menu entries, acted on by handleMenuChoice: 0 attack targeting, 1 skill menu, 2
     * rest.
     */
    private static final String[] unitMenuItems = {"攻击", "技能", "休息"};
    /**
     * Skill menu names and descriptions, rebuilt by handleInput in battleStep 5 from the active
     * unit's job and rank; chooseSkill turns the entry index back into a skill id.
     */
    private static String[] currentMenu;
    private static String[] currentMenuDescs;

    /**
     * Every text size below derives from this small system font. Example: a 12 px line height
     * gives two-line panels 30 px tall, placed 30 px above the screen bottom.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lineHeight = font.getHeight();
    private static int infoBarHeight = lineHeight * 2 + 6;
    private static int infoBarY = screenHeight - infoBarHeight;
    private static int bottomBarHeight = lineHeight * 2 + 6;
    private static int bottomBarY = screenHeight - bottomBarHeight;
    /**
     * Main menu box tall enough for all eight entries; initLayout caps it at the screen height,
     * and drawMenuList then scrolls the list inside it.
     */
    private static int menuBoxHeight = lineHeight * mainMenuItems.length + 6;
    private static int menuBoxY = screenHeight - menuBoxHeight;
    /**
     * Horizontal placement of the main menu and goal boxes, set in initLayout.
     */
    private static int menuBoxX;
    private static int menuBoxWidth;
    /**
     * Cursor shared by every menu screen; in the goal view it also acts as the scroll position of
     * the goal text.
     */
    private static byte menuCursor = 0;
    /**
     * Set when loading from the store so the next round load restores saved units and events
     * instead of the round's starting set; processRoundStep clears it.
     */
    private static boolean hasSavedGame = false;
    /**
     * Milliseconds run waits after the current frame before the next one.
     */
    private static long frameDelay = 0;
    /**
     * Thirty-eight tile images, indexed by the mapped tile code in drawBattle.
     */
    private Image mapImages[] = null;
    /**
     * Idle and attack sprites indexed by spriteIndex; the file lists in loadImagesStep fix the
     * index order for both arrays.
     */
    private Image unitImages[] = new Image[18];
    private Image unitAttackImages[] = new Image[18];
    /**
     * Images drawn under every kind 0 unit, indexed by shadowIndex.
     */
    private Image shadowImages[] = new Image[7];
    /**
     * Sprite strips indexed by spriteIndex for effect units of kinds 3, 5 and 6; entry 9 also
     * marks poisoned units and entry 8 reuses the move cursor image.
     */
    private Image effectImages[] = new Image[10];
    private Image nullImage = null;
    private Image selectImage1;
    private Image selectImage2;
    private Image selectImage3;
    private Image unusedImage;
    private Image moveCursorImage;
    private Image attackCursorImage;
    private Image storyImage;
    /**
     * Two status icons drawn in the stats panel: entry 0 while moveBuffTurns runs, entry 1 while
     * courageTurns runs.
     */
    private static Image[] menuButtonImages = new Image[2];
    /**
     * Eight border pieces tiled by drawPanel: four corners and the top, left, bottom and right
     * edges.
     */
    private static Image borderTopLeft;
    private static Image borderTopRight;
    private static Image borderBottomLeft;
    private static Image borderBottomRight;
    private static Image borderTop;
    private static Image borderLeft;
    private static Image borderBottom;
    private static Image borderRight;
    /**
     * Category whose turn it is: 0 is the player side, and advanceToNextUnit moves it from 0 to 2,
     * 2 to 1 and 1 back to 0. Any nonzero value lets runAiStep drive units instead of keys.
     */
    private static byte
            turnPhase = 0;
    /**
     * Map tile codes indexed [row][column], loaded from the round pack. isWalkable treats codes
     * below 10, 12, 13 and 22 to 30 as blocked, and 10 and 11 as cells with a wall on their left
     * or right edge.
     */
    private static byte[][] mapData = null;

    /**
     * Target frame length in milliseconds for run.
     */
    private static final int FRAME_MS = 60;
    /**
     * True when the main menu was opened from a running game, which enables entries 0 to 2 and the
     * back key; false at the title screen.
     */
    private static boolean menuOpen = false;
    private Image splashImage;
    private Image titleImage;
    /**
     * Which splash image loadSplashStep loads next and drawSplash shows.
     */
    private static byte splashStep = 0;
    private static final byte MAX_STEP = 16;
    /**
     * Step counter for work spread over frames: image loading, intro, round loading, saving and
     * the end screen wait each count it to 16. It starts at -1, so the first image loading frame
     * only brings it to 0.
     */
    private static byte processStep = -1;

    /**
     * Monitor run waits on between frames; keyPressed notifies it so a press ends the wait early.
     */
    private static Integer frameLock = new Integer(0);
    /**
     * Id of the unit that was active when the game was saved.
     */
    private static byte savedUnitId = 0;
    /**
     * One-based round number; round - 1 selects the map, unit, text and event entries in the pack,
     * and it is saved in record 2.
     */
    private static byte round = 1;
    /**
     * Result shown on the end screen: 4 is defeat, 5 victory.
     */
    private static byte endState;
    /**
     * Each store method opens this, uses it and closes it again before returning.
     */
    private RecordStore recordStore = null;
    private static final String storeName = "yuanzhuo";
    /**
     * True when record 2 holds a saved round; it enables the load entry and becomes true once a
     * save completes.
     */
    private static boolean hasSave = false;
    /**
     * When true the save entry is greyed and chooseMainMenuItem ignores it.
     */
    private static boolean menuLocked = false;
    private static final byte menuTop = 94;
    private static int titleY = (screenHeight - font.getHeight()) >> 1;
    private static final byte MENU_INDEX = 5;
    private static int menuTextX = 0;
    /**
     * Pixel scroll of the skill description; reset to minus two lines so the text starts below the
     * box and rises into view.
     */
    private static int scrollOffset = 0;
    private static boolean returnedToMenu = false;
    private static final int BUTTON_GAP = 10;
    private static final int ITEM_GAP = 5;
    /**
     * Measured string widths that place the stats panel fields side by side; drawUnitStats
     * recomputes them on each call.
     */
    private static int nameWidth = 0;
    private static int labelWidth = 0;
    private static int hpWidth = 0;
    private static int mpWidth = 0;
    private static int attackWidth = 0;

    /**
     * Prepares the save store, setting hasSave, and the screen layout; the frame loop itself
     * starts only with startThread.
     */
    public BattleCanvas(GameMidlet parentMIDlet) {
        // Turns the display backlight (light 0) on at full level through the Nokia UI API.
        DeviceControl.setLights(0, 100);
        midlet = parentMIDlet;
        this.initSaveStore();
        this.initLayout();
        random = new Random();
    }

    /**
     * Starts the frame loop in run on a new thread, with this canvas as the Runnable.
     */
    public synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized void stopThread() {
        gameThread = null;
    }

    /**
     * Sets the flag that ends the run loop; the exit follows the frame in progress.
     */
    private void requestExit() {
        exitRequested = true;
    }

    /**
     * Takes the real canvas size and derives the tile window and panel geometry. Example: a 176 by
     * 208 screen gives 11 by 13 tiles, halves 5 and 6, and a centre of (88, 104).
     */
    private void initLayout() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);

        tileCols = (byte) (screenWidth / 16);
        tileRows = (byte) (screenHeight / 16);

        halfTileCols = (byte) (tileCols >> 1);
        halfTileRows = (byte) (tileRows >> 1);
        lineHeight = font.getHeight();
        infoBarHeight = lineHeight * 2 + 6;
        infoBarY = screenHeight - infoBarHeight;
        bottomBarHeight = lineHeight * 2 + 6;
        bottomBarY = screenHeight - bottomBarHeight;
        titleY = (screenHeight - font.getHeight()) >> 1;
        // The box starts tall enough for all entries and is capped at the screen height;
        // drawMenuList scrolls the list when it is capped.
        menuBoxHeight = lineHeight * mainMenuItems.length + 6;
        if (menuBoxHeight > screenHeight)
            menuBoxHeight = screenHeight;
        menuBoxY = screenHeight - menuBoxHeight;

        // Menu width is the first entry's text but at least half the screen, plus 8 px padding on
        // each side, centred horizontally.
        menuBoxWidth = font.stringWidth(mainMenuItems[0]);
        if (menuBoxWidth < screenWidth / 2)
            menuBoxWidth = screenWidth / 2;
        menuBoxWidth += 16;
        menuBoxX = (screenWidth - menuBoxWidth) / 2;
    }

    // Reads a byte matrix stored as width, height and then the rows.
    private static byte[][] readMatrix(InputStream in) {
        byte matrix[][] = null;
        try {
            // Both dimensions are single unsigned bytes read before the rows, so a matrix is at
            // most 255 cells a side.
            int width = in.read();
            int height = in.read();
            // Rows come first, so the matrix is indexed [y][x], the layout mapData uses.
            matrix = new byte[height][width];
            for (int i = 0; i < height; i++)
                in.read(matrix[i], 0, width);
            in.close();
        } catch (Exception e) {
        }
        // An exception before allocation leaves null; a later one returns the matrix with whatever
        // rows were read.
        return matrix;
    }

    /**
     * Tells whether a unit may step into (x, y) while moving in direction dir, 0 up, 1 right, 2
     * down, 3 left. The cell must be on the map, unoccupied and not a blocking code; codes 10 and
     * 11 are one-sided, with a wall on the left edge for 10 and on the right edge for 11, checked
     * on the entered cell and, for horizontal steps, on the cell being left.
     */
    private static boolean isWalkable(int x, int y, byte dir) {
        if (x >= 0 && y >= 0 && y < mapData.length && x < mapData[0].length) {
            // An occupied cell is never walkable, so units cannot walk through each other.
            if (Player.findByPosition(x, y) != null)
                return false;
            byte cellValue = mapData[y][x];
            if (cellValue < 10)
                return false;
            // Entering a code 10 cell moving right would cross its left wall, and entering an 11
            // cell moving left would cross its right wall.
            if (cellValue == 10 && dir == 1)
                return false;
            if (cellValue == 11 && dir == 3)
                return false;
            if (cellValue != 12 && cellValue != 13) {
                if (cellValue >= 22 && cellValue <= 30)
                    return false;
                // For horizontal moves the cell being left is read next: x - 1 when moving right,
                // x + 1 when moving left. Vertical moves keep the target's own code, which the two
                // checks below never match because they test directions 1 and 3.
                switch (dir) {
                    case 1:
                        cellValue = mapData[y][x - 1];
                        break;
                    case 3:
                        cellValue = mapData[y][x + 1];
                        break;
                    default:
                        break;
                }
                // Leaving a code 10 cell leftward crosses its left wall, and leaving an 11 cell
                // rightward crosses its right wall. Example: a step right from an 11 cell into a
                // 15 cell is refused.
                if (cellValue == 10 && dir == 3)
                    return false;
                if (cellValue == 11 && dir == 1)
                    return false;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Makes unit active and queues an OP_FOCUS_ON event on it after delay. A null unit changes
     * nothing.
     */
    private static void selectUnit(Player unit, int delay) {
        if (unit == null) return;

        // activeUnit changes immediately; the focus follows only when the queued event runs after
        // its delay.
        Player.activeUnit = unit;
        Event event = new Event(Event.OP_FOCUS_ON, delay, 0);
        event.target = Player.activeUnit;
        Event.events.addElement(event);
    }

    /**
     * Snaps every kind 0 unit's pixel position to its grid cell at 16 px per cell, so freshly
     * loaded units draw where they stand. Example: gridX 3, gridY 7 gives pixel (48, 112). Other
     * kinds are left untouched.
     */
    private static void resetUnitStates(Vector units) {
        int count = units.size();
        for (int number = 0; number < count; number++) {
            if (((Player) units.elementAt(number)).kind == 0) {
                Player unit = (Player) units.elementAt(number);
                unit.pixelX = unit.gridX << 4;
                unit.pixelY = unit.gridY << 4;
            }
        }
    }

    // Called on every state change; intentionally does nothing.
    private static void onStateChanged() {
    }

    /**
     * Normalises the device key code and queues it for the game loop. Direction codes -1 to -4
     * become the number keys 2, 8, 4 and 6, the select codes -5 and -10 become 5, and the soft key
     * codes -6 and -7 become the internal codes 1 and 2, which the handlers treat as menu and
     * back.
     */
    protected void keyPressed(int code) {
        switch (code) {
            case -10:
            case -5:
                code = Canvas.KEY_NUM5;
                break;
            case -7:
                code = 2;
                break;
            case -6:
                code = 1;
                break;
            case -4:
                code = Canvas.KEY_NUM6;
                break;
            case -3:
                code = Canvas.KEY_NUM4;
                break;
            case -2:
                code = Canvas.KEY_NUM8;
                break;
            case -1:
                code = Canvas.KEY_NUM2;
                break;
            default:
                break;
        }
        keyCode = code;
        // Holding the key past 800 ms lets handleInput repeat cursor moves from keyCode.
        idleDeadline = System.currentTimeMillis() + 800L;

        // At most four presses wait; further ones are dropped until run takes one.
        if (keyQueue.size() <= 3) {
            keyQueue.addElement(new Integer(code));
        }

        // Wakes run from its between-frame wait so the press is handled without the full frame
        // delay.
        synchronized (frameLock) {
            frameLock.notify();
        }
    }

    /**
     * Only the help and about forms carry menuCommand, so this returns from them to the main menu;
     * showMenu also makes the canvas the current displayable again.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == menuCommand) {
            showMenu();
        }
    }

    /**
     * Stops key repeat: keyCode 0 and a deadline an hour away keep handleInput from treating any
     * key as held.
     */
    protected void keyReleased(int code) {
        keyCode = 0;
        idleDeadline = System.currentTimeMillis() + 3600000L;
    }

    // Reads entry id from one of the packed resource files; n selects the file and its section.
    private byte[] loadResource(int id, int n) {
        int y = 999, z = 999;
        byte b[] = null;
        try {
            System.gc();
            InputStream i;
            // n == 1 reads png.pac; every other n reads file.pac, whose entries are split into
            // four equal quarters: n 2 selects in the first, 3 in the second, 4 in the third and 5
            // in the fourth.
            if (n == 1) {
                i = this.getClass().getResourceAsStream("png.pac");
            } else {
                i = this.getClass().getResourceAsStream("file.pac");
            }
            DataInputStream d = new DataInputStream(i);
            // Pack layout: a short entry count, then one short size per entry, then the entries
            // back to back.
            short count = d.readShort();
            short offset[] = new short[count];
            if (n == 1) {
                if (id < count) {
                    z = id;
                }
            } else if (n == 2)
                z = id;
            else if (n == 3) {
                // Example: with 40 entries and id 2, n 3 selects entry 12, n 4 entry 22 and n 5
                // entry 32.
                z = id + count / 4;
            } else if (n == 4) {
                z = id + count / 2;
            } else if (n == 5) {
                z = id + count / 4 * 3;
            }
            for (int x = 0; x < count; x++) {
                offset[x] = d.readShort();
            }
            // The table holds sizes rather than offsets, so reaching entry z means skipping the z
            // sizes before it.
            for (int x = 0; x < z; x++) {
                d.skip(offset[x]);
            }
            // Entry sizes are signed shorts, so a single entry holds at most 32767 bytes.
            b = new byte[offset[z]];
            d.read(b, 0, offset[z]);
            if (d != null) {
                d.close();
                d = null;
            }
            if (i != null) {
                i.close();
                i = null;
            }
            System.gc();
        } catch (Exception e) {
            // On any failure the message is printed and b is returned as it stands, null when the
            // failure came before the read.
            System.out.println("createImage():" + id + "" + e);
        }
        return b;
    }

    /**
     * Loads one splash or title image per call and pads each call to 1.5 s so every image stays up
     * that long. Example: a load taking 400 ms is followed by a 1100 ms sleep. Step 3 moves on to
     * image loading without advancing splashStep.
     */
    private void loadSplashStep() {
        long start = System.currentTimeMillis();
        switch (splashStep) {
            case 0:
                try {
                    splashImage = Image.createImage("/cmcc.png");
                } catch (Exception e) {
                    System.out.println("cmcc" + e);
                }
                break;
            case 1:
                try {
                    splashImage = Image.createImage("/gil.png");
                } catch (Exception e) {
                    System.out.println("gil" + e);
                }
                break;
            case 2:
                try {
                    titleImage = Image.createImage("/title.png");
                } catch (Exception e) {
                }
                break;
            case 3:
                // Step 3 hands over to loadImagesStep and drops the splash image before the large
                // image load begins.
                gameState = 1;
                splashImage = null;
                System.gc();
                return;
            default:
                break;
        }
        splashStep++;
        System.gc();
        long num = System.currentTimeMillis() - start;
        if (num >= 1500L)
            return;
        try {
            Thread.sleep(1500L - num);
        } catch (Exception e) {
        }
    }

    /**
     * Loads one group of images at steps 1, 2 and each even step up to 14; the other steps only
     * advance the counter, which gives drawLoading frames to show progress. At 16 the counter
     * stops and the title menu opens.
     */
    private void loadImagesStep() {
        try {
            switch (processStep) {
                case 1:
                    // Tile images map1 to map38 fill indices 0 to 37, the range drawBattle
                    // accepts.
                    mapImages = new Image[38];
                    for (int i = 0; i < 38; i++) {
                        mapImages[i] = Image.createImage("/map" + (i + 1) + ".png");
                    }
                    break;
                case 2:
                    borderTopLeft = Image.createImage("/menubox1.png");
                    borderTopRight = Image.createImage("/menubox2.png");
                    borderBottomLeft = Image.createImage("/menubox3.png");
                    borderBottomRight = Image.createImage("/menubox4.png");
                    borderTop = Image.createImage("/menubox5.png");
                    borderLeft = Image.createImage("/menubox6.png");
                    borderBottom = Image.createImage("/menubox7.png");
                    borderRight = Image.createImage("/menubox8.png");
                    break;
                case 4:
                    selectImage1 = Image.createImage("/select1.png");
                    selectImage2 = Image.createImage("/select2.png");
                    selectImage3 = Image.createImage("/select3.png");
                    break;
                case 6:
                    moveCursorImage = Image.createImage("/movebox.png");
                    attackCursorImage = Image.createImage("/attack.png");
                    menuButtonImages[0] = Image.createImage("/act-up.png");
                    menuButtonImages[1] = Image.createImage("/attack-up.png");

                    break;
                case 8:
                    effectImages[0] = Image.createImage("/sword.png");
                    effectImages[1] = Image.createImage("/arrow.png");
                    effectImages[2] = Image.createImage("/dead.png");
                    effectImages[3] = Image.createImage("/courage.png");
                    effectImages[4] = Image.createImage("/blaze.png");
                    effectImages[5] = Image.createImage("/accelerate.png");
                    effectImages[6] = Image.createImage("/orison.png");
                    effectImages[7] = Image.createImage("/actionagain.png");
                    // Effect slot 8 shares the move cursor image loaded at step 6, so step 6 must
                    // run before this one.
                    effectImages[8] = moveCursorImage;
                    effectImages[9] = Image.createImage("/stab.png");

                    break;
                case 10:
                    // The 18 file names fix the spriteIndex order used by drawBattle, and the
                    // attack list at step 12 must keep the same order.
                    String imageFile[] = {"/athurLV1.png", "/athurLV2.png", "/athurLV3.png",
                            "/riderLV1.png", "/riderLV2.png", "/riderLV3.png",
                            "/archerLV1.png", "/archerLV2.png", "/archerLV3.png",
                            "/monkLV1.png", "/monkLV2.png", "/monkLV3.png",
                            "/enemyRiderLV1.png", "/enemyRiderLV2.png", "/enemyAcherLV1.png",
                            "/enemyAcherLV2.png", "/enemyMonkLV1.png", "/enemyMonkLV2.png",};
                    for (int imageId1 = 0; imageId1 < 18; imageId1++) {
                        unitImages[imageId1] = Image.createImage(imageFile[imageId1]);
                    }
                    break;
                case 12:
                    String imageFile2[] = {"/athurAttackLV1.png", "/athurAttackLV2.png", "/athurAttackLV3.png",
                            "/riderAttackLV1.png", "/riderAttackLV2.png", "/riderAttackLV3.png",
                            "/archerAttackLV1.png", "/archerAttackLV2.png", "/archerAttackLV3.png",
                            "/monkAttackLV1.png", "/monkAttackLV2.png", "/monkAttackLV3.png",
                            "/enemyRiderAttackLV1.png", "/enemyRiderAttackLV2.png", "/enemyAcherAttackLV1.png",
                            "/enemyAcherAttackLV2.png", "/enemyMonkAttackLV1.png", "/enemyMonkAttackLV2.png",};
                    for (int imageId2 = 0; imageId2 < 18; imageId2++) {
                        unitAttackImages[imageId2] = Image.createImage(imageFile2[imageId2]);
                    }
                    break;
                case 14:
                    String imageFile3[] = {"/athurDown.png", "/riderDown.png", "/archerDown.png", "/monkDown.png",
                            "/enemyRiderDown.png", "/enemyAcherDown.png", "/enemyMonkDown.png",};
                    for (int imageId3 = 0; imageId3 < 7; imageId3++)
                        shadowImages[imageId3] = Image.createImage(imageFile3[imageId3]);
                    break;
                case 16:
                    // menuOpen false makes showMenu open the title view with entry 3 highlighted.
                    menuOpen = false;
                    showMenu();
                    break;
                default:
                    break;
            }
            // processStep stops at 16, so step 16 runs again every frame until showMenu has
            // changed gameState; an exception skips the increment and the same step is tried again
            // next frame.
            if (processStep <= 0x0f) {
                processStep++;
            }
            System.out.println("processCounter=" + processStep);
        } catch (Exception e) {
        }
    }

    /**
     * Counts sixteen idle frames, then starts the round load in gameState 9 at turn 1 with the
     * goal view closed.
     */
    private void advanceIntro() {
        switch (processStep) {
            case 16:
                Player.turnNumber = 0x01;
                Player.showingGoal = false;
                gameState = 9;
                onStateChanged();
                processStep = 0;
                return;
            default:
                break;
        }
        if (processStep < 16)
            processStep++;
    }

    /**
     * Saves across frames: step 0 writes record 2, step 1 records 3 to 6 and step 2 record 7;
     * later steps only count so drawProgress can fill its bar. At 16 it returns to the battle map
     * and marks a save as present.
     */
    private void advanceGameStep() {
        switch (processStep) {
            case 0:
                saveRound();
                break;
            case 1:
                saveGame();
                break;
            case 2:
                saveCounters();
                break;
            case 16:
                gameState = 4;
                onStateChanged();
                processStep = 0;
                hasSave = true;
                break;
            default:
                break;
        }
        if (processStep < 16) {
            processStep++;
        }
        // keyCode is cleared every frame so a key held during the save does not repeat once the
        // battle resumes.
        keyCode = 0;
    }

    /**
     * Restores the event queue from record 5 through Event.loadAll; false means the store could
     * not be read and nothing was loaded.
     */
    private boolean loadGame() {
        byte[] record;
        try {
            // The store is opened without creating it; initSaveStore created it at startup.
            recordStore = RecordStore.openRecordStore(storeName, false);
            record = recordStore.getRecord(5);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            return false;
        }
        if (record == null) {
            System.out.println("700 rec=null");
            return false;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(record);
        Event.loadAll(buffer);
        try {
            buffer.close();
        } catch (Exception e) {
        }
        buffer = null;
        System.gc();
        return true;
    }

    /**
     * Restores the saved round: record 3 becomes Player.players, record 4 the turn number, record
     * 6 the goal text id and record 7 the action counters. A store failure returns false before
     * Player.players is touched, though fields read earlier may already be set.
     */
    private boolean loadSavedUnits() {
        byte[] record;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            record = recordStore.getRecord(3);
            Player.turnNumber = recordStore.getRecord(4)[0];
            Player.goalTextId = recordStore.getRecord(6)[0];
            byte[] eRecord = recordStore.getRecord(7);
            System.out.println("read Model.playerExp");
            for (int i = 0; i < eRecord.length; i++) {
                System.out.print(" " + eRecord[i]);
            }
            // The stored array replaces Player.actionCounts itself, so its length follows the
            // saved record.
            Player.actionCounts = eRecord;
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            return false;
        }
        if (record == null) {
            return false;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(record);
        Player.players = Player.readAll(buffer);
        try {
            buffer.close();
        } catch (Exception ignore) {
        }
        // Loaded units get pixel positions matching their cells.
        resetUnitStates(Player.players);
        return true;
    }

    // Record 3: player units, 4: turn number, 5: events, 6: goal id.
    private boolean saveGame() {
        // Only kind 0 units are saved; the kind 1 text entries come back from the round pack
        // whenever the round reloads.
        byte count = 0;
        Enumeration enumeration = Player.players.elements();
        while (enumeration.hasMoreElements()) {
            Player player = (Player) enumeration.nextElement();
            if (player.kind != 0) {
                continue;
            }
            count++;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(buffer);
        try {
            // The unit count byte leads the record, followed by each unit as Player.writeTo writes
            // it.
            dataStream.writeByte(count);
        } catch (Exception e) {
            System.out.println("Exception 736");
        }
        enumeration = Player.players.elements();
        while (enumeration.hasMoreElements()) {
            Player player = (Player) enumeration.nextElement();
            if (player.kind != 0) {
                continue;
            }
            Player.writeTo(dataStream, player);
        }
        byte[] data = buffer.toByteArray();
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.setRecord(3, data, 0, data.length);
            // The unit buffer holds at least the count byte, so its first byte is reused to store
            // the one-byte turn number as record 4.
            data[0] = (byte) Player.turnNumber;
            recordStore.setRecord(4, data, 0, 1);
            System.gc();
            buffer = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(buffer);
            // The event record opens with a fixed entry, OP_SET_WAIT with zeroed fields, ahead of
            // the queued events.
            dataStream.writeByte(Event.OP_SET_WAIT);
            dataStream.writeShort(0);
            dataStream.writeShort(0);
            dataStream.writeByte(0);
            dataStream.writeByte(0);
            dataStream.writeByte(0);
            dataStream.writeByte(0);
            dataStream.writeByte(0);
            enumeration = Event.events.elements();
            while (enumeration.hasMoreElements()) {
                Event event = (Event) enumeration.nextElement();
                Event.save(dataStream, event);
            }
            data = buffer.toByteArray();
            dataStream.close();
            buffer.close();
            buffer = null;
            dataStream = null;
            System.gc();
            recordStore.setRecord(5, data, 0, data.length);
            // Record 6 likewise reuses the first byte of the event buffer, which always starts
            // with the fixed entry, for the goal text id.
            data[0] = (byte) Player.goalTextId;
            recordStore.setRecord(6, data, 0, 1);
            System.gc();
            recordStore.closeRecordStore();
            // true only when all four records were written; a failure closes the store and returns
            // false, possibly after some records were already replaced.
            return true;
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            return false;
        }
    }

    /**
     * Writes Player.actionCounts to record 7; a failure is only printed, and the counter printout
     * runs either way.
     */
    private void saveCounters() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.setRecord(7, Player.actionCounts, 0, Player.actionCounts.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("exception:saveRound: " + e);
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        System.out.println("save sucessful Model.playerExp" + Player.actionCounts.length);
        for (int i = 0; i < Player.actionCounts.length; i++) {
            System.out.print(" " + Player.actionCounts[i]);
        }
    }

    // Record 2: active unit id, round number and a saved flag.
    private void saveRound() {
        // With no active unit the id 1 is saved, the same unit startNewGame begins with.
        byte grade = round;
        int saved = 1;
        byte gearId = 1;
        if (Player.activeUnit != null) {
            gearId = Player.activeUnit.id;
        }
        // Three bytes: initSaveStore treats a record 2 longer than one byte as a saved game.
        byte[] buffer = {gearId, grade, (byte) saved};
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.setRecord(2, buffer, 0, buffer.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("exception:saveRound: " + e);
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        System.out.println("save sucessful round=" + round);
    }

    /**
     * Only endState takes the argument. outcome 4 makes handleBattleResult do nothing until an
     * event sets another value.
     */
    private void setNextState(byte id) {
        endState = id;
        Player.outcome = 4;
    }

    /**
     * Acts on the outcome in Player.outcome: 0 enters the battle, 1 ends in defeat, 2 moves to the
     * next round and 3 ends in victory. Returning true tells handleInput to stop for this frame.
     */
    private boolean handleBattleResult() {
        switch (Player.outcome) {
            case 0:
                // outcome stays 0 during the battle, so this state check keeps unit 1 from being
                // reselected every frame.
                if (gameState != 4) {
                    gameState = 4;
                    selectionDirty = true;
                    // findUnitByNumber(1) makes unit 1 the current unit as the battle begins.
                    findUnitByNumber(1);
                    onStateChanged();
                }
                return false;
            case 1:
                // Defeat: the end screen shows the message for endState 4.
                endState = 4;
                gameState = 11;
                break;
            case 2:
                // nextRound clears the board, increments round and restarts loading through
                // gameState 3.
                gameState = 7;
                nextRound();
                break;
            case 3:
                // Victory: the end screen shows the message for endState 5.
                endState = 5;
                gameState = 11;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Loads the round over frames; all the work happens at step 2 and the other steps only count
     * for the progress bar. The map comes from pack quarter n 3, starting units from n 4 or the
     * store, text entries from n 5 and the opening events from n 2 or record 5, each at index
     * round - 1.
     */
    private void processRoundStep() {
        int roundIndex = round - 1;
        int nextState = 7;
        switch (processStep) {
            case 0:
                break;
            case 1:
                break;
            case 2: {
                InputStream stream = null;
                try {
                    // loadResource returns null on failure, and the exception that follows
                    // abandons the rest of step 2.
                    byte[] data = loadResource(roundIndex, 3);
                    stream = new ByteArrayInputStream(data);
                    mapData = readMatrix(stream);
                    stream = null;
                    System.gc();

                    boolean encountersNeeded = false;
                    // A restored game takes its units from the store and makes the saved active
                    // unit current; a fresh round reads the starting units instead.
                    if (hasSavedGame) {
                        hasSavedGame = false;
                        loadSavedUnits();
                        findUnitByNumber(savedUnitId);
                    } else {
                        encountersNeeded = true;
                    }

                    if (encountersNeeded) {
                        data = loadResource(roundIndex, 4);
                        stream = new ByteArrayInputStream(data);
                        // The list read from the pack replaces Player.players outright.
                        Vector loaded = Player.readAll(stream);
                        stream.close();
                        stream = null;
                        System.gc();
                        Player.players = loaded;
                        Enumeration units = Player.players.elements();
                        while (units.hasMoreElements()) {
                            Player unit = (Player) units.nextElement();
                            if (unit.kind != 0) {
                                continue;
                            }
                            // New kind 0 units start with mp and hp filled from maxMp
                            // and maxHp. All but category 1 may act at once.
                            unit.mp = unit.maxMp;
                            unit.hp = unit.maxHp;
                            if (unit.category == 1)
                                continue;
                            unit.movePoints = unit.maxMovePoints;
                        }

                        resetUnitStates(Player.players);
                        if (!hasSavedGame) {
                            // The first unit in the list becomes active and is announced with an
                            // OP_BLINK event.
                            Player.activeUnit = (Player) Player.players.firstElement();
                            Player.setCurrent(Player.activeUnit);
                            Event event = new Event(Event.OP_BLINK, 0, 4);
                            event.target = Player.activeUnit;
                            Event.events.addElement(event);
                        }
                    }
                    // Text entries are always read: each is an id and a UTF string kept as a kind
                    // 1 Player, which Player.getById later finds, for example the goal text.
                    data = loadResource(roundIndex, 5);
                    stream = new ByteArrayInputStream(data);

                    DataInputStream dataStream = new DataInputStream(stream);
                    byte n = dataStream.readByte();

                    for (int i = 0; i < n; i++) {
                        byte id = dataStream.readByte();
                        String name = dataStream.readUTF();
                        // Text entries use kind 1, and the unit loops in this class mostly act
                        // only on kind 0, so they pass them by.
                        Player unit = new Player((byte) 1);
                        unit.id = id;
                        unit.name = name;
                        Player.players.addElement(unit);
                    }
                    dataStream.close();
                    stream.close();
                    stream = null;
                    System.gc();

                    // Opening events come from the pack for a fresh round, or from record 5 when
                    // restoring a save.
                    if (encountersNeeded) {
                        data = loadResource(roundIndex, 2);
                        stream = new ByteArrayInputStream(data);
                        Event.loadAll(stream);
                        stream.close();
                        stream = null;
                        System.gc();
                    } else {
                        loadGame();
                    }

                } catch (Exception e) {
                } finally {
                    try {
                        if (stream != null)
                            stream.close();
                        System.gc();
                    } catch (Exception ignore) {
                    }
                }
                break;
            }
            // Step 16 hands the round to its opening events in gameState 7 and records that state
            // as the one the menu returns to.
            case 16:
                gameState = nextState;
                onStateChanged();
                if (gameState == 4) {
                    returnedToMenu = true;
                    menuLocked = false;
                }
                lastState = gameState;
                processStep = 0;
                break;
            default:
                break;
        }
        if (processStep < 16)
            processStep++;
    }

    /**
     * Makes the unit with the given id current and returns it. When no id matches, nothing is made
     * current and the last unit in the list is returned, or null for an empty list.
     */
    private Player findUnitByNumber(int id) {
        Player unit = null;
        Enumeration unitsEnum = Player.players.elements();
        while (unitsEnum.hasMoreElements()) {
            unit = (Player) unitsEnum.nextElement();
            if (unit.id == id) {
                Player.setCurrent(unit);
                break;
            }
        }
        return unit;
    }

    /**
     * Holds the end screen for 16 frames, then returns to the title menu with menuOpen false.
     */
    private void waitStep() {
        if (processStep < 16) {
            processStep++;
        } else {
            menuOpen = false;
            showMenu();
        }
    }

    /**
     * Restarts the step counter and moves on to the next round.
     */
    private void startNextRound() {
        processStep = 0;
        nextRound();
    }

    // 0: no events, 1: only sleeping events, 2: only passive events running, 3: busy.
    private int battleStatus() {
        int status = 0;
        if (Event.events.isEmpty())
            return 0;

        Enumeration events = Event.events.elements();
        while (events.hasMoreElements()) {
            Event event = (Event) events.nextElement();
            // A delay of 10000 or more marks a sleeping event, which processEvents also skips.
            if (event.delay < 10000) {
                status = 1;
                // The script's checks and a choice run alongside input. Any other active event
                // blocks it.
                if (event.type != Event.OP_CHECK_VALUE && event.type != Event.OP_CHOICE
                        && event.type != Event.OP_CHECK_TILE_IN && event.type != Event.OP_ADJACENT
                        && event.type != Event.OP_CHECK_TURN) {
                    return 3;
                }
            }
        }
        if (status == 1)
            return 2;
        return 1;
    }

    /**
     * Prints each unit's kind and list index to the console.
     */
    private void debugPrintUnits() {
        int index = 0;
        Enumeration playerEnum = Player.players.elements();
        while (playerEnum.hasMoreElements()) {
            Player player = (Player) playerEnum.nextElement();
            System.out.println("kind=" + player.kind + "num=" + index);
            index++;
        }
    }

    /**
     * One frame of battle logic. Player.battleStep drives the steps: 0 free cursor, 1 opening
     * the battle menu, 2 picking a move cell, 3 picking an attack target, 4 walking the path, 5
     * opening the skill menu and 6 picking a skill target.
     */
    private void handleInput() {
        // On the story screen, 1 or 5 leaves it and starts the next round. Key 2 turns storySpeed 0
        // into 2 and 1 into 0, and key 8 turns 0 and 1 into 1 and 2 into 0.
        if (Player.storyShowing) {
            if ((pendingKey == 1) || (pendingKey == Canvas.KEY_NUM5)) {
                Player.storyShowing = false;
                Player.messagePlayer = null;
                infoLines = null;
                Player.choices = null;
                Player.storyLength = 0;
                startNextRound();
                pendingKey = 0x00;
                Player.promptOpen = false;
                battleState = 0;
                return;
            }
            if (pendingKey == Canvas.KEY_NUM2) {
                if (Player.storySpeed == 0) {
                    Player.storySpeed = 2;
                } else if (Player.storySpeed == 1) {
                    Player.storySpeed = 0;
                }
                return;
            }
            if (pendingKey == Canvas.KEY_NUM8) {
                if (Player.storySpeed <= 1) {
                    Player.storySpeed = 1;
                } else {
                    Player.storySpeed = 0;
                }
                return;
            }
        }

        // Events run before any input, so a result or prompt they set this frame is acted on at
        // once.
        processEvents(Player.players, Event.events);

        if (handleBattleResult())
            return;

        // A choice list or dialogue owns the keys. Keys 2 and 8 move the highlight within 0 to
        // choiceCount - 1 and 5 confirms; with no list, 5 advances the dialogue two lines at a
        // time.
        if (Player.promptOpen) {
            switch (pendingKey) {
                case Canvas.KEY_NUM2:
                    if (Player.choiceCount > 0) {
                        Player.choiceCursor--;
                        if (Player.choiceCursor < 0)
                            Player.choiceCursor = 0;
                    }
                    break;
                case Canvas.KEY_NUM5:
                    if (Player.choiceCount > 0) {
                        Player.confirmed = true;
                        break;
                    }
                    if (Player.dialogueLineCount >= 1 && Player.messagePlayer != null) {
                        // Two lines show at once, and dialogueLineCount holds the wrapped line
                        // count set while painting. Example: five lines show from lines 0, 2 and 4,
                        // and the next press closes the dialogue.
                        Player.dialogueLine += 2;
                        if (Player.dialogueLine < Player.dialogueLineCount)
                            break;
                        Player.confirmed = true;
                        Player.messagePlayer = null;
                    }
                    break;
                case Canvas.KEY_NUM8:
                    if (Player.choiceCount > 0) {
                        Player.choiceCursor++;
                        if (Player.choiceCursor >= Player.choiceCount)
                            Player.choiceCursor = Player.choiceCount - 1;
                    }
                    break;
                default:
                    break;
            }
            // The key is consumed even when it did nothing, so it cannot reach the map once the
            // prompt closes.
            pendingKey = 0x00;
            return;
        }

        battleState = battleStatus();
        // In the state before the battle, a round whose events all finish or sleep without setting
        // outcome 0 goes straight on to the next round.
        if (gameState == 7) {
            if (battleState <= 1)
                startNextRound();
            return;
        }
        // While any blocking event runs, keys and unit logic wait.
        if (battleState == 3)
            return;

        if (Player.battleStep != 0) {
            // Step 1 opens the battle menu. The cursor starts on move, or on attack when a target
            // exists; move is enabled when any of the four neighbours is walkable, each checked
            // with the direction of the step into it.
            if (Player.battleStep == 1) {
                gameState = 5;
                onStateChanged();
                menuCursor = 2;
                targetIndex = 1;
                if (isWalkable(Player.activeUnit.gridX - 1, Player.activeUnit.gridY, (byte) 3))
                    hasMoveTarget = true;
                else if (isWalkable(Player.activeUnit.gridX, Player.activeUnit.gridY - 1, (byte) 0))
                    hasMoveTarget = true;
                else if (isWalkable(Player.activeUnit.gridX + 1, Player.activeUnit.gridY, (byte) 1))
                    hasMoveTarget = true;
                else if (isWalkable(Player.activeUnit.gridX, Player.activeUnit.gridY + 1, (byte) 2))
                    hasMoveTarget = true;
                else {
                    hasMoveTarget = false;
                    menuCursor = 0;
                }
                // With targetIndex 1, findTargetUnit returns the first target and sets
                // hasAttackTarget.
                findTargetUnit();
                if (hasAttackTarget)
                    menuCursor = 0;
                return;
            }
            if (Player.battleStep == 2) {
                // Back leaves move selection for the battle menu and recentres the cursor on the
                // unit; other keys fall through to the cursor moves below.
                if (pendingKey == 2 || pendingKey == Canvas.KEY_POUND) {
                    Player.battleStep = 1;
                    Player.setCurrentPosition(Player.activeUnit.gridX, Player.activeUnit.gridY);
                    return;
                }
            } else {
                if (Player.battleStep == 4) {
                    // continueMove takes one step per frame; when it reports the walk done, the
                    // post-move menu opens with attack preselected, or skill when no target is in
                    // reach.
                    if (continueMove()) {
                        gameState = 52;
                        onStateChanged();
                        menuCursor = 0;
                        targetIndex = 1;
                        findTargetUnit();
                        if (!hasAttackTarget)
                            menuCursor = 1;
                        return;
                    }
                    return;
                }
                if (Player.battleStep == 3) {
                    // Attack targeting: 1 opens the main menu, back returns to a menu, direction
                    // keys cycle the target and 5 attacks.
                    switch (pendingKey) {
                        case 1:
                            menuOpen = true;
                            showMenu();
                            break;
                        case 2:
                        case Canvas.KEY_POUND:
                            // Back from targeting goes to the post-move menu when the unit has
                            // already moved (movePoints 1 or less), and to the battle menu otherwise.
                            if (Player.activeUnit.movePoints <= 1) {
                                Player.battleStep = 4;
                                gameState = 52;
                                onStateChanged();
                                break;
                            }
                            Player.battleStep = 1;
                            break;
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM8: {
                            // Every direction key moves to the next target; findTargetUnit wraps
                            // past the last one.
                            targetIndex++;
                            Player player = findTargetUnit();
                            if (player != null)
                                Player.setCurrent(player);
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            // Player.current is the highlighted target; a successful castSkill
                            // then sets parent to the unit it finds at the cursor cell.
                            Player.activeUnit.parent = Player.current;
                            // The attack is skillId, 10 or 12 as findTargetUnit set it, aimed at
                            // the cursor cell.
                            if (castSkill(Player.activeUnit, Player.cursor.gridX, Player.cursor.gridY, skillId)) {
                                // On success the action is spent: movePoints 0, the unit turns to
                                // its target and actionPending hands over to the next unit on the
                                // next frame.
                                Player.battleStep = 0;
                                onStateChanged();
                                actionPending = true;
                                Player.activeUnit.movePoints = 0;
                                updateFacing(Player.activeUnit);

                                countedUnitId = Player.activeUnit.id;
                                // An action counts for experience only when the unit's id fits the
                                // counter array and its rank is below 2. countedUnitId keeps the id
                                // so promotion is checked on the next frame.
                                if (countedUnitId <= Player.actionCounts.length && Player.activeUnit.rank < 2) {
                                    Player.actionCounts[countedUnitId - 1]++;
                                } else {
                                    countedUnitId = 0x00;
                                }
                                // damageRoll gets a value from 0 to rollCap - 1: 5 for rank 0; 5,
                                // 5 or 4 for rank 1 jobs 0, 1 and 2; 7, 5 or 4 for rank 2. Masking
                                // with 0x7fffffff clears the sign so the remainder is never
                                // negative. Example: rank 2, job 0 rolls 0 to 6.
                                int rollCap = 0x05;
                                if (Player.activeUnit.rank == 0) {
                                    rollCap = 0x05;
                                } else if (Player.activeUnit.rank == 0x01) {
                                    if (Player.activeUnit.job == 0) {
                                        rollCap = 5;
                                    } else if (Player.activeUnit.job == 1) {
                                        rollCap = 5;
                                    } else if (Player.activeUnit.job == 2) {
                                        rollCap = 4;
                                    }
                                } else if (Player.activeUnit.rank == 0x02) {
                                    if (Player.activeUnit.job == 0) {
                                        rollCap = 7;
                                    } else if (Player.activeUnit.job == 1) {
                                        rollCap = 5;
                                    } else if (Player.activeUnit.job == 2) {
                                        rollCap = 4;
                                    }
                                }
                                Player.damageRoll = (byte) ((random.nextInt() & 0x7fffffff) % rollCap);
                            }
                            // A failed cast also lands here and just returns to the free cursor
                            // without spending the action.
                            Player.battleStep = 0;
                            onStateChanged();
                            return;
                        }
                        default:
                            break;
                    }
                    pendingKey = 0x00;
                    return;
                }
                if (Player.battleStep == 5) {
                    onStateChanged();
                    gameState = 53;
                    // The description scroll starts two lines below its box.
                    scrollOffset = -(lineHeight << 1);
                    // Job 0 lists skill names 0 to 2, job 1 names 3 to 5 and job 2 names 6 to 9;
                    // rank 0 shows the first, rank 1 the first two and rank 2 all of them.
                    if (Player.activeUnit.job == 0) {
                        if (Player.activeUnit.rank == 0) {
                            currentMenu = new String[1];
                            currentMenu[0] = Player.skillNames[0];
                            currentMenuDescs = new String[1];
                            currentMenuDescs[0] = Player.skillDescriptions[0];
                        } else if (Player.activeUnit.rank == 1) {
                            currentMenu = new String[2];
                            currentMenu[0] = Player.skillNames[0];
                            currentMenu[1] = Player.skillNames[1];
                            currentMenuDescs = new String[2];
                            currentMenuDescs[0] = Player.skillDescriptions[0];
                            currentMenuDescs[1] = Player.skillDescriptions[1];
                        } else {
                            currentMenu = new String[3];
                            currentMenu[0] = Player.skillNames[0];
                            currentMenu[1] = Player.skillNames[1];
                            currentMenu[2] = Player.skillNames[2];
                            currentMenuDescs = new String[3];
                            currentMenuDescs[0] = Player.skillDescriptions[0];
                            currentMenuDescs[1] = Player.skillDescriptions[1];
                            currentMenuDescs[2] = Player.skillDescriptions[2];
                        }
                    } else if (Player.activeUnit.job == 1) {
                        if (Player.activeUnit.rank == 0) {
                            currentMenu = new String[1];
                            currentMenu[0] = Player.skillNames[3];
                            currentMenuDescs = new String[1];
                            currentMenuDescs[0] = Player.skillDescriptions[3];
                        } else if (Player.activeUnit.rank == 1) {
                            currentMenu = new String[2];
                            currentMenu[0] = Player.skillNames[3];
                            currentMenu[1] = Player.skillNames[4];
                            currentMenuDescs = new String[2];
                            currentMenuDescs[0] = Player.skillDescriptions[3];
                            currentMenuDescs[1] = Player.skillDescriptions[4];
                        } else {
                            currentMenu = new String[3];
                            currentMenu[0] = Player.skillNames[3];
                            currentMenu[1] = Player.skillNames[4];
                            currentMenu[2] = Player.skillNames[5];
                            currentMenuDescs = new String[3];
                            currentMenuDescs[0] = Player.skillDescriptions[3];
                            currentMenuDescs[1] = Player.skillDescriptions[4];
                            currentMenuDescs[2] = Player.skillDescriptions[5];
                        }
                    } else if (Player.activeUnit.job == 2) {
                        if (Player.activeUnit.rank == 0) {
                            currentMenu = new String[1];
                            currentMenu[0] = Player.skillNames[6];
                            currentMenuDescs = new String[1];
                            currentMenuDescs[0] = Player.skillDescriptions[6];
                        } else if (Player.activeUnit.rank == 1) {
                            currentMenu = new String[2];
                            currentMenu[0] = Player.skillNames[6];
                            currentMenu[1] = Player.skillNames[7];
                            currentMenuDescs = new String[2];
                            currentMenuDescs[0] = Player.skillDescriptions[6];
                            currentMenuDescs[1] = Player.skillDescriptions[7];
                        } else {
                            currentMenu = new String[4];
                            currentMenu[0] = Player.skillNames[6];
                            currentMenu[1] = Player.skillNames[7];
                            currentMenu[2] = Player.skillNames[8];
                            currentMenu[3] = Player.skillNames[9];
                            currentMenuDescs = new String[4];
                            currentMenuDescs[0] = Player.skillDescriptions[6];
                            currentMenuDescs[1] = Player.skillDescriptions[7];
                            currentMenuDescs[2] = Player.skillDescriptions[8];
                            currentMenuDescs[3] = Player.skillDescriptions[9];
                        }
                    }
                    menuCursor = 0x00;
                    return;
                }
                if (Player.battleStep == 6) {
                    onStateChanged();
                    // Back from skill targeting reopens the skill menu and recentres the cursor on
                    // the unit.
                    if ((pendingKey == 2) || (pendingKey == Canvas.KEY_POUND)) {
                        gameState = 53;
                        scrollOffset = -(lineHeight << 1);
                        menuCursor = 0x00;
                        Player.setCurrentPosition(Player.activeUnit.gridX, Player.activeUnit.gridY);
                        return;
                    }
                }
            }
        }
        // Deaths become corpses every frame before promotion and round end are checked.
        removeDeadUnits();
        // Promotion: 10 counted actions reach rank 1 and 30 reach rank 2. Example: a unit at rank
        // 1 whose count goes from 29 to 30 becomes rank 2.
        if (countedUnitId != 0x00) {
            if (Player.actionCounts[countedUnitId - 1] >= 10 && Player.activeUnit.rank < 1) {
                Player.activeUnit.rank = 1;
                // Promotion refreshes stats and refills mp and hp from maxMp and
                // maxHp.
                Player.initStats(Player.activeUnit);
                Player.activeUnit.mp = Player.activeUnit.maxMp;
                Player.activeUnit.hp = Player.activeUnit.maxHp;
                Event event = new Event(Event.OP_PROMOTE, 0, 0);
                event.actor = Player.activeUnit;
                Event.events.addElement(event);
            } else if (Player.actionCounts[countedUnitId - 1] >= 30 && Player.activeUnit.rank < 2) {
                Player.activeUnit.rank = 2;
                Player.initStats(Player.activeUnit);
                Player.activeUnit.mp = Player.activeUnit.maxMp;
                Player.activeUnit.hp = Player.activeUnit.maxHp;
                Event event = new Event(Event.OP_PROMOTE, 0x00, 0x00);
                event.actor = Player.activeUnit;
                Event.events.addElement(event);
            }
            // The promotion check spends the frame; cursor input waits until the next one.
            countedUnitId = 0x00;
            return;
        }

        // Round end is checked only while no action is in progress, in battleStep 0.
        if (Player.battleStep == 0 && checkRoundEnd())
            return;
        // During the other sides' phases the AI acts and keys are ignored.
        if (turnPhase != 0) {
            runAiStep();
            return;
        }
        // The action taken last frame is settled, so the turn moves to the next unit at once with
        // delay 0.
        if (actionPending) {
            advanceToNextUnit(0);
            actionPending = false;
            return;
        }

        if (Player.battleStep == 0 && selectionDirty) {
            selectUnitAtCursor();
            selectionDirty = false;
        }

        // A key held past idleDeadline repeats cursor moves every frame; the menu and confirm
        // actions below use only fresh presses in pendingKey. Example: holding 6 moves once on the
        // press and then every frame from 800 ms on.
        int keyToUse = keyCode;
        int firstKey = pendingKey;
        if (keyToUse != 0 && System.currentTimeMillis() > idleDeadline)
            firstKey = keyToUse;
        switch (firstKey) {
            case Canvas.KEY_NUM2:
                // Cursor moves stay inside the map.
                if (inMap(Player.cursor.gridX, Player.cursor.gridY - 1)) {
                    // Cursor moves are queued as OP_FOCUS_MOVE events using the direction codes 0
                    // up, 1 right, 2 down and 3 left.
                    Event event = new Event(Event.OP_FOCUS_MOVE, 0, Player.cursor, (byte) 0, 1, 2);
                    Event.events.addElement(event);
                    selectionDirty = true;
                }
                break;
            case Canvas.KEY_NUM4:
                if (inMap(Player.cursor.gridX - 1, Player.cursor.gridY)) {
                    Event event = new Event(Event.OP_FOCUS_MOVE, 0, Player.cursor, (byte) 3, 1, 2);
                    Event.events.addElement(event);
                    selectionDirty = true;
                }
                break;
            case Canvas.KEY_NUM6:
                if (inMap(Player.cursor.gridX + 1, Player.cursor.gridY)) {
                    Event event = new Event(Event.OP_FOCUS_MOVE, 0, Player.cursor, (byte) 1, 1, 2);
                    Event.events.addElement(event);
                    selectionDirty = true;
                }
                break;
            case Canvas.KEY_NUM8:
                if (inMap(Player.cursor.gridX, Player.cursor.gridY + 1)) {
                    Event event = new Event(Event.OP_FOCUS_MOVE, 0, Player.cursor, (byte) 2, 1, 2);
                    Event.events.addElement(event);
                    selectionDirty = true;
                }
                break;
            default:
                break;
        }
        switch (pendingKey) {
            // 1 opens the in-game main menu, but only from the free cursor.
            case 1:
                if (Player.battleStep != 0)
                    return;
                menuOpen = true;
                showMenu();
                break;
            // # skips to the next unit of the player side, only from the free cursor.
            case Canvas.KEY_POUND:
                if (Player.battleStep != 0)
                    return;
                advanceToNextUnit(0);
                break;
            case Canvas.KEY_NUM5:
                // In move selection, 5 confirms the destination, and a negative reach value means
                // the cell is out of range. The cursor object becomes the walk target,
                // computeReach trims the grid to the path, and step 4 walks it.
                if (Player.battleStep == 2) {
                    if (Player.terrainGrid[Player.cursor.gridX][Player.cursor.gridY] < 0) {
                        rangeDirty = true;
                        addMessage("无法移动到该处");
                        return;
                    }
                    Player.battleStep = 4;
                    moveFromX = Player.activeUnit.gridX;
                    moveFromY = Player.activeUnit.gridY;
                    Player.activeUnit.parent = Player.cursor;
                    computeReach(Player.activeUnit, Player.activeUnit.parent.gridX, Player.activeUnit.parent.gridY);
                    return;
                }
                if (Player.activeUnit == null)
                    return;
                // Units whose category is not 0 are computer controlled; confirming on one passes
                // to the next player unit.
                if (Player.activeUnit.category != 0) {
                    addMessage("非玩家操作人物");
                    advanceToNextUnit(10);
                    return;
                }
                // movePoints below 1 means the unit has already acted this turn.
                if (Player.activeUnit.movePoints < 1) {
                    addMessage(Player.getRaceName(Player.activeUnit.id) + "行动完毕");
                    advanceToNextUnit(10);
                    Player.battleStep = 0;
                    return;
                }
                // Step 1 opens the battle menu on the next frame.
                if (Player.battleStep == 0) {
                    Player.battleStep = 1;
                    return;
                }
                // Confirming a skill target does the same bookkeeping as an attack but without a
                // damage roll; an invalid target shows a message and keeps the targeting open.
                if (Player.battleStep == 6) {
                    if (castSkill(Player.activeUnit, Player.cursor.gridX, Player.cursor.gridY, skillId)) {
                        Player.battleStep = 0;
                        onStateChanged();
                        actionPending = true;
                        Player.activeUnit.movePoints = 0x00;
                        updateFacing(Player.activeUnit);

                        countedUnitId = Player.activeUnit.id;
                        if (countedUnitId <= Player.actionCounts.length && Player.activeUnit.rank < 2) {
                            Player.actionCounts[countedUnitId - 1]++;
                        } else {
                            countedUnitId = 0x00;
                        }
                        break;
                    }
                    addMessage("无法对此目标施加该技能");
                }
                break;
            default:
                break;
        }
        pendingKey = 0x00;
    }

    /**
     * The round is lost when no kind 0 unit of category 0 with id 1 remains. It is won when no
     * category 1 unit has hp above 0. Loss is checked first, so it wins when both hold.
     */
    private boolean checkRoundEnd() {
        boolean noEnemy = true;
        boolean noKing = true;

        Enumeration unitsEnum = Player.players.elements();
        while (unitsEnum.hasMoreElements()) {
            Player unit = (Player) unitsEnum.nextElement();
            if (unit.kind != 0)
                continue;
            if (unit.category == 0 && unit.id == 1) {
                noKing = false;
            }
            if (unit.category == 1 && unit.hp > 0) {
                noEnemy = false;
            }
            // The scan stops as soon as both a unit with id 1 and a living category 1 unit have
            // been seen.
            if (noEnemy == false && noKing == false)
                break;
        }

        if (noKing) {
            // clearGameState empties units and events before the end screen or the next round
            // begins.
            clearGameState();
            setNextState((byte) 4);
            gameState = 11;
            return true;
        }
        if (noEnemy) {
            clearGameState();
            nextRound();
            return true;
        }

        return false;
    }

    /**
     * Replaces each kind 0 unit whose hp has dropped to 0 or below with a kind 3 corpse
     * sprite. Also records whether any unit stands under the cursor.
     */
    private static void removeDeadUnits() {
        // targetInRange is worked out afresh on each call.
        targetInRange = false;
        // A copy is walked, so removing a dead unit does not skip the unit after it.
        Player[] units = new Player[Player.players.size()];
        Player.players.copyInto(units);
        for (int u = 0; u < units.length; u++) {
            Player unit = units[u];
            if (unit.kind != 0)
                continue;
            if (unit.hp <= 0) {
                // The corpse is a kind 3 unit showing effect strip 2 on the dead unit's cell.
                Player corpse = new Player((byte) 3);
                corpse.spriteIndex = 2;
                corpse.gridX = unit.gridX;
                corpse.gridY = unit.gridY;
                corpse.pixelX = unit.gridX << 4;
                corpse.pixelY = unit.gridY << 4;
                Player.players.addElement(corpse);
                // The corpse is handed to an OP_MOVE_REMOVE event with delay 4.
                Event corpseEvent = new Event(Event.OP_MOVE_REMOVE, 4, corpse, (byte) 0, 0, 1);
                Event.events.addElement(corpseEvent);
                Player.players.removeElement(unit);
                // A kill adds one more count for the acting unit, so a killing action counts twice
                // towards promotion.
                if (countedUnitId != 0x00) {
                    Player.actionCounts[countedUnitId - 1]++;
                    for (int i = 0; i < Player.actionCounts.length; i++) {
                        System.out.print(" " + Player.actionCounts[i]);
                    }
                }
            }
            // targetInRange is set when any unit, dead or alive, stands on the cursor cell;
            // drawBattle then draws the raised select marker.
            if ((!targetInRange) && (unit.gridX == Player.cursor.gridX) && (unit.gridY == Player.cursor.gridY)) {
                targetInRange = true;
            }
        }
    }

    /**
     * True when (x, y) lies on the map; the width comes from the first row, so mapData must hold
     * at least one row.
     */
    private static boolean inMap(int x, int y) {
        if ((x < 0) || (y < 0))
            return false;
        if (x >= mapData[0].length)
            return false;
        if (y >= mapData.length)
            return false;
        return true;
    }

    // Builds the reach grid and keeps only the path from the unit to (px, py), or to the nearest reachable cell.
    private static void computeReach(Player unit, int px, int py) {
        // Move points are kept doubled, so movePoints 7 gives 3 steps here;
        // spendMovePoints takes 2 per step.
        int remaining = unit.movePoints >> 1;

        // terrainGrid is indexed [x][y], the transpose of mapData, and is allocated only when
        // null; every cell is reset to -1, meaning unreachable.
        if (Player.terrainGrid == null)
            Player.terrainGrid = new byte[mapData[0].length][mapData.length];
        for (int j = 0; j < mapData[0].length; j++)
            for (int i = 0; i < mapData.length; i++)
                Player.terrainGrid[j][i] = -1;

        // After the fill each reachable cell holds the steps still left on arrival, and the unit's
        // own cell holds remaining.
        fillReach(unit, unit.gridX, unit.gridY, remaining, unit.facing);

        byte myRemaining = Player.terrainGrid[px][py];

        // For the player side an unreachable destination leaves the full range grid in place;
        // handleInput refuses such cells before calling here.
        if (turnPhase == 0 && myRemaining == -1)
            return;

        // AI units retarget to the reachable cell closest to the destination by Manhattan
        // distance; on ties the first one found, scanning x then y, is kept.
        if (myRemaining == -1) {
            int tx = 0, ty = 0, dx, dy, minDist = 99;
            for (int x = 0; x < Player.terrainGrid.length; x++)
                for (int y = 0; y < Player.terrainGrid[0].length; y++) {
                    if (Player.terrainGrid[x][y] > -1) {
                        dx = Math.abs(x - px);
                        dy = Math.abs(y - py);
                        if (dx + dy < minDist) {
                            minDist = dx + dy;
                            tx = x;
                            ty = y;
                        }
                    }
                }
            px = tx;
            py = ty;
            myRemaining = Player.terrainGrid[tx][ty];
        }
        // The path has one cell per step spent. It is traced backwards from the destination, each
        // step moving to a neighbour holding one more point, tried left, right, up, down;
        // horizontal steps refuse to cross the wall codes 10 and 11. Example: remaining 3 and a
        // destination holding 1 give two path cells holding 2 and 3, the second being the unit's
        // own cell.
        int path[][] = new int[remaining - myRemaining][2];
        int cx = px;
        int cy = py;
        for (int iii = 0; iii <= (remaining - myRemaining); iii++) {
            int bbx = cx, bby = cy;
            cx = bbx - 1;
            cy = bby;
            if (inMap(cx, cy) && Player.terrainGrid[cx][cy] == myRemaining + iii + 1
                    && mapData[bby][bbx] != 10 && mapData[cy][cx] != 11) {
                path[iii][0] = cx;
                path[iii][1] = cy;
            } else {
                cx = bbx + 1;
                cy = bby;
                if (inMap(cx, cy) && Player.terrainGrid[cx][cy] == myRemaining + iii + 1
                        && mapData[bby][bbx] != 11 && mapData[cy][cx] != 10) {
                    path[iii][0] = cx;
                    path[iii][1] = cy;
                } else {
                    cx = bbx;
                    cy = bby - 1;
                    if (inMap(cx, cy) && Player.terrainGrid[cx][cy] == myRemaining + iii + 1) {
                        path[iii][0] = cx;
                        path[iii][1] = cy;
                    } else {
                        cx = bbx;
                        cy = bby + 1;
                        if (inMap(cx, cy) && Player.terrainGrid[cx][cy] == myRemaining + iii + 1) {
                            path[iii][0] = cx;
                            path[iii][1] = cy;
                        }
                    }
                }
            }
        }

        // The grid is cleared again and only the path and destination kept, so moveUnit can follow
        // falling values from the unit to the destination.
        for (int i = 0; i < mapData[0].length; i++)
            for (int j = 0; j < mapData.length; j++)
                Player.terrainGrid[i][j] = -1;
        for (int i = 0; i < path.length; i++)
            Player.terrainGrid[path[i][0]][path[i][1]] = (byte) (myRemaining + i + 1);
        // The destination keeps its own value, the lowest on the path, so the walk stops there.
        Player.terrainGrid[px][py] = myRemaining;
    }

    /**
     * One AI step per frame: end the turn when movePoints are spent, rest when there is no target, build
     * the path on the first step, then walk or act.
     */
    private void runAiStep() {
        Player unit = Player.activeUnit;
        // An OP_SELECT event on the unit is queued on every step, before any check.
        Event event = new Event(Event.OP_SELECT, 0, 0);
        event.target = Player.activeUnit;
        Event.events.addElement(event);
        // A unit whose movePoints are spent, for example after acting on its last step, ends its
        // turn.
        if (unit.movePoints < 1) {
            endUnitTurn(unit);
            return;
        }
        // A unit that findNextUnit left without a target rests.
        if (unit.parent == null) {
            restAndEndTurn(unit);
            return;
        }
        // Building the path takes its own frame; walking starts on the next.
        if (Player.terrainGrid == null) {
            computeReach(unit, unit.parent.gridX, unit.parent.gridY);
            return;
        }
        // moveUnit returns true when a step, turn or rest was queued; false means the unit acted
        // or the path is used up.
        if (moveUnit(unit)) {
            return;
        }
        if (updateFacing(unit)) {
            return;
        }
    }

    /**
     * Rebuilds an AI unit's path towards its parent; on the player side it does nothing, so the
     * player's grid is built only on demand. parent must be set, which findNextUnit does for every
     * AI unit it returns.
     */
    private static void recomputeReach(Player unit) {
        if (turnPhase == 0)
            return;
        Player.terrainGrid = null;
        computeReach(unit, unit.parent.gridX, unit.parent.gridY);
    }

    /**
     * Turns the unit to face its parent, preferring the vertical direction: 0 up, 1 right, 2 down,
     * 3 left. Example: unit at (3, 5) and parent at (6, 4) gives facing 0 because the rows differ.
     * Always returns false.
     */
    private boolean updateFacing(Player unit) {
        byte sx = unit.gridX, sy = unit.gridY;
        byte tx = unit.parent.gridX, ty = unit.parent.gridY;
        if (sy > ty)
            unit.facing = 0;
        else if (sy < ty)
            unit.facing = 2;
        else if (sx > tx)
            unit.facing = 3;
        else if (sx < tx)
            unit.facing = 1;
        return false;
    }

    /**
     * Resting raises mp by 4 but never past maxMp, then ends the turn. Example: mp 18
     * with maxMp 20 becomes 20.
     */
    private void restAndEndTurn(Player unit) {
        if (unit.mp < unit.maxMp) {
            if ((unit.mp + 4) > unit.maxMp) {
                unit.mp = unit.maxMp;
            } else {
                unit.mp += 4;
            }
            addMessage(Player.getRaceName(unit.id) + " 技+4");
        }
        endUnitTurn(unit);
    }

    /**
     * Queues the basic attack for the active unit: OP_ACT for jobs 0 and 2, OP_ATTACK_ALT for job
     * 1. A target whose hp has reached 0 drops the plan and the reach grid.
     */
    private boolean queueAttack(Player unit) {
        if (unit.movePoints < 1) return false;

        if (unit.parent.hp <= 0) {
            unit.parent = null;
            Player.terrainGrid = null;
            return false;
        }
        Event heroActionEvent = null;
        switch (Player.activeUnit.job) {
            case 0x00:
            case 0x02:
                heroActionEvent = new Event(Event.OP_ACT, 0, 0);
                heroActionEvent.actor = Player.activeUnit;
                break;
            case 0x01:
                heroActionEvent = new Event(Event.OP_ATTACK_ALT, 0, 0);
                heroActionEvent.actor = Player.activeUnit;
                break;
            default:
                break;
        }
        if (heroActionEvent != null) {
            Event.events.addElement(heroActionEvent);
            // Queuing the attack spends the rest of the turn.
            Player.activeUnit.movePoints = 0;
        }
        return true;
    }

    // Healers pick a weak nearby ally first; otherwise the nearest living opponent.
    private static Player findNearestTarget(Player unit) {
        Player bestTarget = null;
        int bestDist = 9999;
        // A job 2 unit with at least 5 mp first looks for a same-side unit below 20 hp
        // within 5 steps. The unit itself qualifies at distance 0.
        if (unit.job == 2 && unit.mp >= 5) {
            Enumeration units = Player.players.elements();
            while (units.hasMoreElements()) {
                Player tempUnit = (Player) units.nextElement();
                if (tempUnit.kind != 0) {
                    continue;
                }
                if (isSameSide(tempUnit, unit)) {
                    int tempdist = manhattan(unit.gridX, unit.gridY, tempUnit.gridX, tempUnit.gridY);
                    if (tempUnit.hp < 20 && tempdist <= 5 && tempdist < bestDist) {
                        bestDist = tempdist;
                        bestTarget = tempUnit;
                    }
                }
            }
        }
        if (bestTarget != null) {
            return bestTarget;
        }

        bestDist = 9999;
        Enumeration units = Player.players.elements();
        while (units.hasMoreElements()) {
            Player tempUnit = (Player) units.nextElement();
            if (tempUnit.kind != 0) {
                continue;
            }
            if (isOppositeSide(tempUnit, unit)) {
                int tempdist = manhattan(unit.gridX, unit.gridY, tempUnit.gridX, tempUnit.gridY);
                // Opponents count only while their hp is above 0 and they are within 10 steps.
                // On equal distance the earlier unit in the list wins.
                if (tempUnit.hp > 0 && tempdist <= 10 && tempdist < bestDist) {
                    bestDist = tempdist;
                    bestTarget = tempUnit;
                }
            }
        }
        return bestTarget;
    }

    /**
     * Queues the event for skill sid aimed at cell (cellx, celly) and returns true, or returns
     * false when no valid target is found. The event's type is the skill id itself, its actor the
     * active unit, and the actor's parent becomes the target found; area skills also carry the
     * block's top-left in tileX and tileY.
     */
    private static boolean castSkill(Player unit, int cellx, int celly, byte sid) {
        // Skill 107 covers the 3 by 3 block around the cell, and tileX and tileY carry its
        // top-left corner. The first target found in the block is used.
        if (sid == 107) {
            for (int dx = -1; dx < 2; dx++) {
                for (int dy = -1; dy < 2; dy++) {
                    Player target = findDamageTarget(unit, cellx + dx, celly + dy, sid);
                    if (target == null) {
                        continue;
                    }
                    Event event = new Event(sid, 0, 0);
                    event.actor = Player.activeUnit;
                    event.tileX = cellx - 1;
                    event.tileY = celly - 1;
                    event.actor.parent = target;
                    Event.events.addElement(event);
                    return true;
                }
            }
        } else if (sid == 109) {
            // Skill 109 covers a plus shape: the centre and its four orthogonal neighbours,
            // skipping the four corners of the block.
            for (int dx = -1; dx < 2; dx++) {
                for (int dy = -1; dy < 2; dy++) {
                    if ((dx != -1 || dy != -1) && (dx != -1 || dy != 1) && (dx != 1 || dy != 1) && (dx != 1 || dy != -1)) {
                        Player target = findDamageTarget(unit, cellx + dx, celly + dy, sid);
                        if (target != null) {
                            Event event = new Event(sid, 0, 0);
                            event.actor = Player.activeUnit;
                            event.tileX = cellx - 1;
                            event.tileY = celly - 1;
                            event.actor.parent = target;
                            Event.events.addElement(event);
                            return true;
                        }
                    }
                }
            }
        } else {
            // Every other skill except the line skill 105 needs a valid target on the aimed cell
            // itself.
            if (sid != 105) {
                Player target = findDamageTarget(unit, cellx, celly, sid);
                if (target == null) {
                    return false;
                }
                Event event = new Event(sid, 0, 0);
                event.actor = Player.activeUnit;
                event.actor.parent = target;
                Event.events.addElement(event);
                return true;
            }
            // Line skill: only straight lines up to three cells away.
            int mdist = unit.gridX - cellx;
            int ymdist = unit.gridY - celly;
            // Diagonal aims and the unit's own cell are refused.
            if (mdist != 0 && ymdist != 0) {
                return false;
            }
            if (mdist == 0 && ymdist == 0) {
                return false;
            }
            if (mdist < 0) {
                mdist = -mdist;
            }
            if (ymdist < 0) {
                ymdist = -ymdist;
            }
            // The aimed cell is pulled in to the cell next to the unit on the same row or column.
            // Example: a unit at (5, 5) aiming at (3, 5) gives cellx 4 and facing 3, and the scan
            // below checks (4, 5), (3, 5) and (2, 5).
            if (unit.gridX > cellx && unit.gridX - 3 <= cellx && unit.gridY == celly) {
                cellx = unit.gridX - 1;
            } else if (unit.gridX < cellx && unit.gridX + 3 >= cellx && unit.gridY == celly) {
                cellx = unit.gridX + 1;
            } else if (unit.gridY > celly && unit.gridY - 3 <= celly && unit.gridX == cellx) {
                celly = unit.gridY - 1;
            } else {
                if (unit.gridY >= celly || unit.gridY + 3 < celly || unit.gridX != cellx) {
                    return false;
                }
                celly = unit.gridY + 1;
            }
            // The cursor moves to the first cell of the line.
            Player.setCurrentPosition((byte) cellx, (byte) celly);
            int direction;
            if (cellx < unit.gridX) {
                direction = 3;
            } else if (cellx > unit.gridX) {
                direction = 1;
            } else if (celly < unit.gridY) {
                direction = 0;
            } else {
                direction = 2;
            }
            unit.facing = (byte) direction;
            int offsetX = 0;
            int offsetY = 0;
            // The scan checks three cells outward from the adjacent cell; the offset advances
            // before the null check, so a cell without a target still moves the scan on.
            for (int step = 0; step < 3; step++) {
                Player target = findDamageTarget(unit, cellx + offsetX, celly + offsetY, sid);
                switch (direction) {
                    case 0:
                        offsetX = 0;
                        offsetY--;
                        break;
                    case 1:
                        offsetX++;
                        offsetY = 0;
                        break;
                    case 2:
                        offsetX = 0;
                        offsetY++;
                        break;
                    case 3:
                        offsetX--;
                        offsetY = 0;
                        break;
                    default:
                        break;
                }
                // The first target along the line is the one hit.
                if (target == null) {
                    continue;
                }
                Event event = new Event(sid, 0, 0);
                event.actor = Player.activeUnit;
                event.actor.parent = target;
                Event.events.addElement(event);
                return true;
            }
        }
        return false;
    }

    /**
     * Sides: category 1 is one side, categories 0 and 2 the other, and categories 3 and above
     * belong to neither. Example: 0 against 2 is not opposite, 2 against 1 is.
     */
    private static boolean isOppositeSide(Player tempUnit, Player unit) {
        if (tempUnit.category < 3 && unit.category < 3) {
            if (tempUnit.category != 1 && unit.category == 1) {
                return true;
            }
            if (tempUnit.category == 1 && unit.category != 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Uses the same sides as isOppositeSide; a unit below category 3 is on its own side, and
     * categories 3 and above match nothing.
     */
    private static boolean isSameSide(Player tempUnit, Player unit) {
        if (tempUnit.category < 3 && unit.category < 3) {
            if (tempUnit.category == 1 && unit.category == 1) {
                return true;
            }
            if (tempUnit.category != 1 && unit.category != 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void debugPrint(int i) {
        System.out.println("" + i);
    }

    // Returns the unit at the cell if skill sid of unit can reach and affect it.
    private static Player findDamageTarget(Player unit, int cellx, int celly, byte sid) {
        Player tempUnit = Player.findByPosition(cellx, celly);
        if (tempUnit == null)
            return null;

        // mdist and ymdist are the absolute column and row distances; the ranges below use their
        // sum (a diamond) or their maximum (a square).
        int mdist = unit.gridX - tempUnit.gridX;
        int ymdist = unit.gridY - tempUnit.gridY;
        if (mdist < 0)
            mdist = -mdist;
        if (ymdist < 0)
            ymdist = -ymdist;

        switch (sid) {
            // Basic attack 10: any unit not on the attacker's side, never itself. Rank 0 reaches
            // the four orthogonal neighbours, a ranked job 0 unit all eight neighbours, other
            // ranked units the four.
            case 10:
                if (isSameSide(unit, tempUnit))
                    return null;
                if (unit.gridX == tempUnit.gridX && unit.gridY == tempUnit.gridY)
                    return null;
                if (unit.rank == 0) {
                    if (mdist + ymdist > 1)
                        return null;
                } else if (unit.job == 0) {
                    if (mdist > 1 || ymdist > 1)
                        return null;
                } else if (mdist + ymdist > 1) {
                    return null;
                }
                return tempUnit;
            // Basic attack 12: Manhattan distance 2 below rank 2, the full 5 by 5 square at rank
            // 2.
            case 12:
                if (isSameSide(unit, tempUnit))
                    return null;
                if (unit.gridX == tempUnit.gridX && unit.gridY == tempUnit.gridY)
                    return null;
                if (unit.rank < 2) {
                    if (mdist + ymdist > 2)
                        return null;
                } else if (mdist > 2 || ymdist > 2) {
                    return null;
                }
                return tempUnit;
            // Skill 100, like 103 and 106, affects any unit not on the opposite side, the caster
            // included, within the 3 by 3 block around the caster.
            case 100:
                if (isOppositeSide(unit, tempUnit))
                    return null;
                if (mdist <= 1 && ymdist <= 1)
                    return tempUnit;
                return null;
            // Skill 101: a non-allied unit orthogonally adjacent.
            case 101:
                if (isSameSide(unit, tempUnit))
                    return null;
                if (unit.gridX == tempUnit.gridX && unit.gridY == tempUnit.gridY)
                    return null;
                if (mdist + ymdist > 1)
                    return null;
                return tempUnit;
            // Skill 102, like 104 and 107, reaches a non-allied unit anywhere in the 5 by 5
            // square.
            case 102:
                if (isSameSide(unit, tempUnit))
                    return null;
                if (unit.gridX == tempUnit.gridX && unit.gridY == tempUnit.gridY)
                    return null;
                if (mdist <= 2 && ymdist <= 2)
                    return tempUnit;
                return null;
            case 103:
                if (isOppositeSide(unit, tempUnit))
                    return null;
                if (mdist <= 1 && ymdist <= 1)
                    return tempUnit;
                return null;
            case 104:
                if (isSameSide(unit, tempUnit))
                    return null;
                if (unit.gridX == tempUnit.gridX && unit.gridY == tempUnit.gridY)
                    return null;
                if (mdist <= 2 && ymdist <= 2)
                    return tempUnit;
                return null;
            // Skill 105: a non-allied unit on the same row or column, up to 3 cells away.
            case 105:
                if (isSameSide(unit, tempUnit))
                    return null;
                if (unit.gridX == tempUnit.gridX && unit.gridY == tempUnit.gridY)
                    return null;
                if (mdist != 0 && ymdist != 0)
                    return null;
                if (mdist <= 3 && ymdist <= 3)
                    return tempUnit;
                return null;
            case 106:
                if (isOppositeSide(unit, tempUnit))
                    return null;
                if (mdist <= 1 && ymdist <= 1)
                    return tempUnit;
                return null;
            case 107:
                if (isSameSide(unit, tempUnit))
                    return null;
                if (unit.gridX == tempUnit.gridX && unit.gridY == tempUnit.gridY)
                    return null;
                if (mdist <= 2 && ymdist <= 2)
                    return tempUnit;
                return null;
            // Skill 108 reaches any unit not on the opposite side within the 5 by 5 square.
            case 108:
                if (isOppositeSide(unit, tempUnit))
                    return null;
                if (mdist <= 2 && ymdist <= 2)
                    return tempUnit;
                return null;
            // Skill 109 reaches a unit not on the opposite side within Manhattan distance 2.
            case 109:
                if (isOppositeSide(unit, tempUnit))
                    return null;
                if (mdist + ymdist > 2)
                    return null;
                return tempUnit;
            // Any other id never finds a target.
            default:
                return null;
        }
    }

    // 0: a skill was cast, 1: the unit can still move closer, 2: nothing to do.
    private static int decideAction(Player unit) {
        boolean skillresult = false;

        // While a neighbouring cell holds a lower reach value, the path goes on, so 1 is returned
        // before any skill is tried.
        if (((inMap(unit.gridX - 1, unit.gridY) == true)
                && (Player.terrainGrid[unit.gridX - 1][unit.gridY] != -1)
                && (Player.terrainGrid[unit.gridX - 1][unit.gridY] < Player.terrainGrid[unit.gridX][unit.gridY]))
                || ((inMap(unit.gridX + 1, unit.gridY) == true)
                && (Player.terrainGrid[unit.gridX + 1][unit.gridY] != -1)
                && (Player.terrainGrid[unit.gridX + 1][unit.gridY] < Player.terrainGrid[unit.gridX][unit.gridY]))
                || ((inMap(unit.gridX, unit.gridY - 1) == true)
                && (Player.terrainGrid[unit.gridX][unit.gridY - 1] != -1)
                && (Player.terrainGrid[unit.gridX][unit.gridY - 1] < Player.terrainGrid[unit.gridX][unit.gridY]))
                || ((inMap(unit.gridX, unit.gridY + 1) == true)
                && (Player.terrainGrid[unit.gridX][unit.gridY + 1] != -1)
                && (Player.terrainGrid[unit.gridX][unit.gridY + 1] < Player.terrainGrid[unit.gridX][unit.gridY]))) {
            return 1;
        }
        // Skills are tried strongest first, each only at its rank and mp threshold. The first
        // cast that finds a target wins.
        switch (unit.job) {
            // Job 0: 101 at rank 1 or more with 15 mp, then basic 10, then 102 at rank 2 with 5
            // mp, and at rank 0 with 10 mp and no courage running, skill 100 on itself.
            case 0:
                if ((unit.rank >= 1) && (unit.mp >= 15)) {
                    skillId = 101;
                    skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                    if (skillresult) {
                        break;
                    }
                }
                skillId = 10;
                skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                if (skillresult) {
                    break;
                }
                if ((unit.rank == 2) && (unit.mp >= 5)) {
                    skillId = 102;
                    skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                    if (skillresult) {
                        break;
                    }
                }
                if ((unit.rank == 0) && (unit.mp >= 10) && (unit.courageTurns <= 0)) {
                    skillId = 100;
                    skillresult = castSkill(unit, unit.gridX, unit.gridY, skillId);
                    if (skillresult) {
                        System.out.println("Courage");
                    }
                }
                break;

            // Job 1: line skill 105 at rank 2 with 10 mp when the line holds two targets, then 104
            // at rank 1 or more with 5 mp, then basic 12, and at rank 0 with 5 mp and no move
            // buff, skill 103 on itself.
            case 1:
                if ((unit.rank == 2) && (unit.mp >= 10) && hasSkillLine(unit)) {
                    skillId = 105;
                    skillresult = castSkill(unit, targetCellX, targetCellY, skillId);
                    if (skillresult) {
                        break;
                    }
                }
                if ((unit.rank >= 1) && (unit.mp >= 5)) {
                    skillId = 104;
                    skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                    if (skillresult) {
                        break;
                    }
                }
                skillId = 12;
                skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                if (skillresult || unit.rank != 0 || unit.mp < 5 || unit.moveBuffTurns > 0) {
                    break;
                }
                skillId = 103;
                skillresult = castSkill(unit, unit.gridX, unit.gridY, skillId);
                if (skillresult) {
                    System.out.println("Accerate");
                }
                break;

            // Job 2 whose parent is on its own side: 109 at rank 2 with 20 mp when two weak allies
            // fit, then 106 with 5 mp, and otherwise a basic attack on the first enemy in reach.
            case 2:
                if (isSameSide(unit, unit.parent)) {
                    if ((unit.rank == 2) && (unit.mp >= 20) && canCastAoe(unit)) {
                        skillId = 109;
                        skillresult = castSkill(unit, targetCellX, targetCellY, skillId);
                        if (skillresult)
                            break;
                    }
                    if (unit.mp >= 5) {
                        skillId = 106;
                        skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                        if (skillresult)
                            break;
                    }
                    // findTargetUnit works on Player.activeUnit, which is this unit during AI
                    // turns, and sets skillId to 10 for job 2.
                    targetIndex = 1;
                    Player enemyInReach = findTargetUnit();
                    if (enemyInReach != null)
                        unit.parent = enemyInReach;

                    skillId = 10;
                    skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                    break;
                }
                // Job 2 facing an opponent: area skill 107 at rank 1 or more with 5 mp when two
                // targets fit the block, else basic 10.
                if ((unit.rank >= 1) && (unit.mp >= 5) && hasDamageArea(unit)) {
                    skillId = 107;
                    skillresult = castSkill(unit, targetCellX, targetCellY, skillId);
                    if (skillresult) {
                        break;
                    }
                }
                skillId = 10;
                skillresult = castSkill(unit, unit.parent.gridX, unit.parent.gridY, skillId);
                break;
            default:
                break;
        }

        // A successful cast spends the turn; 2 tells moveUnit to rest instead.
        if (skillresult) {
            unit.movePoints = 0;
            return 0;
        }

        return 2;
    }

    /**
     * Picks the centre around the unit where skill 109 reaches the most own-side units below 30
     * hp, and stores it in targetCellX and targetCellY. At least 2 are needed.
     */
    private static boolean canCastAoe(Player unit) {
        int maxTarget = 0;
        for (int targetX = -1; targetX < 2; targetX++)
            for (int targetY = -1; targetY < 2; targetY++) {
                int count = countAoeTargets(unit, unit.gridX + targetX, unit.gridY + targetY);
                // Ties keep the first centre found, scanning x then y from the top-left.
                if (count > maxTarget) {
                    maxTarget = count;
                    targetCellX = unit.gridX + targetX;
                    targetCellY = unit.gridY + targetY;
                }
            }
        if (maxTarget >= 2)
            return true;
        return false;
    }

    /**
     * Counts units skill 109 would reach in the plus shape around (cx, cy) that have less than 30
     * hp. Example: two allies at 25 hp and one at 40 hp on the plus give 2.
     */
    private static int countAoeTargets(Player unit, int cx, int cy) {
        int maxTarget = 0;
        for (int x = -1; x < 2; x++)
            for (int y = -1; y < 2; y++) {
                if ((x == -1) && (y == -1)) continue;
                if ((x == -1) && (y == 1)) continue;
                if ((x == 1) && (y == 1)) continue;
                if ((x == 1) && (y == -1)) continue;
                Player target = findDamageTarget(unit, cx + x, cy + y, (byte) 109);
                if (target == null) continue;
                if (target.hp >= 30)
                    continue;
                maxTarget++;
            }
        return maxTarget;
    }

    /**
     * Tries each of the nine centres around the unit and keeps, in targetCellX and targetCellY,
     * the one where skill 107 reaches the most targets; true when that best centre reaches at
     * least two. Ties keep the first centre found.
     */
    private static boolean hasDamageArea(Player unit) {
        int maxPlayer = 0;
        for (int tempInt = -1; tempInt < 2; tempInt++) {
            for (int tempInt2 = -1; tempInt2 < 2; tempInt2++) {
                int tempInt3 = countAreaTargets(unit, unit.gridX + tempInt, unit.gridY + tempInt2);
                if (tempInt3 > maxPlayer) {
                    maxPlayer = tempInt3;
                    targetCellX = unit.gridX + tempInt;
                    targetCellY = unit.gridY + tempInt2;
                }
            }
        }

        if (maxPlayer >= 2) {
            return true;
        }

        return false;
    }

    /**
     * Counts units skill 107 would reach in the 3 by 3 block around (cellx, celly).
     */
    private static int countAreaTargets(Player unit, int cellx, int celly) {
        int maxNumber = 0;
        for (int tempInt = -1; tempInt < 2; tempInt++) {
            for (int tempInt2 = -1; tempInt2 < 2; tempInt2++) {
                if (findDamageTarget(unit, cellx + tempInt, celly + tempInt2, (byte) 107) != null) {
                    maxNumber++;
                }
            }
        }
        return maxNumber;
    }

    /**
     * True when the parent shares a row or column with the unit and the line in its direction
     * holds at least two targets; countLineHits also leaves the line's first cell in targetCellX
     * and targetCellY as the aim for skill 105.
     */
    private static boolean hasSkillLine(Player unit) {
        int tempInt = 0;
        if ((unit.gridX != unit.parent.gridX) && (unit.gridY != unit.parent.gridY)) {
            return false;
        }
        if (unit.parent.gridX < unit.gridX) {
            tempInt = 3;
        } else if (unit.parent.gridX > unit.gridX) {
            tempInt = 1;
        } else if (unit.parent.gridY < unit.gridY) {
            tempInt = 0;
        } else if (unit.parent.gridY > unit.gridY) {
            tempInt = 2;
        }

        if (countLineHits(unit, tempInt) >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Counts targets on the cells 0, 1 and 2 steps away in direction tempInt (0 up, 1 right, 2
     * down, 3 left), checked with the rule of skill 107. The step 0 cell is the unit's own, which
     * that rule never counts, so reaching 2 needs targets on both cells ahead.
     */
    private static int countLineHits(Player unit, int tempInt) {
        int valueX = 0, valueY = 0;
        int maxNumber = 0;
        if (tempInt == 0) {
            valueY = -1;
        } else if (tempInt == 1) {
            valueX = 1;
        } else if (tempInt == 2) {
            valueY = 1;
        } else if (tempInt == 3) {
            valueX = -1;
        }
        for (int i = 0; i < 3; i++) {
            if (findDamageTarget(unit, unit.gridX + valueX * i, unit.gridY + valueY * i, (byte) 107) != null) {
                maxNumber++;
            }
        }
        // The cell next to the unit is the aim point castSkill expects for skill 105.
        targetCellX = unit.gridX + valueX;
        targetCellY = unit.gridY + valueY;

        return maxNumber;
    }

    /**
     * Advances the active unit one cell along the reach path, to the neighbour whose value is one
     * below its own cell. AI units (category other than 0) first let decideAction act or rest.
     * Returns true when a step, turn or rest happened, false when the unit acted or the path is
     * used up.
     */
    private boolean moveUnit(Player unit) {
        int direction = 99;
        byte ux = unit.gridX;
        byte uy = unit.gridY;
        if (unit.category != 0) {
            switch (decideAction(unit)) {
                case 0:
                    return false;
                case 1:
                    // Walking needs 2 movePoints per step; with less the unit rests instead.
                    if (unit.movePoints < 2) {
                        restAndEndTurn(unit);
                        return true;
                    }
                    break;
                case 2:
                    restAndEndTurn(unit);
                    return true;
                default:
                    break;
            }
        }

        // Later matches override earlier ones, so down wins over up, up over right and right over
        // left when several neighbours qualify.
        if ((inMap(ux - 1, uy) == true) && (Player.terrainGrid[ux - 1][uy] >= 0)
                && ((Player.terrainGrid[ux - 1][uy] + 1) == Player.terrainGrid[ux][uy])) {
            direction = 3;
        }
        if ((inMap(ux + 1, uy) == true) && (Player.terrainGrid[ux + 1][uy] >= 0)
                && ((Player.terrainGrid[ux + 1][uy] + 1) == Player.terrainGrid[ux][uy])) {
            direction = 1;
        }
        if (inMap(ux, uy - 1) == true && (Player.terrainGrid[ux][uy - 1] >= 0)
                && ((Player.terrainGrid[ux][uy - 1] + 1) == Player.terrainGrid[ux][uy])) {
            direction = 0;
        }
        if (inMap(ux, uy + 1) == true && (Player.terrainGrid[ux][uy + 1] >= 0)
                && ((Player.terrainGrid[ux][uy + 1] + 1) == Player.terrainGrid[ux][uy])) {
            direction = 2;
        }
        switch (direction) {
            case 0:
                stepTowards((byte) 0);
                break;
            case 1:
                stepTowards((byte) 1);
                break;
            case 2:
                stepTowards((byte) 2);
                break;
            case 3:
                stepTowards((byte) 3);
                break;
            // No lower neighbour means the path is used up; the grid is dropped so it is rebuilt
            // when needed.
            case 99:
                Player.terrainGrid = null;
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Clears movePoints, target and path so the next unit starts fresh.
     */
    private void endUnitTurn(Player unit) {
        unit.movePoints = 0;
        unit.parent = null;
        Player.terrainGrid = null;
        advanceToNextUnit(10);
    }

    private static int manhattan(int ux, int uy, int compX, int compY) {
        return (Math.abs(ux - compX) + Math.abs(uy - compY));
    }

    /**
     * Makes the first kind 0 unit on the cursor cell the active unit, or clears activeUnit when
     * the cell holds none.
     */
    private void selectUnitAtCursor() {
        Vector list = Player.players;
        if (list == null)
            return;

        int size = list.size();
        for (int index = 0; index < size; index++) {
            Player unit = (Player) list.elementAt(index);
            if (unit.kind == 0 && (Player.cursor.gridX == unit.gridX) && (Player.cursor.gridY == unit.gridY)) {
                Player.activeUnit = unit;
                return;
            }
        }
        Player.activeUnit = null;
    }

    /**
     * Faces the active unit towards its parent by quadrant. When the parent is diagonal and the
     * unit already faces along the other axis towards it, the facing is kept; a parent in the same
     * row or column always sets the facing. Example: a parent up and to the right while facing 0
     * keeps facing 0.
     */
    private void updateDirection() {
        Player unit = Player.activeUnit;
        if ((unit.gridY >= unit.parent.gridY) && (unit.gridX < unit.parent.gridX)) {
            if ((unit.facing == 0) && (unit.gridY != unit.parent.gridY)) {
                return;
            }
            unit.facing = 1;
        } else if ((unit.gridY > unit.parent.gridY) && (unit.gridX >= unit.parent.gridX)) {
            if ((unit.facing == 3) && (unit.gridX != unit.parent.gridX)) {
                return;
            }
            unit.facing = 0;
        } else if ((unit.gridY <= unit.parent.gridY) && (unit.gridX > unit.parent.gridX)) {
            if ((unit.facing == 2) && (unit.gridY != unit.parent.gridY)) {
                return;
            }
            unit.facing = 3;
        } else if ((unit.gridY < unit.parent.gridY) && (unit.gridX <= unit.parent.gridX)) {
            if ((unit.facing == 1) && (unit.gridX != unit.parent.gridX)) {
                return;
            }
            unit.facing = 2;
        }
    }

    /**
     * Shows a line of text through the event queue: an OP_BLOCK event whose actor is a throwaway
     * kind 1 Player with id 0x63 and the text as its name, shaped like the text entries loaded
     * with each round.
     */
    private static void addMessage(String str) {
        Event infoEvent = new Event(Event.OP_BLOCK, 0, 20);
        infoEvent.target = null;
        infoEvent.actor = new Player((byte) 1);
        infoEvent.actor.id = 0x63;
        infoEvent.actor.name = str;
        Event.events.addElement(infoEvent);
    }

    /**
     * Key handling for the battle menu. Entries 0 and 2 are skipped while hasAttackTarget or
     * hasMoveTarget is false, both while moving and by the fix-ups at the end. Example: cursor 1
     * with no move target and key 8 goes to 2, then on to 3.
     */
    private void handleBattleMenu() {
        switch (pendingKey) {
            case 2:
            case Canvas.KEY_POUND:
                // Back closes the menu; from step 1 it also returns to the free cursor.
                if (Player.battleStep == 1) {
                    Player.battleStep = 0;
                }
                // The cursor goes back to the active unit's cell.
                Player.setCurrentPosition(Player.activeUnit.gridX, Player.activeUnit.gridY);
                moveCursorTo_cancel();
                break;

            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = (byte) (battleMenuItems.length - 1);
                // Moving up past a disabled move entry lands on 1, and past a disabled attack
                // entry wraps to the last entry.
                if ((menuCursor == 2) && (!hasMoveTarget))
                    menuCursor--;
                if ((menuCursor == 0) && (!hasAttackTarget))
                    menuCursor = (byte) (battleMenuItems.length - 1);
                break;

            case Canvas.KEY_NUM5:
                if ((!hasAttackTarget) && (menuCursor == 0))
                    return;
                if ((!hasMoveTarget) && (menuCursor == 2))
                    return;
                chooseBattleMenuItem();
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                menuCursor++;
                if (menuCursor == battleMenuItems.length)
                    menuCursor = 0;
                break;
            default:
                break;
        }
        // After any key the cursor moves down off a disabled entry.
        if ((menuCursor == 0) && (!hasAttackTarget))
            menuCursor++;
        if ((menuCursor == 2) && (!hasMoveTarget))
            menuCursor++;
        pendingKey = 0;
    }

    /**
     * Key handling for the post-move menu; the attack entry is skipped when no target is in reach.
     */
    private void handleUnitActionMenu() {
        switch (pendingKey) {
            // Back undoes the walk: the unit returns to where it started and gets its full movePoints
            // back.
            case 2:
            case Canvas.KEY_POUND:
                Player.activeUnit.gridX = moveFromX;
                Player.activeUnit.gridY = moveFromY;

                Player.activeUnit.pixelX = (Player.activeUnit.gridX << 4);
                Player.activeUnit.pixelY = (Player.activeUnit.gridY << 4);

                Player.activeUnit.movePoints = Player.activeUnit.maxMovePoints;
                Player.setCurrent(Player.activeUnit);

                Player.battleStep = 1;
                moveCursorTo_cancel();
                Player.battleStep = 0;
                break;

            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = (byte) (unitMenuItems.length - 1);
                if ((menuCursor == 0) && (!hasAttackTarget))
                    menuCursor = (byte) (unitMenuItems.length - 1);
                break;

            case Canvas.KEY_NUM5:
                if ((!hasAttackTarget) && (menuCursor == 0))
                    break;
                handleMenuChoice();
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                menuCursor++;
                if (menuCursor == unitMenuItems.length)
                    menuCursor = 0;
                break;
            default:
                break;
        }
        if ((menuCursor == 0) && (!hasAttackTarget))
            menuCursor++;
        pendingKey = 0;
    }

    /**
     * Key handling for the skill menu. Up and down skip entries the unit lacks mp for, trying each
     * entry at most once, and the final pass moves the cursor off an unusable entry after any key.
     */
    private void handleSkillMenu() {
        switch (pendingKey) {
            case 2:
            case Canvas.KEY_POUND:
                menuCursor = 0;
                // Back goes to the post-move menu when the unit has already walked (movePoints 1
                // or less), otherwise through battleStep 1 to the battle menu.
                if (Player.activeUnit.movePoints <= 1) {
                    gameState = 52;
                    onStateChanged();
                    break;
                }
                Player.battleStep = 1;
                moveCursorTo_cancel();
                break;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = (byte) (currentMenu.length - 1);
                if (!canUseMenuItem(menuCursor)) {
                    for (int k1 = 0; k1 < currentMenu.length; k1++) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = (byte) (currentMenu.length - 1);
                        }
                        if (canUseMenuItem(menuCursor)) {
                            return;
                        }
                    }
                }
                scrollOffset = -(lineHeight << 1);
                break;

            case Canvas.KEY_NUM5:
                chooseSkill();
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                menuCursor++;
                if (menuCursor == currentMenu.length)
                    menuCursor = 0;
                if (!canUseMenuItem(menuCursor)) {
                    for (int k1 = 0; k1 < currentMenu.length; k1++) {
                        menuCursor++;
                        if (menuCursor == currentMenu.length) {
                            menuCursor = 0;
                        }
                        if (canUseMenuItem(menuCursor)) {
                            return;
                        }
                    }
                }
                scrollOffset = -(lineHeight << 1);
                break;
            default:
                break;
        }

        pendingKey = 0x00;

        if (!canUseMenuItem(menuCursor)) {
            for (int k1 = 0; k1 < currentMenu.length; k1++) {
                menuCursor++;
                if (menuCursor == currentMenu.length) {
                    menuCursor = 0;
                }
                if (canUseMenuItem(menuCursor)) {
                    return;
                }
            }
        }
    }

    /**
     * Key handling for the main menu and the goal view. Up and down skip disabled entries: entries
     * 0 to 2 outside a game by jumping 3, and entry 4 without a save. Example at the title: cursor
     * 3 and key 2 go to 2, jump to -1 and wrap to 7; key 8 from 7 wraps to 0 and jumps to 3.
     */
    private void handleMainMenu() {
        switch (pendingKey) {
            case 1:
            case Canvas.KEY_NUM5:
                // While the goal text shows, 1 or 5 closes it and returns to the game.
                if (Player.showingGoal) {
                    Player.showingGoal = false;
                    menuLocked = false;
                    gameState = lastState;
                    pendingKey = 0;
                    keyCode = 0;
                    menuCursor = 0;
                    break;
                }
                chooseMainMenuItem();
                break;
            case 2:
            case Canvas.KEY_POUND:
                // Back only closes the menu when it was opened from a game; at the title it just
                // hides the goal view.
                if (menuOpen) {
                    menuLocked = false;
                    gameState = lastState;
                }
                Player.showingGoal = false;
                break;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                menuCursor--;
                if (!isMenuItemEnabled(menuCursor)) {
                    menuCursor -= 3;
                }
                if (menuCursor < 0) {
                    menuCursor = (byte) (mainMenuItems.length - 1);
                }
                if (menuCursor == 4 && !hasSave) {
                    menuCursor--;
                }
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                menuCursor++;
                if (menuCursor == mainMenuItems.length) {
                    menuCursor = 0;
                }
                if (!isMenuItemEnabled(menuCursor)) {
                    menuCursor += 3;
                }
                if (menuCursor == 4 && !hasSave) {
                    menuCursor++;
                }
                break;
            default:
                break;
        }
        pendingKey = 0;
        keyCode = 0;
    }

    // The first three main menu entries are only available while a game is running.
    private boolean isMenuItemEnabled(byte index) {
        if (index != 0 && index != 1 && index != 2) {
            return true;
        }
        if (index != 0 && index != 1 && index != 2 || !menuOpen) {
            return false;
        }
        return true;
    }

    /**
     * Acts on the highlighted main menu entry, with the index roles listed at mainMenuItems.
     */
    private void chooseMainMenuItem() {
        switch (menuCursor) {
            case 0:
                // Entry 0 opens the goal view; handleMainMenu closes it.
                if (!Player.showingGoal) {
                    Player.showingGoal = true;
                    menuCursor = 0;
                    menuLocked = false;
                    onStateChanged();
                }
                break;
            case 1:
                menuLocked = false;
                gameState = lastState;
                break;
            case 2:
                if (menuLocked) {
                    break;
                }
                // gameState 8 runs advanceGameStep from step 0 over the next frames.
                gameState = 8;
                processStep = 0;
                break;
            case 3:
                // The title image is dropped before a game starts; drawMenuList reloads it when
                // the title shows again.
                titleImage = null;
                System.gc();
                startNewGame();
                break;
            case 4:
                titleImage = null;
                System.gc();
                loadSavedGame();
                break;
            case 5:
                showHelp();
                break;
            case 6:
                showAbout();
                break;
            case 7:
                requestExit();
                break;
            default:
                break;
        }
        keyCode = 0;
        pendingKey = 0;
    }

    /**
     * Resets to round 1 with unit 1 active, zeroed action counters and goal text id 51, then
     * starts the intro count in gameState 3, which leads to round loading. outcome stays 4 until
     * the round's events set one.
     */
    private void startNewGame() {
        savedUnitId = 1;
        round = 1;
        setNextState((byte) 1);
        clearGameState();
        turnPhase = 0;
        processStep = 0;
        gameState = 3;
        Player.battleStep = 0;
        // Action counters restart at 0 for every unit id.
        for (int i = 0; i < Player.actionCounts.length; i++) {
            Player.actionCounts[i] = 0;
        }
        Player.goalTextId = 51;
    }

    /**
     * Empties the shared event, unit and finished lists and closes any message, choice list or
     * story text.
     */
    private void clearGameState() {
        Event.events.removeAllElements();
        Player.players.removeAllElements();
        Event.finished.removeAllElements();
        Player.messagePlayer = null;
        Player.choices = null;
        infoLines = null;
        System.gc();
    }

    /**
     * Moves to round + 1 with a cleared board and story speed 0; storyImage is dropped so
     * drawTextScreen loads the new round's picture.
     */
    private void nextRound() {
        Player.goalTextId = 51;
        Player.storySpeed = 0;
        // round grows before the reload, and processRoundStep reads pack index round - 1.
        round++;
        clearGameState();
        setNextState((byte) 1);
        turnPhase = 0;
        processStep = 0;
        gameState = 3;
        Player.battleStep = 0;
        storyImage = null;
    }

    private void loadSavedGame() {
        if (!hasSave) {
            return;
        }
        loadGameFromStore();
    }

    /**
     * Opens the main menu: cursor on entry 0 when opened from a game, on entry 3 at the title, and
     * unchanged when coming back from a help or about form in gameState 10.
     */
    private void showMenu() {
        if (menuOpen && gameState != 10) {
            menuCursor = 0;
        } else if (gameState != 10) {
            menuCursor = 3;
        }
        gameState = 2;
        // Makes this canvas current again, which matters when returning from a form.
        Display.getDisplay(midlet).setCurrent(this);
        onStateChanged();
    }

    /**
     * gameState 10 keeps updateState and paint idle while the form is up.
     */
    private void showHelp() {
        gameState = 10;
        showTextForm("帮助",
                "游戏中玩家将扮演亚瑟王与敌人战斗。通过获取经验提高等级，习得威力强大的技能！快指挥你英勇的骑士与敌抗争，体会亚瑟充满神话与传奇的一生！\n2:上 4:左 6:右 8:下 5:攻击\n按#键切换角色\n轮到我方回合时可以按左软键弹出菜单。上面有保存和读取等选项。也可以查看胜利条件。\n");
    }

    private void showAbout() {
        gameState = 10;
        showTextForm("关于",
                "星河工作室出品\n远航代理发行\n客服电话\n 800-000-0000\n 020-00000000\n客服邮箱\n cs@publisher.example\n更多精彩资讯请登陆\n www.publisher.example\n wap.publisher.example");
    }

    /**
     * Shows text in a form with a single back command, which commandAction answers by bringing the
     * menu back; menuCommand is replaced on each call.
     */
    private void showTextForm(String title, String text) {
        Form form = new Form(title);
        StringItem item = new StringItem("", text);
        menuCommand = new Command("返回", Command.CANCEL, 1);
        form.append(item);
        form.addCommand(menuCommand);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * Turns the skill menu cursor into a skill id, 100 plus a job offset (0, 3 or 6) plus the
     * entry, and returns to the map for targeting in step 6. Example: job 2, entry 3 gives 109.
     * Entries the unit lacks mp for are ignored.
     */
    private void chooseSkill() {
        if (!canUseMenuItem(menuCursor)) {
            return;
        }
        Player.battleStep = 6;
        keyCode = 0;
        pendingKey = 0;
        skillId = menuCursor;
        if (Player.activeUnit.job == 1) {
            skillId += 3;
        }
        if (Player.activeUnit.job == 2) {
            skillId += 6;
        }
        skillId += 100;
        moveCursorTo_cancel();
    }

    /**
     * Acts on the post-move menu: 0 attack targeting with the first target highlighted, 1 skill
     * menu, 2 rest.
     */
    private void handleMenuChoice() {
        switch (menuCursor) {
            case 0: {
                Player.battleStep = 3;
                Player target = findTargetUnit();
                if (target != null) {
                    Player.setCurrent(target);
                }
                moveCursorTo_cancel();
                break;
            }
            case 1:
                Player.battleStep = 5;
                moveCursorTo_cancel();
                break;
            case 2:
                Player.battleStep = 0;
                restUnit();
                moveCursorTo_cancel();
                break;
            default:
                break;
        }
        keyCode = 0;
        pendingKey = 0;
    }

    /**
     * Acts on the battle menu; each choice returns to the map view in gameState 4 with battleStep
     * set for what follows.
     */
    private void chooseBattleMenuItem() {
        switch (menuCursor) {
            case 0: {
                Player.battleStep = 3;
                Player target = findTargetUnit();
                if (target != null) {
                    Player.setCurrent(target);
                }
                moveCursorTo_cancel();
                break;
            }
            case 1:
                Player.battleStep = 5;
                moveCursorTo_cancel();
                break;
            case 2:
                Player.battleStep = 2;
                // rangeDirty makes drawBattle build the move range on its next paint.
                rangeDirty = true;
                moveCursorTo_cancel();
                break;
            case 3:
                Player.battleStep = 0;
                restUnit();
                moveCursorTo_cancel();
                break;
            case 4:
                Player.battleStep = 0;
                endTurn();
                moveCursorTo_cancel();
                break;
            case 5:
                Player.battleStep = 0;
                moveCursorTo_cancel();
                break;
            default:
                break;
        }
        keyCode = 0;
        pendingKey = 0;
    }

    /**
     * True when the walk is finished; a finished walk leaves movePoints 1, so the unit can still act
     * but not move. Without an active unit it also reports done.
     */
    private boolean continueMove() {
        if (Player.activeUnit == null) {
            return true;
        }
        boolean moved = moveUnit(Player.activeUnit);
        if (!moved) {
            Player.activeUnit.movePoints = 1;
        }
        return !moved;
    }

    /**
     * Starts the save pipeline that advanceGameStep runs.
     */
    private void startSave() {
        gameState = 8;
        processStep = 0;
    }

    /**
     * Returns to the map view in gameState 4 and resets menuCursor; battleStep stays whatever the
     * caller set.
     */
    private void moveCursorTo_cancel() {
        gameState = 4;
        onStateChanged();
        menuCursor = 0;
    }

    /**
     * Starts loading the saved game: record 2 provides the round and the active unit, then the
     * board is cleared and the intro count leads to processRoundStep, which restores units and
     * events because hasSavedGame is set.
     */
    private void loadGameFromStore() {
        Player.goalTextId = 51;
        hasSavedGame = true;
        loadRoundInfo();
        setNextState((byte) 1);
        clearGameState();
        turnPhase = 0;
        processStep = 0;
        gameState = 3;
    }

    /**
     * Reads the active unit id and round from record 2; a failed read leaves both at 0.
     */
    private void loadRoundInfo() {
        byte[] info = new byte[3];
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.getRecord(2, info, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        savedUnitId = info[0];
        round = info[1];
    }

    /**
     * Spends every movePoint of the current side, so advanceToNextUnit finds no unit left and
     * passes the turn.
     */
    private void endTurn() {
        setTeamActions(true);
        advanceToNextUnit(10);
    }

    /**
     * Resting spends the action and adds 4 mp, capped at maxMp.
     */
    private void restUnit() {
        Player unit = Player.activeUnit;
        unit.movePoints = 0;
        if (unit.mp < unit.maxMp) {
            if (unit.mp + 4 > unit.maxMp) {
                unit.mp = unit.maxMp;
            } else {
                unit.mp += 4;
            }
            addMessage(Player.getRaceName(unit.id) + " 技+4");
            infoUnitId = 0;
        }
        advanceToNextUnit(10);
    }

    // Selects the next unit of the current side, or hands the turn to the other side.
    private void advanceToNextUnit(int delay) {
        byte phase = turnPhase;
        // The search starts after the active unit and wraps around, ending with the active unit
        // itself.
        int index = Player.players.indexOf(Player.activeUnit);
        // When the active unit is no longer in the list, for example after it died, the whole list
        // is searched and the turn never passes here.
        if (index < 0) {
            Player next = findNextUnit(0, Player.players.size(), phase);
            if (next != null) {
                recomputeReach(next);
                selectUnit(next, delay);
            }
            return;
        }
        Player next = findNextUnit(index + 1, Player.players.size(), phase);
        if (next == null) {
            next = findNextUnit(0, index + 1, phase);
        }
        if (next == null) {
            // No unit is left on this side: the turn passes 0 to 2, 2 to 1 and 1 to 0, the new
            // side's timed effects tick and its movePoints refill.
            if (turnPhase == 0) {
                turnPhase = 2;
            } else if (turnPhase == 1) {
                turnPhase = 0;
            } else if (turnPhase == 2) {
                turnPhase = 1;
            }
            onStateChanged();
            applyTurnEffects();
            setTeamActions(false);
            // Messages depend on the side that just finished: one when side 2 finishes, and the
            // turn number grows with its message when side 1 hands back to the player.
            if (phase == 2) {
                addMessage("轮到敌方");
            } else if (phase == 1) {
                Player.turnNumber++;
                addMessage("轮到我方\n第" + Player.turnNumber + "回合");
            }
        }
        // After a turn change next is null, but applyTurnEffects has set actionPending, so the
        // next frame calls this again and picks the new side's first unit.
        if (next != null) {
            recomputeReach(next);
            selectUnit(next, delay);
        }
    }

    /**
     * Returns the first living kind 0 unit of the phase's category, with movePoints 2 or more, in
     * [from, to).
     */
    private static Player findNextUnit(int from, int to, byte phase) {
        Player found = null;
        for (int i = from; i < to; i++) {
            Player unit = (Player) Player.players.elementAt(i);
            if (unit.kind == 0 && unit.alive && unit.category == phase && unit.movePoints >= 2) {
                found = unit;
                // AI units of category 1 or 2 also need a target. One without a target rests in
                // place (mp +4, capped at maxMp) and loses its turn.
                if (found.category != 1 && found.category != 2) {
                    return found;
                }
                Player target = findNearestTarget(found);
                found.parent = target;
                if (target != null) {
                    return found;
                }
                found.movePoints = 0;
                if (found.mp < found.maxMp) {
                    if (found.mp + 4 > found.maxMp) {
                        found.mp = found.maxMp;
                    } else {
                        found.mp += 4;
                    }
                }
                found = null;
            }
        }
        return found;
    }

    // Counts down timed effects of the side whose turn begins and queues their popups.
    private static int applyTurnEffects() {
        byte phase = turnPhase;
        // Popups for successive effects are staggered 10 apart, starting at 20.
        int delay = 20;
        Enumeration enumeration = Player.players.elements();
        while (enumeration.hasMoreElements()) {
            Player unit = (Player) enumeration.nextElement();
            // Only kind 0 units of the side starting its turn are affected.
            if (unit.kind == 0 && unit.category == phase) {
                // courageTurns counts down and takes back 5 attack when it runs out. A value that
                // reaches 1 expires on the same tick, so 3 keeps the bonus for one more turn.
                if (unit.courageTurns > 1) {
                    unit.courageTurns--;
                }
                if (unit.courageTurns == 1) {
                    unit.attack -= 5;
                    unit.courageTurns = 0;
                }
                // poisonTurns costs 5 hp per tick while it is above 1. Example: poisonTurns 3 costs 5 now
                // and 5 next turn, then clears.
                if (unit.poisonTurns > 1) {
                    unit.poisonTurns--;
                    unit.hp -= 5;
                }
                if (unit.poisonTurns == 1) {
                    unit.poisonTurns = 0;
                }
                if (unit.moveBuffTurns > 1) {
                    unit.moveBuffTurns--;
                }
                // When moveBuffTurns expires it takes 2 back from maxMovePoints, which is one step of
                // movement.
                if (unit.moveBuffTurns == 1) {
                    unit.maxMovePoints -= 2;
                    unit.moveBuffTurns = 0;
                }
                if (unit.courageTurns > 0 || unit.poisonTurns > 0 || unit.moveBuffTurns > 0) {
                    // Any unit with an effect still running gets an OP_SELECT event at the current
                    // delay, ahead of its popups.
                    Event event = new Event(Event.OP_SELECT, delay, 0);
                    event.target = unit;
                    Event.events.addElement(event);
                }
                if (unit.courageTurns > 0) {
                    // Popups are kind 4 units holding their text in name, created with alive
                    // false, which drawBattle skips; an OP_SPAWN event is queued for each one.
                    Player popup = new Player((byte) 4);
                    popup.gridX = unit.gridX;
                    popup.gridY = unit.gridY;
                    popup.pixelX = popup.gridX << 4;
                    popup.pixelY = popup.gridY << 4;
                    popup.name = "攻 +5";
                    popup.alive = false;
                    Player.players.addElement(popup);
                    Event show = new Event(Event.OP_SPAWN, delay, 0);
                    show.actor = popup;
                    show.stepIndex = 0;
                    Event.events.addElement(show);
                    Event focus = new Event(Event.OP_BLINK, delay, 4);
                    focus.target = unit;
                    Event.events.addElement(focus);
                    delay += 10;
                }
                if (unit.poisonTurns > 0) {
                    Player popup = new Player((byte) 4);
                    popup.gridX = unit.gridX;
                    popup.gridY = unit.gridY;
                    popup.pixelX = popup.gridX << 4;
                    popup.pixelY = popup.gridY << 4;
                    popup.name = "体 -5";
                    popup.alive = false;
                    Player.players.addElement(popup);
                    Event show = new Event(Event.OP_SPAWN, delay, 0);
                    show.actor = popup;
                    show.stepIndex = 0;
                    Event.events.addElement(show);
                    Event focus = new Event(Event.OP_BLINK, delay, 4);
                    focus.target = unit;
                    Event.events.addElement(focus);
                    delay += 10;
                }
                if (unit.moveBuffTurns > 0) {
                    Player popup = new Player((byte) 4);
                    popup.gridX = unit.gridX;
                    popup.gridY = unit.gridY;
                    popup.pixelX = popup.gridX << 4;
                    popup.pixelY = popup.gridY << 4;
                    popup.name = "移 +1";
                    popup.alive = false;
                    Player.players.addElement(popup);
                    Event show = new Event(Event.OP_SPAWN, delay, 0);
                    show.actor = popup;
                    show.stepIndex = 0;
                    Event.events.addElement(show);
                    Event focus = new Event(Event.OP_BLINK, delay, 4);
                    focus.target = unit;
                    Event.events.addElement(focus);
                    delay += 10;
                }
            }
        }
        delay += 15;
        // actionPending makes the next frame pick the first unit of the new side.
        actionPending = true;
        return delay;
    }

    /**
     * Refills movePoints from maxMovePoints for the side about to move, or empties it to end that side's
     * turn.
     */
    private static void setTeamActions(boolean exhausted) {
        byte phase = turnPhase;
        Enumeration enumeration = Player.players.elements();
        while (enumeration.hasMoreElements()) {
            Player unit = (Player) enumeration.nextElement();
            if (unit.kind == 0 && unit.category == phase) {
                if (!exhausted) {
                    unit.movePoints = unit.maxMovePoints;
                    continue;
                }
                unit.movePoints = 0;
            }
        }
    }

    /**
     * Runs the logic of one frame for the current gameState; states without a case, such as 10
     * while a form is shown, do nothing.
     */
    private void updateState() {
        switch (gameState) {
            case 0:
                loadSplashStep();
                break;
            case 1:
                loadImagesStep();
                break;
            case 2:
                handleMainMenu();
                break;
            case 3:
                advanceIntro();
                break;
            case 4:
            case 7:
                handleInput();
                break;
            case 5:
                handleBattleMenu();
                break;
            case 8:
                advanceGameStep();
                break;
            case 9:
                processRoundStep();
                break;
            case 11:
                waitStep();
                break;
            case 52:
                handleUnitActionMenu();
                break;
            case 53:
                handleSkillMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Queues two OP_TURN events on the unit in direction dir, with delays 0 and 2.
     */
    private static void queueTurn(Player unit, byte dir) {
        Event event = new Event(Event.OP_TURN, 0, unit, dir, 0, 1);
        Event.events.addElement(event);
        Event event2 = new Event(Event.OP_TURN, 2, unit, dir, 0, 1);
        Event.events.addElement(event2);
    }

    // Turns the active unit towards dir first; steps only when already facing it.
    private static int stepTowards(byte dir) {
        Player unit = Player.activeUnit;
        // Return codes: 1 when only a turn was queued, 2 after a step and 0 when the step was
        // blocked.
        if (unit.facing != dir) {
            queueTurn(unit, dir);
            return 1;
        }
        byte nx = unit.gridX;
        byte ny = unit.gridY;
        switch (dir) {
            case 0:
                ny--;
                break;
            case 1:
                nx++;
                break;
            case 2:
                ny++;
                break;
            case 3:
                nx--;
                break;
            default:
                break;
        }
        // A blocked step stops the walk but leaves movePoints 1, so the unit can still act.
        if (isWalkable(nx, ny, dir) && unit.movePoints >= 2) {
            // The step itself is an OP_TURN event with the arguments 1 and 4, where a plain turn
            // uses 0 and 1.
            Event event = new Event(Event.OP_TURN, 0, Player.activeUnit, dir, 1, 4);
            Event.events.addElement(event);
            spendMovePoints(unit);
            return 2;
        }
        queueTurn(unit, dir);
        unit.movePoints = 1;
        return 0;
    }

    /**
     * Each step costs 2 but never empties movePoints, so a unit keeps its action after moving. Example:
     * movePoints 4 goes to 2, then to 1.
     */
    private static void spendMovePoints(Player unit) {
        unit.movePoints -= 2;
        if (unit.movePoints == 0) {
            unit.movePoints = 1;
        }
    }

    /**
     * The game loop: one queued key, one updateState, one repaint served at once, then a wait
     * until the 60 ms frame is up. Example: a 5 ms frame waits 55 ms; a 20 ms frame would wait 40,
     * which is under 50, so it waits only 10.
     */
    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            // Only one key is taken per frame; the rest wait in keyQueue.
            if (keyQueue.size() > 0) {
                pendingKey = ((Integer) keyQueue.firstElement()).intValue();
                keyQueue.removeElementAt(0);
            }
            updateState();
            // Whatever key the handlers did not consume is discarded with the frame.
            pendingKey = 0;
            repaint();
            // serviceRepaints returns only after paint has run, so paint sees the state this frame
            // left.
            serviceRepaints();
            System.gc();
            frameDelay = FRAME_MS - (System.currentTimeMillis() - start);
            if (frameDelay < 50L) {
                frameDelay = 10L;
            }
            try {
                synchronized (frameLock) {
                    frameLock.wait(frameDelay);
                }
            } catch (Exception e) {
            }
        }
        // Reached only once exitRequested is set.
        midlet.exitGame();
    }

    /**
     * White screen with the current splash image centred on steps 1 and 2; >> binds after -, so
     * each coordinate is half the leftover space.
     */
    private void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (splashStep) {
            case 1:
            case 2:
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                        screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the stats panel for unit: its name, and for categories 0 to 2 its level (rank + 1)
     * with hp, mp and attack on the second line, plus experience for player units below rank 2.
     * Each field's x adds up the measured widths of the labels and values before it.
     */
    private static void drawUnitStats(Graphics g, Player unit) {
        if (unit == null) {
            infoUnitId = 0;
            return;
        }
        infoUnitId = unit.id;
        nameWidth = font.stringWidth(Player.getRaceName(unit.id) + " ");
        labelWidth = font.stringWidth("体");
        attackWidth = font.stringWidth("" + unit.attack);
        hpWidth = font.stringWidth("" + unit.hp);
        mpWidth = font.stringWidth("" + unit.mp);
        // The clip is widened first, since earlier drawing may have narrowed it.
        g.setClip(0, 0, 1000, 1000);
        g.setColor(16777215);
        int x = 8;
        int line1Y;
        int line2Y;
        if (infoAtBottom) {
            drawPanel(g, 0, bottomBarY, screenWidth, bottomBarHeight);
            line1Y = bottomBarY + 4;
            line2Y = bottomBarY + lineHeight + 3;
        } else {
            drawPanel(g, 0, 0, screenWidth, bottomBarHeight);
            line1Y = 4;
            line2Y = lineHeight + 3;
        }
        // Status icons sit at the right end of the first line: the move buff icon 19 px from the
        // edge, the courage icon 28 px.
        if (unit.moveBuffTurns > 0) {
            g.drawImage(menuButtonImages[0], screenWidth - 10 - 9, line1Y, Graphics.TOP | Graphics.LEFT);
        }
        if (unit.courageTurns > 0) {
            g.drawImage(menuButtonImages[1], screenWidth - 10 - 18, line1Y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(9317129);
        g.drawString(Player.getRaceName(unit.id) + " ", x, line1Y, Graphics.TOP | Graphics.LEFT);
        // Units of category 3 and above show only their name.
        if (unit.category > 2) {
            return;
        }
        g.setColor(16773632);
        g.drawString("级" + (unit.rank + 1), x + nameWidth, line1Y, Graphics.TOP | Graphics.LEFT);
        g.setColor(22566);
        g.drawString("体", x, line2Y, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("" + unit.hp, x + labelWidth, line2Y, Graphics.TOP | Graphics.LEFT);
        g.setColor(21670);
        g.drawString("法", x + labelWidth + hpWidth, line2Y, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("" + unit.mp, x + labelWidth * 2 + hpWidth, line2Y, Graphics.TOP | Graphics.LEFT);
        g.setColor(10357518);
        g.drawString("攻", x + labelWidth * 2 + hpWidth + mpWidth, line2Y, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("" + unit.attack, x + labelWidth * 3 + hpWidth + mpWidth, line2Y,
                Graphics.TOP | Graphics.LEFT);
        if (unit.category != 0) {
            return;
        }
        if (unit.rank >= 2) {
            return;
        }
        g.setColor(4460130);
        g.drawString("经", x + labelWidth * 3 + hpWidth + mpWidth + attackWidth, line2Y,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        // Experience shows as ten per counted action. Example: 7 actions show 70, and 10 actions
        // promote to rank 1.
        g.drawString("" + Player.actionCounts[unit.id - 1] * 10,
                x + labelWidth * 4 + hpWidth + mpWidth + attackWidth, line2Y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Framed box: a solid fill, 12 px border tiles along each edge, then the four corners on top.
     * Width and height are reduced by one so the right and bottom pieces anchor on the box's last
     * pixel. The clip ends reset to a large rectangle that covers the screen.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        width--;
        height--;
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(198, 156, 109);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        for (int i = 0; i < width; i += 12) {
            g.drawImage(borderTop, i + x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderBottom, i + x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i = 0; i < height; i += 12) {
            g.drawImage(borderLeft, x, y + i, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderRight, width + x, y + i, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawImage(borderTopLeft, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderTopRight, width + x, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(borderBottomLeft, x, height + y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(borderBottomRight, width + x, height + y, Graphics.BOTTOM | Graphics.RIGHT);
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Lists the choice names with the current row (choiceCursor) in white. The list sits at the top
     * edge when the info panel is not at the bottom.
     */
    private static void drawChoices(Graphics g) {
        int height = lineHeight * Player.choiceCount + 6;
        int y = screenHeight - height;
        if (!infoAtBottom) {
            y = -2;
        }
        g.setClip(0, 0, 500, 500);
        drawPanel(g, 0, y, screenWidth, height);
        g.setColor(4460130);
        for (int i = 0; i < Player.choiceCount; i++) {
            g.drawString(Player.choices[i].name, 8, y + i * lineHeight + 3, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(255, 255, 255);
        g.drawString(Player.choices[Player.choiceCursor].name, 8, y + Player.choiceCursor * lineHeight + 3,
                Graphics.TOP | Graphics.LEFT);
    }

    // Full-screen story text; scrolls and shows a picture on story rounds.
    private void drawTextScreen(Graphics g) {
        // Lines are wrapped once, when storyFrame is one below storyLength.
        if (Player.storyFrame == Player.storyLength - 1) {
            onStateChanged();
            infoLines = wrapText(Player.messagePlayer.name, font, screenWidth - 4);
        }
        if (infoLines == null) {
            System.out.println("BUG! strList=null");
            return;
        }
        if (infoLines.length <= 0) {
            System.out.println("BUG strList.len <=0");
            return;
        }
        g.setClip(0, 0, 1000, 1000);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int offset = infoLines.length * lineHeight;
        boolean scroll = false;
        boolean hasPicture = false;
        // Rounds with a story picture always scroll and keep the top 70 px for the picture.
        int[] storyRounds = {1, 4, 7, 12, 14};
        for (int i = 0; i < storyRounds.length; i++) {
            if (round == storyRounds[i]) {
                hasPicture = true;
                break;
            }
        }
        // Other rounds scroll only when the text is taller than the screen.
        if (hasPicture || offset > screenHeight) {
            scroll = true;
        }
        if (scroll) {
            // The offset goes from screenHeight - 10 when storyFrame equals storyLength to 60 minus the
            // text height at 0. Example: 200 px of text on a 208 px screen with storyLength 100 moves
            // from 198 at frame 100 to -140 at frame 0.
            offset = Player.storyFrame * (offset + screenHeight - 70) / Player.storyLength - offset;
            offset += 60;
            g.translate(0, offset);
        }
        g.setColor(255, 255, 255);
        for (int i = 0; i < infoLines.length; i++) {
            g.drawString(infoLines[i], 4, i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The translation is undone after the text so the picture draws in screen space.
        if (scroll) {
            g.translate(0, -offset);
        }
        if (hasPicture) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, 70);
            try {
                // The picture is loaded once per round; nextRound drops it.
                if (storyImage == null) {
                    storyImage = Image.createImage("/storyboard_" + round + ".png");
                }
            } catch (Exception e) {
            }
            g.drawImage(storyImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Dialogue panel showing two wrapped lines from Player.dialogueLine. It also sets
     * Player.dialogueLineCount, which handleInput uses to close the dialogue.
     */
    private static void drawDialogue(Graphics g) {
        // The panel sits at the top edge unless infoAtBottom puts it at the bottom.
        int y;
        if (!infoAtBottom) {
            y = 1;
        } else {
            y = infoBarY;
        }
        int height = infoBarHeight;
        g.setClip(0, 0, 1000, 1000);
        Player speaker = Player.messagePlayer;
        String text = speaker.name;
        if (speaker.name == null) {
            text = "";
        }
        int textX = 16;
        String[] lines = wrapText(text, font, screenWidth - textX);
        Player.dialogueLineCount = lines.length;
        if (lines == null) {
            return;
        }
        if (lines.length <= 0) {
            return;
        }
        drawPanel(g, 0, y, screenWidth, height);
        g.setColor(4460130);
        if (infoAtBottom) {
            if (Player.dialogueLine < Player.dialogueLineCount) {
                g.drawString(lines[Player.dialogueLine], textX, y + 4, Graphics.TOP | Graphics.LEFT);
            }
            if (Player.dialogueLine + 1 < Player.dialogueLineCount) {
                g.drawString(lines[Player.dialogueLine + 1], textX, y + 3 + lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (Player.dialogueLine < Player.dialogueLineCount) {
                g.drawString(lines[Player.dialogueLine], 8, 4, Graphics.TOP | Graphics.LEFT);
            }
            if (Player.dialogueLine + 1 < Player.dialogueLineCount) {
                g.drawString(lines[Player.dialogueLine + 1], 8, 3 + lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Title image on white with a red progress bar at y 150 whose length is 10 plus processStep *
     * 70 / 15. Example: step 15 draws 80 px, and the bar disappears at 16.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int barMax = 70;
        int barX = screenWidth - 91 >> 1;
        int progress = processStep * barMax / 15;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (processStep >= 0) {
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (processStep >= 0 && processStep < 16) {
            g.setColor(255, 0, 0);
            g.fillRect(barX, 150, 10 + progress, 5);
        }
    }

    /**
     * Wait text and a bar growing to half the screen width over 15 steps. Example: on a 176 px
     * screen step 6 draws 35 of the 88 px.
     */
    private void drawProgress(Graphics g, String message) {
        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int frameColor = 16777215;
        int barColor = 16711680;
        int barY = centerY + 8;
        short barWidth = centerX;
        int steps = 15;
        int progress = processStep * barWidth / steps;
        if (processStep >= 0 && processStep <= steps) {
            g.setColor(16777215);
            String wait = "请稍等...";
            g.drawString(wait, (screenWidth - font.stringWidth(wait)) / 2, barY - font.getHeight() - 16,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(frameColor);
            g.drawRect((screenWidth - barWidth >> 1) - 1, barY - 1, progress + 1, 6);
            g.setColor(barColor);
            g.fillRect(screenWidth - barWidth >> 1, barY, progress, 5);
        }
    }

    /**
     * Draws the screen for gameState with the same codes as updateState; states 3 and 10 draw
     * nothing.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (gameState) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawMenuList(g, mainMenuItems, menuCursor);
                break;
            case 4:
            case 7:
                drawBattle(g);
                break;
            case 5:
                drawMenu(g, battleMenuItems);
                break;
            case 8:
                drawProgress(g, "保存完毕");
                break;
            case 9:
                drawProgress(g, "读取完毕");
                break;
            case 11: {
                String message = "";
                if (endState == 5) {
                    message = "你赢了!";
                } else if (endState == 4) {
                    message = "游戏结束";
                }
                drawEndScreen(g, message);
                break;
            }
            case 52:
                drawMenu(g, unitMenuItems);
                break;
            case 53:
                drawMenu(g, currentMenu);
                break;
            default:
                break;
        }
    }

    /**
     * Mp needed per skill menu entry: job 0 needs 10, 15 and 5; job 1 needs 5, 5 and 10; job 2
     * needs 5, 10, 10 and 20.
     */
    private boolean canUseMenuItem(int index) {
        Player unit = Player.activeUnit;
        if (unit.job == 0) {
            if (index == 0) {
                if (unit.mp >= 10) {
                    return true;
                }
            } else if (index == 1) {
                if (unit.mp >= 15) {
                    return true;
                }
            } else if (index == 2) {
                if (unit.mp >= 5) {
                    return true;
                }
            }
        } else if (unit.job == 1) {
            if (index == 0) {
                if (unit.mp >= 5) {
                    return true;
                }
            } else if (index == 1) {
                if (unit.mp >= 5) {
                    return true;
                }
            } else if (index == 2) {
                if (unit.mp >= 10) {
                    return true;
                }
            }
        } else if (unit.job == 2) {
            if (index == 0) {
                if (unit.mp >= 5) {
                    return true;
                }
            } else if (index == 1) {
                if (unit.mp >= 10) {
                    return true;
                }
            } else if (index == 2) {
                if (unit.mp >= 10) {
                    return true;
                }
            } else if (index == 3) {
                if (unit.mp >= 20) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Draws the battle map, then the menu panel over it at the top or bottom edge per infoAtBottom
     * and at the left or right per menuOnRight. Its width is the first entry's text plus 20 px.
     */
    private void drawMenu(Graphics g, String[] menuOptions) {
        drawBattle(g);
        int cellWidth = 0;
        int cellValue = 0;

        int currentWidth = font.stringWidth(menuOptions[0]) + 20;
        int currentHeight = menuOptions.length * lineHeight + 6;

        if (infoAtBottom)
            cellWidth = screenHeight - currentHeight;
        if (menuOnRight)
            cellValue = screenWidth - currentWidth;

        drawPanel(
                g,
                cellValue,
                cellWidth,
                currentWidth,
                currentHeight);
        g.setColor(4460130);
        for (int var = 0; var < menuOptions.length; var++) {
            // Skill menu entries use the normal colour when usable and grey when the unit lacks
            // mp; the highlighted usable entry is white and opens the description box.
            if (gameState == 53) {
                if (canUseMenuItem(var)) {
                    if (var == menuCursor) {
                        g.setColor(255, 255, 255);
                        drawScrollingText(g);
                    } else
                        g.setColor(4460130);
                } else {
                    g.setColor(128, 128, 128);
                }
            }
            // Entries draw one line apart, starting 3 px below the panel top.
            g.drawString(menuOptions[var],
                    cellValue + 8,
                    cellWidth + lineHeight * var + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Other menus grey entries 0 and 2 when there is no attack or move target, then redraw the
        // highlighted entry in white on top.
        if (gameState != 53) {
            if (!hasAttackTarget) {
                g.setColor(128, 128, 128);
                g.drawString(menuOptions[0],
                        cellValue + 8,
                        cellWidth + 3,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (!hasMoveTarget) {
                g.setColor(128, 128, 128);
                g.drawString(menuOptions[2],
                        cellValue + 8,
                        cellWidth + 3 + lineHeight * 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(255, 255, 255);
            g.drawString(menuOptions[menuCursor],
                    cellValue + 8,
                    cellWidth + lineHeight * menuCursor + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // Scrolling description box for the highlighted skill.
    private void drawScrollingText(Graphics g) {
        int choiseX = 0;
        int choiseY = 0;
        int choiseW = (screenWidth >> 1) + 20;
        int choiseH = (lineHeight << 1) + 6;
        // The description box takes the corner opposite the menu.
        if (infoAtBottom == false)
            choiseY = screenHeight - choiseH;
        if (menuOnRight == false)
            choiseX = screenWidth - choiseW;
        drawPanel(g, choiseX, choiseY, choiseW, choiseH);
        g.setColor(255, 255, 255);
        // The description is wrapped to the box width on every paint.
        String[] lines = wrapText(currentMenuDescs[menuCursor], font, choiseW);
        // The text rises one pixel per paint and restarts two lines below the box after the last
        // line passes. Example: 3 lines of 12 px run from -24 to 35 and then restart.
        scrollOffset++;
        if (scrollOffset >= lines.length * lineHeight) {
            scrollOffset = -(lineHeight << 1);
        }
        // The clip keeps the scrolling lines inside the box; the large clip is restored after.
        g.setClip(choiseX + 8, choiseY + 3, choiseW, choiseH - 8);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], choiseX + 8, choiseY + lineHeight * i + 3 - scrollOffset,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * At the title it draws the title image and only the highlighted entry; in a game it draws the
     * goal view or the framed list, shifting the list when the box is shorter than it.
     */
    private void drawMenuList(Graphics g, String items[], byte index) {
        if (!menuOpen) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The title image loads lazily, so the first paint after it was dropped shows no
            // image.
            if (titleImage == null) {
                try {
                    titleImage = Image.createImage("/title.png");
                } catch (Exception e) {
                }
            } else {
                g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            }
            this.drawCenteredMenuItem(g, items, index, 150);
            return;
        }
        if (Player.showingGoal) {
            this.drawGoalText(g);
            return;
        }
        drawPanel(g, menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);
        g.setClip(menuBoxX + 8, menuBoxY + 3, menuBoxWidth - 16, menuBoxHeight - 6);
        int cursorY = 0;
        // The list shifts up only when it is taller than the box.
        if (menuBoxHeight - 6 < lineHeight * items.length) {
            if ((index != items.length - 1)
                    && (menuBoxY + lineHeight * index + 3 > screenHeight - lineHeight * 2)) {
                cursorY = lineHeight * (index + 2) - screenHeight + 4;
            } else if (index == items.length - 1) {
                cursorY = lineHeight * (index + 1) - screenHeight + 4;
            }
        }
        g.translate(0, -cursorY);
        for (int i = 0; i < items.length; i++) {
            // The load entry is greyed when there is no save.
            if (i == 4 && !hasSave || index == 2 && menuLocked) {
                g.setColor(128, 128, 128);
            } else if (i == index) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(4460130);
            }
            g.drawString(items[i], menuBoxX + 8, menuBoxY + lineHeight * i + 3, Graphics.TOP | Graphics.LEFT);
        }
        g.translate(0, -cursorY);
    }

    /**
     * Draws one entry centred at y dy: grey for the load entry without a save, otherwise outlined
     * text.
     */
    private void drawCenteredMenuItem(Graphics g, String items[], byte cursor, int dy) {
        String item = items[cursor];
        int menuWidth = font.stringWidth(item);
        if (cursor == 4 && !hasSave || cursor == 2 && menuLocked) {
            g.setColor(10526880);
            g.drawString(item, screenWidth - menuWidth >> 1, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            drawOutlinedText(g, item, screenWidth - menuWidth >> 1, dy, 16773632, 9317129);
        }
    }

    /**
     * Black screen with message centred; the message is empty when endState is neither 4 nor 5.
     */
    private void drawEndScreen(Graphics g, String message) {
        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int messageWidth = font.stringWidth(message);
        int x = screenWidth - messageWidth >> 1;
        int y = screenHeight - font.getHeight() >> 1;
        g.setColor(255, 255, 255);
        g.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the battle view: the story screen when one is showing, otherwise the visible tiles,
     * range overlays, depth-sorted units, effect sprites, the selection cursor and finally the
     * panels in screen space. The camera centres the focus point, clamped to the map edges, and
     * the clamp also decides where panels and menus go.
     */
    private void drawBattle(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = Player.getCurrentX();
        int y = Player.getCurrentY();
        Player cursor = Player.cursor;
        Player activeUnit = Player.activeUnit;
        if (Player.storyShowing) {
            drawTextScreen(g);
            return;
        }
        // The focus is the current position from Player in map pixels; without a cursor the screen
        // centre is used.
        if (cursor != null) {
            drawOffsetX = x;
            drawOffsetY = y;
        } else {
            drawOffsetX = centerX;
            drawOffsetY = centerY;
        }

        scrollDX = 0;
        scrollDY = 0;

        if (drawOffsetX != prevCameraX)
            scrollDX = 0x01;
        else if (drawOffsetY != prevCameraY)
            scrollDY = 0x01;

        prevCameraX = drawOffsetX;
        prevCameraY = drawOffsetY;

        // The focus pixel lands at the screen centre minus 8, so its 16 px cell is centred.
        // Example: focus 160 on a 176 px screen gives cameraX 80.
        cameraX = drawOffsetX - centerX + 8;
        cameraY = drawOffsetY - centerY + 8;

        // The tile window starts half a screen of tiles before the focus tile. Example: focus 160
        // with 11 columns starts at tile 10 - 5 = 5 and ends at 16.
        firstTileX = (drawOffsetX >> 4) - halfTileCols;
        firstTileY = (drawOffsetY >> 4) - halfTileRows;

        firstTileX -= scrollDX;
        firstTileY -= scrollDY;

        if (firstTileX < 0)
            firstTileX = 0;
        if (firstTileY < 0)
            firstTileY = 0;

        firstPixelX = (firstTileX << 4);
        firstPixelY = (firstTileY << 4);

        lastTileX = firstTileX + tileCols;
        lastTileY = firstTileY + tileRows;

        lastTileX += (scrollDX << 1);
        lastTileY += (scrollDY << 1);

        if (mapData.length == 0)
            return;
        // The window is cut at the map's last column and row.
        if (lastTileX >= mapData[0].length)
            lastTileX = mapData[0].length - 1;
        if (lastTileY >= mapData.length)
            lastTileY = mapData.length - 1;

        // At the left edge the camera stops at 0 and menus go right; at the right edge it stops at
        // map width minus screen width, the window starts at column 0 and menus go left.
        if (cameraX < 0) {
            cameraX = 0;
            menuOnRight = true;
        } else if (((mapData[0].length << 4) - cameraX) < screenWidth) {
            cameraX = (mapData[0].length << 4) - screenWidth;

            if (firstTileX > 0)
                firstTileX = 0;

            firstPixelX = (firstTileX << 4);
            menuOnRight = false;
        } else
            menuOnRight = true;

        // Panels go to the bottom except when the camera is clamped at the map's bottom edge.
        if (cameraY < 0) {
            cameraY = 0;
            infoAtBottom = true;
        } else if (((mapData.length << 4) - cameraY) < screenHeight) {
            cameraY = (mapData.length << 4) - screenHeight;
            if (firstTileY > 0)
                firstTileY = 0;

            firstPixelY = (firstTileY << 4);
            infoAtBottom = false;
        } else
            infoAtBottom = true;

        // Map-space drawing starts here; the translation is undone before the screen-space panels.
        g.translate(-cameraX, -cameraY);
        drawOffsetX = firstPixelX;
        drawOffsetY = firstPixelY;

        // Toggles the animation frame of water-like tiles and the idle bob.
        if (animCountdown < 0) {
            // animCountdown counts down from 8 to -1, so the shared frame flag cursor.animFrame
            // flips every 10 frames.
            animCountdown = 8;
            cursor.animFrame = 1 - cursor.animFrame;
        } else
            animCountdown--;

        for (int y1 = firstTileY; y1 <= lastTileY; y1++) {
            drawOffsetX = firstPixelX;
            for (int x1 = firstTileX; x1 <= lastTileX; x1++) {
                int mapTileValue = mapData[y1][x1];

                // Codes 0 and 1 alternate with the shared frame flag. Codes 36 and above map to
                // other images: 44 to 36, 45 to 37 and the rest down by 22, so 40 draws image 18.
                if (mapTileValue < 2) {
                    if (cursor.animFrame == 1)
                        mapTileValue = 0;
                    else
                        mapTileValue = 1;
                } else if (mapTileValue >= 36) {
                    if (mapTileValue == 44)
                        mapTileValue = 36;
                    else if (mapTileValue == 45)
                        mapTileValue = 37;
                    else
                        mapTileValue -= 22;
                }
                // Any code still outside 0 to 37 draws no tile.
                if ((mapTileValue < 38) && (mapTileValue >= 0))
                    g.drawImage(mapImages[mapTileValue], drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);

                drawOffsetX += 16;
            }

            drawOffsetY += 16;
        }

        // Move selection marks every reachable cell with the move cursor image, rebuilding the
        // grid first when rangeDirty is set.
        if (Player.battleStep == 2) {
            if (rangeDirty) {
                Player.terrainGrid = new byte[mapData[0].length][mapData.length];
                for (int j1 = 0; j1 < mapData[0].length; j1++)
                    for (int k1 = 0; k1 < mapData.length; k1++)
                        Player.terrainGrid[j1][k1] = -1;
                // movePoints are kept doubled, so half of them is the step count.
                fillReach(activeUnit, activeUnit.gridX, activeUnit.gridY, activeUnit.movePoints >> 1, activeUnit.facing);
                rangeDirty = false;
            }

            g.setClip(0, 0, 1000, 1000);
            for (int l1 = 0; l1 < mapData[0].length; l1++)
                for (int k2 = 0; k2 < mapData.length; k2++)
                    if (Player.terrainGrid[l1][k2] >= 0) {
                        // Each marker is clipped to its own cell.
                        g.setClip(l1 << 4, k2 << 4, 16, 16);
                        g.drawImage(moveCursorImage, l1 << 4, k2 << 4, Graphics.TOP | Graphics.LEFT);
                    }

        } else if ((Player.battleStep == 3)
                || ((Player.battleStep == 6) && (gameState == 4))) {
            // Attack targeting, and skill targeting on the map, shade the skill's range instead.
            g.setClip(0, 0, 1000, 1000);
            drawSkillRange(g);
        }

        allUnits = Player.players;
        inactiveUnits = new Vector();
        activeUnits = new Vector();

        if (Player.players != null) {
            int size = allUnits.size();
            for (int i1 = 0; i1 < size; i1++) {
                Player u = (Player) allUnits.elementAt(i1);
                if (u.kind == 0) {
                    activeUnits.addElement(u);
                } else {
                    inactiveUnits.addElement(u);
                }
            }
            // Sort by pixel y so that lower units are drawn over upper ones.
            int k3 = activeUnits.size();
            for (int idx1 = 0; idx1 < k3 - 1; idx1++) {
                int idx2 = 0;
                Player unit1 = (Player) activeUnits.elementAt(0);
                for (int idx3 = 1; idx3 < k3 - idx1; idx3++) {
                    Player unit2 = (Player) activeUnits.elementAt(idx3);
                    if (unit1.pixelY < unit2.pixelY) {
                        unit1 = unit2;
                        idx2 = idx3;
                    }
                }
                activeUnits.removeElementAt(idx2);
                activeUnits.insertElementAt(unit1, k3 - idx1 - 1);
            }
            g.setClip(0, 0, 1000, 1000);
            for (int xy = 0; xy < k3; xy++) {
                Player unit = (Player) activeUnits.elementAt(xy);
                // Only alive units inside the visible tile window are drawn.
                if ((unit.alive == true)
                        && (unit.gridX >= firstTileX)
                        && (unit.gridY >= firstTileY)
                        && (unit.gridX <= lastTileX)
                        && (unit.gridY <= lastTileY)) {
                    drawOffsetX = unit.pixelX;
                    drawOffsetY = unit.pixelY;
                    byte n1 = unit.spriteIndex;
                    // Each unit first gets its shadowIndex image from shadowImages beneath it,
                    // bottom-aligned on its cell.
                    g.drawImage(
                            shadowImages[unit.shadowIndex],
                            drawOffsetX,
                            drawOffsetY + 16,
                            Graphics.BOTTOM | Graphics.LEFT);
                    drawY = drawOffsetY - 8;
                    if (unit.pose == 0) {
                        // Idle units bob by a pixel on the shared frame flag. bobbingId limits this to
                        // one unit id, with 0 meaning all.
                        if (((Player.bobbingId == 0) || (Player.bobbingId == unit.id)) && (cursor.animFrame == 1)) {
                            drawY++;
                        }
                        // The attack pose uses the parallel attack sprite set.
                        g.drawImage(unitImages[n1], drawOffsetX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else
                        g.drawImage(unitAttackImages[n1], drawOffsetX, drawY, Graphics.TOP | Graphics.LEFT);
                    // A unit with poisonTurns above 0 gets effectImages[9] over it.
                    if (unit.poisonTurns > 0) {
                        g.drawImage(effectImages[9], drawOffsetX + 5, drawOffsetY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Units of other kinds draw after all kind 0 units, so effects, corpses and popups sit
            // on top.
            int unitStep = inactiveUnits.size();

            g.setColor(255, 0, 0);
            for (int xy = 0; xy < unitStep; xy++) {
                Player unit = (Player) inactiveUnits.elementAt(xy);
                if (unit.alive == true)
                    if (unit.kind == 3) {
                        drawOffsetX = unit.pixelX;
                        drawOffsetY = unit.pixelY;
                        byte n1 = unit.spriteIndex;
                        g.setClip(drawOffsetX, drawOffsetY, 16, 16);
                        // Kind 3 frames sit side by side in one strip, and facing selects the
                        // 16 px frame.
                        g.drawImage(
                                effectImages[n1],
                                drawOffsetX - (unit.facing << 4),
                                drawOffsetY,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (unit.kind == 4) {
                        drawOffsetX = unit.pixelX;
                        drawOffsetY = unit.pixelY;
                        int wString = font.stringWidth(unit.name);

                        // Popup text goes to the right of and below its cell, or shifts back when
                        // it would run past the screen size.
                        if (drawOffsetX > (screenWidth - wString))
                            drawOffsetX -= (wString - 3);
                        else
                            drawOffsetX += 18;
                        if (drawOffsetY > (screenHeight - 16))
                            drawOffsetY -= 3;
                        else
                            drawOffsetY += 19;

                        g.setClip(0, 0, 1000, 1000);
                        drawOutlinedText(g, unit.name, drawOffsetX, drawOffsetY, 16773632, 9317129);
                    } else if (unit.kind == 5) {
                        drawOffsetX = 0x00;
                        drawOffsetY = 0x00;
                        // Kind 5 tiles an effect over spanX by spanY cells from tileX, tileY,
                        // alternating between two 16 px frames.
                        for (int k1 = 0; k1 < unit.spanX; k1++)
                            for (int j2 = 0; j2 < unit.spanY; j2++) {
                                drawOffsetX = (k1 + unit.tileX) << 4;
                                drawOffsetY = (j2 + unit.tileY) << 4;
                                byte n1 = unit.spriteIndex;
                                if (cursor.animFrame == 0) {
                                    g.setClip(drawOffsetX, drawOffsetY, 16, 16);
                                    g.drawImage(effectImages[n1], drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.setClip(drawOffsetX, drawOffsetY, 16, 16);
                                    g.drawImage(effectImages[n1], drawOffsetX - 16, drawOffsetY,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }

                    } else if (unit.kind == 6) {
                        drawOffsetX = unit.pixelX;
                        drawOffsetY = unit.pixelY;
                        g.setClip(0, 0, 1000, 1000);
                        byte n1 = unit.spriteIndex;
                        // Kind 6 draws its whole effect image unclipped at its pixel position.
                        g.drawImage(effectImages[n1], drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
            }
        }

        g.setClip(0, 0, 1000, 1000);
        // The selection cursor shows only on the player's turn in the map view, with no action or
        // prompt pending, in the free, move, attack and skill target steps.
        if (((Player.battleStep == 0)
                || (Player.battleStep == 2)
                || (Player.battleStep == 3)
                || (Player.battleStep == 6))
                && (turnPhase == 0)
                && (gameState == 4)
                && (actionPending == false)
                && !Player.promptOpen) {
            // Over a category 1 unit the cursor shows only as the blinking attack marker, and only
            // during attack targeting.
            if (Player.current != null && Player.current.category == 1) {
                if (Player.battleStep == 3 && cursor.animFrame == 1)
                    g.drawImage(attackCursorImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                blinkCounter++;
                if (blinkCounter >= blinkPeriod) {
                    blinkOn = !blinkOn;
                    blinkCounter = 0;
                }
                // Over any unit the raised select marker, 7 px up, replaces the blinking pair.
                if (targetInRange) {
                    g.drawImage(selectImage3, x, y - 7, Graphics.TOP | Graphics.LEFT);
                } else if (blinkOn == false) {
                    g.drawImage(selectImage1, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(selectImage2, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Back to screen space for the panels.
        g.translate(cameraX, cameraY);

        // Only one panel is drawn: a choice list first, then dialogue, then the stats of the
        // active unit, the highlighted target or the unit under the skill cursor.
        if (Player.choices != null) {
            drawChoices(g);
        } else if (Player.messagePlayer != null) {
            drawDialogue(g);
        } else if ((Player.battleStep == 0) && (turnPhase == 0) && (actionPending == false)) {
            if (gameState == 4) {
                // The active unit's stats show only in the map view, not under the menus.
                drawUnitStats(g, Player.activeUnit);
            }
        } else if (Player.battleStep == 3) {
            if (Player.current != null)
                drawUnitStats(g, Player.current);
        } else if ((Player.battleStep == 6) && (gameState == 4)) {
            Player unit = Player.findByPosition(Player.cursor.gridX, Player.cursor.gridY);
            if (unit != null)
                drawUnitStats(g, unit);
        }
    }

    /**
     * Draws str in textColor over four copies shifted one pixel left, right, up and down in
     * outlineColor; null or empty strings draw nothing.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int textColor, int outlineColor) {
        if ((str == null) || ("".equals(str))) {
            return;
        }
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Shows the victory condition text of the current round.
    private void drawGoalText(Graphics g) {
        // The goal text is the kind 1 text entry whose id is goalTextId, loaded with the round.
        Player gU = Player.getById(Player.goalTextId);
        if (gU == null)
            return;
        // Wrapped to the box width minus its 8 px margins.
        String[] st = wrapText(gU.name, font, menuBoxWidth - 16);
        if (st == null) {
            System.out.println("BUG! strList=null");
            return;
        }
        if (st.length <= 0) {
            System.out.println("BUG strList.len <=0");
            return;
        }
        drawPanel(g, menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);
        g.setClip(menuBoxX + 8, menuBoxY + 3, menuBoxWidth - 16, menuBoxHeight - 6);
        int addrY = 0;
        int addrX = 0;
        // When the text fills the box, menuCursor scrolls it by one line per step.
        int textLine = menuBoxHeight / lineHeight;
        if ((menuCursor > 0) && (st.length >= textLine))
            addrY = lineHeight * (textLine + menuCursor - 1) + 3 - screenHeight;
        g.translate(addrX, -addrY);
        for (int i = 0; i < st.length; i++) {
            g.setColor(4460130);
            g.drawString(st[i], menuBoxX + 8, menuBoxY + lineHeight * i + 3, Graphics.TOP | Graphics.LEFT);
        }
        g.translate(addrX, addrY);
    }

    /**
     * Shades the cells the current skillId can reach around the active unit, matching the range
     * rules in findDamageTarget, and marks the affected cells around the cursor for the area and
     * line skills.
     */
    private void drawSkillRange(Graphics g) {
        Player activeUnit = Player.activeUnit;
        Player cursor = Player.cursor;

        g.setColor(238, 81, 63);
        switch (skillId) {
            case 10:
                // Cell coordinates become pixels by shifting 4 left; the shift binds after + and
                // -, so gridX - 1 << 4 is (gridX - 1) * 16.
                g.fillRect(activeUnit.gridX - 1 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX + 1 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY - 1 << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY + 1 << 4, 16, 16);
                // Ranked job 0 units also reach the diagonals, as in findDamageTarget.
                if (activeUnit.job == 0 && activeUnit.rank > 0) {
                    g.fillRect(activeUnit.gridX - 1 << 4, activeUnit.gridY - 1 << 4, 16, 16);
                    g.fillRect(activeUnit.gridX + 1 << 4, activeUnit.gridY - 1 << 4, 16, 16);
                    g.fillRect(activeUnit.gridX - 1 << 4, activeUnit.gridY + 1 << 4, 16, 16);
                    g.fillRect(activeUnit.gridX + 1 << 4, activeUnit.gridY + 1 << 4, 16, 16);
                }
                break;
            case 12:
                for (int dx = -2; dx < 3; dx++)
                    for (int dy = -2; dy < 3; dy++) {
                        int tdx = dx;
                        int tdy = dy;
                        if (tdx < 0)
                            tdx = -tdx;
                        if (tdy < 0)
                            tdy = -tdy;
                        // Skill 12: the Manhattan 2 diamond below rank 2, the full square at rank
                        // 2.
                        if (activeUnit.rank >= 2 || tdx + tdy < 3) {
                            g.fillRect(activeUnit.gridX + dx << 4, activeUnit.gridY + dy << 4, 16, 16);
                        }
                    }
                break;
            case 100:
            case 103:
            case 106:
                // Skills 100, 103 and 106: the 3 by 3 block around the unit.
                for (int dx = -1; dx < 2; dx++)
                    for (int dy = -1; dy < 2; dy++)
                        g.fillRect(activeUnit.gridX + dx << 4, activeUnit.gridY + dy << 4, 16, 16);
                break;
            case 101:
                g.fillRect(activeUnit.gridX - 1 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX + 1 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY - 1 << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY + 1 << 4, 16, 16);
                break;
            case 102:
            case 104:
            case 108:
                // Skills 102, 104 and 108: the 5 by 5 square.
                for (int dx = -2; dx < 3; dx++)
                    for (int dy = -2; dy < 3; dy++)
                        g.fillRect(activeUnit.gridX + dx << 4, activeUnit.gridY + dy << 4, 16, 16);
                break;
            case 105:
                // Skill 105 shades the four arms out to 3 cells.
                g.fillRect(activeUnit.gridX - 1 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX + 1 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY - 1 << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY + 1 << 4, 16, 16);
                g.fillRect(activeUnit.gridX - 2 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX + 2 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY - 2 << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY + 2 << 4, 16, 16);
                g.fillRect(activeUnit.gridX - 3 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX + 3 << 4, activeUnit.gridY << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY - 3 << 4, 16, 16);
                g.fillRect(activeUnit.gridX << 4, activeUnit.gridY + 3 << 4, 16, 16);
                // The three cells of the line towards the cursor are marked when the cursor lies
                // on the unit's row or column within three cells.
                if (activeUnit.gridX > cursor.gridX && activeUnit.gridX - 3 <= cursor.gridX
                        && activeUnit.gridY == cursor.gridY) {
                    g.setClip(activeUnit.gridX - 1 << 4, activeUnit.gridY << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX - 1 << 4, activeUnit.gridY << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX - 2 << 4, activeUnit.gridY << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX - 2 << 4, activeUnit.gridY << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX - 3 << 4, activeUnit.gridY << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX - 3 << 4, activeUnit.gridY << 4, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (activeUnit.gridX < cursor.gridX && activeUnit.gridX + 3 >= cursor.gridX
                        && activeUnit.gridY == cursor.gridY) {
                    g.setClip(activeUnit.gridX + 1 << 4, activeUnit.gridY << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX + 1 << 4, activeUnit.gridY << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX + 2 << 4, activeUnit.gridY << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX + 2 << 4, activeUnit.gridY << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX + 3 << 4, activeUnit.gridY << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX + 3 << 4, activeUnit.gridY << 4, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (activeUnit.gridY > cursor.gridY && activeUnit.gridY - 3 <= cursor.gridY
                        && activeUnit.gridX == cursor.gridX) {
                    g.setClip(activeUnit.gridX << 4, activeUnit.gridY - 1 << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX << 4, activeUnit.gridY - 1 << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX << 4, activeUnit.gridY - 2 << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX << 4, activeUnit.gridY - 2 << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX << 4, activeUnit.gridY - 3 << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX << 4, activeUnit.gridY - 3 << 4, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (activeUnit.gridY < cursor.gridY && activeUnit.gridY + 3 >= cursor.gridY
                        && activeUnit.gridX == cursor.gridX) {
                    g.setClip(activeUnit.gridX << 4, activeUnit.gridY + 1 << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX << 4, activeUnit.gridY + 1 << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX << 4, activeUnit.gridY + 2 << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX << 4, activeUnit.gridY + 2 << 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(activeUnit.gridX << 4, activeUnit.gridY + 3 << 4, 16, 16);
                    g.drawImage(moveCursorImage, activeUnit.gridX << 4, activeUnit.gridY + 3 << 4, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 107:
                for (int dx = -2; dx < 3; dx++)
                    for (int dy = -2; dy < 3; dy++)
                        g.fillRect(activeUnit.gridX + dx << 4, activeUnit.gridY + dy << 4, 16, 16);

                // Skill 107 marks the 3 by 3 block around the cursor.
                for (int dx = -1; dx < 2; dx++)
                    for (int dy = -1; dy < 2; dy++) {
                        g.setClip(cursor.gridX + dx << 4, cursor.gridY + dy << 4, 16, 16);
                        g.drawImage(moveCursorImage, cursor.gridX + dx << 4, cursor.gridY + dy << 4,
                                Graphics.TOP | Graphics.LEFT);
                    }
                break;
            case 109:
                for (int dx = -2; dx < 3; dx++)
                    for (int dy = -2; dy < 3; dy++) {
                        int tdx = dx;
                        int tdy = dy;
                        if (tdx < 0)
                            tdx = -tdx;
                        if (tdy < 0)
                            tdy = -tdy;
                        if (tdx + tdy <= 2) {
                            g.fillRect(activeUnit.gridX + dx << 4, activeUnit.gridY + dy << 4, 16, 16);
                        }
                    }

                // Skill 109 marks the plus shape around the cursor.
                g.setClip(cursor.gridX - 1 << 4, cursor.gridY << 4, 16, 16);
                g.drawImage(moveCursorImage, cursor.gridX - 1 << 4, cursor.gridY << 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(cursor.gridX + 1 << 4, cursor.gridY << 4, 16, 16);
                g.drawImage(moveCursorImage, cursor.gridX + 1 << 4, cursor.gridY << 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(cursor.gridX << 4, cursor.gridY - 1 << 4, 16, 16);
                g.drawImage(moveCursorImage, cursor.gridX << 4, cursor.gridY - 1 << 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(cursor.gridX << 4, cursor.gridY + 1 << 4, 16, 16);
                g.drawImage(moveCursorImage, cursor.gridX << 4, cursor.gridY + 1 << 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(cursor.gridX << 4, cursor.gridY << 4, 16, 16);
                g.drawImage(moveCursorImage, cursor.gridX << 4, cursor.gridY << 4, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    // Finds the targetIndex-th attackable unit around the active unit, falling back to the first one.
    private static Player findTargetUnit() {
        Player activeUnit = Player.activeUnit;
        Player tempUnit = null;
        int count = 0;
        // Job 1 attacks with 12, jobs 0 and 2 with 10; this also sets skillId for castSkill and
        // drawSkillRange.
        if ((Player.activeUnit.job != 0) && (Player.activeUnit.job != 2)) {
            skillId = 12;
        } else {
            skillId = 10;
        }

        // Scans an 8 by 8 window column by column, counting targets. targetIndex picks the n-th, and
        // the first is kept as a fallback.
        search:
        for (int dx = -3; dx <= 4; dx++) {
            for (int dy = -3; dy <= 4; dy++) {
                Player u = findDamageTarget(activeUnit, activeUnit.gridX + dx, activeUnit.gridY + dy, skillId);
                if (u != null) {
                    count++;
                    if (count == 1)
                        tempUnit = u;
                    // Reaching targetIndex stops the scan with that target; otherwise the first
                    // one found stays.
                    if (count == targetIndex) {
                        tempUnit = u;
                        break search;
                    }
                }
            }
        }

        // Past the last target the choice wraps to the first. Example: with 3 targets, targetIndex 4
        // returns the first and resets to 1.
        if (targetIndex != count)
            targetIndex = 1;

        // hasAttackTarget records whether any target exists at all.
        if (count != 0)
            hasAttackTarget = true;
        else
            hasAttackTarget = false;
        return tempUnit;
    }

    // Flood fill of the remaining move points into the reach grid.
    private static void fillReach(Player unit, int cx, int cy, int remaining, byte bonus) {
        // Negative points end the branch, so cells beyond the range keep -1.
        if (remaining < 0) {
            return;
        }
        Player.terrainGrid[cx][cy] = (byte) remaining;

        // A neighbour is revisited only when reached now with more points than before, so each
        // cell ends holding the most points any route leaves. Example: from (5, 5) with 2 points
        // the four neighbours get 1 and theirs 0.
        if (isWalkable(cx, cy - 1, (byte) 0) == true && Player.terrainGrid[cx][cy - 1] < remaining) {
            fillReach(unit, cx, cy - 1, remaining - 1, (byte) 0);
        }

        if (isWalkable(cx + 1, cy, (byte) 1) == true && Player.terrainGrid[cx + 1][cy] < remaining) {
            fillReach(unit, cx + 1, cy, remaining - 1, (byte) 1);
        }

        if (isWalkable(cx, cy + 1, (byte) 2) == true && Player.terrainGrid[cx][cy + 1] < remaining) {
            fillReach(unit, cx, cy + 1, remaining - 1, (byte) 2);
        }

        if (isWalkable(cx - 1, cy, (byte) 3) == true && Player.terrainGrid[cx - 1][cy] < remaining) {
            fillReach(unit, cx - 1, cy, remaining - 1, (byte) 3);
        }
    }

    // Creates the seven records of the store when it is missing or has a different layout.
    private void initSaveStore() {
        byte[] data = new byte[1];
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            int nRecord = recordStore.getNumRecords();
            // Seven records mark the known layout; a store with another count is deleted and
            // rebuilt.
            if (nRecord == 7) {
                // Placeholders are 1 byte and saveRound writes 3, so a longer record 2 means a
                // save exists.
                if (recordStore.getRecord(2).length <= 1)
                    hasSave = false;
                else
                    hasSave = true;
            } else {
                hasSave = false;
                if (nRecord > 0) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    recordStore = RecordStore.openRecordStore(storeName, true);
                }

                // A fresh store numbers records from 1, so these six become records 1 to 6 and the
                // counters become record 7.
                data[0] = 1;
                recordStore.addRecord(data, 0, 1);
                recordStore.addRecord(data, 0, 1);
                recordStore.addRecord(data, 0, 1);
                recordStore.addRecord(data, 0, 1);
                recordStore.addRecord(data, 0, 1);
                recordStore.addRecord(data, 0, 1);
                recordStore.addRecord(Player.actionCounts, 0, Player.actionCounts.length);
            }
            recordStore.closeRecordStore();

        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Breaks text into lines no wider than width, counting each character as its width plus 1 px
     * and keeping existing newlines; inserted tracks how far the buffer has shifted from c.
     * Example: width 20 with 8 px characters fits two per line, since a third would reach 27.
     */
    private static String[] wrapText(String text, Font font, int width) {
        if ((text == null) || (font == null)) {
            return null;
        }

        StringBuffer strb = new StringBuffer(text);
        char[] c = text.toCharArray();
        int cc = c.length;
        int lineCount = 0;
        int inserted = 0;
        int strinLen = 0;
        for (int var = 0; var < cc; var++) {
            // An existing newline resets the width count and adds a line.
            if (c[var] == '\n') {
                lineCount++;
                strinLen = 0;
            } else {
                strinLen = strinLen + font.charWidth(c[var]) + 1;
                if (strinLen > width) {
                    // The break goes before the character that overflowed, which then starts the
                    // new line.
                    strb = strb.insert(var + inserted, '\n');
                    lineCount++;
                    inserted++;
                    strinLen = font.charWidth(c[var]) + 1;
                }
            }
        }
        // The trailing newline lets splitLines cut the last line like the others.
        lineCount++;
        return splitLines(strb.append('\n').toString(), '\n', lineCount);
    }

    /**
     * Cuts text at each separator into count strings; when separators run out, the rest fills the
     * next slot and any later slots stay null.
     */
    private static String[] splitLines(String text, char separator, int count) {
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            int index = text.indexOf(separator);
            if (index == -1) {
                lines[i] = text;
                break;
            }
            lines[i] = text.substring(0, index);
            text = text.substring(index + 1);
        }
        return lines;
    }

    /**
     * Dispatches every event with a delay under 10000 once per frame, then removes the ones listed
     * in Event.finished; returns false only when there were no events.
     */
    private static boolean processEvents(Vector units, Vector events) {
        if (events.isEmpty())
            return false;
        Enumeration evtsEnum = events.elements();
        while (evtsEnum.hasMoreElements()) {
            Event event = (Event) evtsEnum.nextElement();
            if (event.delay >= 10000)
                continue;
            Event.dispatch(event);
        }
        // Finished events are removed only after the walk, so the enumeration above is not
        // disturbed.
        removeEvents(Event.events, Event.finished);
        Event.finished.removeAllElements();
        return true;
    }

    /**
     * Removes from events each element of ee, matched by Vector.removeElement.
     */
    private static void removeEvents(Vector events, Vector ee) {
        Enumeration eeEnum = ee.elements();
        while (eeEnum.hasMoreElements())
            events.removeElement(eeEnum.nextElement());
    }

}
