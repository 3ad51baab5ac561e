package com.raldania.furby;

import com.raldania.utils.SSDeviceInfo;
import com.raldania.utils.SSFunctions;
import com.raldania.utils.SSKeyboard;
import com.raldania.utils.SSMusic;
import com.raldania.utils.SSTextBox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The whole game is a two-level state machine: state picks the screen and stateGame picks the mode
 * inside STATE_GAME. Each run() call handles one frame: keys, update, then paint.
 */
public class GameEngine extends Canvas {

    // Estados
    public static final int STATE_SPLASH = 0;
    public static final int STATE_SPLASH_HASBRO = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_SOUND = 3;
    public static final int STATE_MENU = 4;
    public static final int STATE_GAME = 5;
    public static final int STATE_HELP = 6;
    public static final int STATE_ABOUT = 7;
    public static final int STATE_NEW_GAME = 8;
    public static final int STATE_TUTORIAL = 9;
    public static final int STATE_INTRO = 10;
    public static final int STATE_EXIT = 11;
    public static final int STATE_GAME_OVER = 12;
    public static final int STATE_PARTY = 13;
    public static final int STATE_FURBY_GROWN = 14;

    // Estados dentro del juego
    public static final int GAME_PLAY = 0;
    public static final int GAME_INTERFACE = 1;
    public static final int GAME_TALK = 2;
    public static final int GAME_BUY = 3;
    public static final int GAME_SELL = 4;
    public static final int GAME_CREATE = 5;
    public static final int GAME_MINIGAME = 6;
    public static final int GAME_POPUP = 7;
    public static final int GAME_BUTTONS = 8;
    public static final int GAME_MINIGAME_RESULT = 9;
    public static final int GAME_FADE = 10;
    public static final int GAME_ACTION_LONG = 11;
    public static final int GAME_ACTION_SHORT = 12;
    public static final int GAME_POPUP_GAME_OVER = 13;
    public static final int GAME_WITCH = 14;

    /**
     * 50 ms per frame, about 20 updates a second.
     */
    public static final int FRAME_TIME = 50;
    public static final int SPLASH_TIME = 1500;
    public static final int ACTION_LONG_TIME = 10000;
    public static final int ACTION_SHORT_TIME = 5000;
    public static final int MINIGAME_PIECE_TIME = 750;
    public static final int MINIGAME_RESULT_TIME = 1000;
    /**
     * Fade moves through 0..100 in steps of 20, so a fade out or in takes 5 updates, about 250 ms.
     */
    public static final int FADE_STEP = 20;
    public static final int MODIFIER_LIFE = 40;

    // Tiempo de juego: un minuto de juego por segundo real
    public static final int GAME_MINUTE_TIME = 1000;
    /**
     * Bar i, in BAR_SLEEP, BAR_HUNGER, BAR_FUN order, loses one point every this many game
     * minutes. At one minute per real second, hunger empties from 100 in 1500 s, about 25 minutes
     * of play.
     */
    public static final int[] BAR_FALL_MINUTES = {20, 15, 18};
    public static final int BAR_LOW = 20;
    public static final int BAR_MAX = 100;
    public static final int SKILL_MAX = 5;
    /**
     * Reaching level L + 1 takes (L + 1) * 3 points: 3 gathers for level 1, then 6 more for level
     * 2. Points reset at each level.
     */
    public static final int SKILL_POINTS_LEVEL = 3;
    public static final int NEW_GAME_MONEY = 50;
    public static final int NAME_MAX_CHARS = 10;
    /**
     * Base price: newGame sets word i to 5 + i % 10, giving 5..14. A price of 0 marks a bought
     * word, and prices are saved as single bytes.
     */
    public static final int DICTIONARY_WORD_PRICE = 5;

    public static final int NEW_GAME_MAP = Map.MAP_HOUSE_INDEX;
    public static final int NEW_GAME_TILE_X = 5;
    public static final int NEW_GAME_TILE_Y = 5;
    /**
     * Completing this quest queues the growing-up message.
     */
    public static final int QUEST_GROW_UP = 12;
    // Quest from which the island map and the gates lead to each locked place
    public static final int QUEST_UNLOCK_BEACH = 5, QUEST_UNLOCK_LAKE_CAVE = 13, QUEST_UNLOCK_WATERFALL = 32;

    // Skills (playerSkills) y barras (playerBars)
    public static final int SKILL_SHELLS = 0, SKILL_GEOLOGY = 1, SKILL_FISHING = 2, SKILL_PLANT = 3,
            SKILL_CHOP = 4, SKILL_HANDCRAFT = 5, SKILL_COOKING = 6, SKILL_FRIENDSHIP = 7, MAX_SKILLS = 8;
    /**
     * Bar indices also offset the texts TEMPTY_BAR_DREAM and TFALL_BAR_DREAM, which must follow
     * the same order.
     */
    public static final int BAR_SLEEP = 0, BAR_HUNGER = 1, BAR_FUN = 2, MAX_BARS = 3;

    // Recogida de objetos
    private static final int GATHER_NONE = -1, GATHER_SHELL = 0, GATHER_ROCK = 1, GATHER_FISH = 2,
            GATHER_PLANT = 3, GATHER_WOOD = 4;
    /**
     * These four tables are indexed by GATHER_* kind and must keep that order. A tool of -1 means
     * no tool is needed, so the 0 entries of GATHER_NEED_TOOL are never read.
     */
    private static final int[] GATHER_SKILL = {SKILL_SHELLS, SKILL_GEOLOGY, SKILL_FISHING, SKILL_PLANT, SKILL_CHOP};
    private static final int[] GATHER_TOOL = {-1, Items.ITEM_MARTILLO_MADERA, Items.ITEM_CAÑA_BAMBU, -1, Items.ITEM_HACHA_PIEDRA};
    private static final int[] GATHER_NEED_TOOL = {0, GameCanvas.TNEED_HAMMER, GameCanvas.TNEED_ROD, 0, GameCanvas.TNEED_AXE};
    private static final int[] GATHER_LOW_LEVEL = {GameCanvas.TDONT_LEVEL_GATHER, GameCanvas.TDONT_LEVEL_GATHER,
            GameCanvas.TDONT_LEVEL_FISH, GameCanvas.TDONT_LEVEL_GATHER, GameCanvas.TDONT_LEVEL_CHOP};

    // Muebles de la casa: item fabricado, grupo y objeto nuevos
    private static final int[] FURNITURE = {
        Items.ITEM_CAMA_SIMPLE, Items.ITEM_CAMA_SIMPLE_IDGROUP, Items.ITEM_CAMA_SIMPLE_IDOBJECT,
        Items.ITEM_COCINA_LEÑA, Items.ITEM_COCINA_LEÑA_IDGROUP, Items.ITEM_COCINA_LEÑA_IDOBJECT,
        Items.ITEM_COCINA_GAS, Items.ITEM_COCINA_GAS_IDGROUP, Items.ITEM_COCINA_GAS_IDOBJECT,
        Items.ITEM_MESA_COCINA, Items.ITEM_MESA_COCINA_IDGROUP, Items.ITEM_MESA_COCINA_IDOBJECT,
        Items.ITEM_TV_PEQUEÑA, Items.ITEM_TV_PEQUEÑA_IDGROUP, Items.ITEM_TV_PEQUEÑA_IDOBJECT
    };

    // Opciones de menu
    private static final int MENU_CONTINUE = 0, MENU_NEW_GAME = 1, MENU_SOUND = 2, MENU_HELP = 3, MENU_ABOUT = 4,
            MENU_EXIT = 5, MENU_TUTORIAL = 6, MENU_SAVE_EXIT = 7;

    // Mensajes encolados
    private static final int MSG_TALK = 0, MSG_POPUP = 1, MSG_WITCH = 2, MSG_GROWN = 3, MSG_PARTY = 4, MSG_WARNING = 5;

    /**
     * Record store name of the save. Renaming it hides existing saves from Continue.
     */
    private static final String RECORD_STORE = "furbySave";
    private static final String MUSIC_FILE = "music.mid";

    private GameMIDlet midlet;
    public GameCanvas gc;
    private SSKeyboard keyboard;
    private Random random = new Random();
    private SSMusic music;
    private int musicIndex = SSMusic.NO_SOUND;
    public boolean sound;

    public int state;
    public int stateGame;
    public int optionActual;
    public String[] optionsMenu;
    private int[] optionsMenuIds;
    public int optionInterface;
    public int optionPopup;
    /**
     * Main interface sheets are 0..maxOptions-1 and cycle with left and right. Sheets 6 and above
     * sit outside that ring.
     */
    public int maxOptions = 6;
    public boolean activeButton;
    public int iconLeft = GameCanvas.ICON_NO_ICON;
    public int iconRight = GameCanvas.ICON_NO_ICON;

    public String[] lang;
    public short[][] lineData;
    public int lineActual;
    public int linesScreen = 4;
    public int maxLines;
    public SSTextBox textBox;
    public String messageTextDown = "";
    public String textPlayerLife = "";
    public int tutorialActual;
    /**
     * -1 when nobody is speaking; startIntro sets it to -2.
     */
    public int idFurbyTalk = -1;

    public Actor playerActor;
    public IsoEngine isoEngine;
    public Items items;
    public Inventory inventory;
    public QuestManager qm;
    public int playerMoney;
    /**
     * The difference between the feathers shown and playerMoney (see changeMoney). It shrinks by a
     * quarter each update.
     */
    public int playerMoneyOffset;
    public int[] playerBars = new int[MAX_BARS];
    public int[] playerSkills = new int[MAX_SKILLS];
    private int[] skillPoints = new int[MAX_SKILLS];
    public int posInventory;
    public int posFurbyMap;
    public int posStore;
    public int posMinList;
    public int numItems;
    public int[] dictionaryWordsPrices = new int[GameCanvas.MAX_DICTIONARY_WORDS];

    public long lastProcessTime;
    public long timeFinish;
    public long timeStartMiniGameGow;
    public int percentPiece;
    public int percentZoneMedium, percentZoneMediumSize;
    public int percentZoneHigh, percentZoneHighSize;
    public int fade;

    private long timeState;
    private int menuReturnState;
    private int tutorialReturnState;
    private String playerActorName;
    public String textTalk = "";
    public String textPopup = "";
    private Vector messages = new Vector();
    private int stateAfterMessages = GAME_PLAY;
    private int witchChoice;

    // Mundo
    private int numMap = -1;
    /**
     * False until loadMap has allocated the back buffer and set up the player for this world;
     * leaveGame clears it.
     */
    private boolean worldReady;
    private int mapResources;
    private int heldDirection = -1;
    private long lastFootprint;
    private long gameMinutes;
    private long lastMinuteTime;
    private boolean[] barWarned = new boolean[MAX_BARS];
    private boolean grownUp;
    /**
     * Bit i is set once the piece in FURNITURE triple i has been crafted. Saved as an int.
     */
    private int furnitureMask;
    private boolean miniGameExplained;
    /**
     * Bit i is set once talk requirement i of the current quest is met; cleared when the quest
     * completes.
     */
    private int questTalked;
    private boolean questGiven;
    /**
     * Target of a map change waiting for the fade out. pendingTargetMap -1 means the current fade
     * is a fade in.
     */
    private int pendingTargetMap, pendingTileX, pendingTileY, pendingDirection;

    // Anillo de botones
    private byte[] buttons;
    private short[] buttonsAngle;
    private short[] buttonsAngleOffset;
    private int buttonsRadius;
    private int idListFront = -1;

    // Accion en curso (recoger, fabricar, dormir...)
    private int gatherKind = GATHER_NONE;
    private int gatherItem;
    private int gatherIdList;
    private int actionCraft = -1;
    private int actionBar = -1;
    private boolean giveMode;
    private boolean eatMode;

    /**
     * IsoEngine's screen size is static and is set before any IsoEngine is built. timeState -1
     * makes the first run() load the splash.
     */
    public GameEngine(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        IsoEngine.SCREEN_WIDTH = SSDeviceInfo.WIDTH;
        IsoEngine.SCREEN_HEIGHT = SSDeviceInfo.HEIGHT;
        keyboard = new SSKeyboard();
        gc = new GameCanvas(this);
        state = STATE_SPLASH;
        timeState = -1;
    }

    // ------------------------------------------------------------------ Bucle principal

    public void run() {
        long start = System.currentTimeMillis();
        lastProcessTime = start;
        if (timeState == -1) {
            timeState = start;
            gc.loadResource(GameCanvas.RES_SPLASH);
        }
        processKeys();
        update();
        repaint();
        serviceRepaints();
        // Sleeps for the rest of FRAME_TIME, but never less than 5 ms, even after a slow frame.
        sleep(Math.max(5, FRAME_TIME - (System.currentTimeMillis() - start)));
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Every screen change drops pending key events, so a press meant for the old screen cannot act
     * on the new one, and it stops held movement. timeState stamps the change for the splash and
     * minigame-result timers. Assigning state directly skips all of this.
     */
    private void setState(int newState) {
        state = newState;
        timeState = lastProcessTime;
        keyboard.removeAllEvents();
        heldDirection = -1;
    }

    private void update() {
        switch (state) {
            case STATE_SPLASH:
                if (lastProcessTime - timeState > SPLASH_TIME) {
                    gc.unloadResource(GameCanvas.RES_SPLASH);
                    setState(STATE_SPLASH_HASBRO);
                    gc.loadResource(GameCanvas.RES_SPLASH_HASBRO);
                }
                break;
            case STATE_SPLASH_HASBRO:
                if (lastProcessTime - timeState > SPLASH_TIME) {
                    gc.unloadResource(GameCanvas.RES_SPLASH_HASBRO);
                    loadMenu();
                    iconLeft = GameCanvas.ICON_OK;
                    iconRight = GameCanvas.ICON_NO;
                    setState(STATE_SOUND);
                }
                break;
            case STATE_GAME:
                updateGame();
                break;
        }
    }

    private void loadMenu() {
        setState(STATE_LOADING);
        // 11 is the ten loadResource calls below plus the resourceLoaded after the language file.
        // Keep it in step when adding resources.
        gc.setMaxLoadResources(11);
        gc.loadResource(GameCanvas.RES_FONT_MENU);
        lang = SSFunctions.loadLangUnicode(gc.resManager.getResourceAsStream("lang.dat"), GameCanvas.MAX_LINES);
        gc.resourceLoaded();
        gc.loadResource(GameCanvas.RES_FONT_GAME);
        gc.loadResource(GameCanvas.RES_MENU_TREE_SMALL);
        gc.loadResource(GameCanvas.RES_MENU_TREE_BIG);
        gc.loadResource(GameCanvas.RES_MENU_TITLE);
        gc.loadResource(GameCanvas.RES_MENU_GRASS);
        gc.loadResource(GameCanvas.RES_ICONS_MENU);
        gc.loadResource(GameCanvas.RES_INTERFACE_ARROWS);
        gc.loadResource(GameCanvas.RES_POPUP_TILE);
        gc.loadResource(GameCanvas.RES_COVER);
    }

    // ------------------------------------------------------------------ Teclado

    protected void keyPressed(int keyCode) {
        keyboard.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyboard.keyReleased(keyCode);
    }

    private static int getDirection(char key) {
        switch (key) {
            case SSKeyboard.UP_ARROW: case '2': return Actor.DIRECTION_UP;
            case SSKeyboard.LEFT_ARROW: case '4': return Actor.DIRECTION_LEFT;
            case SSKeyboard.DOWN_ARROW: case '8': return Actor.DIRECTION_DOWN;
            case SSKeyboard.RIGHT_ARROW: case '6': return Actor.DIRECTION_RIGHT;
        }
        return -1;
    }

    private static boolean isFire(char key) {
        return key == SSKeyboard.FIRE_BUTTON || key == '5';
    }

    private static boolean isAccept(char key) {
        return isFire(key) || key == SSKeyboard.LEFT_BUTTON;
    }

    /**
     * In GAME_PLAY a direction press only sets heldDirection, which movePlayer reads each update;
     * other presses go to keyPressedState. Releases only end held movement.
     */
    private void processKeys() {
        while (keyboard.getHasMoreKeys()) {
            char key = keyboard.nextChar();
            int direction = getDirection(key);
            if (keyboard.getLastEvent() == SSKeyboard.KEY_RELEASED) {
                // Releasing a direction other than the one held keeps the newer one going.
                if (direction != -1 && direction == heldDirection) heldDirection = -1;
                continue;
            }
            if (state == STATE_GAME && stateGame == GAME_PLAY && direction != -1) {
                heldDirection = direction;
                continue;
            }
            keyPressedState(key, direction);
        }
    }

    private void keyPressedState(char key, int direction) {
        switch (state) {
            case STATE_SOUND:
                if (key == SSKeyboard.LEFT_BUTTON || key == SSKeyboard.RIGHT_BUTTON) {
                    setSound(key == SSKeyboard.LEFT_BUTTON);
                    toMainMenu();
                }
                break;
            case STATE_MENU:
                if (direction == Actor.DIRECTION_UP) {
                    optionActual = (optionActual + optionsMenu.length - 1) % optionsMenu.length;
                } else if (direction == Actor.DIRECTION_DOWN) {
                    optionActual = (optionActual + 1) % optionsMenu.length;
                } else if (isAccept(key)) {
                    selectMenu(optionsMenuIds[optionActual]);
                }
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                if (direction == Actor.DIRECTION_UP) {
                    if (lineActual > 0) lineActual--;
                } else if (direction == Actor.DIRECTION_DOWN) {
                    if (lineActual < lineData.length - maxLines) lineActual++;
                } else if (key == SSKeyboard.RIGHT_BUTTON || key == SSKeyboard.LEFT_BUTTON || isFire(key)) {
                    backFromMenuScreen();
                }
                break;
            case STATE_EXIT:
                if (key == SSKeyboard.LEFT_BUTTON || isFire(key)) {
                    midlet.running = false;
                } else if (key == SSKeyboard.RIGHT_BUTTON) {
                    toMainMenu();
                }
                break;
            case STATE_NEW_GAME:
                // Only the real fire key confirms here, so '5' reaches the text box like any other
                // digit. A blank name is refused.
                if (key == SSKeyboard.FIRE_BUTTON || key == SSKeyboard.LEFT_BUTTON) {
                    if (textBox.getText().trim().length() > 0) {
                        startIntro();
                    }
                } else if (key == SSKeyboard.RIGHT_BUTTON) {
                    toMainMenu();
                } else {
                    textBox.keyPressed(key);
                }
                break;
            case STATE_INTRO:
                if (isAccept(key)) {
                    lineActual += linesScreen;
                    if (lineActual >= maxLines) startTutorial(STATE_NEW_GAME);
                }
                break;
            case STATE_TUTORIAL:
                keyTutorial(key, direction);
                break;
            case STATE_GAME:
                keyGame(key, direction);
                break;
            case STATE_GAME_OVER:
            case STATE_PARTY:
                if (isAccept(key)) {
                    toMainMenu();
                }
                break;
            case STATE_FURBY_GROWN:
                if (isAccept(key)) {
                    state = STATE_GAME;
                    nextMessage();
                }
                break;
        }
    }

    // ------------------------------------------------------------------ Menus

    private void setSound(boolean on) {
        // The MIDI file is loaded once, the first time sound is switched on. If the file is
        // missing, musicIndex stays NO_SOUND and nothing plays.
        sound = on;
        if (on) {
            if (music == null) {
                music = new SSMusic();
                byte[] data = gc.resManager.getResource(MUSIC_FILE);
                if (data != null) musicIndex = music.loadSound(data, SSMusic.SOUND_MIDI);
            }
            if (musicIndex != SSMusic.NO_SOUND) music.playSound(musicIndex);
        } else if (music != null && musicIndex != SSMusic.NO_SOUND) {
            music.stopSound(musicIndex);
        }
    }

    public boolean isMusicPlaying() {
        return music != null && music.isSound(musicIndex);
    }

    private void toMainMenu() {
        iconLeft = GameCanvas.ICON_OK;
        iconRight = GameCanvas.ICON_NO_ICON;
        // Continue is listed only when a save can be loaded. optionsMenuIds and optionsMenu stay
        // parallel, because the highlighted row is mapped back through the id array.
        boolean saved = SSFunctions.load(RECORD_STORE) != null;
        int[] ids = saved ? new int[] {MENU_CONTINUE, MENU_NEW_GAME, MENU_SOUND, MENU_HELP, MENU_ABOUT, MENU_EXIT}
                          : new int[] {MENU_NEW_GAME, MENU_SOUND, MENU_HELP, MENU_ABOUT, MENU_EXIT};
        optionsMenuIds = ids;
        optionsMenu = buildOptions(ids);
        optionActual = 0;
        setState(STATE_MENU);
    }

    private String[] buildOptions(int[] ids) {
        String[] options = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
                case MENU_CONTINUE: options[i] = lang[GameCanvas.TCONTINUE]; break;
                case MENU_NEW_GAME: options[i] = lang[GameCanvas.TNEWGAME]; break;
                case MENU_SOUND: options[i] = lang[GameCanvas.TSOUND] + " " + lang[sound ? GameCanvas.TON : GameCanvas.TOFF]; break;
                case MENU_HELP: options[i] = lang[GameCanvas.THELP]; break;
                case MENU_ABOUT: options[i] = lang[GameCanvas.TABOUT]; break;
                case MENU_EXIT: options[i] = lang[GameCanvas.TEXIT]; break;
                case MENU_TUTORIAL: options[i] = lang[GameCanvas.TTUTORIAL]; break;
                case MENU_SAVE_EXIT: options[i] = lang[GameCanvas.TSAVE_AND_EXIT]; break;
            }
        }
        return options;
    }

    private void selectMenu(int id) {
        switch (id) {
            case MENU_CONTINUE:
                continueGame();
                break;
            case MENU_NEW_GAME:
                textBox = new SSTextBox(gc.fntMenu, NAME_MAX_CHARS);
                iconLeft = GameCanvas.ICON_OK;
                iconRight = GameCanvas.ICON_BACK;
                setState(STATE_NEW_GAME);
                break;
            case MENU_SOUND:
                setSound(!sound);
                optionsMenu = buildOptions(optionsMenuIds);
                break;
            case MENU_HELP:
            case MENU_ABOUT:
                // From the main menu this holds STATE_MENU. From the game's list it holds
                // STATE_GAME, so backFromMenuScreen returns to the interface.
                menuReturnState = state;
                // The text is wrapped to 192 px lines.
                lineData = gc.fntGame.getLineData(lang[id == MENU_HELP ? GameCanvas.THELPTEXT : GameCanvas.TABOUTTEXT].toCharArray(), 192);
                lineActual = 0;
                maxLines = lineData.length;
                iconLeft = GameCanvas.ICON_NO_ICON;
                iconRight = GameCanvas.ICON_BACK;
                setState(id == MENU_HELP ? STATE_HELP : STATE_ABOUT);
                break;
            case MENU_EXIT:
                iconLeft = GameCanvas.ICON_OK;
                iconRight = GameCanvas.ICON_NO;
                setState(STATE_EXIT);
                break;
            case MENU_TUTORIAL:
                startTutorial(STATE_GAME);
                break;
            case MENU_SAVE_EXIT:
                // Saving needs the live world (player actor, inventory, quest manager), so it runs
                // before leaveGame. The rebuilt menu then lists Continue.
                saveGame();
                leaveGame();
                toMainMenu();
                break;
        }
    }

    /**
     * Going back to the game sets STATE_GAME directly, so stateGame, still the interface, is
     * untouched.
     */
    private void backFromMenuScreen() {
        if (menuReturnState == STATE_GAME) {
            state = STATE_GAME;
            keyboard.removeAllEvents();
        } else {
            int selected = optionActual;
            toMainMenu();
            // The rebuilt main menu can be shorter, so the old selection is clamped.
            optionActual = Math.min(selected, optionsMenu.length - 1);
        }
    }

    private void startIntro() {
        idFurbyTalk = -2;
        setTalkText(lang[GameCanvas.TINTRO_TEXT]);
        iconLeft = GameCanvas.ICON_NO_ICON;
        iconRight = GameCanvas.ICON_NO_ICON;
        setState(STATE_INTRO);
    }

    /**
     * returnState STATE_GAME ends the tutorial back in the game. STATE_NEW_GAME ends it by
     * starting a new game with the typed name.
     */
    private void startTutorial(int returnState) {
        tutorialReturnState = returnState;
        tutorialActual = 0;
        lineActual = 0;
        iconLeft = GameCanvas.ICON_OK;
        iconRight = GameCanvas.ICON_NO_ICON;
        setState(STATE_TUTORIAL);
    }

    private void keyTutorial(char key, int direction) {
        if (direction == Actor.DIRECTION_LEFT) {
            if (tutorialActual > 0) tutorialActual--;
            lineActual = 0;
        } else if (direction == Actor.DIRECTION_RIGHT) {
            if (tutorialActual < GameCanvas.MAX_TUTORIAL_TEXTS - 1) tutorialActual++;
            lineActual = 0;
        } else if (direction == Actor.DIRECTION_UP) {
            if (lineActual > 0) lineActual--;
        } else if (direction == Actor.DIRECTION_DOWN) {
            if (lineData != null && lineActual < lineData.length - maxLines) lineActual++;
        } else if (isAccept(key)) {
            if (tutorialActual < GameCanvas.MAX_TUTORIAL_TEXTS - 1) {
                tutorialActual++;
                lineActual = 0;
            } else if (tutorialReturnState == STATE_GAME) {
                state = STATE_GAME;
                keyboard.removeAllEvents();
            } else {
                // Uses the name from STATE_NEW_GAME's text box, trimmed as it was checked there.
                newGame(textBox.getText().trim());
            }
        }
    }

    // ------------------------------------------------------------------ Partida

    private void newGame(String name) {
        resetGame();
        playerActorName = name;
        playerMoney = NEW_GAME_MONEY;
        for (int i = 0; i < MAX_BARS; i++) playerBars[i] = BAR_MAX;
        for (int i = 0; i < dictionaryWordsPrices.length; i++) {
            dictionaryWordsPrices[i] = DICTIONARY_WORD_PRICE + (i % 10);
        }
        // qm and the inventory are created inside startWorld, so the first quest is set after it.
        startWorld(NEW_GAME_MAP, NEW_GAME_TILE_X, NEW_GAME_TILE_Y, Actor.DIRECTION_DOWN);
        qm.setActualQuest(0);
    }

    private void resetGame() {
        playerMoney = 0;
        playerMoneyOffset = 0;
        for (int i = 0; i < MAX_SKILLS; i++) playerSkills[i] = skillPoints[i] = 0;
        for (int i = 0; i < MAX_BARS; i++) barWarned[i] = false;
        gameMinutes = 0;
        grownUp = false;
        furnitureMask = 0;
        questTalked = 0;
        questGiven = false;
        miniGameExplained = false;
        messages.removeAllElements();
        numMap = -1;
        stateGame = GAME_PLAY;
    }

    private void startWorld(int map, int tileX, int tileY, int direction) {
        setState(STATE_LOADING);
        gc.setMaxLoadResources(20);
        gc.loadResource(GameCanvas.RES_BAR_INTERFACE);
        gc.loadResource(GameCanvas.RES_FONT_GAME_SMALL);
        // The sprite depends on grownUp, so continueGame must read grownUp before calling here.
        gc.loadResource(grownUp ? GameCanvas.RES_FURBY : GameCanvas.RES_FURBY_BABY);
        gc.loadResource(GameCanvas.RES_EXCLAMATION);
        gc.loadResource(GameCanvas.RES_ITEMS_ICONS);
        gc.loadResource(GameCanvas.RES_ICON_BARS);
        gc.loadResource(GameCanvas.RES_ICON_FEATHER);
        gc.loadResource(GameCanvas.RES_BUTTONS_INTERFACE);
        gc.loadResource(GameCanvas.RES_TRAME);
        gc.loadResource(GameCanvas.RES_DUST);
        gc.loadResource(GameCanvas.RES_INTERFACE_POINT);
        gc.loadResource(GameCanvas.RES_MAP_ISLAND);
        // Items is created first because Inventory and the map both take it.
        items = new Items(gc.resManager);
        gc.resourceLoaded();
        inventory = new Inventory(items);
        qm = new QuestManager(null, gc.resManager);
        gc.resourceLoaded();
        gc.loadResource(GameCanvas.RES_MAP);
        gc.map.setGameEngine(this);
        gc.map.setItems(items);
        isoEngine = new IsoEngine(gc);
        isoEngine.setMap(gc.map);
        mapResources = gc.map.getNumResourcesToLoad();
        worldReady = false;
        loadMap(map, tileX, tileY, direction);
    }

    private void loadMap(int newMap, int tileX, int tileY, int direction) {
        setState(STATE_LOADING);
        // The progress bar restarts for the map; the +1 is the final resourceLoaded below.
        gc.setMaxLoadResources(Math.max(mapResources, gc.map.getNumResourcesToLoad()) + 1);
        gc.loadPanoramic(newMap);
        isoEngine.loadMap(newMap);
        if (!worldReady) {
            isoEngine.allocBackbuffer();
        }
        numMap = newMap;
        long now = System.currentTimeMillis();
        // Objects whose respawn time has not come are removed again. The walk goes from the last
        // index down, so that if a removal shifts later entries, none still to be checked moves.
        for (int i = gc.map.getNumObjectsMap() - 1; i >= 0; i--) {
            if (items.isItemRecolected(numMap, i, now)) gc.map.removeObjectInMap(i, true);
        }
        // Crafted furniture is reapplied on every entry to the house, before the back buffer is
        // drawn.
        if (numMap == Map.MAP_HOUSE_INDEX) {
            for (int i = 0; i < FURNITURE.length; i += 3) {
                if ((furnitureMask & (1 << (i / 3))) != 0) placeFurniture(i);
            }
        }
        isoEngine.initBackbuffer(isoEngine.gbb, tileX, tileY);
        isoEngine.setPlayer(tileX, tileY);
        // Actor 0 is taken as the player. Its name and animations are set only on the first map of
        // a world.
        if (!worldReady) {
            worldReady = true;
            playerActor = isoEngine.getActor(0);
            playerActor.name = playerActorName;
            setPlayerAnimations();
            isoEngine.setExclamation(false);
        }
        playerActor.direction = direction;
        playerActor.stopped = true;
        playerActor.numAnimationForced = -1;
        isoEngine.setOffsetX(0);
        isoEngine.setOffsetY(0);
        isoEngine.resetFootprints();
        gc.resetModifiers();
        gc.resourceLoaded();
        messageTextDown = lang[GameCanvas.TMAPS_NAME + numMap];
        // The minute clock restarts so loading time does not count as play.
        lastMinuteTime = System.currentTimeMillis();
        // Starting at 100 with no pending target makes the map fade in, and then play starts.
        fade = 100;
        state = STATE_GAME;
        stateGame = GAME_FADE;
        pendingTargetMap = -1;
        keyboard.removeAllEvents();
        heldDirection = -1;
    }

    private void setPlayerAnimations() {
        playerActor.setAnimationDirection(Actor.DIRECTION_UP, Actor.FURBY_ANIM_UP, false);
        playerActor.setAnimationDirection(Actor.DIRECTION_LEFT, Actor.FURBY_ANIM_LEFT, false);
        playerActor.setAnimationDirection(Actor.DIRECTION_DOWN, Actor.FURBY_ANIM_DOWN, false);
        playerActor.setAnimationDirection(Actor.DIRECTION_RIGHT, Actor.FURBY_ANIM_RIGHT, false);
    }

    /**
     * Only records the target; the map loads when the fade out in updateGame reaches 100.
     */
    private void changeMap(int newMap, int tileX, int tileY, int direction) {
        pendingTargetMap = newMap;
        pendingTileX = tileX;
        pendingTileY = tileY;
        pendingDirection = direction;
        fade = 0;
        stateGame = GAME_FADE;
        heldDirection = -1;
    }

    /**
     * Drops the world. worldReady false makes the next load allocate the back buffer and set up
     * the player again.
     */
    private void leaveGame() {
        state = STATE_LOADING;
        gc.setMaxLoadResources(1);
        gc.unloadResource(GameCanvas.RES_MAP);
        isoEngine = null;
        worldReady = false;
        numMap = -1;
    }

    public void toInterface() {
        toInterface(GameCanvas.INTERFACE_INFO);
    }

    /**
     * Only acts in STATE_GAME. Movement and scroll offsets stop, so the world stays still under
     * the interface.
     */
    private void toInterface(int sheet) {
        if (state != STATE_GAME) return;
        heldDirection = -1;
        if (playerActor != null) playerActor.stopped = true;
        isoEngine.setOffsetX(0);
        isoEngine.setOffsetY(0);
        optionActual = sheet;
        optionInterface = 0;
        maxOptions = 6;
        posInventory = 0;
        posStore = 0;
        posMinList = 0;
        updatePlayerLife();
        if (sheet == GameCanvas.INTERFACE_MENU) buildGameMenu();
        stateGame = GAME_INTERFACE;
    }

    /**
     * For main sheets the neighbours wrap: with maxOptions 6, -1 names sheet 5 and 6 names sheet
     * 0.
     */
    public String getInterfaceName(int numInterface, int maxOptions) {
        if (optionActual < 6) {
            if (numInterface < 0) numInterface += maxOptions;
            if (numInterface >= maxOptions) numInterface -= maxOptions;
        }
        if (numInterface == GameCanvas.INTERFACE_DICTIONARY) return lang[GameCanvas.TDICTIONARY];
        return lang[GameCanvas.TINTERFACE_NAME + numInterface];
    }

    private void updatePlayerLife() {
        // 1500 game minutes reads as 1 day 1 hour. The singular text is used only for exactly 1.
        int days = (int) (gameMinutes / (60 * 24));
        int hours = (int) (gameMinutes / 60) % 24;
        textPlayerLife = days + " " + lang[days == 1 ? GameCanvas.TDAY : GameCanvas.TDAYS] + " "
                + hours + " " + lang[hours == 1 ? GameCanvas.THOUR : GameCanvas.THOURS];
    }

    // ------------------------------------------------------------------ Juego: actualizacion

    private void updateGame() {
        gc.processModifiers();
        switch (stateGame) {
            case GAME_FADE:
                if (pendingTargetMap != -1) {
                    fade += FADE_STEP;
                    if (fade >= 100) {
                        fade = 100;
                        loadMap(pendingTargetMap, pendingTileX, pendingTileY, pendingDirection);
                    }
                } else {
                    fade -= FADE_STEP;
                    if (fade <= 0) {
                        fade = 0;
                        stateGame = GAME_PLAY;
                    }
                }
                break;
            case GAME_PLAY:
                passTime();
                // passTime can end the game. This check keeps warnings queued in the same update
                // from replacing the game-over popup.
                if (!messages.isEmpty() && stateGame == GAME_PLAY) {
                    startMessages();
                } else {
                    movePlayer();
                }
                break;
            case GAME_BUTTONS:
                passTime();
                // The radius may pass BUTTON_MAX_RADIUS by up to one step. Angle offsets shrink to
                // 0 at the same rate; button i starts i + 1 steps away, so the buttons settle one
                // after another.
                if (buttonsRadius < GameCanvas.BUTTON_MAX_RADIUS) buttonsRadius += GameCanvas.BUTTON_INC_RADIUS;
                for (int i = 0; i < buttonsAngleOffset.length; i++) {
                    if (buttonsAngleOffset[i] > 0) buttonsAngleOffset[i] -= GameCanvas.BUTTON_INC_ANGLE;
                    if (buttonsAngleOffset[i] < 0) buttonsAngleOffset[i] = 0;
                }
                break;
            case GAME_ACTION_LONG:
            case GAME_ACTION_SHORT:
                passTime();
                // Game time passes only in play, the button ring and timed actions; the interface,
                // texts and the minigame freeze it.
                if (lastProcessTime >= timeFinish) {
                    timeFinish = lastProcessTime;
                    finishAction();
                }
                break;
            case GAME_MINIGAME_RESULT:
                if (lastProcessTime - timeState >= MINIGAME_RESULT_TIME) finishMiniGame();
                break;
        }
        // isoEngine is null after leaveGame.
        if (isoEngine != null) isoEngine.processExtras();
        // Integer division truncates toward zero, so the offset reaches 0 from either sign: -100
        // becomes -75, -56, -42, ...
        playerMoneyOffset = playerMoneyOffset * 3 / 4;
    }

    /**
     * Catches up whole minutes after a slow frame and advances in exact steps: 2500 ms elapsed
     * gives 2 minutes and keeps 500 ms.
     */
    private void passTime() {
        while (lastProcessTime - lastMinuteTime >= GAME_MINUTE_TIME) {
            lastMinuteTime += GAME_MINUTE_TIME;
            passMinute();
        }
    }

    /**
     * An empty bar ends the game at once. A bar at or below BAR_LOW warns once, until addBar lifts
     * it above that again.
     */
    private void passMinute() {
        gameMinutes++;
        for (int i = 0; i < MAX_BARS; i++) {
            if (gameMinutes % BAR_FALL_MINUTES[i] == 0) addBar(i, -1);
        }
        for (int i = 0; i < MAX_BARS; i++) {
            if (playerBars[i] <= 0) {
                gameOver(GameCanvas.TEMPTY_BAR_DREAM + i);
                return;
            }
            if (playerBars[i] <= BAR_LOW && !barWarned[i]) {
                barWarned[i] = true;
                queue(MSG_WARNING, lang[GameCanvas.TFALL_BAR_DREAM + i], i);
            }
        }
    }

    /**
     * Clamped to 0..BAR_MAX. Rising above BAR_LOW rearms the warning.
     */
    private void addBar(int bar, int value) {
        playerBars[bar] = Math.max(0, Math.min(BAR_MAX, playerBars[bar] + value));
        if (playerBars[bar] > BAR_LOW) barWarned[bar] = false;
    }

    /**
     * Pending messages are dropped so none shows over the game-over popup.
     */
    private void gameOver(int text) {
        messages.removeAllElements();
        heldDirection = -1;
        playerActor.stopped = true;
        textPopup = lang[text];
        stateGame = GAME_POPUP_GAME_OVER;
    }

    private void movePlayer() {
        if (heldDirection == -1) {
            playerActor.stopped = true;
            return;
        }
        // The step is a quarter of a tile gap, at least 1 px. Up steps (+gx, -gy) and down steps
        // (-gx, +gy); left and right take the other two diagonals.
        int gx = Math.max(1, gc.map.getTileGapX() / 4);
        int gy = Math.max(1, gc.map.getTileGapY() / 4);
        int dx = 0, dy = 0, x = playerActor.x, y = playerActor.y;
        switch (heldDirection) {
            case Actor.DIRECTION_UP: dx = gx; dy = -gy; break;
            case Actor.DIRECTION_LEFT: dx = -gx; dy = -gy; break;
            case Actor.DIRECTION_DOWN: dx = -gx; dy = gy; break;
            case Actor.DIRECTION_RIGHT: dx = gx; dy = gy; break;
        }
        playerActor.direction = heldDirection;
        playerActor.stopped = false;
        isoEngine.setOffsetX(-dx);
        isoEngine.setOffsetY(-dy);
        isoEngine.processPlayer(dx, dy);
        // A gate into a locked place undoes this step's move.
        int lock = isoEngine.getPlayerGate() != -1 ? getLock(isoEngine.getGateMap()) : -1;
        if (lock != -1) {
            // The gate leads to a place still locked: the furby stays on its side
            playerActor.x = x;
            playerActor.y = y;
            playerActor.stopped = true;
            isoEngine.setOffsetX(0);
            isoEngine.setOffsetY(0);
            showPopup(lang[lock]);
            return;
        }
        isoEngine.processScroll();
        isoEngine.processActors();
        // Footprints appear only on the beach, at most one per TIME_FOOTPRINT ms.
        if (numMap == Map.MAP_BEACH_INDEX && !playerActor.stopped && lastProcessTime - lastFootprint >= IsoEngine.TIME_FOOTPRINT) {
            lastFootprint = lastProcessTime;
            isoEngine.addFootprint(playerActor.x, playerActor.y,
                    (heldDirection == Actor.DIRECTION_UP || heldDirection == Actor.DIRECTION_DOWN)
                            ? IsoEngine.FOOTPRINTS_VERTICAL : IsoEngine.FOOTPRINTS_HORIZONTAL);
        }
        if (isoEngine.getPlayerGate() != -1) {
            changeMap(isoEngine.getGateMap(), isoEngine.getGateMapTargetTileX(), isoEngine.getGateMapTargetTileY(), playerActor.direction);
        }
    }

    // ------------------------------------------------------------------ Juego: teclas

    private void keyGame(char key, int direction) {
        switch (stateGame) {
            case GAME_PLAY:
                if (isFire(key)) {
                    openButtons();
                } else if (key == SSKeyboard.LEFT_BUTTON || key == SSKeyboard.RIGHT_BUTTON) {
                    toInterface();
                }
                break;
            case GAME_BUTTONS:
                keyButtons(key, direction);
                break;
            case GAME_TALK:
                if (isAccept(key)) {
                    lineActual += linesScreen;
                    if (lineActual >= maxLines) nextMessage();
                }
                break;
            case GAME_POPUP:
                if (isAccept(key) || key == SSKeyboard.RIGHT_BUTTON) nextMessage();
                break;
            case GAME_WITCH:
                if (direction == Actor.DIRECTION_UP || direction == Actor.DIRECTION_LEFT) {
                    // (c + 2) % 3 steps back one choice without going negative.
                    witchChoice = (witchChoice + 2) % 3;
                    setWitchText();
                } else if (direction == Actor.DIRECTION_DOWN || direction == Actor.DIRECTION_RIGHT) {
                    witchChoice = (witchChoice + 1) % 3;
                    setWitchText();
                } else if (isAccept(key)) {
                    answerWitch(witchChoice);
                }
                break;
            case GAME_MINIGAME:
                if (isAccept(key)) stopMiniGame();
                break;
            case GAME_POPUP_GAME_OVER:
                if (isAccept(key)) {
                    leaveGame();
                    state = STATE_GAME_OVER;
                    iconLeft = GameCanvas.ICON_OK;
                    iconRight = GameCanvas.ICON_NO_ICON;
                    keyboard.removeAllEvents();
                }
                break;
            case GAME_INTERFACE:
            case GAME_BUY:
            case GAME_SELL:
            case GAME_CREATE:
                keyInterface(key, direction);
                break;
        }
    }

    // ------------------------------------------------------------------ Mensajes

    private void queue(int type, String text, int furby) {
        // Entry layout is {Integer type, String text, Integer speaker}, and nextMessage reads it
        // back in that order.
        messages.addElement(new Object[] {new Integer(type), text, new Integer(furby)});
    }

    private void showPopup(String text) {
        queue(MSG_POPUP, text, -1);
        startMessages();
    }

    /**
     * While a text is already showing, a new one only waits in the queue, and nextMessage shows it
     * once the current one is dismissed. stateAfterMessages records whether to return to the
     * interface or to play.
     */
    private void startMessages() {
        if (stateGame != GAME_TALK && stateGame != GAME_POPUP && stateGame != GAME_WITCH) {
            stateAfterMessages = (stateGame == GAME_INTERFACE || stateGame == GAME_BUY || stateGame == GAME_SELL
                    || stateGame == GAME_CREATE) ? GAME_INTERFACE : GAME_PLAY;
            nextMessage();
        }
    }

    private void nextMessage() {
        // Key events are cleared so the press that dismissed one text cannot dismiss the next.
        keyboard.removeAllEvents();
        heldDirection = -1;
        if (messages.isEmpty()) {
            // Game time stands still while a text is on the screen: the minute clock starts again as play resumes
            if (stateGame == GAME_TALK || stateGame == GAME_POPUP) lastMinuteTime = lastProcessTime;
            stateGame = stateAfterMessages;
            if (playerActor != null) playerActor.numAnimationForced = -1;
            return;
        }
        Object[] msg = (Object[]) messages.elementAt(0);
        messages.removeElementAt(0);
        int type = ((Integer) msg[0]).intValue();
        switch (type) {
            case MSG_TALK:
                idFurbyTalk = ((Integer) msg[2]).intValue();
                setTalkText((String) msg[1]);
                stateGame = GAME_TALK;
                break;
            case MSG_WARNING:
                // A low-bar warning is dropped if the bar was filled since it was queued, else it shows as a popup
                if (playerBars[((Integer) msg[2]).intValue()] > BAR_LOW) {
                    nextMessage();
                    break;
                }
            case MSG_POPUP:
                textPopup = (String) msg[1];
                stateGame = GAME_POPUP;
                break;
            case MSG_WITCH:
                idFurbyTalk = Map.FURBY_BRUJA;
                witchChoice = 0;
                setWitchText();
                stateGame = GAME_WITCH;
                break;
            case MSG_GROWN:
                growUp();
                break;
            case MSG_PARTY:
                // The finished game is kept: continue goes on playing after the party
                saveGame();
                leaveGame();
                setState(STATE_LOADING);
                gc.setMaxLoadResources(1);
                gc.loadResource(GameCanvas.RES_PARTY);
                iconLeft = GameCanvas.ICON_OK;
                iconRight = GameCanvas.ICON_NO_ICON;
                setState(STATE_PARTY);
                break;
        }
    }

    private void setTalkText(String text) {
        textTalk = text;
        lineData = gc.fntGame.getLineData(text.toCharArray(),
                GameCanvas.WIDTH_POPUP - GameCanvas.GAP_FURBY_X - 3 * gc.fntGame.getFontHeight());
        maxLines = lineData.length;
        lineActual = 0;
    }

    /**
     * Three answers, the chosen one marked with "> ". Texts TWARLOCK_YES + 0..2 must be
     * consecutive.
     */
    private void setWitchText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            sb.append(i == witchChoice ? "> " : "  ");
            sb.append(lang[GameCanvas.TWARLOCK_YES + i]);
            if (i < 2) sb.append('\n');
        }
        setTalkText(sb.toString());
    }

    private void answerWitch(int choice) {
        String answer;
        // Choice 0 has its own text. Choices 1 and 2 use the first two phrases of Map.FURBY_BRUJA.
        if (choice == 0) {
            answer = lang[GameCanvas.TWARLOCK_4];
        } else {
            answer = lang[GameCanvas.TPHRASES_FURBYS + Map.FURBY_BRUJA * GameCanvas.MAX_PHRASES_FURBYS + choice - 1];
        }
        // Inserted at the front, so the answer shows before any text already queued.
        messages.insertElementAt(new Object[] {new Integer(MSG_TALK), answer, new Integer(Map.FURBY_BRUJA)}, 0);
        nextMessage();
    }

    // ------------------------------------------------------------------ Anillo de acciones

    private int getFrontTileX() {
        // The tile ahead: up and down change tileY, left and right change tileX.
        return playerActor.tileX + (playerActor.direction == Actor.DIRECTION_LEFT ? -1 : playerActor.direction == Actor.DIRECTION_RIGHT ? 1 : 0);
    }

    private int getFrontTileY() {
        return playerActor.tileY + (playerActor.direction == Actor.DIRECTION_UP ? -1 : playerActor.direction == Actor.DIRECTION_DOWN ? 1 : 0);
    }

    /**
     * These spots exist only in the house. Standing on the spot or facing it both count.
     */
    private boolean isAtSpot(int x, int y) {
        return numMap == Map.MAP_HOUSE_INDEX
                && ((playerActor.tileX == x && playerActor.tileY == y) || (getFrontTileX() == x && getFrontTileY() == y));
    }

    /**
     * The test order decides the kind when an object passes more than one test.
     */
    private int getGatherKind(int idList) {
        if (idList == -1) return GATHER_NONE;
        if (gc.map.isItemShell(idList)) return GATHER_SHELL;
        if (gc.map.isItemRock(idList)) return GATHER_ROCK;
        if (gc.map.isItemToFish(idList)) return GATHER_FISH;
        if (gc.map.isItemPlant(idList)) return GATHER_PLANT;
        if (gc.map.isItemWood(idList)) return GATHER_WOOD;
        return GATHER_NONE;
    }

    /**
     * What the ring offers depends on what is in front: a character, a gatherable object, or
     * nothing (house spots and inventory). Cancel is always last.
     */
    private void openButtons() {
        heldDirection = -1;
        playerActor.stopped = true;
        idListFront = gc.map.getIdListObject(getFrontTileX(), getFrontTileY());
        Vector list = new Vector();
        if (idListFront != -1 && gc.map.isFurby(idListFront)) {
            int furby = gc.map.getNumFurbyFromObject(idListFront);
            list.addElement(new Integer(GameCanvas.BUTTON_EYE));
            list.addElement(new Integer(GameCanvas.BUTTON_TALK));
            if (furby == Map.FURBY_TENDERO || furby == Map.FURBY_SABIO) list.addElement(new Integer(GameCanvas.BUTTON_TRADE));
            list.addElement(new Integer(GameCanvas.BUTTON_GIVE));
        } else if (getGatherKind(idListFront) != GATHER_NONE) {
            list.addElement(new Integer(GameCanvas.BUTTON_USE));
        } else {
            if (isAtSpot(Map.MAP_HOUSE_SLEEP_X, Map.MAP_HOUSE_SLEEP_Y)) list.addElement(new Integer(GameCanvas.BUTTON_SLEEP));
            if (isAtSpot(Map.MAP_HOUSE_HUNGRY_X, Map.MAP_HOUSE_HUNGRY_Y)) list.addElement(new Integer(GameCanvas.BUTTON_EAT));
            if (isAtSpot(Map.MAP_HOUSE_FUN_X, Map.MAP_HOUSE_FUN_Y)) list.addElement(new Integer(GameCanvas.BUTTON_PLAY));
            list.addElement(new Integer(GameCanvas.BUTTON_INVENTORY));
        }
        list.addElement(new Integer(GameCanvas.BUTTON_CANCEL));
        int n = list.size();
        buttons = new byte[n];
        buttonsAngle = new short[n];
        buttonsAngleOffset = new short[n];
        for (int i = 0; i < n; i++) {
            buttons[i] = (byte) ((Integer) list.elementAt(i)).intValue();
            // Buttons are spaced evenly from 90°: with 4 buttons the angles are 90, 180, 270 and
            // 360.
            buttonsAngle[i] = (short) (90 + i * 360 / n);
            buttonsAngleOffset[i] = (short) (GameCanvas.BUTTON_INC_ANGLE * (i + 1));
        }
        buttonsRadius = 0;
        optionActual = 0;
        messageTextDown = lang[GameCanvas.TBUTTONS_NAME + buttons[0]];
        stateGame = GAME_BUTTONS;
    }

    private void keyButtons(char key, int direction) {
        if (direction == Actor.DIRECTION_LEFT || direction == Actor.DIRECTION_UP) {
            optionActual = (optionActual + buttons.length - 1) % buttons.length;
        } else if (direction == Actor.DIRECTION_RIGHT || direction == Actor.DIRECTION_DOWN) {
            optionActual = (optionActual + 1) % buttons.length;
        } else if (isFire(key) || key == SSKeyboard.LEFT_BUTTON) {
            // closeButtons runs first because it sets GAME_PLAY, while doButton may switch to
            // another mode.
            closeButtons();
            doButton(buttons[optionActual]);
            return;
        } else if (key == SSKeyboard.RIGHT_BUTTON) {
            closeButtons();
            return;
        }
        messageTextDown = lang[GameCanvas.TBUTTONS_NAME + buttons[optionActual]];
    }

    private void closeButtons() {
        stateGame = GAME_PLAY;
        messageTextDown = lang[GameCanvas.TMAPS_NAME + numMap];
    }

    private void doButton(int button) {
        // -1 when the faced object is not a character. Only the buttons offered for a character
        // use it.
        int furby = (idListFront != -1 && gc.map.isFurby(idListFront)) ? gc.map.getNumFurbyFromObject(idListFront) : -1;
        switch (button) {
            case GameCanvas.BUTTON_EYE:
                showPopup(lang[GameCanvas.TDESC_FURBYS + furby]);
                break;
            case GameCanvas.BUTTON_TALK:
                talkTo(furby);
                break;
            case GameCanvas.BUTTON_TRADE:
                idFurbyTalk = furby;
                toInterface(furby == Map.FURBY_TENDERO ? GameCanvas.INTERFACE_STORE_BUY : GameCanvas.INTERFACE_DICTIONARY);
                break;
            case GameCanvas.BUTTON_GIVE:
                idFurbyTalk = furby;
                toInterface(GameCanvas.INTERFACE_INVENTORY);
                // Set after toInterface, which resets optionInterface to 0; 1 opens the inventory
                // grid directly.
                optionInterface = 1;
                giveMode = true;
                break;
            case GameCanvas.BUTTON_USE:
                startGather(idListFront);
                break;
            case GameCanvas.BUTTON_SLEEP:
                startAction(GAME_ACTION_SHORT, Actor.FURBY_ANIM_SLEEP_DOWN);
                actionBar = BAR_SLEEP;
                break;
            case GameCanvas.BUTTON_PLAY:
                startAction(GAME_ACTION_SHORT, Actor.FURBY_ANIM_WHISTLE_DOWN);
                actionBar = BAR_FUN;
                break;
            case GameCanvas.BUTTON_EAT:
                toInterface(GameCanvas.INTERFACE_INVENTORY);
                optionInterface = 1;
                eatMode = true;
                break;
            case GameCanvas.BUTTON_INVENTORY:
                toInterface(GameCanvas.INTERFACE_INVENTORY);
                break;
        }
    }

    // ------------------------------------------------------------------ Hablar y misiones

    private int getQuestGiver(int quest) {
        // Requirement 0 names the quest giver; real requirements start at index 1.
        return qm.getNumItemRequirement(quest, 0);
    }

    /**
     * A size of 0 counts as 1.
     */
    private int getRequiredAmount(int quest, int requirement) {
        return Math.max(1, qm.getSizeRequirement(quest, requirement));
    }

    /**
     * Talk requirements need their bit in questTalked. Other requirements are items, whose type is
     * offset by TYPE_ITEM.
     */
    private boolean isQuestDone() {
        int quest = qm.getActualQuest();
        for (int i = 1; i < qm.getNumRequirements(quest); i++) {
            int type = qm.getTypeRequirement(quest, i);
            int num = qm.getNumItemRequirement(quest, i);
            if (type == QuestManager.TYPE_TALK) {
                if ((questTalked & (1 << i)) == 0) return false;
            } else if (!inventory.isItemInInventory(type - QuestManager.TYPE_ITEM, num, getRequiredAmount(quest, i))) {
                return false;
            }
        }
        return true;
    }

    private void talkTo(int furby) {
        int quest = qm.getActualQuest();
        // After the last quest, only the plain talk below remains.
        if (quest < QuestManager.MAX_QUESTS) {
            for (int i = 1; i < qm.getNumRequirements(quest); i++) {
                // A talk requirement counts only after the quest was handed out, only once, and
                // never for the giver.
                if (qm.getTypeRequirement(quest, i) == QuestManager.TYPE_TALK && qm.getNumItemRequirement(quest, i) == furby
                        && (questTalked & (1 << i)) == 0 && questGiven && getQuestGiver(quest) != furby) {
                    questTalked |= 1 << i;
                    queue(MSG_TALK, phrase(furby), furby);
                    startMessages();
                    return;
                }
            }
            // The giver's first talk hands out the quest. Later talks either complete it or say it
            // is unfinished.
            if (getQuestGiver(quest) == furby) {
                if (!questGiven) {
                    questGiven = true;
                    queue(MSG_POPUP, lang[GameCanvas.TNEW_QUEST] + "\n" + qm.getQuestName(quest), -1);
                    queue(MSG_TALK, qm.getQuestLongText(quest), furby);
                } else if (isQuestDone()) {
                    completeQuest(quest, furby);
                } else {
                    queue(MSG_TALK, lang[GameCanvas.TQUEST_NOT_COMPLETED], furby);
                }
                startMessages();
                return;
            }
        }
        if (furby == Map.FURBY_BRUJA) {
            queue(MSG_TALK, lang[GameCanvas.TWARLOCK_1], furby);
            queue(MSG_TALK, lang[GameCanvas.TWARLOCK_2], furby);
            queue(MSG_TALK, lang[GameCanvas.TWARLOCK_3], furby);
            queue(MSG_WITCH, "", furby);
        } else {
            queue(MSG_TALK, phrase(furby), furby);
        }
        startMessages();
    }

    private String phrase(int furby) {
        // Draws from the speaker's own phrases and the shared generic ones together; n below
        // MAX_PHRASES_FURBYS picks a personal phrase.
        int n = Math.abs(random.nextInt()) % (GameCanvas.MAX_PHRASES_FURBYS + GameCanvas.MAX_PHRASES_GENERIC);
        if (n < GameCanvas.MAX_PHRASES_FURBYS) return lang[GameCanvas.TPHRASES_FURBYS + furby * GameCanvas.MAX_PHRASES_FURBYS + n];
        return lang[GameCanvas.TPHRASES_GENERIC + n - GameCanvas.MAX_PHRASES_FURBYS];
    }

    private void completeQuest(int quest, int furby) {
        // A snapshot, so removed requirements can be put back if the reward does not fit.
        short[] slots = new short[Inventory.INVENTORY_CAPACITY];
        for (int i = 0; i < slots.length; i++) slots[i] = inventory.getShortSlot(i);
        for (int i = 1; i < qm.getNumRequirements(quest); i++) {
            int type = qm.getTypeRequirement(quest, i);
            if (type >= QuestManager.TYPE_ITEM) {
                inventory.removeItem(type - QuestManager.TYPE_ITEM, qm.getNumItemRequirement(quest, i), getRequiredAmount(quest, i));
            }
        }
        // The rewards table holds one entry fewer than there are quests: the last one gives the party
        int type = quest < QuestManager.MAX_QUESTS - 1 ? qm.getRewardType(quest) : QuestManager.REWARD_NONE;
        int stack = type == QuestManager.REWARD_NONE ? 0 : Math.max(1, qm.getRewardStack(quest));
        int item = type == QuestManager.REWARD_NONE ? 0 : qm.getRewardItem(quest);
        if ((type == QuestManager.REWARD_TYPE_MATERIAL || type == QuestManager.REWARD_TYPE_MANUFACTURE) && !inventory.canAddItem(type, item, stack)) {
            // No room for the reward: the requirements go back and the quest stays open
            for (int i = 0; i < slots.length; i++) inventory.setShortSlot(slots[i], i);
            queue(MSG_POPUP, lang[GameCanvas.TINVENTORY_FULL], -1);
            return;
        }
        queue(MSG_TALK, qm.getQuestRewardText(quest), furby);
        String received = lang[GameCanvas.TQUEST_COMPLETED];
        switch (type) {
            case QuestManager.REWARD_TYPE_MATERIAL:
            case QuestManager.REWARD_TYPE_MANUFACTURE:
                inventory.addItem(type, item, stack);
                received += "\n" + lang[GameCanvas.TYOU_RECEIVED] + " " + stack + " " + items.getNameItem(type, item);
                break;
            case QuestManager.REWARD_TYPE_SKILL:
                // A skill reward adds one level, capped at SKILL_MAX. item % MAX_SKILLS picks the
                // skill, and skill names are consecutive texts from TSHELLS.
                playerSkills[item % MAX_SKILLS] = Math.min(SKILL_MAX, playerSkills[item % MAX_SKILLS] + 1);
                received += "\n" + lang[GameCanvas.TYOU_RECEIVED] + " " + lang[GameCanvas.TSHELLS + item % MAX_SKILLS];
                break;
            case QuestManager.REWARD_TYPE_MONEY:
                addMoney(item);
                received += "\n" + lang[GameCanvas.TYOU_RECEIVED] + " " + item + " " + lang[GameCanvas.TFEATHERS];
                break;
        }
        queue(MSG_POPUP, received, -1);
        questTalked = 0;
        questGiven = false;
        // The quest advances before the grow-up and end checks. Those are queued after the reward
        // texts, so they show in that order.
        qm.setActualQuest(quest + 1);
        if (quest == QUEST_GROW_UP && !grownUp) queue(MSG_GROWN, "", -1);
        if (quest + 1 >= QuestManager.MAX_QUESTS) {
            queue(MSG_POPUP, lang[GameCanvas.TEND_GAME], -1);
            queue(MSG_PARTY, "", -1);
        }
    }

    /** Feathers change; the interface counts the shown value towards the new one (playerMoneyOffset). */
    private void changeMoney(int value) {
        playerMoney += value;
        playerMoneyOffset -= value;
    }

    /**
     * Same as changeMoney, plus a floating amount shown above the player.
     */
    private void addMoney(int value) {
        changeMoney(value);
        gc.addModifier(playerActor.x, playerActor.y - playerActor.getHeight(), value, MODIFIER_LIFE);
    }

    /**
     * Switches to the adult sprite and the grown screen. Messages still queued wait until that
     * screen is accepted.
     */
    private void growUp() {
        grownUp = true;
        setState(STATE_LOADING);
        gc.setMaxLoadResources(2);
        gc.unloadResource(GameCanvas.RES_FURBY_BABY);
        gc.loadResource(GameCanvas.RES_FURBY);
        playerActor.setAnimation(gc.furby);
        iconLeft = GameCanvas.ICON_OK;
        iconRight = GameCanvas.ICON_NO_ICON;
        setState(STATE_FURBY_GROWN);
    }

    public boolean isGrownUp() {
        return grownUp;
    }

    // ------------------------------------------------------------------ Recoger, minijuego, acciones con tiempo

    /** Level of the best tool of a kind (three manufactures from firstTool) in the inventory, 0 if none. */
    private int getToolLevel(int firstTool) {
        int level = 0;
        for (int t = firstTool; t < firstTool + 3; t++) {
            if (inventory.isItemInInventory(Items.TYPE_MANUFACTURE, t, 1)) {
                level = Math.max(level, items.getLevelItem(Items.TYPE_MANUFACTURE, t));
            }
        }
        return level;
    }

    private void startGather(int idList) {
        int kind = getGatherKind(idList);
        int item;
        int level;
        switch (kind) {
            case GATHER_SHELL: item = items.getShellItem(numMap); level = items.getShellLevel(numMap, Items.TYPE_MIN); break;
            case GATHER_ROCK: item = items.getRockItem(numMap); level = items.getRockLevel(numMap, Items.TYPE_MIN); break;
            case GATHER_FISH: item = items.getFishItem(numMap); level = items.getFishLevel(numMap, Items.TYPE_MIN); break;
            case GATHER_PLANT: item = items.getPlantItem(numMap); level = items.getPlantLevel(numMap, Items.TYPE_MIN); break;
            case GATHER_WOOD: item = items.getWoodItem(numMap); level = items.getWoodLevel(numMap, Items.TYPE_MIN); break;
            default: return;
        }
        int tool = GATHER_TOOL[kind];
        // Skill must be at least level - 1, so level 3 needs skill 2. Tool level must reach (level
        // + 1) / 2, which is 2 for levels 3 and 4.
        if (playerSkills[GATHER_SKILL[kind]] + 1 < level) {
            showPopup(lang[GATHER_LOW_LEVEL[kind]]);
        } else if (tool != -1 && getToolLevel(tool) == 0) {
            showPopup(lang[GATHER_NEED_TOOL[kind]]);
        } else if (tool != -1 && getToolLevel(tool) < (level + 1) / 2) {
            showPopup(lang[GameCanvas.TNEED_BETTER_TOOL]);
        } else if (!inventory.canAddItem(Items.TYPE_MATERIAL, item, 1)) {
            showPopup(lang[GameCanvas.TINVENTORY_FULL]);
        } else {
            gatherKind = kind;
            gatherItem = item;
            gatherIdList = idList;
            // Fish and wood go through the timing minigame. Shells, rocks and plants take a timed
            // action that always yields 1.
            if (kind == GATHER_FISH || kind == GATHER_WOOD) {
                startMiniGame();
            } else {
                startAction(GAME_ACTION_SHORT, Actor.FURBY_ANIM_TAKE_DOWN);
            }
        }
    }

    /**
     * stopped false keeps the forced animation playing during the action.
     */
    private void startAction(int action, int animation) {
        playerActor.numAnimationForced = animation;
        playerActor.stopped = false;
        gc.heightActor = -playerActor.getHeight() - 8;
        timeFinish = lastProcessTime + (action == GAME_ACTION_LONG ? ACTION_LONG_TIME : ACTION_SHORT_TIME);
        stateGame = action;
    }

    private void finishAction() {
        playerActor.numAnimationForced = -1;
        playerActor.stopped = true;
        stateGame = GAME_PLAY;
        // Sleep fills the bar and jumps the clock 8 hours (480 minutes) without calling
        // passMinute, so no bar falls during those minutes.
        if (actionBar != -1) {
            if (actionBar == BAR_SLEEP) {
                addBar(BAR_SLEEP, BAR_MAX);
                gameMinutes += 8 * 60;
            } else {
                addBar(actionBar, 40);
            }
            actionBar = -1;
        } else if (actionCraft != -1) {
            // Furniture goes into the house, everything else into the inventory
            boolean furniture = false;
            for (int i = 0; i < FURNITURE.length; i += 3) {
                if (FURNITURE[i] == actionCraft) {
                    furniture = true;
                    furnitureMask |= 1 << (i / 3);
                    if (numMap == Map.MAP_HOUSE_INDEX) {
                        placeFurniture(i);
                        isoEngine.initBackbuffer(isoEngine.gbb, playerActor.tileX, playerActor.tileY);
                    }
                    queue(MSG_POPUP, lang[GameCanvas.TNEW_FURNITURE], -1);
                }
            }
            if (!furniture) giveItem(Items.TYPE_MANUFACTURE, actionCraft, 1);
            gainSkill(SKILL_HANDCRAFT);
            actionCraft = -1;
            startMessages();
        } else if (gatherKind != GATHER_NONE) {
            gatherResult(1);
        }
    }

    /**
     * The map object matching the crafted item's id takes the new group and object. Both ids must
     * fit in a byte.
     */
    private void placeFurniture(int i) {
        int index = gc.map.isObjectInMap(FURNITURE[i]);
        if (index != -1) {
            gc.map.replaceObjectInMap(index, (byte) FURNITURE[i + 1], (byte) FURNITURE[i + 2]);
        }
    }

    /**
     * amount comes from the minigame (0..2), or is 1 for timed gathers.
     */
    private void gatherResult(int amount) {
        int kind = gatherKind;
        gatherKind = GATHER_NONE;
        if (amount <= 0) {
            showPopup(lang[GameCanvas.TDONT_TAKE_IT]);
            return;
        }
        // If a double catch does not fit, only one is given; room for one was already checked in
        // startGather.
        if (!inventory.canAddItem(Items.TYPE_MATERIAL, gatherItem, amount)) amount = 1;
        giveItem(Items.TYPE_MATERIAL, gatherItem, amount);
        // Fishing spots stay on the map. Other objects are removed and respawn after
        // TIME_RESPAWN_ITEMS, stamped on the same clock that loadMap compares against.
        if (kind != GATHER_FISH) {
            gc.map.removeObjectInMap(gatherIdList, true);
            isoEngine.initBackbuffer(isoEngine.gbb, playerActor.tileX, playerActor.tileY);
            items.addItemRecolected(numMap, gatherIdList, lastProcessTime + Items.TIME_RESPAWN_ITEMS);
        }
        gainSkill(GATHER_SKILL[kind]);
        startMessages();
    }

    private void giveItem(int type, int num, int amount) {
        inventory.addItem(type, num, amount);
        gc.addModifier(playerActor.x, playerActor.y - playerActor.getHeight(), type, num, amount, MODIFIER_LIFE);
    }

    private void gainSkill(int skill) {
        if (playerSkills[skill] >= SKILL_MAX) return;
        skillPoints[skill]++;
        if (skillPoints[skill] >= (playerSkills[skill] + 1) * SKILL_POINTS_LEVEL) {
            skillPoints[skill] = 0;
            playerSkills[skill]++;
            queue(MSG_POPUP, lang[GameCanvas.TLEVELUP] + "\n" + lang[GameCanvas.TSHELLS + skill], -1);
        }
    }

    /**
     * Zone sizes grow with skill. At skill 0 the medium zone is 30 wide, starting in 0..69, and
     * the high zone 8 wide inside it. At SKILL_MAX 5 they are 50 and 18. The high zone always fits
     * inside the medium one.
     */
    private void startMiniGame() {
        if (!miniGameExplained) {
            miniGameExplained = true;
            queue(MSG_POPUP, lang[GameCanvas.TMINIGAME_TEXT], -1);
        }
        int skill = playerSkills[GATHER_SKILL[gatherKind]];
        percentZoneMediumSize = 30 + skill * 4;
        percentZoneMedium = Math.abs(random.nextInt()) % (100 - percentZoneMediumSize);
        percentZoneHighSize = 8 + skill * 2;
        percentZoneHigh = percentZoneMedium + Math.abs(random.nextInt()) % (percentZoneMediumSize - percentZoneHighSize);
        // nextMessage ends in GAME_MINIGAME, after the first-time explanation if one was queued.
        stateAfterMessages = GAME_MINIGAME;
        nextMessage();
        timeStartMiniGameGow = System.currentTimeMillis();
    }

    private void stopMiniGame() {
        // The piece sweeps 0..99 once per MINIGAME_PIECE_TIME: stopping after 1125 ms gives 150 %
        // 100 = 50.
        percentPiece = (int) (((System.currentTimeMillis() - timeStartMiniGameGow) * 100 / MINIGAME_PIECE_TIME) % 100);
        timeState = lastProcessTime;
        stateGame = GAME_MINIGAME_RESULT;
    }

    /** Items won at the piece's position: 2 in the high zone, 1 in the medium zone, 0 outside. */
    private int getMiniGameResult(int percent) {
        // The high zone is tested first because it lies inside the medium zone.
        if (percent >= percentZoneHigh && percent < percentZoneHigh + percentZoneHighSize) return 2;
        if (percent >= percentZoneMedium && percent < percentZoneMedium + percentZoneMediumSize) return 1;
        return 0;
    }

    /**
     * The mode goes back to GAME_PLAY before gatherResult, so its popups return to play.
     */
    private void finishMiniGame() {
        stateGame = GAME_PLAY;
        gatherResult(getMiniGameResult(percentPiece));
    }

    // ------------------------------------------------------------------ Interfaz

    private void buildGameMenu() {
        optionsMenuIds = new int[] {MENU_SOUND, MENU_HELP, MENU_TUTORIAL, MENU_SAVE_EXIT};
        optionsMenu = buildOptions(optionsMenuIds);
    }

    private int getListSize() {
        switch (optionActual) {
            case GameCanvas.INTERFACE_HANDCRAFT: return items.getNumItemsManufacture();
            case GameCanvas.INTERFACE_MENU: return optionsMenu.length;
            case GameCanvas.INTERFACE_STORE_BUY: return items.getItemStoreNumItems();
            case GameCanvas.INTERFACE_DICTIONARY: return GameCanvas.MAX_DICTIONARY_WORDS;
        }
        return 0;
    }

    /**
     * Requires size > 0; it is only called for list sheets. Keeps posStore inside a window of
     * numItems rows: with size 10 and 4 rows, moving to 9 sets posMinList to 6. Outside the menu,
     * the window never scrolls past the end.
     */
    private void moveList(int step) {
        int size = getListSize();
        posStore = (posStore + step + size) % size;
        int rows = Math.max(1, numItems);
        if (posStore < posMinList) posMinList = posStore;
        if (posStore >= posMinList + rows) posMinList = posStore - rows + 1;
        if (optionActual != GameCanvas.INTERFACE_MENU) posMinList = Math.max(0, Math.min(posMinList, size - rows));
    }

    private void keyInterface(char key, int direction) {
        if (stateGame != GAME_INTERFACE) {
            keyConfirm(key, direction);
            return;
        }
        boolean list = getListSize() > 0;
        boolean grid = optionActual == GameCanvas.INTERFACE_INVENTORY || optionActual == GameCanvas.INTERFACE_MAP
                || optionActual == GameCanvas.INTERFACE_STORE_SELL;
        // optionInterface 0 is the sheet-tab level and 1 is inside the grid. On list sheets, up
        // and down scroll the list even at tab level.
        if (optionInterface == 0 && !(list && (direction == Actor.DIRECTION_UP || direction == Actor.DIRECTION_DOWN))) {
            if (direction == Actor.DIRECTION_LEFT || direction == Actor.DIRECTION_RIGHT) {
                int step = direction == Actor.DIRECTION_LEFT ? -1 : 1;
                if (optionActual < 6) {
                    changeSheet((optionActual + step + maxOptions) % maxOptions);
                } else if (optionActual == GameCanvas.INTERFACE_STORE_BUY && step > 0) {
                    changeSheet(GameCanvas.INTERFACE_STORE_SELL);
                } else if (optionActual == GameCanvas.INTERFACE_STORE_SELL && step < 0) {
                    changeSheet(GameCanvas.INTERFACE_STORE_BUY);
                }
            } else if (grid && (isFire(key) || direction == Actor.DIRECTION_DOWN)) {
                optionInterface = 1;
                if (optionActual == GameCanvas.INTERFACE_MAP) posInventory = getMapPoint(numMap);
            } else if (list && isFire(key)) {
                selectListItem();
            } else if (key == SSKeyboard.RIGHT_BUTTON) {
                backToGame();
            }
            return;
        }
        if (list) {
            if (direction == Actor.DIRECTION_UP) moveList(-1);
            else if (direction == Actor.DIRECTION_DOWN) moveList(1);
            return;
        }
        // Dentro de la hoja (rejilla de inventario o mapa)
        if (key == SSKeyboard.RIGHT_BUTTON) {
            // In give or eat mode, back leaves the interface entirely.
            if (giveMode || eatMode) {
                backToGame();
            } else {
                optionInterface = 0;
            }
        } else if (optionActual == GameCanvas.INTERFACE_MAP) {
            // The map sheet has 8 points.
            if (direction == Actor.DIRECTION_LEFT || direction == Actor.DIRECTION_UP) posInventory = (posInventory + 7) % 8;
            else if (direction == Actor.DIRECTION_RIGHT || direction == Actor.DIRECTION_DOWN) posInventory = (posInventory + 1) % 8;
            else if (isFire(key)) travel(posInventory);
        } else {
            // The inventory grid is 7 slots wide; up from the top row returns to the tabs.
            if (direction == Actor.DIRECTION_LEFT) posInventory = (posInventory + Inventory.INVENTORY_CAPACITY - 1) % Inventory.INVENTORY_CAPACITY;
            else if (direction == Actor.DIRECTION_RIGHT) posInventory = (posInventory + 1) % Inventory.INVENTORY_CAPACITY;
            else if (direction == Actor.DIRECTION_UP) {
                if (posInventory >= 7) posInventory -= 7; else optionInterface = 0;
            } else if (direction == Actor.DIRECTION_DOWN) {
                if (posInventory + 7 < Inventory.INVENTORY_CAPACITY) posInventory += 7;
            } else if (isFire(key) && !inventory.isEmptySlot(posInventory)) {
                useInventoryItem();
            }
        }
    }

    private void changeSheet(int sheet) {
        optionActual = sheet;
        optionInterface = 0;
        posStore = 0;
        posMinList = 0;
        posInventory = 0;
        if (sheet == GameCanvas.INTERFACE_MENU) buildGameMenu();
        if (sheet == GameCanvas.INTERFACE_INFO) updatePlayerLife();
        // MAP_POINTS holds three entries per point.
        if (sheet == GameCanvas.INTERFACE_MAP) posFurbyMap = 3 * getMapPoint(numMap);
    }

    /**
     * Restarts the minute clock, since time stood still in the interface.
     */
    private void backToGame() {
        giveMode = false;
        eatMode = false;
        optionInterface = 0;
        stateGame = GAME_PLAY;
        lastMinuteTime = lastProcessTime;
        messageTextDown = lang[GameCanvas.TMAPS_NAME + numMap];
    }

    /**
     * The house is shown at the town point. An unknown map falls back to point 0.
     */
    private int getMapPoint(int map) {
        if (map == Map.MAP_HOUSE_INDEX) map = Map.MAP_TOWN_INDEX;
        for (int i = 0; i < 8; i++) {
            if (gc.map.MAP_POINTS[i * 3 + 2] == map) return i;
        }
        return 0;
    }

    private void travel(int point) {
        int target = gc.map.MAP_POINTS[point * 3 + 2];
        int lock = getLock(target);
        if (lock != -1) {
            showPopup(lang[lock]);
            return;
        }
        backToGame();
        // MAP_POINTS_TILE holds tile x, tile y and direction for each point.
        changeMap(target, gc.map.MAP_POINTS_TILE[point * 3], gc.map.MAP_POINTS_TILE[point * 3 + 1], gc.map.MAP_POINTS_TILE[point * 3 + 2]);
    }

    /** Text of the lock that keeps a place closed at the current quest, -1 if it is open (map sheet and gates). */
    private int getLock(int map) {
        int quest = qm.getActualQuest();
        if (map == Map.MAP_BEACH_INDEX && quest < QUEST_UNLOCK_BEACH) return GameCanvas.TLOCK_BEACH;
        if ((map == Map.MAP_LAKE_INDEX || map == Map.MAP_CAVE_INDEX) && quest < QUEST_UNLOCK_LAKE_CAVE) return GameCanvas.TLOCK_LAKE_CAVE;
        if (map == Map.MAP_RIVER_INDEX && quest < QUEST_UNLOCK_WATERFALL) return GameCanvas.TLOCK_WATERFALL;
        return -1;
    }

    private void useInventoryItem() {
        int type = inventory.getTypeItem(posInventory);
        int num = inventory.getNumItem(posInventory);
        if (optionActual == GameCanvas.INTERFACE_STORE_SELL) {
            optionPopup = 0;
            activeButton = true;
            stateGame = GAME_SELL;
        } else if (giveMode) {
            int reaction = items.isGoodItemToFurby(idFurbyTalk, type, num);
            inventory.removeItem(posInventory);
            playerSkills[SKILL_FRIENDSHIP] = Math.max(0, Math.min(SKILL_MAX, playerSkills[SKILL_FRIENDSHIP] + (reaction > 0 ? 1 : reaction < 0 ? -1 : 0)));
            int friend = idFurbyTalk;
            backToGame();
            queue(MSG_TALK, lang[reaction >= 0 ? GameCanvas.TGIVE_ITEM_GOOD : GameCanvas.TGIVE_ITEM_BAD], friend);
            startMessages();
        } else if (items.isEdibleItem(type, num)) {
            // Meals restore 40 hunger; other edible items restore 15.
            int food = items.getCategory(type, num) == Items.CAT_MEAL ? 40 : 15;
            inventory.removeItem(posInventory);
            addBar(BAR_HUNGER, food);
            gc.addModifier(120, 160, Items.TYPE_ICON, BAR_HUNGER, food, MODIFIER_LIFE);
            // From the eat button, one item ends the interface. From the inventory sheet it stays
            // open.
            if (eatMode) backToGame();
        } else {
            showPopup(lang[GameCanvas.TCANT_EAT]);
        }
    }

    private void selectListItem() {
        switch (optionActual) {
            case GameCanvas.INTERFACE_MENU:
                // Help and about opened from here return to the game interface.
                menuReturnState = STATE_GAME;
                selectMenu(optionsMenuIds[posStore]);
                // Rebuilt so the sound label follows a toggle. State may have left STATE_GAME
                // through save and exit.
                if (state == STATE_GAME) buildGameMenu();
                break;
            case GameCanvas.INTERFACE_STORE_BUY:
                optionPopup = 0;
                // Whether confirm is enabled is fixed when the popup opens; buy itself checks
                // nothing.
                activeButton = playerMoney >= items.getItemStorePrice(posStore)
                        && inventory.canAddItem(items.getItemStoreType(posStore), items.getItemStoreNumItem(posStore), 1);
                stateGame = GAME_BUY;
                break;
            case GameCanvas.INTERFACE_HANDCRAFT:
                optionPopup = 0;
                activeButton = items.isCraftable(posStore, inventory) && inventory.canAddItem(Items.TYPE_MANUFACTURE, posStore, 1);
                stateGame = GAME_CREATE;
                break;
            case GameCanvas.INTERFACE_DICTIONARY:
                // A bought word (price 0) opens too, to read its meaning
                optionPopup = 0;
                activeButton = dictionaryWordsPrices[posStore] > 0 && playerMoney >= dictionaryWordsPrices[posStore];
                stateGame = GAME_BUY;
                break;
        }
    }

    /**
     * optionPopup 0 is confirm and 1 is cancel, toggled with left and right. The left soft key
     * confirms even with cancel highlighted, as long as activeButton is set.
     */
    private void keyConfirm(char key, int direction) {
        if (direction == Actor.DIRECTION_LEFT || direction == Actor.DIRECTION_RIGHT) {
            optionPopup = 1 - optionPopup;
        } else if (key == SSKeyboard.RIGHT_BUTTON || (isFire(key) && optionPopup == 1)) {
            stateGame = GAME_INTERFACE;
        } else if ((isFire(key) || key == SSKeyboard.LEFT_BUTTON) && activeButton) {
            // The mode drops to GAME_INTERFACE before acting, so popups raised by the action
            // return to the interface.
            int action = stateGame;
            stateGame = GAME_INTERFACE;
            if (action == GAME_BUY && optionActual == GameCanvas.INTERFACE_DICTIONARY) buyWord(posStore);
            else if (action == GAME_BUY) buy(posStore);
            else if (action == GAME_SELL) sell(posInventory);
            else craft(posStore);
        }
    }

    private void buy(int pos) {
        int type = items.getItemStoreType(pos);
        int num = items.getItemStoreNumItem(pos);
        changeMoney(-items.getItemStorePrice(pos));
        inventory.addItem(type, num, 1);
        gc.addModifier(120, 160, type, num, 1, MODIFIER_LIFE);
    }

    private void sell(int slot) {
        int type = inventory.getTypeItem(slot);
        int num = inventory.getNumItem(slot);
        int price = items.getSellPrice(type, num);
        inventory.removeItem(slot);
        changeMoney(price);
        gc.addModifier(120, 160, type, num, -1, MODIFIER_LIFE);
    }

    private void buyWord(int word) {
        changeMoney(-dictionaryWordsPrices[word]);
        // A price of 0 marks the word as bought and is saved that way.
        dictionaryWordsPrices[word] = 0;
        showPopup(lang[GameCanvas.TWORD_NEW] + "\n" + lang[GameCanvas.TDICTIONARY_WORDS + GameCanvas.MAX_DICTIONARY_WORDS + word]
                + ": " + lang[GameCanvas.TDICTIONARY_WORDS + word]);
    }

    private void craft(int num) {
        // Meals need a stove. Bits 1 and 2 of furnitureMask are the ITEM_COCINA_LEÑA and
        // ITEM_COCINA_GAS entries of FURNITURE, so reordering FURNITURE breaks this check and
        // saved masks.
        if (items.getCategory(Items.TYPE_MANUFACTURE, num) == Items.CAT_MEAL && (furnitureMask & 6) == 0) {
            showPopup(lang[GameCanvas.TNEED_STOVE]);
            return;
        }
        // An item's level may exceed the handcraft skill by at most 2.
        if (items.getLevelItem(Items.TYPE_MANUFACTURE, num) > playerSkills[SKILL_HANDCRAFT] + 2) {
            showPopup(lang[GameCanvas.TDONT_HAVE_LEVEL]);
            return;
        }
        // Materials are taken now; the product is given only when the long action ends in
        // finishAction.
        for (int i = 0; i < items.getNumItemsCostManufactureItem(num); i++) {
            inventory.removeItem(Items.TYPE_MATERIAL, items.getNumItemCost(num, i), items.getStackItemCost(num, i));
        }
        backToGame();
        actionCraft = num;
        startAction(GAME_ACTION_LONG, Actor.FURBY_ANIM_TAKE_DOWN);
    }

    // ------------------------------------------------------------------ Guardar y continuar

    private void saveGame() {
        // The field order is the save format, and continueGame reads it in the same order. Map,
        // tiles, direction, bars, skills, word prices and the quest index go out as single bytes;
        // values above 127 read back negative. Respawn timers and the message queue are not saved.
        // Errors are only printed.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(playerActor.name);
            dos.writeByte(numMap);
            dos.writeByte(playerActor.tileX);
            dos.writeByte(playerActor.tileY);
            dos.writeByte(playerActor.direction);
            for (int i = 0; i < MAX_BARS; i++) dos.writeByte(playerBars[i]);
            for (int i = 0; i < MAX_SKILLS; i++) {
                dos.writeByte(playerSkills[i]);
                dos.writeByte(skillPoints[i]);
            }
            dos.writeInt(playerMoney);
            for (int i = 0; i < Inventory.INVENTORY_CAPACITY; i++) dos.writeShort(inventory.getShortSlot(i));
            dos.writeByte(qm.getActualQuest());
            dos.writeInt(questTalked);
            dos.writeBoolean(questGiven);
            for (int i = 0; i < dictionaryWordsPrices.length; i++) dos.writeByte(dictionaryWordsPrices[i]);
            dos.writeInt(furnitureMask);
            dos.writeBoolean(grownUp);
            dos.writeLong(gameMinutes);
            dos.writeBoolean(sound);
            dos.writeBoolean(miniGameExplained);
            SSFunctions.store(RECORD_STORE, baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void continueGame() {
        DataInputStream dis = SSFunctions.load(RECORD_STORE);
        if (dis == null) return;
        try {
            // Resetting first leaves every field that is not in the record at its new-game
            // default.
            resetGame();
            playerActorName = dis.readUTF();
            int map = dis.readByte();
            int tileX = dis.readByte();
            int tileY = dis.readByte();
            int direction = dis.readByte();
            for (int i = 0; i < MAX_BARS; i++) playerBars[i] = dis.readByte();
            for (int i = 0; i < MAX_SKILLS; i++) {
                playerSkills[i] = dis.readByte();
                skillPoints[i] = dis.readByte();
            }
            playerMoney = dis.readInt();
            short[] slots = new short[Inventory.INVENTORY_CAPACITY];
            for (int i = 0; i < slots.length; i++) slots[i] = dis.readShort();
            int quest = dis.readByte();
            questTalked = dis.readInt();
            questGiven = dis.readBoolean();
            for (int i = 0; i < dictionaryWordsPrices.length; i++) dictionaryWordsPrices[i] = dis.readByte();
            furnitureMask = dis.readInt();
            grownUp = dis.readBoolean();
            gameMinutes = dis.readLong();
            boolean savedSound = dis.readBoolean();
            miniGameExplained = dis.readBoolean();
            dis.close();
            // Sound is applied only when it differs, so music already playing is not restarted.
            if (savedSound != sound) setSound(savedSound);
            startWorld(map, tileX, tileY, direction);
            // startWorld builds a new Inventory and QuestManager, so the saved slots and quest are
            // applied only after it.
            for (int i = 0; i < slots.length; i++) inventory.setShortSlot(slots[i], i);
            qm.setActualQuest(quest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ Pintado

    protected void paint(Graphics g) {
        switch (state) {
            case STATE_SPLASH:
            case STATE_SPLASH_HASBRO:
                gc.paintSplash(g);
                break;
            case STATE_LOADING:
                gc.paintLoading(g);
                break;
            case STATE_SOUND:
            case STATE_MENU:
            case STATE_EXIT:
                gc.paintMainMenu(g);
                gc.paintIconsBottom(g);
                break;
            case STATE_HELP:
                gc.paintHelp(g);
                gc.paintIconsBottom(g);
                break;
            case STATE_ABOUT:
                gc.paintAbout(g);
                gc.paintIconsBottom(g);
                break;
            case STATE_NEW_GAME:
                gc.paintNewGame(g);
                gc.paintIconsBottom(g);
                break;
            case STATE_INTRO:
                gc.paintGameOver(g);
                gc.paintCover(g);
                gc.paintTalk(g, textTalk, isoEngine);
                break;
            case STATE_TUTORIAL:
                gc.paintTutorial(g);
                gc.paintIconsBottom(g);
                break;
            case STATE_GAME:
                paintGame(g);
                break;
            case STATE_GAME_OVER:
                gc.paintGameOver(g);
                gc.paintIconsBottom(g);
                break;
            case STATE_PARTY:
                gc.paintParty(g);
                gc.paintIconsBottom(g);
                break;
            case STATE_FURBY_GROWN:
                gc.paintFurbyGrown(g, playerActor);
                gc.paintIconsBottom(g);
                break;
        }
    }

    private void paintGame(Graphics g) {
        // A popup raised from the interface is drawn over the interface, not over the world.
        if (stateGame == GAME_INTERFACE || stateGame == GAME_BUY || stateGame == GAME_SELL || stateGame == GAME_CREATE
                || (stateGame == GAME_POPUP && stateAfterMessages == GAME_INTERFACE)) {
            gc.paintInterface(g, optionActual);
            if (stateGame == GAME_POPUP) gc.paintPopup(g, textPopup);
            return;
        }
        gc.paintGame(g, isoEngine);
        switch (stateGame) {
            case GAME_BUTTONS:
                gc.paintButtonsInterface(g, isoEngine.getActorX(playerActor), isoEngine.getActorY(playerActor) - playerActor.getHeight() / 2,
                        buttonsRadius, buttons, buttonsAngle, buttonsAngleOffset);
                break;
            case GAME_TALK:
            case GAME_WITCH:
                gc.paintTalk(g, textTalk, isoEngine);
                break;
            case GAME_POPUP:
                gc.paintPopup(g, textPopup);
                break;
            case GAME_POPUP_GAME_OVER:
                // paintPopupGameOver may move the player actor, so its position is put back
                // afterwards.
                int x = playerActor.x, y = playerActor.y;
                gc.paintPopupGameOver(g, textPopup, isoEngine);
                playerActor.x = x;
                playerActor.y = y;
                break;
            case GAME_MINIGAME:
            case GAME_MINIGAME_RESULT:
                gc.paintMiniGameGow(g);
                break;
            case GAME_FADE:
                gc.paintFade(g);
                break;
        }
    }
}
