/*
 * Draws every screen of the game onto a MIDP Graphics: loading and splash screens, the scrolling
 * title screens and their text pages, the in-game scene with its bottom status bar, popups and
 * dialogue boxes, the tabbed interface sheets, the timing minigame and the ending screens. Most of
 * the state it reads lives on the GameEngine passed to the constructor (game state, selections,
 * the ge.lang text table, player bars and inventory). Several paint methods write layout results
 * back to the engine, such as ge.maxLines, ge.numItems and ge.linesScreen, so that input handling
 * can page and scroll by the same amounts. Images, fonts and animations are loaded one at a time
 * by RES_ id into fields, and each load advances the counter that paintLoading turns into a
 * progress bar; unloadResource nulls the same fields, so a screen may be painted only while its
 * resources are loaded. Floating value markers live in a small packed int array that
 * processModifiers advances and paintGame and paintInterface draw.
 */
package com.raldania.furby;

import com.raldania.utils.SSAnimation;
import com.raldania.utils.SSDeviceInfo;
import com.raldania.utils.SSFont;
import com.raldania.utils.SSFunctions;
import com.raldania.utils.SSResourceManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas {
    /**
     * Sheet indexes of the tabbed interface, compared with ge.optionActual and passed to
     * paintInterface. Their order matters: headers show the n/max counter and the actor only for
     * indexes below INTERFACE_STORE_BUY, and the bottom bar names the neighbours found at
     * optionActual - 1 and optionActual + 1.
     */
    public static final int INTERFACE_INFO = 0;
    public static final int INTERFACE_INVENTORY = 1;
    public static final int INTERFACE_MAP = 2;
    public static final int INTERFACE_QUESTS = 3;
    public static final int INTERFACE_HANDCRAFT = 4;
    public static final int INTERFACE_MENU = 5;
    public static final int INTERFACE_STORE_BUY = 6;
    public static final int INTERFACE_STORE_SELL = 7;
    public static final int INTERFACE_DICTIONARY = 8;
    private GameEngine ge;
    /**
     * Indexes into the ge.lang text table. Some start blocks of consecutive texts rather than
     * single lines: TSHELLS starts the skill names read as TSHELLS + i, TSLEEP starts the three
     * bar names read in order as sleep, hunger and fun, and each block's start plus its size lands
     * on the next named index.
     */
    public static final int TLOADING = 0;
    public static final int TSTART = 1;
    public static final int THELP = 2;
    public static final int TABOUT = 3;
    public static final int TEXIT = 4;
    public static final int TSOUND = 5;
    public static final int TON = 6;
    public static final int TOFF = 7;
    public static final int TSOUND_QUESTION = 8;
    public static final int THELPTEXT = 9;
    public static final int TABOUTTEXT = 10;
    public static final int TNEWGAME = 11;
    public static final int TCONTINUE = 12;
    public static final int TSKILLS = 13;
    public static final int TSTATUS = 14;
    public static final int TFURBY_NAME = 15;
    public static final int TGAME_TIME = 16;
    public static final int TBACK_TO_GAME = 17;
    public static final int TINTERFACE_NAME = 18;
    public static final int TINVENTORY = 19;
    public static final int TBUY = 24;
    public static final int TSELL = 25;
    public static final int TSHOP = 26;
    public static final int TSHELLS = 27;
    public static final int TGEOLOGY = 28;
    public static final int TFISHING = 29;
    public static final int TPLANT = 30;
    public static final int TCHOP = 31;
    public static final int THANDCRAFT = 32;
    public static final int TCOOKING = 33;
    public static final int TFRIENDSHIP = 34;
    public static final int TSLEEP = 35;
    public static final int THUNGER = 36;
    public static final int TFUN = 37;
    public static final int TFEATHERS = 38;
    public static final int TINVENTORY_SIZE = 39;
    public static final int TTASK_DETAILS = 40;
    public static final int TREQUIRED = 41;
    public static final int TTALK_WITH = 42;
    public static final int TQUEST_COMPLETED = 43;
    public static final int TNEW_QUEST = 44;
    public static final int TBUTTONS_NAME = 45;
    public static final int TMAPS_NAME = 55;
    public static final int TYOU_RECEIVED = 64;
    public static final int THOUR = 65;
    public static final int THOURS = 66;
    public static final int TDAY = 67;
    public static final int TDAYS = 68;
    public static final int TDESC_FURBYS = 69;
    public static final int TQUEST_NOT_COMPLETED = 81;
    public static final int TGIVE_ITEM_GOOD = 82;
    public static final int TGIVE_ITEM_BAD = 83;
    public static final int TPHRASES_FURBYS = 84;
    public static final int TPHRASES_GENERIC = 106 + 2;
    public static final int TBACK = 128;
    public static final int TPRICE = 129;
    public static final int TCREATE = 130;
    public static final int TNEED_ROD = 131;
    public static final int TNEED_HAMMER = 132;
    public static final int TNEED_STOVE = 133;
    public static final int TNEED_AXE = 134;
    public static final int TCANT_EAT = 135;
    public static final int TDONT_HAVE_LEVEL = 136;
    public static final int TNEED_BETTER_TOOL = 137;
    public static final int TLOCK_BEACH = 138;
    public static final int TLOCK_LAKE_CAVE = 139;
    public static final int TLOCK_WATERFALL = 140;
    public static final int TTUTORIAL = 141;
    public static final int TSAVE_AND_EXIT = 142;
    public static final int TNEW_FURNITURE = 143;
    public static final int TEMPTY_BAR_DREAM = 144;
    public static final int TEMPTY_BAR_HUNGRY = 145;
    public static final int TEMPTY_BAR_FUN = 146;
    public static final int TGROWUP = 147;
    public static final int TLEVELUP = 148;
    public static final int TWORD_NEW = 149;
    public static final int TWARLOCK_1 = 150;
    public static final int TWARLOCK_2 = 151;
    public static final int TWARLOCK_3 = 152;
    public static final int TWARLOCK_YES = 153;
    public static final int TWARLOCK_NO = 154;
    public static final int TWARLOCK_MAYBE = 155;
    public static final int TWARLOCK_4 = 156;
    public static final int TDICTIONARY = 157;
    /**
     * Two blocks of MAX_DICTIONARY_WORDS texts start here: TDICTIONARY_WORDS + i is the text shown
     * in the buy popup and TDICTIONARY_WORDS + MAX_DICTIONARY_WORDS + i the list label, so the
     * blocks end at 158 + 2 * 108 = 374, exactly where TTUTORIAL_TEXTS begins.
     */
    public static final int TDICTIONARY_WORDS = 158;
    /**
     * Tutorial titles sit at TTUTORIAL_TEXTS + n and their bodies at TTUTORIAL_TEXTS +
     * MAX_TUTORIAL_TEXTS + n, so the block ends at 374 + 2 * 7 = 388, the index of TINTRO_TEXT.
     */
    public static final int TTUTORIAL_TEXTS = 374;
    public static final int TINTRO_TEXT = 388;
    public static final int TMINIGAME_TEXT = 389;
    public static final int TINVENTORY_FULL = 390;
    public static final int TTEXT_PARTY = 391;
    public static final int TDONT_TAKE_IT = 392;
    public static final int TEND_GAME = 393;
    public static final int TDONT_LEVEL_CHOP = 394;
    public static final int TDONT_LEVEL_FISH = 395;
    public static final int TDONT_LEVEL_GATHER = 396;
    public static final int TDONT_LEVEL_PRACTICE = 397;
    public static final int TFALL_BAR_DREAM = 398;
    public static final int TFALL_BAR_HUNGRY = 399;
    public static final int TFALL_BAR_FUN = 400;
    public static final int TGETMOREGAMES = 401;
    public static final int TEXIT_GAME_QUESTION = 402;
    /**
     * One past the last text index, TEXIT_GAME_QUESTION + 1, so it equals the number of entries
     * the text table is expected to hold; adding a text means moving it.
     */
    public static final int MAX_LINES = 403;
    public static final int MAX_TUTORIAL_TEXTS = 7;
    public static final int MAX_DICTIONARY_WORDS = 108;
    public static final int MAX_PHRASES_GENERIC = 20;
    public static final int MAX_PHRASES_FURBYS = 2;

    /**
     * Icon indexes for paintIcon, each a column ICON_SIZE pixels wide in the iconsMenu sheet;
     * ICON_NO_ICON tells paintIconsBottom to leave that corner empty.
     */
    public static final int ICON_NO_ICON = -1;
    public static final int ICON_OK = 0;
    public static final int ICON_NO = 1;
    public static final int ICON_BACK = 2;
    public static final int ICON_SIZE = 8;

    /**
     * Resource ids understood by loadResource and unloadResource. Several share one field: both
     * splash ids write logo, RES_COVER and RES_PARTY write cover, and both actor animations write
     * the same animation field, so loading one replaces the other. RES_MAX is the count of ids.
     */
    public static final int RES_SPLASH = 0;
    public static final int RES_FONT_MENU = 1;
    public static final int RES_FONT_GAME = 2;
    public static final int RES_FONT_GAME_SMALL = 3;
    public static final int RES_COVER = 4;
    public static final int RES_MAP = 5;
    public static final int RES_FURBY = 6;
    public static final int RES_BUTTONS_INTERFACE = 7;
    public static final int RES_MAP_ISLAND = 8;
    public static final int RES_BAR_INTERFACE = 9;
    public static final int RES_INTERFACE_POINT = 10;
    public static final int RES_ICON_BARS = 11;
    public static final int RES_ICON_FEATHER = 12;
    public static final int RES_ITEMS_ICONS = 13;
    public static final int RES_INTERFACE_ARROWS = 14;
    public static final int RES_FURBY_BABY = 15;
    public static final int RES_POPUP_TILE = 16;
    public static final int RES_EXCLAMATION = 17;
    public static final int RES_TRAME = 18;
    public static final int RES_DUST = 19;
    public static final int RES_MENU_TITLE = 20;
    public static final int RES_MENU_GRASS = 21;
    public static final int RES_MENU_TREE_BIG = 22;
    public static final int RES_MENU_TREE_SMALL = 23;
    public static final int RES_SPLASH_HASBRO = 24;
    public static final int RES_ICONS_MENU = 25;
    public static final int RES_PARTY = 26;
    public static final int RES_MAX = 27;

    /**
     * Pixel layout of the bottom status bar and inventory grid; BAR_DOWN_FIRST_BAR_X and
     * BAR_DOWN_FIRST_BAR_Y are offsets inside the barDown image, whose top edge is the screen
     * height minus the image height.
     */
    public static final int MENU_SCROLL_BAR_WIDTH = 10;
    public static final int BAR_DOWN_SKILLS_BARS_WIDTH = 12;
    public static final int BAR_DOWN_SKILLS_BARS_HEIGHT = 3;
    public static final int BAR_DOWN_SKILLS_BARS_GAP_Y = 3;
    public static final int BAR_DOWN_FIRST_BAR_X = 49;
    public static final int BAR_DOWN_FIRST_BAR_Y = 9;
    public static final int BAR_DOWN_TEXT_GAP_Y = 2;
    public static final int BAR_DOWN_MONEY_X = 14;
    public static final int INTERFACE_INVENTORY_ICON_SIZE = 14;
    public static final int INTERFACE_INVENTORY_ITEM_GAP_X = 2;
    /**
     * Arrow cells in the arrows sheet: the two horizontal arrows sit side by side in a top row
     * ARROW_H_HEIGHT tall, and the up and down arrows follow below it, ARROW_V_HEIGHT each;
     * paintArrow derives its source offsets from these sizes.
     */
    public static final int ARROW_H_WIDTH = 7;
    public static final int ARROW_H_HEIGHT = 11;
    public static final int ARROW_V_WIDTH = 11;
    public static final int ARROW_V_HEIGHT = 7;
    public static final int ARROW_H_LEFT = 0;
    public static final int ARROW_H_RIGHT = 1;
    public static final int ARROW_V_UP = 2;
    public static final int ARROW_V_DOWN = 3;
    /**
     * Each arrow frame lasts 150 ms and there are 4 frames, so the arrow's nudge cycles through 0
     * to 3 pixels every 600 ms.
     */
    public static final int ARROW_TIME_FRAME_ANIMATION = 150;
    public static final int ARROW_NUM_FRAMES_ANIMATION = 4;
    /**
     * Colors are 0xRRGGBB ints, mostly written in decimal, passed straight to Graphics.setColor.
     * Among the INTERFACE_INFO colors, _2 fills sheet backgrounds, _1 fills boxes and unselected
     * rows, and _3 marks the selected element everywhere it is used.
     */
    public static final int INTERFACE_INFO_COLOR_1 = 6121784;
    public static final int INTERFACE_INFO_COLOR_2 = 7569481;
    public static final int INTERFACE_INFO_COLOR_3 = 9807453;
    public static final int INTERFACE_TALK_COLOR_1 = 0xffffff;
    public static final int INTERFACE_TALK_COLOR_2 = 0x888888;
    public static final int INTERFACE_TALK_COLOR_3 = 6702942;
    /**
     * Each skill bar triple is used by paintSkillBar as top and left edge, body, and bottom edge
     * plus the right cap that appears only at 100 percent.
     */
    public static final int SKILL_BAR_BASE_COLOR_1 = 14781347;
    public static final int SKILL_BAR_BASE_COLOR_2 = 13248090;
    public static final int SKILL_BAR_BASE_COLOR_3 = 6689582;
    public static final int SKILL_BAR_SLEEP_COLOR_1 = 16770190;
    public static final int SKILL_BAR_SLEEP_COLOR_2 = 16764973;
    public static final int SKILL_BAR_SLEEP_COLOR_3 = 8284182;
    public static final int SKILL_BAR_HUNGER_COLOR_1 = 16561540;
    public static final int SKILL_BAR_HUNGER_COLOR_2 = 16415503;
    public static final int SKILL_BAR_HUNGER_COLOR_3 = 8077318;
    public static final int SKILL_BAR_FUN_COLOR_1 = 14216191;
    public static final int SKILL_BAR_FUN_COLOR_2 = 12311807;
    public static final int SKILL_BAR_FUN_COLOR_3 = 6188414;
    /**
     * paintBorder draws these four colors as four one-pixel lines stacked downward, which is why
     * INTERFACE_BORDER_SIZE is 4.
     */
    public static final int INTERFACE_BORDER_COLOR_1 = 0x000000;
    public static final int INTERFACE_BORDER_COLOR_2 = 9807727;
    public static final int INTERFACE_BORDER_COLOR_3 = 2965255;
    public static final int INTERFACE_BORDER_COLOR_4 = 0x000000;
    public static final int INTERFACE_BORDER_SIZE = 4;
    public static final int INTERFACE_TOP_COLOR = 9195119;
    public static final int INTERFACE_BOTTOM_COLOR_1 = 6121784;
    public static final int INTERFACE_BOTTOM_COLOR_2 = 7304034;
    /**
     * The minigame bar is MINIGAME_BAR_HEIGHT_1 plus MINIGAME_BAR_HEIGHT_2 rows tall, painted as
     * two tones by paintFillRect, which adds up to MINIGAME_BAR_HEIGHT.
     */
    public static final int MINIGAME_BAR_HEIGHT = 5;
    public static final int MINIGAME_BAR_HEIGHT_1 = 3;
    public static final int MINIGAME_BAR_HEIGHT_2 = 2;
    public static final int MINIGAME_BAR_COLOR = 4538932;
    public static final int MINIGAME_BAR_COLOR_BORDER = 0xffffff;
    public static final int MINIGAME_BAR_COLOR_BASE_1 = 8618883;
    public static final int MINIGAME_BAR_COLOR_BASE_2 = 6710886;
    public static final int MINIGAME_BAR_COLOR_MEDIUM_1 = 15836707;
    public static final int MINIGAME_BAR_COLOR_MEDIUM_2 = 12354075;
    public static final int MINIGAME_BAR_COLOR_HIGH_1 = 15808034;
    public static final int MINIGAME_BAR_COLOR_HIGH_2 = 12331547;
    public static final int MINIGAME_BAR_PIECE_COLOR = 11454006;
    /**
     * Used as the full screen width throughout, not only for popups: clips, full-width fills and
     * horizontal centring all take it as the right edge.
     */
    public static final int WIDTH_POPUP = 128;
    /**
     * Static and not final, so one value is shared by all instances; paintTalk indents the speaker
     * name and dialogue text by it plus one font height.
     */
    public static int GAP_FURBY_X = 32;
    public static final int POPUP_TILE_SIZE = 14;
    /**
     * Set by paintLoading once it has drawn the panorama; while true, later loading paints redraw
     * only the progress bar, leaving the panorama on screen even after the image field has been
     * dropped.
     */
    public boolean bPanoramic;
    /**
     * fntGameSmall is filled by loadResource as a second reference to fntGame, so both draw with
     * the same font object and the same current palette.
     */
    public SSFont fntMenu = null;
    public SSFont fntGame = null;
    public SSFont fntGameSmall = null;
    /**
     * Images stay null until their RES_ id is loaded and return to null when it is unloaded; the
     * paint methods use them without null checks, apart from the splash logo and fonts on the
     * loading screen.
     */
    private Image cover = null;
    private Image mapIsland = null;
    private Image panoramic = null;
    private Image buttons = null;
    private Image barDown = null;
    private Image interfacePoints = null;
    private Image iconBars = null;
    private Image iconFeather = null;
    private Image arrows = null;
    private Image popupTile = null;
    private Image trame = null;
    private Image iconsMenu = null;
    public Image sign = null;
    public Image cloud = null;
    public Image logo = null;
    public SSAnimation furby = null;
    public SSAnimation items = null;
    public SSAnimation dust = null;
    public Map map;
    /**
     * Incremented by each call of the title-screen painters and taken modulo the tree widths to
     * scroll the two background layers.
     */
    private int menuFrames = 0;
    public Image menuTreeBig = null;
    public Image menuTreeSmall = null;
    public Image menuGrass = null;
    public Image menuTitle = null;
    /**
     * Vertical offset below the player actor at which paintHandcraftBar draws the action progress
     * bar; it is read here but not set in this class.
     */
    public int heightActor;
    /**
     * Resources counted since setMaxLoadResources reset it; paintLoading fills stateLoading /
     * maxLoadResources of the bar.
     */
    private int stateLoading = 0;
    private int maxLoadResources = 0;
    /**
     * Buttons around the actor: BUTTON_MAX_RADIUS, BUTTON_INC_RADIUS and BUTTON_INC_ANGLE are not
     * read in this class; the BUTTON_ ids are column indexes in the ibuttons sheet, which holds
     * MAX_BUTTONS columns and two rows, normal above and active below.
     */
    public static final int BUTTON_MAX_RADIUS = 21;
    public static final int BUTTON_INC_RADIUS = 5;
    public static final int BUTTON_INC_ANGLE = 30;
    public static final int BUTTON_EYE = 0;
    public static final int BUTTON_TALK = 1;
    public static final int BUTTON_TRADE = 2;
    public static final int BUTTON_PLAY = 3;
    public static final int BUTTON_USE = 4;
    public static final int BUTTON_SLEEP = 5;
    public static final int BUTTON_GIVE = 6;
    public static final int BUTTON_INVENTORY = 7;
    public static final int BUTTON_CANCEL = 8;
    public static final int BUTTON_EAT = 9;
    public static final int MAX_BUTTONS = 10;
    /**
     * Size of one button cell, derived in loadResource from the sheet divided into MAX_BUTTONS
     * columns and two rows.
     */
    private int buttonInterfaceWidth;
    private int buttonInterfaceHeight;
    public SSResourceManager resManager;
    public boolean pButtonsInterface;
    public int widthTalk;
    public int heightTalk;
    /**
     * At most MAX_MODIFIERS floating markers at once; an addModifier call while every slot is busy
     * is silently dropped.
     */
    public static final int MAX_MODIFIERS = 7;
    /**
     * Four ints per slot: x, y, the packed value, and the remaining life counted in
     * processModifiers calls. A slot is free when its life is 0, so zeroing the whole array frees
     * all of them.
     */
    private int modifiers[];
    /**
     * Length in ms of each page of the alternating displays shared by paintSkills,
     * paintRequirements and paintRequirementsHandcraft.
     */
    public static final int SKILLS_TIME = 1500;
    /**
     * Deadline on the ge.lastProcessTime clock for the shared page flip: while the clock is past
     * it the first page shows, and once it is more than SKILLS_TIME past, the deadline moves
     * SKILLS_TIME ahead, so the second page shows until the clock catches up again.
     */
    public long skillsTime = 0;

    /**
     * Keeps the engine for all state reads; the new modifier array is all zero, so every slot
     * starts free, and the resource manager exists before any loadResource call.
     */
    public GameCanvas(GameEngine ge) {
        this.ge = ge;
        this.modifiers = new int[MAX_MODIFIERS * 4];
        resManager = new SSResourceManager();
    }

    /**
     * Frees every modifier slot at once; zeroing the life entries is what marks them free, the
     * other entries are cleared along with them.
     */
    public void resetModifiers() {
        for (int i = 0; i < modifiers.length; i++) {
            modifiers[i] = 0;
        }
    }

    /**
     * Scans slot starts 0, 4, 8 and so on and returns the first whose life is 0, or -1 when all
     * slots are in use, which the addModifier methods take as a signal to drop the marker.
     */
    private int getModifierEmpty() {
        for (int i = 0; i < modifiers.length; i += 4) {
            if (modifiers[i + 3] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds an item marker packed into one int: bit 31 flags the item form, bit 30 the sign, bits
     * 16 to 23 the magnitude, bits 8 to 15 typeItem and bits 0 to 7 numItem, each cut to its low 8
     * bits. Example: value -3, typeItem 2, numItem 5 packs to 0xC0030205. A magnitude above 255
     * keeps only its low 8 bits.
     */
    public void addModifier(int x, int y, int typeItem, int numItem, int value, int life) {
        int posModifier = getModifierEmpty();
        if (posModifier != -1) {
            modifiers[posModifier + 0] = x;
            modifiers[posModifier + 1] = y;
            modifiers[posModifier + 2] = 0x80000000 | (((value < 0) ? 1 : 0) << 30) | ((Math.abs(value) & 0xff) << 16) | ((typeItem & 0xff) << 8) | ((numItem & 0xff));
            modifiers[posModifier + 3] = life;
        }
    }

    /**
     * Adds a plain number marker. Clearing bit 31 keeps it apart from the packed item form, and
     * paintModifier restores the sign by copying bit 30 back, so values from -2^30 to 2^30 - 1
     * survive the round trip. Example: -5 is stored as 0x7FFFFFFB and read back as -5.
     */
    public void addModifier(int x, int y, int value, int life) {
        int posModifier = getModifierEmpty();
        if (posModifier != -1) {
            modifiers[posModifier + 0] = x;
            modifiers[posModifier + 1] = y;
            modifiers[posModifier + 2] = value & 0x7fffffff; // bit 31 marks the packed item modifiers
            modifiers[posModifier + 3] = life;
        }
    }

    /**
     * Advances only the lowest-index live slot per call and then stops, so markers play one after
     * another rather than together. While life is above 20 the marker rises one pixel per call;
     * from 20 down it holds still. Example: a life of 30 rises 10 pixels over the first 10 calls,
     * then stays for 20 more before its slot frees.
     */
    public void processModifiers() {
        for (int i = 0; i < modifiers.length; i += 4) {
            if (modifiers[i + 3] > 0) {
                if (modifiers[i + 3] > 20) {
                    modifiers[i + 1]--;
                }
                modifiers[i + 3]--;
                break;
            }
        }
    }

    /**
     * Draws only the same lowest-index live slot that processModifiers advances, offset by x and
     * y: the camera root in the game scene so markers follow the world, or 0, 0 on interface
     * sheets.
     */
    private void paintModifiers(Graphics g, int x, int y) {
        for (int i = 0, size = modifiers.length; i < size; i += 4) {
            if (modifiers[i + 3] > 0) {
                paintModifier(g, x + modifiers[i + 0], y + modifiers[i + 1], modifiers[i + 2]);
                break;
            }
        }
    }

    /**
     * Decodes the int written by either addModifier method and draws it as text, with an icon for
     * the item form.
     */
    private void paintModifier(Graphics g, int x, int y, int value) {
        StringBuffer sb;
        int typeItem;
        int numItem;
        int valueModifier;
        // Bit 31 set marks the item form, drawn as '+n X' or '-n X' to the left of the point,
        // followed by the icon of the item or bar it refers to.
        if ((value >> 31 & 1) > 0) {
            boolean negative = (value >> 30 & 1) == 1;
            typeItem = value >> 8 & 0xff;
            numItem = value & 0xff;
            valueModifier = value >> 16 & 0xff;
            String text;
            if (negative) {
                text = new StringBuffer().append("-").append(valueModifier).append(" X").toString();
            } else {
                text = new StringBuffer().append("+").append(valueModifier).append(" X").toString();
            }
            fntGameSmall.drawString(g, text.toCharArray(), x - INTERFACE_INVENTORY_ITEM_GAP_X - 5, y, 10);
            // Items.TYPE_ICON selects one of the three bar icons, centred on the point; any other
            // type draws from the items animation by type and number.
            if (typeItem == Items.TYPE_ICON) {
                paintIconBar(g, x - iconBars.getWidth() / 3 / 2, y - iconBars.getHeight() / 2, numItem);
            } else {
                items.drawAnimation(g, ge.items.getNumAnimItem(typeItem, numItem), 0, x + 3, y, true, 0);
            }
        } else {
            // Shifting left then arithmetically right copies bit 30 into bit 31, undoing the mask
            // of the plain addModifier; positive values get an explicit plus sign, while zero and
            // negatives print as they are, centred above the point.
            value = value << 1 >> 1;
            sb = new StringBuffer();
            if (value > 0) {
                sb.append("+");
            }
            sb.append(value);
            fntGameSmall.drawString(g, sb.toString().toCharArray(), x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Must be called with a nonzero count before the loading screen paints, since paintLoading
     * divides by it; it also restarts the progress bar at zero.
     */
    public void setMaxLoadResources(int maxLoadResources) {
        this.maxLoadResources = maxLoadResources;
        stateLoading = 0;
    }

    /**
     * Map numbers choose a panorama file: 0 and 1 have their own, 4 and 5 share one, 7 has its
     * own, and every other number, including 2, 3 and 6, falls to the default.
     */
    public void loadPanoramic(int numMap) {
        String image;
        switch (numMap) {
            case 0:
                image = "p1.png";
                break;
            case 1:
                image = "p2.png";
                break;
            case 4:
            case 5:
                image = "p4.png";
                break;
            case 7:
                image = "p5.png";
                break;
            default:
                image = "p3.png";

        }
        // Clearing bPanoramic lets paintLoading draw the panorama, and the synchronous repaint
        // paints it before the image is released to free memory. The picture stays visible
        // afterwards because paintLoading sets bPanoramic during that paint and stops clearing the
        // background.
        bPanoramic = false;
        panoramic = resManager.getImage(image);
        ge.repaint();
        ge.serviceRepaints();
        panoramic = null;
        // Asks for collection of the released panorama before further loads, then pauses through
        // ge.sleep so the picture is on screen before the next resource blocks the thread.
        System.gc();
        ge.sleep(150);
    }

    /**
     * Loads one resource by RES_ id into its field and then counts it through resourceLoaded; an
     * unknown id loads nothing but still advances the bar. Order matters: RES_FONT_GAME_SMALL only
     * copies fntGame, so it must follow RES_FONT_GAME or the small font stays null.
     */
    public void loadResource(int resource) {
        boolean resourceLoaded = false;
        switch (resource) {
            case RES_SPLASH:
                logo = resManager.getImage("lq.png");
                break;
            case RES_FONT_MENU:
                fntMenu = new SSFont(resManager.getResourceAsStream("fontMenu.ssf"), null);
                break;
            case RES_FONT_GAME:
                // This font receives an extra int table in its constructor; paintTalk and
                // paintParty switch its current palette, and since fntGameSmall is the same
                // object, whatever palette a painter leaves set carries over to small text as
                // well.
                fntGame = new SSFont(resManager.getResourceAsStream("fontGame.ssf"), new int[][]{{14613267}});
                break;
            case RES_FONT_GAME_SMALL:
                fntGameSmall = fntGame;
                break;
            case RES_COVER:
                cover = resManager.getImage("cover.png");
                break;
            case RES_MAP:
                map = new Map(this);
                break;
            case RES_FURBY:
                furby = new SSAnimation(resManager.getResourceAsStream("furby.lqa"));
                break;
            // The sheet is split into MAX_BUTTONS equal columns and two rows by integer division,
            // so its width must be a multiple of 10 and its height even for cells to line up.
            case RES_BUTTONS_INTERFACE:
                buttons = resManager.getImage("ibuttons.png");
                buttonInterfaceWidth = buttons.getWidth() / MAX_BUTTONS;
                buttonInterfaceHeight = buttons.getHeight() / 2;
                break;
            case RES_MAP_ISLAND:
                mapIsland = resManager.getImage("island.png");
                break;
            case RES_BAR_INTERFACE:
                barDown = resManager.getImage("idown.png");
                break;
            case RES_INTERFACE_POINT:
                interfacePoints = resManager.getImage("points.png");
                break;
            case RES_ICON_BARS:
                iconBars = resManager.getImage("iconBars.png");
                break;
            case RES_ICON_FEATHER:
                iconFeather = resManager.getImage("feather.png");
                break;
            case RES_ITEMS_ICONS:
                items = new SSAnimation(resManager.getResourceAsStream("items.lqa"));
                break;
            case RES_INTERFACE_ARROWS:
                arrows = resManager.getImage("arrows.png");
                break;
            case RES_FURBY_BABY:
                furby = new SSAnimation(resManager.getResourceAsStream("bebe.lqa"));
                break;
            case RES_POPUP_TILE:
                popupTile = resManager.getImage("popup.png");
                break;
            case RES_EXCLAMATION:
                sign = resManager.getImage("sign.png");
                break;
            case RES_TRAME:
                trame = resManager.getImage("trame.png");
                break;
            case RES_DUST:
                dust = new SSAnimation(resManager.getResourceAsStream("polvo.lqa"));
                break;
            case RES_MENU_TITLE:
                menuTitle = resManager.getImage("menuTitle.png");
                break;
            case RES_MENU_GRASS:
                menuGrass = resManager.getImage("menuGrass.png");
                break;
            case RES_MENU_TREE_BIG:
                menuTreeBig = resManager.getImage("menuTreeBig.png");
                break;
            case RES_MENU_TREE_SMALL:
                menuTreeSmall = resManager.getImage("menuTreeSmall.png");
                break;
            case RES_SPLASH_HASBRO:
                logo = resManager.getImage("logohasbro.png");
                break;
            case RES_ICONS_MENU:
                iconsMenu = resManager.getImage("iconsMenu.png");
                break;
            case RES_PARTY:
                cover = resManager.getImage("ending.png");
                break;
        }
        resourceLoaded();
    }

    /**
     * Advances the progress counter and forces a synchronous repaint, so the loading bar moves
     * between loads that block the calling thread.
     */
    public void resourceLoaded() {
        stateLoading++;
        ge.repaint();
        ge.serviceRepaints();
    }

    /**
     * Drops the field for one RES_ id, requests collection and repaints, without changing the
     * loading counter. Ids sharing a field clear it together, RES_EXCLAMATION also clears cloud,
     * and RES_FONT_GAME_SMALL clears only its own reference, so the game font stays alive until
     * RES_FONT_GAME is unloaded too.
     */
    public void unloadResource(int resource) {
        switch (resource) {
            case RES_SPLASH:
            case RES_SPLASH_HASBRO:
                logo = null;
                break;
            case RES_FONT_MENU:
                fntMenu = null;
                break;
            case RES_FONT_GAME:
                fntGame = null;
                break;
            case RES_FONT_GAME_SMALL:
                fntGameSmall = null;
                break;
            case RES_COVER:
            case RES_PARTY:
                cover = null;
                break;
            case RES_MAP:
                map = null;
                break;
            case RES_FURBY:
            case RES_FURBY_BABY:
                furby = null;
                break;
            case RES_BUTTONS_INTERFACE:
                buttons = null;
                break;
            case RES_MAP_ISLAND:
                mapIsland = null;
                break;
            case RES_BAR_INTERFACE:
                barDown = null;
                break;
            case RES_INTERFACE_POINT:
                interfacePoints = null;
                break;
            case RES_ICON_BARS:
                iconBars = null;
                break;
            case RES_ICON_FEATHER:
                iconFeather = null;
                break;
            case RES_ITEMS_ICONS:
                items = null;
                break;
            case RES_INTERFACE_ARROWS:
                arrows = null;
                break;
            case RES_POPUP_TILE:
                popupTile = null;
                break;
            case RES_EXCLAMATION:
                sign = null;
                cloud = null;
                break;
            case RES_TRAME:
                trame = null;
                break;
            case RES_DUST:
                dust = null;
                break;
            case RES_MENU_TITLE:
                menuTitle = null;
                break;
            case RES_MENU_GRASS:
                menuGrass = null;
                break;
            case RES_MENU_TREE_BIG:
                menuTreeBig = null;
                break;
            case RES_MENU_TREE_SMALL:
                menuTreeSmall = null;
                break;
            case RES_ICONS_MENU:
                iconsMenu = null;
                break;
        }
        System.gc();
        ge.repaint();
        ge.serviceRepaints();
    }

    /**
     * Draws the cover centred on 64, 80, the middle of a 128 by 160 area, after widening the clip.
     */
    public void paintCover(Graphics g) {
        resetClip(g);
        g.drawImage(cover, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Shows how far the current timed action has run, as a 32 by 6 bar centred under the player
     * actor. percent = 100 - remaining * 100 / total, with the long or short action time chosen by
     * ge.stateGame. Example: with a total of 2000 ms and 500 ms left, percent is 100 - 25 = 75, so
     * 24 of the 32 pixels fill.
     */
    private void paintHandcraftBar(Graphics g, IsoEngine isoEngine) {
        int width = 32;
        int height = 3;
        // Positions add the same camera gap and root offset the scene uses, so the bar stays under
        // the actor as the view scrolls.
        int x = IsoEngine.CAMERA_GAP_X + isoEngine.rootInScreenX + ge.playerActor.x - (width >> 1);
        int y = IsoEngine.CAMERA_GAP_Y + isoEngine.rootInScreenY + ge.playerActor.y + heightActor;
        int percent = 100 - (int) (((ge.timeFinish - ge.lastProcessTime) * 100) / ((ge.stateGame == GameEngine.GAME_ACTION_LONG) ? GameEngine.ACTION_LONG_TIME : GameEngine.ACTION_SHORT_TIME));
        // A full base bar goes first so the unfinished part shows the base color behind the
        // progress fill.
        paintSkillBar(g, x, y, width, height << 1, 100, SKILL_BAR_BASE_COLOR_1, SKILL_BAR_BASE_COLOR_2, SKILL_BAR_BASE_COLOR_3);
        paintSkillBar(g, x, y, width, height << 1, percent, SKILL_BAR_HUNGER_COLOR_1, SKILL_BAR_HUNGER_COLOR_2, SKILL_BAR_HUNGER_COLOR_3);
    }

    /**
     * Blanks the whole screen in black.
     */
    public void paintGameOver(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
    }

    /**
     * Paints the scene, then overlays back to front: action progress, dust during long actions,
     * floating markers, and the bottom bar. The down arrow is hidden while the action buttons are
     * open.
     */
    public void paintGame(Graphics g, IsoEngine isoEngine) {
        isoEngine.paint(g);
        if (ge.stateGame == GameEngine.GAME_ACTION_SHORT) {
            paintHandcraftBar(g, isoEngine);
        }
        if (ge.stateGame == GameEngine.GAME_ACTION_LONG) {
            paintHandcraftBar(g, isoEngine);
            // The dust animation is drawn at the actor's screen position and driven by the current
            // time, so it loops without state of its own.
            dust.drawAnimation(g, 0, System.currentTimeMillis(), IsoEngine.CAMERA_GAP_X + isoEngine.rootInScreenX + ge.playerActor.x, IsoEngine.CAMERA_GAP_Y + isoEngine.rootInScreenY + ge.playerActor.y, true, 0);
        }
        paintModifiers(g, IsoEngine.CAMERA_GAP_X + isoEngine.rootInScreenX, IsoEngine.CAMERA_GAP_Y + isoEngine.rootInScreenY);
        paintDownBar(g, ge.playerMoney, ge.playerBars, ge.messageTextDown);
        if (ge.stateGame != GameEngine.GAME_BUTTONS) {
            paintArrow(g, 112, 146, ARROW_V_DOWN, true);
        }
    }

    /**
     * Tiles the trame image from the rectangle's top-left corner until both edges are passed; the
     * clip set here trims the partial last tiles and is left in place, so later painting must
     * reset it.
     */
    private void paintTrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        for (int yImage = y; yImage < y + height; yImage += trame.getHeight()) {
            for (int xImage = x; xImage < x + width; xImage += trame.getWidth()) {
                g.drawImage(trame, xImage, yImage, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Centres a popup 102 wide and 11 text lines plus two border tiles tall, with the text centred
     * inside the border, a font line of margin top and bottom, and an animated down arrow in the
     * lower right corner. Example: with a font height of 8, the popup is 88 + 28 = 116 tall and
     * its x is (128 - 102) / 2 = 13.
     */
    public void paintPopup(Graphics g, String textPopup) {
        int widthPopup = 102;
        int heightPopup = (fntGame.getFontHeight() * 11) + (POPUP_TILE_SIZE << 1);
        int xPopup = (WIDTH_POPUP - widthPopup) / 2;
        int yPopup = (SSDeviceInfo.HEIGHT - heightPopup) / 2;
        paintBorderPopup(g, xPopup, yPopup, widthPopup, heightPopup);
        fntGame.drawString(g, textPopup.toCharArray(), xPopup + POPUP_TILE_SIZE, yPopup + POPUP_TILE_SIZE + fntGame.getFontHeight(), widthPopup - (POPUP_TILE_SIZE << 1), heightPopup - ((POPUP_TILE_SIZE + fntGame.getFontHeight()) << 1), Graphics.HCENTER | Graphics.VCENTER);
        paintArrow(g, xPopup + widthPopup - POPUP_TILE_SIZE - 5, yPopup + heightPopup - POPUP_TILE_SIZE - 7, ARROW_V_DOWN, true);
    }

    /**
     * Same frame as paintPopup, but the actor is drawn at the top and the text starts three lines
     * lower and is top-aligned to leave room for it.
     */
    public void paintPopupGameOver(Graphics g, String textPopup, IsoEngine isoEngine) {
        int widthPopup = 102;
        int heightPopup = (fntGame.getFontHeight() * 11) + (POPUP_TILE_SIZE << 1);
        int xPopup = (WIDTH_POPUP - widthPopup) / 2;
        int yPopup = (SSDeviceInfo.HEIGHT - heightPopup) / 2;
        paintBorderPopup(g, xPopup, yPopup, widthPopup, heightPopup);
        isoEngine.paintFurby(g, 64, yPopup + 2);
        fntGame.drawString(g, textPopup.toCharArray(), xPopup + POPUP_TILE_SIZE, yPopup + POPUP_TILE_SIZE + ((fntGame.getFontHeight() + fntGame.getLineSpacing()) * 3), widthPopup - (POPUP_TILE_SIZE << 1), heightPopup - ((POPUP_TILE_SIZE + fntGame.getFontHeight()) << 1), Graphics.HCENTER | Graphics.TOP);
        paintArrow(g, xPopup + widthPopup - POPUP_TILE_SIZE - 5, yPopup + heightPopup - POPUP_TILE_SIZE - 7, ARROW_V_DOWN, true);
    }

    /**
     * Builds a nine-slice frame from popupTile: the four POPUP_TILE_SIZE corners come from the
     * sheet corners, the edges repeat the middle strip of the sheet, and the inside repeats the
     * sheet centre. Each piece is drawn by clipping to its target cell and offsetting the whole
     * image so the wanted part falls inside the clip.
     */
    private void paintBorderPopup(Graphics g, int x, int y, int width, int height) {
        int widthHorizontal = width - (POPUP_TILE_SIZE << 1);
        int heightVertical = height - (POPUP_TILE_SIZE << 1);
        int widthTileHorizontal = popupTile.getWidth() - (POPUP_TILE_SIZE << 1);
        int heightTileVertical = popupTile.getHeight() - (POPUP_TILE_SIZE << 1);
        int x2 = x + POPUP_TILE_SIZE;
        int y2 = y + height - POPUP_TILE_SIZE;
        int w, h;
        // The loop runs widthHorizontal / strip + 1 times and clips the last piece to what is
        // left. Example: width 102 leaves 74 to fill; with a 14-pixel strip, six pieces start at x
        // + 14 through x + 84, and the last is cut to 88 - 84 = 4 pixels. When the width divides
        // evenly, the extra pass gets width 0 and draws nothing.
        for (int i = 0; i <= widthHorizontal / widthTileHorizontal; i++) {
            if ((x2 + widthTileHorizontal) >= (x + width - POPUP_TILE_SIZE)) {
                w = (x + width - POPUP_TILE_SIZE) - x2;
            } else {
                w = widthTileHorizontal;
            }
            g.setClip(x2, y, w, POPUP_TILE_SIZE);
            g.drawImage(popupTile, x2 - POPUP_TILE_SIZE, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x2, y2, w, POPUP_TILE_SIZE);
            g.drawImage(popupTile, x2 - POPUP_TILE_SIZE, y2 - (popupTile.getHeight() - POPUP_TILE_SIZE), Graphics.TOP | Graphics.LEFT);
            x2 += widthTileHorizontal;
        }
        // Left and right edges follow the same scheme vertically, with the right edge taken from
        // the right end of the sheet.
        x2 = x + width - POPUP_TILE_SIZE;
        y2 = y + POPUP_TILE_SIZE;
        for (int i = 0; i <= heightVertical / heightTileVertical; i++) {
            if ((y2 + heightTileVertical) >= (y + height - POPUP_TILE_SIZE)) {
                h = (y + height - POPUP_TILE_SIZE) - y2;
            } else {
                h = heightTileVertical;
            }
            g.setClip(x, y2, POPUP_TILE_SIZE, h);
            g.drawImage(popupTile, x, y2 - POPUP_TILE_SIZE, Graphics.TOP | Graphics.LEFT);
            g.setClip(x2, y2, POPUP_TILE_SIZE, h);
            g.drawImage(popupTile, x2 - (popupTile.getWidth() - POPUP_TILE_SIZE), y2 - POPUP_TILE_SIZE, Graphics.TOP | Graphics.LEFT);
            y2 += heightTileVertical;
        }
        // Corners are drawn last, each clipped to one POPUP_TILE_SIZE square.
        y2 = y + height - POPUP_TILE_SIZE;
        g.setClip(x, y, POPUP_TILE_SIZE, POPUP_TILE_SIZE);
        g.drawImage(popupTile, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y2, POPUP_TILE_SIZE, POPUP_TILE_SIZE);
        g.drawImage(popupTile, x, y2 - (popupTile.getWidth() - POPUP_TILE_SIZE), Graphics.TOP | Graphics.LEFT);
        x2 = x + width - POPUP_TILE_SIZE;
        g.setClip(x2, y, POPUP_TILE_SIZE, POPUP_TILE_SIZE);
        g.drawImage(popupTile, x2 - (popupTile.getWidth() - POPUP_TILE_SIZE), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x2, y2, POPUP_TILE_SIZE, POPUP_TILE_SIZE);
        g.drawImage(popupTile, x2 - (popupTile.getWidth() - POPUP_TILE_SIZE), y2 - (popupTile.getWidth() - POPUP_TILE_SIZE), Graphics.TOP | Graphics.LEFT);
        // Fills the inside row by row with the sheet centre, clipping both the last column and the
        // last row to the space remaining.
        y2 = y + POPUP_TILE_SIZE;
        for (int j = 0; j <= heightVertical / heightTileVertical; j++) {
            x2 = x + POPUP_TILE_SIZE;
            for (int i = 0; i <= widthHorizontal / widthTileHorizontal; i++) {
                if ((x2 + widthTileHorizontal) >= (x + width - POPUP_TILE_SIZE)) {
                    w = (x + width - POPUP_TILE_SIZE) - x2;
                } else {
                    w = widthTileHorizontal;
                }
                if ((y2 + heightTileVertical) >= (y + height - POPUP_TILE_SIZE)) {
                    h = (y + height - POPUP_TILE_SIZE) - y2;
                } else {
                    h = heightTileVertical;
                }
                g.setClip(x2, y2, w, h);
                g.drawImage(popupTile, x2 - POPUP_TILE_SIZE, y2 - POPUP_TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                x2 += widthTileHorizontal;
            }
            y2 += heightTileVertical;
        }
    }

    /**
     * Dialogue box along the bottom of the screen, two font lines plus 8 plus five text lines
     * tall: a white rounded rectangle whose lower corners are squared off by the extra fill, a
     * grey inner panel and an outline.
     */
    public void paintTalk(Graphics g, String textTalk, IsoEngine isoEngine) {
        int heightPopup = (fntGame.getFontHeight() * 2) + 8 + ((fntGame.getFontHeight() + fntGame.getLineSpacing()) * 5);
        int yPopup = SSDeviceInfo.HEIGHT - heightPopup;
        int gap = 0;
        resetClip(g);
        g.setColor(INTERFACE_TALK_COLOR_1);
        g.fillRoundRect(0, yPopup, 129, heightPopup - 1, 15, 15);
        g.fillRect(0, yPopup + heightPopup - 15, 128, 15);
        g.setColor(INTERFACE_TALK_COLOR_2);
        g.fillRoundRect(4, yPopup + 4, 119, heightPopup - 9, 15, 15);
        g.setColor(INTERFACE_TALK_COLOR_3);
        g.drawRoundRect(4, yPopup + 4, 118, heightPopup - 10, 15, 15);
        String furbyName;
        // Speaker: a friend index of 0 or more reads the uppercased entry at 2 * id + 1 of
        // Map.furbyFriendsName, so names sit at odd positions; -2 shows the tutorial caption; any
        // other negative value shows the player actor's name.
        if (ge.idFurbyTalk >= 0) {
            gap = 32;
            furbyName = Map.furbyFriendsName[(ge.idFurbyTalk << 1) + 1].toUpperCase();
        } else if (ge.idFurbyTalk == -2) {
            furbyName = ge.lang[TTUTORIAL];
            gap = 4;
        } else {
            furbyName = ge.playerActor.name;
        }
        // Four lines show per page; writing the count to ge.linesScreen lets the paging code step
        // by the same amount.
        ge.linesScreen = 4;
        // The name is drawn with palette 1, and the palette goes back to 0 before the body so
        // later text, including the small font, uses the default colors.
        fntGame.setCurrentPalette(1);
        fntGame.drawString(g, furbyName.toCharArray(), GAP_FURBY_X + fntGame.getFontHeight(), yPopup + 4 + fntGame.getFontHeight() - fntGame.getLineSpacing() + 2, Graphics.TOP | Graphics.LEFT);
        fntGame.setCurrentPalette(0);


        // Draws the already wrapped ge.lineData starting at ge.lineActual for at most four lines,
        // indented by GAP_FURBY_X plus a font height.
        fntGame.drawFastString( g, textTalk.toCharArray(), ge.lineData, GAP_FURBY_X + fntGame.getFontHeight(), yPopup + 4 + fntGame.getFontHeight() + (fntGame.getFontHeight() + fntGame.getLineSpacing()), WIDTH_POPUP - GAP_FURBY_X - (fntGame.getFontHeight() * 3), Graphics.TOP | Graphics.LEFT, ge.lineActual, ge.linesScreen);
         // More text below the current page shows the scroll arrow. Example: lineActual 4, four
         // lines on screen and 10 lines in all give 8 < 10, so the arrow shows; at lineActual 6 it
         // hides.
         if( ge.lineActual + ge.linesScreen< ge.maxLines)
            paintArrow( g, 119, yPopup + heightPopup - 4 - 7 - 3, ARROW_V_DOWN, true );

    }

    /**
     * Full-screen clip; most helpers leave a narrow clip behind, so fills that span the screen
     * call this first.
     */
    private void resetClip(Graphics g) {
        g.setClip(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
    }

    /**
     * White background while the engine is in the splash state, black in any other state; nothing
     * is drawn until a logo has been loaded.
     */
    public void paintSplash(Graphics g) {
        if (logo != null) {
            g.setColor(ge.state == GameEngine.STATE_SPLASH ? 0xffffff : 0x000000);
            g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
            g.drawImage(logo, WIDTH_POPUP / 2, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Title background with two scrolling tree layers: the small trees move 1 pixel per call and
     * wrap at their width, the big ones 2 pixels per call, because their offset wraps at half the
     * width and is then doubled. Example: with a big-tree width of 80 and menuFrames 50, 50 % 40 =
     * 10, so the layer is drawn from x = -20.
     */
    public void paintMainMenu(Graphics g) {
        menuFrames++;
        int posX = 0;
        int itemPosY = 0, itemNumShow = 0, itemFirstShow = 0;
        g.setColor(2699293);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
        posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeSmall, posX + (i * menuTreeSmall.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeBig, 2 * posX + (i * menuTreeBig.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(menuTitle, WIDTH_POPUP / 2, menuTreeBig.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT | Graphics.VCENTER);
        // Menu list: as many rows as fit below the grass at two font heights each. The highlight
        // follows the selected row but stops at the last visible row, after which the list starts
        // at optionActual - itemNumShow + 1. Example: 3 rows and option 4 show options 2, 3 and 4,
        // with the third row highlighted.
        if (ge.state == GameEngine.STATE_MENU) {
            itemPosY = menuTreeBig.getHeight() + (menuGrass.getHeight() / 2);
            itemNumShow = (SSDeviceInfo.HEIGHT - itemPosY) / (2 * fntMenu.getFontHeight());
            g.setColor(2588703);
            g.fillRect(0, itemPosY + (Math.min(ge.optionActual, itemNumShow - 1) * 2 * fntMenu.getFontHeight()), WIDTH_POPUP, 2 * fntMenu.getFontHeight());
            if (ge.optionActual >= itemNumShow) {
                itemFirstShow = ge.optionActual - itemNumShow + 1;
            }
            itemPosY += fntMenu.getFontHeight();
            for (int i = 0; (i < itemNumShow) && (i < ge.optionsMenu.length); i++) {
                fntMenu.drawString(g, ge.optionsMenu[i + itemFirstShow].toCharArray(), WIDTH_POPUP / 2, itemPosY, Graphics.HCENTER | Graphics.VCENTER);
                itemPosY += (2 * fntMenu.getFontHeight());
            }
        } else if ((ge.state == GameEngine.STATE_SOUND) || (ge.state == GameEngine.STATE_EXIT)) {
            String textQuestion;
            if (ge.state == GameEngine.STATE_SOUND) {
                textQuestion = ge.lang[TSOUND_QUESTION];
            } else {
                textQuestion = ge.lang[TEXIT_GAME_QUESTION];
            }
            fntMenu.drawString(g, textQuestion.toCharArray(), (fntMenu.getFontHeight() << 1), menuTreeBig.getHeight() + (fntMenu.getFontHeight() << 1), WIDTH_POPUP - ((fntMenu.getFontHeight() << 1) << 1), SSDeviceInfo.HEIGHT - menuTreeBig.getHeight() - ((fntMenu.getFontHeight() << 1) << 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Soft-key icons in the two bottom corners, each left out when set to ICON_NO_ICON.
     */
    public void paintIconsBottom(Graphics g) {
        if (ge.iconLeft != ICON_NO_ICON) {
            paintIcon(g, 2, 150, ge.iconLeft);
        }
        if (ge.iconRight != ICON_NO_ICON) {
            paintIcon(g, WIDTH_POPUP - 10, 150, ge.iconRight);
        }
    }

    /**
     * Clips an ICON_SIZE square and shifts the sheet left by numIcon cells. Example: icon 2 is
     * drawn with the sheet at x - 16.
     */
    public void paintIcon(Graphics g, int x, int y, int numIcon) {
        g.setClip(x, y, ICON_SIZE, ICON_SIZE);
        g.drawImage(iconsMenu, x - (numIcon * ICON_SIZE), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loading screen with a progress bar one menu-font line tall along the bottom, zero tall
     * before that font is loaded. The fill is stateLoading * 126 / maxLoadResources pixels.
     * Example: 4 of 10 loaded fill 50 pixels.
     */
    public void paintLoading(Graphics g) {
        int width = WIDTH_POPUP;
        int height = 0;
        if (fntMenu != null) {
            height = fntMenu.getFontHeight();
        }
        int x = (WIDTH_POPUP - width) / 2;
        int y = (SSDeviceInfo.HEIGHT - height) - 1;
        int yText = y;
        // Background, panorama and caption are painted once per panorama; later calls only repaint
        // the bar over them.
        if (!bPanoramic) {
            resetClip(g);
            g.setColor(INTERFACE_INFO_COLOR_1);
            g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
            if (panoramic != null) {
                // A panorama, when set, is centred with a black frame, and the caption moves up to
                // sit above it instead of above the bar.
                int xPanoramic = (WIDTH_POPUP - panoramic.getWidth()) / 2;
                bPanoramic = true;
                yText = (SSDeviceInfo.HEIGHT - panoramic.getHeight()) / 2;
                g.setColor(0x000000);
                g.drawRect(xPanoramic - 1, ((SSDeviceInfo.HEIGHT - panoramic.getHeight()) / 2) - 1, panoramic.getWidth() + 2, panoramic.getHeight() + 1);
                g.drawImage(panoramic, xPanoramic, (SSDeviceInfo.HEIGHT - panoramic.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            }
            if ((fntMenu != null) && (ge.lang != null)) {
                fntMenu.drawString(g, ge.lang[TLOADING].toCharArray(), WIDTH_POPUP / 2, yText - fntMenu.getFontHeight() - 4, Graphics.HCENTER | Graphics.TOP);
            }
        }
        resetClip(g);
        g.setColor(0x000000);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(INTERFACE_INFO_COLOR_3);
        g.fillRect(x + 1, y + 1, stateLoading * (width - 2) / maxLoadResources, height - 2);
    }

    /**
     * Name entry screen: title background, the name prompt, and the engine's text box centred one
     * line below it.
     */
    public void paintNewGame(Graphics g) {
        menuFrames++;
        int posX = 0;
        int posY = 0;
        g.setColor(2699293);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
        posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeSmall, posX + (i * menuTreeSmall.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeBig, 2 * posX + (i * menuTreeBig.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(menuTitle, WIDTH_POPUP / 2, menuTreeBig.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT | Graphics.VCENTER);
        posY = menuTreeBig.getHeight() + (menuGrass.getHeight() / 2) + fntMenu.getFontHeight();
        fntMenu.drawString(g, ge.lang[TFURBY_NAME].toCharArray(), WIDTH_POPUP / 2, posY, Graphics.HCENTER | Graphics.VCENTER);
        posY += fntMenu.getFontHeight();
        ge.textBox.paint(g, (WIDTH_POPUP - ge.textBox.width) / 2, posY);
    }

    /**
     * Help page over the title background with a scrollbar on the right. It uses the wrapped lines
     * already in ge.lineData and sets ge.maxLines to the lines that fit. The thumb is frame /
     * (lines - maxLines + 2) tall and sits frame * lineActual / that divisor below the top.
     * Example: frame 80, 20 lines and maxLines 8 give a divisor of 14, a 5-pixel thumb, and at
     * lineActual 6 an offset of 34.
     */
    public void paintHelp(Graphics g) {
        menuFrames++;
        int posX = 0;
        int posY = 0;
        int textFrameHeight = 0;
        int textFrameWidth = 0;
        int gapPosY = 0;
        int gapHeight = 0;
        g.setColor(2699293);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
        posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeSmall, posX + (i * menuTreeSmall.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeBig, 2 * posX + (i * menuTreeBig.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(menuTitle, WIDTH_POPUP / 2, menuTreeBig.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT | Graphics.VCENTER);
        posY = menuTreeBig.getHeight() + (menuGrass.getHeight() / 2);
        textFrameHeight = (160 - 8) - posY - 5;
        textFrameWidth = 102;
        ge.maxLines = textFrameHeight / (fntGame.getFontHeight() + fntGame.getLineSpacing());
        gapHeight = textFrameHeight / (ge.lineData.length - ge.maxLines + 2);
        gapPosY = posY + ((textFrameHeight * ge.lineActual) / (ge.lineData.length - ge.maxLines + 2));
        g.setColor(2588703);
        // The scrollbar is clipped to its own 11-pixel column so the thumb cannot spill into the
        // text.
        g.setClip(117, posY, 11, textFrameHeight);
        g.fillRect(119, gapPosY, 7, gapHeight);
        g.drawRect(117, posY, 10, textFrameHeight - 1);
        fntGame.drawFastString(g, ge.lang[THELPTEXT].toCharArray(), (WIDTH_POPUP - textFrameWidth) / 2, posY, textFrameWidth, textFrameHeight, Graphics.HCENTER | Graphics.TOP, ge.lineActual, ge.maxLines);
    }

    /**
     * Same layout as paintHelp for the about text, but the thumb is kept at least 1 pixel tall
     * when the divisor exceeds the frame height.
     */
    public void paintAbout(Graphics g) {
        menuFrames++;
        int posX = 0;
        int posY = 0;
        int textFrameHeight = 0;
        int textFrameWidth = 0;
        int gapPosY = 0;
        int gapHeight = 0;
        g.setColor(2699293);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
        posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeSmall, posX + (i * menuTreeSmall.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeBig, 2 * posX + (i * menuTreeBig.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(menuTitle, WIDTH_POPUP / 2, menuTreeBig.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT | Graphics.VCENTER);
        posY = menuTreeBig.getHeight() + (menuGrass.getHeight() / 2);
        textFrameHeight = (160 - 8) - posY - 5;
        textFrameWidth = 102;
        ge.maxLines = textFrameHeight / (fntGame.getFontHeight() + fntGame.getLineSpacing());
        gapHeight = textFrameHeight / (ge.lineData.length - ge.maxLines + 2);
        gapPosY = posY + ((textFrameHeight * ge.lineActual) / (ge.lineData.length - ge.maxLines + 2));
        if (gapHeight <= 0) {
            gapHeight = 1;
        }
        g.setColor(2588703);
        g.setClip(117, posY, 11, textFrameHeight);
        g.fillRect(119, gapPosY, 7, gapHeight);
        g.drawRect(117, posY, 10, textFrameHeight - 1);
        fntGame.drawFastString(g, ge.lang[TABOUTTEXT].toCharArray(), (WIDTH_POPUP - textFrameWidth) / 2, posY, textFrameWidth, textFrameHeight, Graphics.HCENTER | Graphics.TOP, ge.lineActual, ge.maxLines);
    }

    /**
     * Places each button on a circle around x, y. SSFunctions.coseno and seno results are divided
     * by 10000, so they are fixed-point values at that scale. The y offset is negated because
     * screen y grows downward, so a positive sine puts a button above the centre. Example: radius
     * 21 and a sine of 10000 give ofy = -21. Entries of -1 are skipped, and the button whose index
     * equals ge.optionActual is drawn active.
     */
    public void paintButtonsInterface(Graphics g, int x, int y, int radius, byte buttons[], short buttonsAngle[], short buttonsAngleOffset[]) {
        int ofx;
        int ofy;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != -1) {
                ofx = (SSFunctions.coseno(buttonsAngle[i] - buttonsAngleOffset[i]) * radius) / 10000;
                ofy = -(SSFunctions.seno(buttonsAngle[i] - buttonsAngleOffset[i]) * radius) / 10000;
                paintButtonInterface(g, x + ofx - (buttonInterfaceWidth / 2), y + ofy - (buttonInterfaceHeight / 2), buttons[i], i == ge.optionActual);
            }
        }
        // The current message goes under the circle, one radius plus a button height below the
        // centre.
        fntGame.drawString(g, ge.messageTextDown.toCharArray(), x, y + radius + buttonInterfaceHeight, Graphics.HCENTER | Graphics.TOP);

    }

    /**
     * Clips one cell and offsets the sheet so column numButton shows; active buttons take the
     * lower row.
     */
    private void paintButtonInterface(Graphics g, int x, int y, int numButton, boolean active) {
        g.setClip(x, y, buttonInterfaceWidth, buttonInterfaceHeight);
        g.drawImage(buttons, x - numButton * buttonInterfaceWidth, y - (active ? buttonInterfaceHeight : 0), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Map sheet: fills the area, centres the island image vertically, draws the points, then the
     * player actor at the point given by ge.posFurbyMap, which is used as an offset into
     * MAP_POINTS rather than as a point number.
     */
    public void paintMapIsland(Graphics g, int height) {
        resetClip(g);
        g.setColor(4882645);
        g.fillRect(0, 0, WIDTH_POPUP, height);
        g.drawImage(mapIsland, 0, (height - mapIsland.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        paintMapPoints(g, ge.posInventory, height);
        ge.playerActor.paint(g, map.MAP_POINTS[ge.posFurbyMap + 0], map.MAP_POINTS[ge.posFurbyMap + 1], Actor.FURBY_ANIM_QUIET_DOWN, System.currentTimeMillis(), true);
    }

    /**
     * MAP_POINTS holds three ints per point with x and y first; the first 24 entries give 8
     * points, each drawn 6 pixels up and left of its coordinates. ge.posInventory serves as the
     * selected point here.
     */
    private void paintMapPoints(Graphics g, int posPoint, int height) {
        int y = (height - mapIsland.getHeight()) / 2;
        resetClip(g);
        for (int i = 0; i < 24; i += 3) {
            paintMapPoint(g, map.MAP_POINTS[i + 0] - 6, map.MAP_POINTS[i + 1] - 6, (i / 3) == posPoint);
        }
    }

    /**
     * While the map body has focus (optionInterface 1), the selected point pulses: its size grows
     * by a sine of half the time in ms, and it moves half that growth up and left so it stays
     * centred. A white disc is drawn first, then a coloured disc inset by 2 pixels, in a different
     * color for the selected point.
     */
    private void paintMapPoint(Graphics g, int x, int y, boolean selected) {
        int offset = 0;
        if ((selected) && (ge.optionInterface == 1)) {
            offset = (SSFunctions.seno((int) (System.currentTimeMillis() >> 1)) * Map.POINT_SELECTED_GAP_SIZE) / 10000;
        }
        g.setColor(0xffffff);
        g.fillArc(x - (offset / 2), y - (offset / 2), Map.POINT_DIAMETER + offset, Map.POINT_DIAMETER + offset, 0, 360);
        if (selected) {
            g.setColor(13898770);
        } else {
            g.setColor(7566195);
        }
        g.fillArc(x - (offset / 2) + 2, y - (offset / 2) + 2, Map.POINT_DIAMETER + offset - 4, Map.POINT_DIAMETER + offset - 4, 0, 360);
    }

    /**
     * Bottom status bar anchored to the screen bottom, with the money centred on x 14 and, when
     * set, a message across the top of the screen.
     */
    private void paintDownBar(Graphics g, int money, int[] bars, String message) {
        resetClip(g);
        g.drawImage(barDown, 0, SSDeviceInfo.HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
        fntGame.drawString(g, String.valueOf(money).toCharArray(), BAR_DOWN_MONEY_X, 158, Graphics.HCENTER | Graphics.BOTTOM);
        if (message != null) {
            fntGame.drawString(g, message.toCharArray(), 64, 5, Graphics.HCENTER | Graphics.TOP);
        }
        paintDownBarSkillsBars(g);
    }

    /**
     * Three stacked bars for sleep, hunger and fun, at 0, 6 and 12 pixels below the first bar's
     * position; the last offset is 3 * 3 + 3, which adds the gap constant rather than doubling the
     * height.
     */
    private void paintDownBarSkillsBars(Graphics g) {
        paintSkillBar(g, BAR_DOWN_FIRST_BAR_X, (BAR_DOWN_FIRST_BAR_Y + (SSDeviceInfo.HEIGHT - barDown.getHeight())), BAR_DOWN_SKILLS_BARS_WIDTH, BAR_DOWN_SKILLS_BARS_HEIGHT, ge.playerBars[GameEngine.BAR_SLEEP], SKILL_BAR_SLEEP_COLOR_1, SKILL_BAR_SLEEP_COLOR_2, SKILL_BAR_SLEEP_COLOR_3);
        paintSkillBar(g, BAR_DOWN_FIRST_BAR_X, (BAR_DOWN_FIRST_BAR_Y + (SSDeviceInfo.HEIGHT - barDown.getHeight()) + (BAR_DOWN_SKILLS_BARS_HEIGHT << 1)), BAR_DOWN_SKILLS_BARS_WIDTH, BAR_DOWN_SKILLS_BARS_HEIGHT, ge.playerBars[GameEngine.BAR_HUNGER], SKILL_BAR_HUNGER_COLOR_1, SKILL_BAR_HUNGER_COLOR_2, SKILL_BAR_HUNGER_COLOR_3);
        paintSkillBar(g, BAR_DOWN_FIRST_BAR_X, (BAR_DOWN_FIRST_BAR_Y + (SSDeviceInfo.HEIGHT - barDown.getHeight()) + ((BAR_DOWN_SKILLS_BARS_HEIGHT * 3) + BAR_DOWN_SKILLS_BARS_GAP_Y)), BAR_DOWN_SKILLS_BARS_WIDTH, BAR_DOWN_SKILLS_BARS_HEIGHT, ge.playerBars[GameEngine.BAR_FUN], SKILL_BAR_FUN_COLOR_1, SKILL_BAR_FUN_COLOR_2, SKILL_BAR_FUN_COLOR_3);
    }

    /**
     * Paints a tabbed sheet: header (except on the map), bottom navigation, the sheet body between
     * them, then the header name and actor again on top, the focus arrow, and markers in screen
     * coordinates. The body height is the screen height minus both bands; the map has no header
     * and gets the height minus the bottom band only.
     */
    public void paintInterface(Graphics g, int sheet) {
        int heightTop = 0;
        int heightBottom = 0;
        if (sheet != INTERFACE_MAP) {
            heightTop = paintInterfaceTop(g);
        }
        heightBottom = paintInterfaceBottom(g);
        switch (sheet) {
            case INTERFACE_INFO:
                paintInterfaceInfo(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                break;
            case INTERFACE_INVENTORY:
                paintInterfaceInventory(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                break;
            case INTERFACE_MAP:
                paintMapIsland(g, SSDeviceInfo.HEIGHT - heightBottom);
                break;
            case INTERFACE_QUESTS:
                paintInterfaceQuests(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                break;
            case INTERFACE_HANDCRAFT:
                paintInterfaceStore(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                // Handcraft confirm popup at 17 pixels per row for up to 3 material rows plus 5
                // fixed rows. Example: 5 materials give (3 + 5) * 17 = 136 pixels, 2 give 7 * 17 =
                // 119.
                if (ge.stateGame == GameEngine.GAME_CREATE) {
                    int popupWidth = WIDTH_POPUP - (fntGame.getFontHeight() << 1);
                    int popupHeight = (Math.min(3, ge.items.getNumItemsCostManufactureItem(ge.posStore)) + 5) * 17;
                    paintInterfaceStoreBuyConfirm(g, popupWidth, popupHeight);
                }
                break;
            case INTERFACE_MENU:
                paintInterfaceMenu(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                break;
            case INTERFACE_STORE_BUY:
                paintInterfaceStore(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                break;
            case INTERFACE_STORE_SELL:
                paintInterfaceInventory(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                if (ge.stateGame == GameEngine.GAME_SELL) {
                    paintInterfaceStoreBuyConfirm(g, WIDTH_POPUP - (fntGame.getFontHeight() << 2), 106);
                }
                break;
            case INTERFACE_DICTIONARY:
                paintInterfaceDictionary(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom - heightTop);
                break;
        }
        if (sheet != INTERFACE_MAP) {
            paintInterfaceTopActor(g, heightTop);
        }
        // Sheets with a second focus level show an up arrow while the bottom bar has focus and a
        // down arrow while the body has it; the test reads ge.optionActual, not the sheet
        // argument.
        if ((ge.optionActual == INTERFACE_INVENTORY) || (ge.optionActual == INTERFACE_MAP) || (ge.optionActual == INTERFACE_STORE_SELL)) {
            paintArrow(g, 59, SSDeviceInfo.HEIGHT - heightBottom - 3, (ge.optionInterface == 0) ? ARROW_V_UP : ARROW_V_DOWN, true);
        }
        paintModifiers(g, 0, 0);
    }

    /**
     * Quest sheet with three boxes under a mini title: the quest name, three font lines tall; the
     * description, two thirds of what remains; and the requirements, the rest less 4. When the
     * current quest index reaches QuestManager.MAX_QUESTS, the name and description boxes stay
     * empty.
     */
    private void paintInterfaceQuests(Graphics g, int y, int height) {
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_2);
        g.fillRect(0, y, WIDTH_POPUP, height);
        int yTitleHeight = fntGameSmall.getFontHeight() << 1;
        paintInterfaceMiniTitle(g, ge.lang[TTASK_DETAILS], y, yTitleHeight);
        int playerQuest = ge.qm.getActualQuest();
        int xTitle = 4;
        int yTitle = y + yTitleHeight + 2;
        int widthTitle = WIDTH_POPUP - (xTitle << 1);
        yTitle = y + yTitleHeight + 4;
        int heightTitle = fntGame.getFontHeight() * 3;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(xTitle, yTitle, widthTitle, heightTitle, 5, 5);
        if (ge.qm.getActualQuest() < QuestManager.MAX_QUESTS) {
            // Names longer than 26 characters are cut to 26 and followed by '...' so they fit on
            // one line.
            if (ge.qm.getQuestName(playerQuest).length() > 26) {
                fntGame.drawString(g, new StringBuffer().append(ge.qm.getQuestName(playerQuest).substring(0, 26)).append("...").toString().toCharArray(), xTitle + fntGame.getFontHeight(), yTitle + heightTitle / 2, Graphics.LEFT | Graphics.VCENTER);
            } else {
                fntGame.drawString(g, ge.qm.getQuestName(playerQuest).toCharArray(), xTitle + fntGame.getFontHeight(), yTitle + heightTitle / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }

        yTitle = yTitle + heightTitle + 4;
        // Two thirds of the height below the name box goes to the description, leaving the
        // remaining third, less gaps, for requirements.
        heightTitle = ((height - (yTitle - y)) * 2) / 3 ;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(xTitle, yTitle, widthTitle, heightTitle, 5, 5);
        if (ge.qm.getActualQuest() < QuestManager.MAX_QUESTS) {
            fntGameSmall.drawString(g, ge.qm.getQuestDescription(playerQuest).toCharArray(), xTitle + fntGame.getFontHeight(), yTitle + fntGame.getFontHeight(), widthTitle - (fntGame.getFontHeight() * 3), heightTitle - (fntGame.getFontHeight() * 2), Graphics.LEFT | Graphics.TOP);
        }

        yTitle = yTitle + heightTitle + 4;
        heightTitle = (height - (yTitle - y) - 4);
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(xTitle, yTitle, widthTitle, heightTitle, 5, 5);
        // Anchored at its bottom half a small line into the box, so the label sits across the
        // box's upper edge.
        fntGameSmall.drawString(g, ge.lang[TREQUIRED].toCharArray(), xTitle + fntGame.getFontHeight(), yTitle + (fntGameSmall.getFontHeight() / 2), Graphics.LEFT | Graphics.BOTTOM);
        yTitle += fntGame.getFontHeight();
        heightTitle -= (fntGame.getFontHeight() * 2);
        // Quest index 16 is left out of the requirement list along with indexes past the last
        // quest.
        if ((ge.qm.getActualQuest() < QuestManager.MAX_QUESTS) && (ge.qm.getActualQuest() != 16)) {
            paintRequirements(g, xTitle, yTitle, widthTitle, heightTitle, playerQuest);
        }
    }

    /**
     * Lists the materials of a recipe, one row per material 17 pixels apart: count, ' X ', icon
     * and name. With more than 4 materials the list alternates every SKILLS_TIME ms between the
     * first 4 and the rest through the skillsTime deadline. Example: deadline 0 and time 10000
     * show the first page and move the deadline to 11500; until 11500 the rest shows.
     */
    private void paintRequirementsHandcraft(Graphics g, int x, int y, int width, int height, int numHandcraft) {
        StringBuffer sb = new StringBuffer();
        int yItem = y;
        int iInicial = 0;
        int iFinal = 0;
        if (ge.items.getNumItemsCostManufactureItem(numHandcraft) > 4) {
            if (skillsTime < ge.lastProcessTime) {
                iInicial = 0;
                iFinal = 4;
                if (skillsTime + SKILLS_TIME < ge.lastProcessTime) {
                    skillsTime = ge.lastProcessTime + SKILLS_TIME;
                }
            } else {
                iInicial = 4;
                iFinal = ge.items.getNumItemsCostManufactureItem(numHandcraft);
            }
        } else {
            iInicial = 0;
            iFinal = ge.items.getNumItemsCostManufactureItem(numHandcraft);
        }
        for (int i = iInicial; i < iFinal; i++) {
            int xItem = x + fntGame.getFontHeight();
            int numItem = ge.items.getNumItemCost(numHandcraft, i);
            sb.append(ge.items.getStackItemCost(numHandcraft, i));
            sb.append(" X ");
            fntGame.drawString(g, sb.toString().toCharArray(), xItem, yItem, width, height, Graphics.TOP | Graphics.LEFT);
            // The icon starts where the count text ends, measured in the game font, and the name
            // follows the icon plus one space width.
            xItem += fntGame.getLineWidth(sb.toString().toCharArray());
            items.drawAnimation(g, ge.items.getNumAnimItem(Items.TYPE_MATERIAL, numItem), 0, xItem + (INTERFACE_INVENTORY_ICON_SIZE >> 1), yItem - ((fntGame.getFontHeight() - INTERFACE_INVENTORY_ICON_SIZE) / 2), true, 0);
            xItem += INTERFACE_INVENTORY_ICON_SIZE + fntGame.getLineWidth(" ".toCharArray());
            fntGame.drawString(g, ge.items.getNameItem(Items.TYPE_MATERIAL, numItem).toCharArray(), xItem, yItem, Graphics.TOP | Graphics.LEFT);
            // The buffer is emptied so each row starts a fresh count string.
            sb.delete(0, sb.length());
            yItem += 17;
        }
        sb = null;
    }

    /**
     * Quest requirements, with requirement 0 skipped whenever there is more than one. Item
     * requirements draw left to right on one row, 21 pixels apart, as count, ' X ' and icon; talk
     * requirements only collect text, drawn after the loop at the start of the box. With more than
     * 3, pages alternate as in paintRequirementsHandcraft: entries 1 and 2, then 3 onward.
     */
    private void paintRequirements(Graphics g, int x, int y, int width, int height, int numQuest) {
        StringBuffer sb = new StringBuffer();
        int xItem = x + fntGame.getFontHeight();
        int yItem = y;
        int iInicial;
        int iFinal;
        if (ge.qm.getNumRequirements(numQuest) > 3) {
            if (skillsTime < ge.lastProcessTime) {
                iInicial = (ge.qm.getNumRequirements(numQuest) > 1) ? 1 : 0;
                iFinal = 3;
                if (skillsTime + SKILLS_TIME < ge.lastProcessTime) {
                    skillsTime = ge.lastProcessTime + SKILLS_TIME;
                }
            } else {
                iInicial = 3;
                iFinal = ge.qm.getNumRequirements(numQuest);
            }
        } else {
            iInicial = (ge.qm.getNumRequirements(numQuest) > 1) ? 1 : 0;
            iFinal = ge.qm.getNumRequirements(numQuest);
        }
        for (int i = iInicial; i < iFinal; i++) {
            int typeReq = ge.qm.getTypeRequirement(numQuest, i);
            int numItem = ge.qm.getNumItemRequirement(numQuest, i);
            if (typeReq == QuestManager.TYPE_TALK) {
                sb.append(ge.lang[TTALK_WITH]);
                sb.append(' ');
                sb.append(Map.furbyFriendsName[(numItem << 1) + 1]);
            } else if (typeReq >= QuestManager.TYPE_ITEM) {
                sb.append(ge.qm.getSizeRequirement(numQuest, i));
                sb.append(" X ");
                fntGame.drawString(g, sb.toString().toCharArray(), xItem, yItem, width, height, Graphics.TOP | Graphics.LEFT);
                xItem += fntGame.getLineWidth(sb.toString().toCharArray());
                items.drawAnimation(g, ge.items.getNumAnimItem(typeReq - QuestManager.TYPE_ITEM, numItem), 0, xItem + (INTERFACE_INVENTORY_ICON_SIZE >> 1), yItem - ((fntGame.getFontHeight() - INTERFACE_INVENTORY_ICON_SIZE) / 2), true, 0);
                xItem += 21;
                sb.delete(0, sb.length());
            }
        }
        // Collected talk text is drawn in the small font, wrapped to the box width.
        if (sb.length() > 0) {
            fntGameSmall.drawString(g, sb.toString().toCharArray(), x + fntGame.getFontHeight(), y, width, height - (fntGame.getFontHeight() * 2), Graphics.TOP | Graphics.LEFT);
        }
        sb = null;
    }

    /**
     * Confirm popup shared by buy, sell and handcraft, chosen by ge.stateGame: buy shows the store
     * item at ge.posStore and its price, sell the inventory slot at ge.posInventory and its sell
     * price, any other state the recipe at ge.posStore with its materials in place of description
     * and price. Below the title come the item row, the description or materials box, the price
     * row, and two buttons.
     */
    private void paintInterfaceStoreBuyConfirm(Graphics g, int width, int height) {
        int x = (WIDTH_POPUP - width) >> 1;
        int y = (SSDeviceInfo.HEIGHT - height) >> 1;
        int itemX = x + 8;
        int itemY = y + (fntGameSmall.getFontHeight() << 1);
        int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + 2;
        int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();
        itemX = x + 4;
        int widthDesc = width - 8;
        int typeItem, numItem, price;
        String title, buttonOk;
        if (ge.stateGame == GameEngine.GAME_BUY) {
            typeItem = ge.items.getItemStoreType(ge.posStore);
            numItem = ge.items.getItemStoreNumItem(ge.posStore);
            price = ge.items.getItemStorePrice(ge.posStore);
            title = ge.lang[TBUY];
            buttonOk = ge.lang[TBUY];
        } else if (ge.stateGame == GameEngine.GAME_SELL) {
            typeItem = ge.inventory.getTypeItem(ge.posInventory);
            numItem = ge.inventory.getNumItem(ge.posInventory);
            price = ge.items.getSellPrice(typeItem, numItem);
            title = ge.lang[TSELL];
            buttonOk = ge.lang[TSELL];
        } else {
            typeItem = Items.TYPE_MANUFACTURE;
            numItem = ge.posStore;
            price = 0;
            title = ge.lang[THANDCRAFT];
            buttonOk = ge.lang[TCREATE];
        }
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_2);
        g.fillRoundRect(x, y, width, height, 10, 10);
        // INTERFACE_BORDER_COLOR_1 is 0, so the outline color is 0xCCCCCC.
        g.setColor(INTERFACE_BORDER_COLOR_1 + 0xcccccc);
        g.drawRoundRect(x, y, width, height, 10, 10);
        fntGameSmall.drawString(g, title.toCharArray(), x + (width >> 1), y + (fntGameSmall.getFontHeight() / 2), Graphics.HCENTER | Graphics.TOP);
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 5, 5);
        paintInterfaceInventoryItem(g, itemX, itemY, itemWidth, itemHeight, false, typeItem, numItem, 0);
        fntGame.drawString(g, ge.items.getNameItem(typeItem, numItem).toCharArray(), itemX + itemWidth + 4, itemY + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER, widthDesc - 14 - 20);
        itemY = itemY + itemHeight + 4;
        // Outside create mode the description box leaves room for the price row, one more item
        // height plus 4.
        if (ge.stateGame != GameEngine.GAME_CREATE) {
            itemHeight = (height + y) - itemY - (fntGame.getFontHeight() * 2) - (fntGameSmall.getFontHeight() * 2) - itemHeight - 4;
        } else {
            itemHeight = (height + y) - itemY - (fntGame.getFontHeight() * 2) - (fntGameSmall.getFontHeight() * 2);
        }
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
        if (ge.stateGame != GameEngine.GAME_CREATE) {
            fntGameSmall.drawString(g, ge.items.getDescriptionItem(typeItem, numItem).toCharArray(), itemX + 4, itemY + 4, widthDesc - 8, itemHeight - 8, Graphics.LEFT | Graphics.TOP);
        } else {
            paintRequirementsHandcraft(g, itemX, itemY + fntGame.getFontHeight(), widthDesc, itemHeight, ge.posStore);
        }
        if (ge.stateGame != GameEngine.GAME_CREATE) {
            itemY = itemY + 4 + itemHeight;
            itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();
            resetClip(g);
            g.setColor(INTERFACE_INFO_COLOR_1);
            g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
            fntGame.drawString(g, ge.lang[TPRICE].toCharArray(), itemX + 8, itemY + 4, widthDesc - 16, itemHeight - 8, Graphics.LEFT | Graphics.VCENTER);
            fntGame.drawString(g, String.valueOf(price).toCharArray(), itemX + 8, itemY + 4, widthDesc - 16, itemHeight - 8, Graphics.RIGHT | Graphics.VCENTER);
        }
        itemY = itemY + 4 + itemHeight;
        // The two buttons split what is left of the width with a gap of two font heights. Example:
        // a 96-pixel popup with font height 8 gives widthDesc 88, then buttons (88 - 16) / 2 = 36
        // wide.
        widthDesc = (widthDesc - (fntGame.getFontHeight() * 2)) / 2;
        itemHeight = (height + y) - itemY - 4;

        resetClip(g);
        // ge.optionPopup 0 highlights the confirm button on the left and 1 the back button on the
        // right.
        if (ge.optionPopup == 0) {
            g.setColor(INTERFACE_INFO_COLOR_3);
        } else {
            g.setColor(INTERFACE_INFO_COLOR_1);
        }
        g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);

        if (ge.optionPopup == 1) {
            g.setColor(INTERFACE_INFO_COLOR_3);
        } else {
            g.setColor(INTERFACE_INFO_COLOR_1);
        }
        g.fillRoundRect(itemX + widthDesc + (fntGame.getFontHeight() * 2), itemY, widthDesc, itemHeight, 10, 10);
        fntGame.drawString(g, buttonOk.toCharArray(), itemX + widthDesc / 2, itemY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        fntGame.drawString(g, ge.lang[TBACK].toCharArray(), itemX + widthDesc + (fntGame.getFontHeight() * 2) + widthDesc / 2, itemY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        // While ge.activeButton is false the trame pattern is laid over the confirm button.
        if (!ge.activeButton) {
            paintTrame(g, itemX, itemY, widthDesc, itemHeight);
        }
    }

    /**
     * The in-game menu reuses the store layout; paintInterfaceStoreItems switches to plain text
     * rows when the sheet is INTERFACE_MENU.
     */
    private void paintInterfaceMenu(Graphics g, int y, int height) {
        paintInterfaceStore(g, y, height);
    }

    /**
     * Store-style sheet: money header, mini title, item list below, and the buy or sell confirm
     * popup on top while one is open.
     */
    private void paintInterfaceStore(Graphics g, int y, int height) {
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_2);
        g.fillRect(0, y, WIDTH_POPUP, height);
        int yInventory = paintInfoInventory(g, y);
        int yTitleHeight = fntGameSmall.getFontHeight() << 1;
        if (ge.optionActual == INTERFACE_MENU) {
            // The menu title uses text 23, which has no named constant.
            paintInterfaceMiniTitle(g, ge.lang[23], yInventory, yTitleHeight);
        } else {
            paintInterfaceMiniTitle(g, ge.lang[TINVENTORY], yInventory, yTitleHeight);
        }
        paintInterfaceStoreItems(g, yInventory + yTitleHeight, height + y - yInventory - yTitleHeight);
        if ((ge.stateGame == GameEngine.GAME_BUY) || (ge.stateGame == GameEngine.GAME_SELL)) {
            paintInterfaceStoreBuyConfirm(g, WIDTH_POPUP - (fntGame.getFontHeight() << 2), 106 + (fntGame.getFontHeight() + fntGame.getLineSpacing() + 1));
        }
    }

    /**
     * Vertical list that fits as many rows as the height allows, writes that count to ge.numItems
     * for scrolling, and spreads the leftover space into equal gaps. Example: height 90 and
     * 27-pixel rows with font height 8 give 90 / 29 = 3 rows and gaps of (90 - 81) / 4 = 2. Rows
     * cover ge.posMinList onward; the row equal to ge.posStore is highlighted.
     */
    private void paintInterfaceStoreItems(Graphics g, int y, int height) {
        int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + INTERFACE_INVENTORY_ITEM_GAP_X;
        int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight() + (fntGameSmall.getFontHeight() * 2 / 3);
        ge.numItems = height / (itemHeight + INTERFACE_INVENTORY_ITEM_GAP_X);
        int gapY = (height - (ge.numItems * itemHeight)) / (ge.numItems + 1);
        int itemX = INTERFACE_INVENTORY_ITEM_GAP_X;
        int itemY = y + gapY;
        int typeItem = 0;
        int numItem = 0;
        boolean active;
        for (int i = ge.posMinList; i < ge.posMinList + ge.numItems; i++) {
            // Handcraft rows use the index as the recipe number; menu rows have no icon, so
            // itemWidth becomes 0 for the rest of the call and indexes past the options are
            // skipped; store rows read type and number from the store list.
            if (ge.optionActual == INTERFACE_HANDCRAFT) {
                typeItem = Items.TYPE_MANUFACTURE;
                numItem = i;
            } else if (ge.optionActual == INTERFACE_MENU) {
                typeItem = numItem = -1;
                itemWidth = 0;
                if (i >= ge.optionsMenu.length) {
                    continue;
                }
            } else {
                typeItem = ge.items.getItemStoreType(i);
                numItem = ge.items.getItemStoreNumItem(i);
            }
            active = ge.posStore == i;
            int xDesc = itemX + itemWidth + 2;
            int widthPrice;
            // Only store rows get a price box, two item widths wide; handcraft and menu rows get
            // width 0.
            if ((ge.optionActual == INTERFACE_HANDCRAFT) || (ge.optionActual == INTERFACE_MENU)) {
                widthPrice = 0;
            } else {
                widthPrice = itemWidth * 2;
            }
            int widthDesc;
            if (ge.optionActual == INTERFACE_MENU) {
                widthDesc = (WIDTH_POPUP - itemWidth - widthPrice - 8);
            } else {
                widthDesc = (WIDTH_POPUP - itemWidth - widthPrice - 8);
            }
            int xPrice = itemX + itemWidth + widthDesc + 4;
            if (ge.optionActual != INTERFACE_MENU) {
                paintInterfaceInventoryItem(g, itemX, itemY, itemWidth, itemHeight, active, typeItem, numItem, 0);
            }
            resetClip(g);
            if (active) {
                g.setColor(INTERFACE_INFO_COLOR_3);
            } else {
                g.setColor(INTERFACE_INFO_COLOR_1);
            }
            g.fillRoundRect(xDesc, itemY, widthDesc, itemHeight, 5, 5);
            g.fillRoundRect(xPrice, itemY, widthPrice, itemHeight, 5, 5);
            if (ge.optionActual == INTERFACE_MENU) {
                fntGame.drawString(g, ge.optionsMenu[i].toCharArray(), xDesc + fntGame.getFontHeight(), itemY, widthDesc - (fntGame.getFontHeight() * 2), itemHeight, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                fntGame.drawString(g, ge.items.getNameItem(typeItem, numItem).toCharArray(), xDesc + fntGame.getFontHeight(), itemY, widthDesc - (fntGame.getFontHeight() * 2), itemHeight, Graphics.LEFT | Graphics.VCENTER);
            }
            if ((ge.optionActual != INTERFACE_HANDCRAFT) && (ge.optionActual != INTERFACE_MENU)) {
                fntGame.drawString(g, String.valueOf(ge.items.getItemStorePrice(i)).toCharArray(), xPrice + fntGame.getFontHeight(), itemY, widthPrice - (fntGame.getFontHeight() * 2), itemHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
            itemY += (itemHeight + gapY);
        }
    }

    /**
     * Inventory sheet: money header, a slightly shorter mini title than the store's, then the slot
     * grid and description box.
     */
    private void paintInterfaceInventory(Graphics g, int y, int height) {
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_2);
        g.fillRect(0, y, WIDTH_POPUP, height);
        int yInventory = paintInfoInventory(g, y);
        int yTitleHeight = (fntGameSmall.getFontHeight() - 1) << 1;
        paintInterfaceMiniTitle(g, ge.lang[TINVENTORY], yInventory, yTitleHeight);
        paintInterfaceInventoryItems(g, yInventory + yTitleHeight, height + y - yInventory - yTitleHeight);
    }

    /**
     * Grid of 3 rows by 7 slots read in order, so slot index = row * 7 + column, 21 slots in all.
     * Its width is 7 * 16 + 6 * 2 = 124, centred at x 2. The slot equal to ge.posInventory is
     * highlighted only while the body has focus.
     */
    private void paintInterfaceInventoryItems(Graphics g, int y, int height) {
        int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + INTERFACE_INVENTORY_ITEM_GAP_X;
        int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + (fntGameSmall.getFontHeight() / 3);
        int itemX, itemY = y + fntGame.getFontHeight();
        int typeItem, numItem, stackItem;
        boolean active;
        int posItem = 0;
        for (int j = 0; j < 3; j++) {
            itemX = (WIDTH_POPUP - ((itemWidth * 7) + (INTERFACE_INVENTORY_ITEM_GAP_X * 6))) / 2;
            for (int i = 0; i < 7; i++) {
                typeItem = ge.inventory.getTypeItem(posItem);
                numItem = ge.inventory.getNumItem(posItem);
                stackItem = ge.inventory.getStackItem(posItem);
                active = (ge.optionInterface == 1) && (ge.posInventory == ((j * 7) + i));
                paintInterfaceInventoryItem(g, itemX, itemY, itemWidth, itemHeight, active, typeItem, numItem, stackItem);
                posItem++;
                itemX += (itemWidth + INTERFACE_INVENTORY_ITEM_GAP_X);
            }
            itemY += (itemHeight + INTERFACE_INVENTORY_ITEM_GAP_X);
        }
        itemX = (WIDTH_POPUP - ((itemWidth * 7) + (INTERFACE_INVENTORY_ITEM_GAP_X * 6))) / 2;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        // The description box spans the grid width and takes the height left below the grid less
        // one font line.
        g.fillRoundRect(itemX, itemY + 2, (itemWidth * 7) + (INTERFACE_INVENTORY_ITEM_GAP_X * 6), height - (itemY - y) - 2 - fntGame.getFontHeight(), 5, 5);
        // Details are drawn only while the body has focus and the selected slot holds a stack
        // above 0; an empty slot leaves the box blank.
        if (ge.optionInterface == 1) {
            typeItem = ge.inventory.getTypeItem(ge.posInventory);
            numItem = ge.inventory.getNumItem(ge.posInventory);
            stackItem = ge.inventory.getStackItem(ge.posInventory);
            if (stackItem > 0) {
                paintInterfaceInventoryDescription(g, itemX, itemY + 2, (itemWidth * 7) + (INTERFACE_INVENTORY_ITEM_GAP_X * 6), height - (itemY - y) - 2 - fntGame.getFontHeight(), typeItem, numItem);
            }
        }
    }

    /**
     * Icon at the left, the name beside it in the game font, and the wrapped description under the
     * name in the small font, clipped to the box.
     */
    private void paintInterfaceInventoryDescription(Graphics g, int x, int y, int width, int height, int typeItem, int numItem) {
        String name = ge.items.getNameItem(typeItem, numItem);
        String description = ge.items.getDescriptionItem(typeItem, numItem);
        items.drawAnimation(g, ge.items.getNumAnimItem(typeItem, numItem), 0, x + fntGameSmall.getFontHeight() + (INTERFACE_INVENTORY_ICON_SIZE >> 1), y + (INTERFACE_INVENTORY_ICON_SIZE >> 1), true, 0);
        int xTitle = x + (fntGameSmall.getFontHeight() << 1) + INTERFACE_INVENTORY_ICON_SIZE;
        int yTitle = y + 2;
        fntGame.drawString(g, name.toCharArray(), xTitle, yTitle, Graphics.LEFT | Graphics.TOP);
        yTitle += fntGame.getFontHeight() + fntGame.getLineSpacing();
        fntGameSmall.drawString(g, description.toCharArray(), xTitle, yTitle, width - (xTitle - x) - fntGameSmall.getFontHeight(), height - (yTitle - y) + 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * One slot box, highlighted when selected. Icons appear for stacks above 0 and for every row
     * of the buy and handcraft lists, which pass a stack of 0. In those lists the icon sits 3
     * pixels lower since no count goes under it; counts show as 'X' and the stack along the
     * bottom.
     */
    private void paintInterfaceInventoryItem(Graphics g, int x, int y, int width, int height, boolean selected, int typeItem, int numItem, int stack) {
        g.setClip(x, y, width, height);
        if (selected) {
            g.setColor(INTERFACE_INFO_COLOR_3);
        } else {
            g.setColor(INTERFACE_INFO_COLOR_1);
        }
        g.fillRoundRect(x, y, width, height, 5, 5);
        if ((stack > 0) || (ge.optionActual == INTERFACE_STORE_BUY) || (ge.optionActual == INTERFACE_HANDCRAFT) || ((ge.stateGame == GameEngine.GAME_SELL) && (stack > 0))) {
            if ((ge.optionActual != INTERFACE_STORE_BUY) && (ge.optionActual != INTERFACE_HANDCRAFT)) {
                items.drawAnimation(g, ge.items.getNumAnimItem(typeItem, numItem), 0, x + (width >> 1), y + (INTERFACE_INVENTORY_ICON_SIZE >> 1) + (fntGameSmall.getFontHeight() / 2) - 1, true, 0);
            } else {
                items.drawAnimation(g, ge.items.getNumAnimItem(typeItem, numItem), 0, x + (width >> 1), y + (INTERFACE_INVENTORY_ICON_SIZE >> 1) + (fntGameSmall.getFontHeight() / 2) + 2, true, 0);
            }
        }
        if (stack > 0) {
            String stackText = new StringBuffer().append("X").append(stack).toString();
            fntGameSmall.drawString(g, stackText.toCharArray(), x + (width >> 1), y + height, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the header band with the feather count, ge.playerMoney plus ge.playerMoneyOffset, and
     * returns the y where content may start. Example: with font heights of 8, boxHeight is 2 + 12
     * = 14 and the result is y + 14 + 4 = y + 18.
     */
    private int paintInfoInventory(Graphics g, int y) {
        int xBox = 0, yBox = 0;
        StringBuffer sb = new StringBuffer();
        int yTitleHeight = fntGame.getFontHeight() << 1;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRect(0, y, WIDTH_POPUP, yTitleHeight);
        fntGameSmall.drawString(g, new StringBuffer().append(ge.lang[TFEATHERS]).append(": ").append(String.valueOf(ge.playerMoney + ge.playerMoneyOffset)).toString().toCharArray(), WIDTH_POPUP / 2, y + (yTitleHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
        int boxHeight = 2 + (3 * fntGame.getFontHeight() / 2);
        int boxMoneyWidth = fntGameSmall.getFontHeight() * 3 + 14 + fntGame.getLineWidth(String.valueOf(ge.playerMoney + ge.playerMoneyOffset).toCharArray());
        resetClip(g);
        xBox = (64 - boxMoneyWidth) / 2;
        yBox = y;
        return (yBox + boxHeight + (fntGameSmall.getFontHeight() / 2));
    }

    /**
     * Info sheet laid out from the bottom up: skills fill the bottom of the area, status sits
     * directly above them, and each returns the top of its own title for the next block.
     */
    private void paintInterfaceInfo(Graphics g, int y, int height) {
        int ySkills = 0;
        int yStatus = 0;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_2);
        g.fillRect(0, y, WIDTH_POPUP, height);
        ySkills = paintSkills(g, y, height);
        yStatus = paintStatus(g, ySkills);
        paintInfoFurby(g, y, yStatus - y);
    }

    private void paintInfoFurby(Graphics g, int y, int height) {
    }

    /**
     * Status block ending at ySkill with three rows for sleep, hunger and fun, each an icon,
     * label, base bar, value bar and 'n/100' right-aligned at xPercent. Labels share one column as
     * wide as the widest label, and the bar takes what is left of the row. Returns the top of its
     * title.
     */
    private int paintStatus(Graphics g, int ySkill) {
        int lineHeight = fntGame.getFontHeight() << 1;
        int yTitleHeight = fntGameSmall.getFontHeight() << 1;
        int heightStatus = fntGame.getFontHeight() * 7;
        int yTitle = ySkill - heightStatus - yTitleHeight;
        paintInterfaceMiniTitle(g, ge.lang[TSTATUS], yTitle, yTitleHeight);
        int widthIcon = iconBars.getWidth() / 3;
        int yText = yTitle + yTitleHeight + (lineHeight / 2);
        int xText = (fntGame.getFontHeight() << 1) + widthIcon;
        int lengthText = getMaxLengthSkillWord(TSLEEP, GameEngine.MAX_BARS);
        int lengthPercent = fntGame.getLineWidth("100/100".toCharArray());
        // Bar length is what remains after the icon, label column, four font heights of spacing
        // and the width of the widest value text '100/100'.
        int lengthBar = WIDTH_POPUP - xText - lengthText - (fntGame.getFontHeight() << 2) - lengthPercent;
        int xBar = xText + lengthText + fntGame.getFontHeight();
        int xPercent = xBar + lengthBar + lengthPercent + fntGame.getFontHeight();
        paintIconBar(g, xText - fntGame.getFontHeight() - widthIcon, yText - 1, GameEngine.BAR_SLEEP);
        fntGame.drawString(g, ge.lang[TSLEEP].toCharArray(), xText, yText, Graphics.TOP | Graphics.LEFT);
        // The full base bar goes first so the empty part of each row shows the base color.
        paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2, 100, SKILL_BAR_BASE_COLOR_1, SKILL_BAR_BASE_COLOR_2, SKILL_BAR_BASE_COLOR_3);
        paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2, ge.playerBars[GameEngine.BAR_SLEEP], SKILL_BAR_SLEEP_COLOR_1, SKILL_BAR_SLEEP_COLOR_2, SKILL_BAR_SLEEP_COLOR_3);
        fntGameSmall.drawString(g, new StringBuffer().append(ge.playerBars[GameEngine.BAR_SLEEP]).append("/100").toString().toCharArray(), xPercent, yText + fntGame.getFontHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
        yText += lineHeight;
        paintIconBar(g, xText - fntGame.getFontHeight() - widthIcon, yText, GameEngine.BAR_HUNGER);
        fntGame.drawString(g, ge.lang[THUNGER].toCharArray(), xText, yText, Graphics.TOP | Graphics.LEFT);
        paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2, 100, SKILL_BAR_BASE_COLOR_1, SKILL_BAR_BASE_COLOR_2, SKILL_BAR_BASE_COLOR_3);
        paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2, ge.playerBars[GameEngine.BAR_HUNGER], SKILL_BAR_HUNGER_COLOR_1, SKILL_BAR_HUNGER_COLOR_2, SKILL_BAR_HUNGER_COLOR_3);
        fntGameSmall.drawString(g, new StringBuffer().append(ge.playerBars[GameEngine.BAR_HUNGER]).append("/100").toString().toCharArray(), xPercent, yText + fntGame.getFontHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
        yText += lineHeight;
        paintIconBar(g, xText - fntGame.getFontHeight() - widthIcon, yText, GameEngine.BAR_FUN);
        fntGame.drawString(g, ge.lang[TFUN].toCharArray(), xText, yText, Graphics.TOP | Graphics.LEFT);
        paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2, 100, SKILL_BAR_BASE_COLOR_1, SKILL_BAR_BASE_COLOR_2, SKILL_BAR_BASE_COLOR_3);
        paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2, ge.playerBars[GameEngine.BAR_FUN], SKILL_BAR_FUN_COLOR_1, SKILL_BAR_FUN_COLOR_2, SKILL_BAR_FUN_COLOR_3);
        fntGameSmall.drawString(g, new StringBuffer().append(ge.playerBars[GameEngine.BAR_FUN]).append("/100").toString().toCharArray(), xPercent, yText + fntGame.getFontHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
        return yTitle;
    }

    /**
     * The iconBars sheet holds three equal icons side by side, indexed like the engine bars; the
     * cell is clipped and the sheet shifted left by numIcon widths.
     */
    private void paintIconBar(Graphics g, int x, int y, int numIcon) {
        int widthIcon = iconBars.getWidth() / 3;
        g.setClip(x, y, widthIcon, iconBars.getHeight());
        g.drawImage(iconBars, x - (widthIcon * numIcon), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scales width by percent / 100, then draws a framed bar: top and left edges in color1, body
     * in color2, bottom in color3, and a right cap in color3 only at 100 or more. Percent 0 or
     * below draws nothing, and above 100 the bar runs past the given width. Example: width 12 at
     * 50 percent draws 6 pixels.
     */
    private void paintSkillBar(Graphics g, int x, int y, int width, int height, int percent, int color1, int color2, int color3) {
        width = (width * percent) / 100;
        if (percent > 0) {
            resetClip(g);
            g.setColor(color1);
            g.drawLine(x, y, x + width - 1, y);
            g.setColor(color2);
            g.fillRect(x, y + 1, width, height - 2);
            g.setColor(color3);
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            g.setColor(color1);
            g.drawLine(x, y, x, y + height - 1);
            if (percent >= 100) {
                g.setColor(color3);
                g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
            }
        }
    }

    /**
     * Widest pixel width in the game font among numTexts consecutive texts from firstText; with
     * zero texts it returns Integer.MIN_VALUE.
     */
    private int getMaxLengthSkillWord(int firstText, int numTexts) {
        int length = Integer.MIN_VALUE;
        for (int i = 0; i < numTexts; i++) {
            length = Math.max(length, fntGame.getLineWidth(ge.lang[firstText + i].toCharArray()));
        }
        return length;
    }

    private void paintSkill(Graphics g, int x, int y, int xPoints, String text, int skillLevel) {
        fntGame.drawString(g, text.toCharArray(), x, y, Graphics.TOP | Graphics.LEFT);
        paintSkillPoints(g, xPoints, y, skillLevel);
    }

    /**
     * Five pips, each overlapping the previous one by 1 pixel; the first skillLevel pips use the
     * right half of the two-cell sheet and the rest the left half. Example: level 3 draws three
     * pips from the right half and two from the left.
     */
    private void paintSkillPoints(Graphics g, int x, int y, int skillLevel) {
        int widthPoint = interfacePoints.getWidth() / 2;
        int heightPoint = interfacePoints.getHeight();
        int xImage;
        final int POINT_MAX_LEVEL = 5;
        for (int i = 0; i < POINT_MAX_LEVEL; i++) {
            xImage = i <= skillLevel - 1 ? widthPoint : 0;
            g.setClip(x, y, widthPoint, heightPoint);
            g.drawImage(interfacePoints, x - xImage, y, Graphics.TOP | Graphics.LEFT);
            x += widthPoint - 1;
        }
    }

    /**
     * Skills block at the bottom of the info area, four rows two font heights apart. It alternates
     * every SKILLS_TIME ms through skillsTime: skills 0 to 3 with labels TSHELLS + i, then skills
     * 4 to 7 with TSHELLS + 4 + i. Returns the top of its title.
     */
    private int paintSkills(Graphics g, int yInfo, int heightInfo) {
        int lineHeight = fntGame.getFontHeight() << 1;
        int yTitleHeight = fntGameSmall.getFontHeight() << 1;
        int heightSkill = fntGame.getFontHeight() * 9;
        int yTitle = yInfo + heightInfo - heightSkill - yTitleHeight;
        paintInterfaceMiniTitle(g, ge.lang[TSKILLS], yTitle, yTitleHeight);
        int yText = yTitle + yTitleHeight + (lineHeight / 2);
        int xText = fntGame.getFontHeight();
        // Points start after the widest of the GameEngine.MAX_SKILLS labels plus half a font
        // height, so they line up on both pages.
        int xPoints = xText + getMaxLengthSkillWord(TSHELLS, GameEngine.MAX_SKILLS) + fntGame.getFontHeight() / 2;
        // Read once before the loop so all four rows show the same page even when the deadline
        // moves during the first row.
        boolean changed = skillsTime < ge.lastProcessTime;
        for (int i = 0; i < 4; i++) {
            if (changed) {
                paintSkill(g, xText, yText, xPoints, ge.lang[TSHELLS + i], ge.playerSkills[i]);
                if (skillsTime + SKILLS_TIME < ge.lastProcessTime) {
                    skillsTime = ge.lastProcessTime + SKILLS_TIME;
                }
            } else {
                paintSkill(g, xText, yText, xPoints, ge.lang[TSHELLS + i + 4], ge.playerSkills[4 + i]);
            }
            yText += lineHeight;
        }
        return yTitle;
    }

    /**
     * Full-width band in the box color with the text centred in the small font.
     */
    private void paintInterfaceMiniTitle(Graphics g, String text, int yTitle, int yTitleHeight) {
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRect(0, yTitle, WIDTH_POPUP, yTitleHeight);
        fntGameSmall.drawString(g, text.toCharArray(), WIDTH_POPUP / 2, yTitle + yTitleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Two bands at the bottom of the screen: the option band, colored by focus, and the back band
     * below it. Example: font heights of 8 give 16 + 8 + 4 = 28 for the back band and 24 + 4 = 28
     * for the options, so 56 is returned.
     */
    private int paintInterfaceBottom(Graphics g) {
        int heightBack = (fntGame.getFontHeight() << 1) + fntGameSmall.getFontHeight() + INTERFACE_BORDER_SIZE;
        int heightOption = (fntGame.getFontHeight() * 3) + INTERFACE_BORDER_SIZE;
        resetClip(g);
        if (ge.optionInterface == 0) {
            g.setColor(INTERFACE_INFO_COLOR_2);
        } else {
            g.setColor(INTERFACE_INFO_COLOR_1);
        }
        g.fillRect(0, SSDeviceInfo.HEIGHT - heightBack - heightOption, WIDTH_POPUP, heightOption);
        paintBorder(g, SSDeviceInfo.HEIGHT - heightBack - heightOption);
        g.setColor(INTERFACE_BOTTOM_COLOR_2);
        g.fillRect(0, SSDeviceInfo.HEIGHT - heightBack, WIDTH_POPUP, heightBack);
        paintBorder(g, SSDeviceInfo.HEIGHT - heightBack);
        fntGameSmall.drawString(g, ge.lang[TBACK_TO_GAME].toCharArray(), WIDTH_POPUP - 5, SSDeviceInfo.HEIGHT - heightBack / 2, Graphics.RIGHT | Graphics.VCENTER);
        int yPos = (SSDeviceInfo.HEIGHT - heightBack) - (heightOption / 2);
        // There is no left neighbour on the buy and dictionary sheets and no right one on the sell
        // and dictionary sheets; arrows animate only while the bar has focus (optionInterface 0).
        // The menu sheet shows its left arrow without a name.
        if ((ge.optionActual != INTERFACE_STORE_BUY) && (ge.optionActual != INTERFACE_DICTIONARY)) {
            paintArrow(g, 5, 160 - heightBack - (heightOption / 2) - 5, ARROW_H_LEFT, ge.optionInterface == 0);
            if (ge.optionActual != INTERFACE_MENU) {
                fntGame.drawString(g, ge.getInterfaceName(ge.optionActual - 1, ge.maxOptions).toCharArray(), 15, yPos, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        if ((ge.optionActual != INTERFACE_STORE_SELL) && (ge.optionActual != INTERFACE_DICTIONARY)) {
            paintArrow(g, 116, 160 - heightBack - (heightOption / 2) - 5, ARROW_H_RIGHT, ge.optionInterface == 0);
            fntGame.drawString(g, ge.getInterfaceName(ge.optionActual + 1, ge.maxOptions).toCharArray(), 113, yPos, Graphics.RIGHT | Graphics.VCENTER);
        }
        return heightBack + heightOption;
    }

    /**
     * Drawn after the body so the sheet name and actor stay above content that overlaps the
     * header; the actor appears only on sheets below INTERFACE_STORE_BUY.
     */
    private void paintInterfaceTopActor(Graphics g, int height) {
        int xFurby = ge.playerActor.getWidth() / 2;
        fntGame.drawString(g, ge.getInterfaceName(ge.optionActual, ge.maxOptions).toCharArray(), xFurby + ge.playerActor.getWidth(), (height - INTERFACE_BORDER_SIZE) / 2, Graphics.LEFT | Graphics.VCENTER);
        if (ge.optionActual < INTERFACE_STORE_BUY) {
            ge.playerActor.paint(g, xFurby, (height - INTERFACE_BORDER_SIZE), Actor.FURBY_ANIM_QUIET_DOWN, System.currentTimeMillis(), true);
        }
    }

    /**
     * Header band three font lines tall plus the border; sheets below INTERFACE_STORE_BUY show
     * 'n/max' at the right, with n = optionActual + 1. Returns the height used so the body starts
     * below it.
     */
    private int paintInterfaceTop(Graphics g) {
        int height = (fntGame.getFontHeight() * 3) + INTERFACE_BORDER_SIZE;
        resetClip(g);
        g.setColor(INTERFACE_TOP_COLOR);
        g.fillRect(0, 0, WIDTH_POPUP, height);
        paintBorder(g, height - INTERFACE_BORDER_SIZE);
        int xFurby = ge.playerActor.getWidth() / 2;
        fntGame.drawString(g, ge.getInterfaceName(ge.optionActual, ge.maxOptions).toCharArray(), xFurby + ge.playerActor.getWidth(), (height - INTERFACE_BORDER_SIZE) / 2, Graphics.LEFT | Graphics.VCENTER);
        if (ge.optionActual < INTERFACE_STORE_BUY) {
            String text = new StringBuffer().append(ge.optionActual + 1).append("/").append(ge.maxOptions).toString();
            fntGame.drawString(g, text.toCharArray(), WIDTH_POPUP - fntGame.getFontHeight(), (height - INTERFACE_BORDER_SIZE) / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        return height;
    }

    /**
     * Four one-pixel lines from y downward, INTERFACE_BORDER_SIZE in total, each spanning the
     * screen width.
     */
    private void paintBorder(Graphics g, int y) {
        g.setColor(INTERFACE_BORDER_COLOR_1);
        g.drawLine(0, y, WIDTH_POPUP, y);
        g.setColor(INTERFACE_BORDER_COLOR_2);
        g.drawLine(0, y + 1, WIDTH_POPUP, y + 1);
        g.setColor(INTERFACE_BORDER_COLOR_3);
        g.drawLine(0, y + 2, WIDTH_POPUP, y + 2);
        g.setColor(INTERFACE_BORDER_COLOR_4);
        g.drawLine(0, y + 3, WIDTH_POPUP, y + 3);
    }

    /**
     * Draws one arrow from the sheet, nudged 0 to 3 pixels in its own direction by the time: frame
     * = (ms % 600) / 150. Example: 1000 ms gives 400 / 150 = frame 2. Any type beyond the first
     * three draws the down arrow, and with anim false the arrow stays still.
     */
    private void paintArrow(Graphics g, int x, int y, int typeArrow, boolean anim) {
        int xImage, yImage, width, height, offsetX = 0, offsetY = 0;
        int frame = (int) (System.currentTimeMillis() % (ARROW_TIME_FRAME_ANIMATION * ARROW_NUM_FRAMES_ANIMATION)) / ARROW_TIME_FRAME_ANIMATION;
        switch (typeArrow) {
            case ARROW_H_LEFT:
                xImage = 0;
                yImage = 0;
                width = ARROW_H_WIDTH;
                height = ARROW_H_HEIGHT;
                if (anim) {
                    offsetX = -frame;
                }
                break;
            case ARROW_H_RIGHT:
                xImage = ARROW_H_WIDTH;
                yImage = 0;
                width = ARROW_H_WIDTH;
                height = ARROW_H_HEIGHT;
                if (anim) {
                    offsetX = frame;
                }
                break;
            case ARROW_V_UP:
                xImage = 0;
                yImage = ARROW_H_HEIGHT;
                width = ARROW_V_WIDTH;
                height = ARROW_V_HEIGHT;
                if (anim) {
                    offsetY = -frame;
                }
                break;
            default:
                xImage = 0;
                yImage = ARROW_H_HEIGHT + ARROW_V_HEIGHT;
                width = ARROW_V_WIDTH;
                height = ARROW_V_HEIGHT;
                if (anim) {
                    offsetY = frame;
                }
                break;
        }
        // Both the clip and the sheet move by the nudge, so the whole arrow shifts rather than
        // being cropped.
        g.setClip(x + offsetX, y + offsetY, width, height);
        g.drawImage(arrows, x - xImage + offsetX, y - yImage + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Timing bar: zones are percentages of the 102-pixel width, the high zone painted over the
     * medium one, with tick marks above the zone edges. During GAME_MINIGAME the marker loops
     * across every MINIGAME_PIECE_TIME ms; in other states it stays at ge.percentPiece. Example:
     * 1.5 periods in, 150 % 100 = 50, so the marker sits at xGame + 51.
     */
    public void paintMiniGameGow(Graphics g) {
        int widthGame = 102;
        int heightGame = 10 + (fntGame.getFontHeight() * 3);
        int xGame = (WIDTH_POPUP - widthGame) / 2;
        int yGame = INTERFACE_BORDER_SIZE + ((heightGame - MINIGAME_BAR_HEIGHT) / 2);
        int xBarMedium = widthGame * ge.percentZoneMedium / 100;
        int xBarHigh = widthGame * ge.percentZoneHigh / 100;
        int lengthBarMedium = widthGame * ge.percentZoneMediumSize / 100;
        int lengthBarHigh = widthGame * ge.percentZoneHighSize / 100;
        resetClip(g);
        g.setColor(MINIGAME_BAR_COLOR);
        g.fillRect(0, INTERFACE_BORDER_SIZE, WIDTH_POPUP, heightGame);
        paintBorder(g, 0);
        paintBorder(g, INTERFACE_BORDER_SIZE + heightGame);
        paintFillRect(g, xGame, yGame, widthGame, MINIGAME_BAR_COLOR_BASE_1, MINIGAME_BAR_COLOR_BASE_2);
        g.setColor(MINIGAME_BAR_COLOR_BORDER);
        g.drawRect(xGame - 1, yGame - 1, widthGame, MINIGAME_BAR_HEIGHT + 1);
        paintFillRect(g, xGame + xBarMedium, yGame, lengthBarMedium, MINIGAME_BAR_COLOR_MEDIUM_1, MINIGAME_BAR_COLOR_MEDIUM_2);
        paintFillRect(g, xGame + xBarHigh, yGame, lengthBarHigh, MINIGAME_BAR_COLOR_HIGH_1, MINIGAME_BAR_COLOR_HIGH_2);
        g.setColor(MINIGAME_BAR_COLOR_BORDER);
        g.drawLine(xGame - 1, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame - 1, yGame + MINIGAME_BAR_HEIGHT + MINIGAME_BAR_HEIGHT_2 + 1);
        g.drawLine(xGame + widthGame - 1, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame + widthGame - 1, yGame + MINIGAME_BAR_HEIGHT + MINIGAME_BAR_HEIGHT_2 + 1);
        g.drawLine(xGame + xBarMedium, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame + xBarMedium, yGame - 1);
        g.drawLine(xGame + xBarMedium + lengthBarMedium - 1, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame + xBarMedium + lengthBarMedium - 1, yGame - 1);
        g.drawLine(xGame + xBarHigh, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame + xBarHigh, yGame - 1);
        g.drawLine(xGame + xBarHigh + lengthBarHigh - 1, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame + xBarHigh + lengthBarHigh - 1, yGame - 1);
        int percentPiece;
        if (ge.stateGame == GameEngine.GAME_MINIGAME) {
            percentPiece = (int) ((System.currentTimeMillis() - ge.timeStartMiniGameGow) * 100 / GameEngine.MINIGAME_PIECE_TIME) % 100;
        } else {
            percentPiece = ge.percentPiece;
        }
        int xPiece = xGame + (percentPiece * widthGame / 100);
        g.setColor(MINIGAME_BAR_PIECE_COLOR);
        g.fillRect(xPiece - 2, yGame - MINIGAME_BAR_HEIGHT_1, 4, 11);
        g.setColor(MINIGAME_BAR_COLOR_BORDER);
        g.drawRect(xPiece - 2, yGame - MINIGAME_BAR_HEIGHT_1, 4, 11);
    }

    /**
     * Two-tone fill: MINIGAME_BAR_HEIGHT_1 rows of color1 above MINIGAME_BAR_HEIGHT_2 rows of
     * color2.
     */
    private void paintFillRect(Graphics g, int x, int y, int width, int color1, int color2) {
        g.setColor(color1);
        g.fillRect(x, y, width, MINIGAME_BAR_HEIGHT_1);
        g.setColor(color2);
        g.fillRect(x, y + MINIGAME_BAR_HEIGHT_1, width, MINIGAME_BAR_HEIGHT_2);
    }

    /**
     * Ending screen: the image held in cover, moved down a tenth of its height from the centre,
     * and the party text in the area above it, with the game font reset to palette 0.
     */
    public void paintParty(Graphics g) {
        resetClip(g);
        g.setColor(0x0);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
        g.drawImage(cover, 64, 80 + cover.getHeight() / 10, Graphics.HCENTER | Graphics.VCENTER);
        fntGame.setCurrentPalette(0);
        fntGame.drawString(g, ge.lang[TTEXT_PARTY].toCharArray(), 5, 5, 118, 80 - cover.getHeight() / 2 + cover.getHeight() / 10 - 10, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Level-up screen: the actor's level-up animation at the screen centre and the text wrapped
     * from the top.
     */
    public void paintFurbyGrown(Graphics g, Actor playerActor) {
        resetClip(g);
        g.setColor(0x0);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
        playerActor.paint(g, WIDTH_POPUP / 2, SSDeviceInfo.HEIGHT / 2, Actor.FURBY_ANIM_UP_LEVEL, System.currentTimeMillis(), true);
        fntGame.drawString(g, ge.lang[TGROWUP].toCharArray(), fntGame.getFontHeight(), fntGame.getFontHeight(), WIDTH_POPUP - (fntGame.getFontHeight() << 1), SSDeviceInfo.HEIGHT, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Four rectangles, one per 64 by 80 quadrant, each growing from its quadrant's top-left corner
     * with ge.fade; 100 covers the whole 128 by 160 area. Example: fade 50 draws four 32 by 40
     * blocks.
     */
    public void paintFade(Graphics g) {
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRect(0, 0, 64 * ge.fade / 100, 80 * ge.fade / 100);
        g.fillRect(64, 0, 64 * ge.fade / 100, 80 * ge.fade / 100);
        g.fillRect(0, 80, 64 * ge.fade / 100, 80 * ge.fade / 100);
        g.fillRect(64, 80, 64 * ge.fade / 100, 80 * ge.fade / 100);
    }

    /**
     * Dictionary sheet: money header, mini title, word list, and the buy popup while ge.stateGame
     * is GAME_BUY.
     */
    private void paintInterfaceDictionary(Graphics g, int y, int height) {
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_2);
        g.fillRect(0, y, WIDTH_POPUP, height);
        int yInventory = paintInfoInventory(g, y);
        int yTitleHeight = fntGameSmall.getFontHeight() << 1;
        paintInterfaceMiniTitle(g, ge.lang[TDICTIONARY], yInventory, yTitleHeight);
        paintInterfaceDictionaryWords(g, yInventory + yTitleHeight, height + y - yInventory - yTitleHeight);
        if (ge.stateGame == GameEngine.GAME_BUY) {
            paintInterfaceDictionaryBuyConfirm(g, WIDTH_POPUP - (fntGame.getFontHeight() << 2), 80);
        }
    }

    /**
     * List laid out like paintInterfaceStoreItems with rows one icon tall; labels come from the
     * second word block, and the price shows only while it is not 0.
     */
    private void paintInterfaceDictionaryWords(Graphics g, int y, int height) {
        int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + INTERFACE_INVENTORY_ITEM_GAP_X;
        int itemHeight = INTERFACE_INVENTORY_ICON_SIZE;
        ge.numItems = height / (itemHeight + INTERFACE_INVENTORY_ITEM_GAP_X);
        int gapY = (height - (ge.numItems * itemHeight)) / (ge.numItems + 1);
        int itemX = INTERFACE_INVENTORY_ITEM_GAP_X;
        int itemY = y + gapY;
        boolean active;
        for (int i = ge.posMinList; i < ge.posMinList + ge.numItems; i++) {
            active = ge.posStore == i;
            int xDesc = itemX + INTERFACE_INVENTORY_ITEM_GAP_X;
            int widthPrice = itemWidth * 2;
            int widthDesc = (WIDTH_POPUP - widthPrice - (INTERFACE_INVENTORY_ITEM_GAP_X * 3));
            int xPrice = itemX + widthDesc + 4;
            resetClip(g);
            if (active) {
                g.setColor(INTERFACE_INFO_COLOR_3);
            } else {
                g.setColor(INTERFACE_INFO_COLOR_1);
            }
            g.fillRoundRect(xDesc, itemY, widthDesc, itemHeight, 5, 5);
            g.fillRoundRect(xPrice, itemY, widthPrice, itemHeight, 5, 5);
            fntGame.drawString(g, ge.lang[TDICTIONARY_WORDS + MAX_DICTIONARY_WORDS + i].toCharArray(), xDesc + fntGame.getFontHeight(), itemY, widthDesc - (fntGame.getFontHeight() * 2), itemHeight, Graphics.LEFT | Graphics.VCENTER);
            if (ge.dictionaryWordsPrices[i] != 0) {
                fntGame.drawString(g, String.valueOf(ge.dictionaryWordsPrices[i]).toCharArray(), xPrice + fntGame.getFontHeight(), itemY, widthPrice - (fntGame.getFontHeight() * 2), itemHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
            itemY += (itemHeight + gapY);
        }
    }

    /**
     * Buy popup for one word: its label, its text from the first word block shown as '?????' while
     * the price is not 0, the price row when not 0, and confirm and back buttons laid out as in
     * the store popup.
     */
    private void paintInterfaceDictionaryBuyConfirm(Graphics g, int width, int height) {
        int x = (WIDTH_POPUP - width) >> 1;
        int y = (SSDeviceInfo.HEIGHT - height) >> 1;
        int itemX = x + 8, itemY = y + (fntGameSmall.getFontHeight() << 1);
        int price = ge.dictionaryWordsPrices[ge.posStore];
        String title = ge.lang[TBUY];
        String buttonOk = ge.lang[TBUY];
        int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + 2;
        int itemHeight = INTERFACE_INVENTORY_ICON_SIZE;
        int widthDesc = width - 16;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_2);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(INTERFACE_BORDER_COLOR_1 + 0xcccccc);
        g.drawRoundRect(x, y, width, height, 10, 10);
        fntGameSmall.drawString(g, title.toCharArray(), x + (width >> 1), y + (fntGameSmall.getFontHeight() / 2), Graphics.HCENTER | Graphics.TOP);
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 5, 5);
        fntGame.drawString(g, ge.lang[TDICTIONARY_WORDS + MAX_DICTIONARY_WORDS + ge.posStore].toCharArray(), itemX + itemWidth + 4, itemY + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        itemY = itemY + itemHeight + 4;
        itemHeight = (height + y) - itemY - (fntGame.getFontHeight() * 2) - (fntGameSmall.getFontHeight() * 2) - itemHeight - 4;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
        title = ge.lang[TDICTIONARY_WORDS + ge.posStore];
        if (price != 0) {
            title = "?????";
        }
        fntGame.drawString(g, title.toCharArray(), itemX + 4, itemY + 4, widthDesc - 8, itemHeight - 8, Graphics.LEFT | Graphics.TOP);
        itemY = itemY + 4 + itemHeight;
        itemHeight = INTERFACE_INVENTORY_ICON_SIZE;
        resetClip(g);
        g.setColor(INTERFACE_INFO_COLOR_1);
        g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
        if (price != 0) {
            fntGame.drawString(g, ge.lang[TPRICE].toCharArray(), itemX + 8, itemY + 4, widthDesc - 16, itemHeight - 8, Graphics.LEFT | Graphics.VCENTER);
            fntGame.drawString(g, String.valueOf(price).toCharArray(), itemX + 8, itemY + 4, widthDesc - 16, itemHeight - 8, Graphics.RIGHT | Graphics.VCENTER);
        }
        itemY = itemY + 4 + itemHeight;
        widthDesc = (widthDesc - (fntGame.getFontHeight() * 2)) / 2;
        itemHeight = (height + y) - itemY - 4;
        resetClip(g);
        if (ge.optionPopup == 0) {
            g.setColor(INTERFACE_INFO_COLOR_3);
        } else {
            g.setColor(INTERFACE_INFO_COLOR_1);
        }
        g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
        if (ge.optionPopup == 1) {
            g.setColor(INTERFACE_INFO_COLOR_3);
        } else {
            g.setColor(INTERFACE_INFO_COLOR_1);
        }
        g.fillRoundRect(itemX + widthDesc + (fntGame.getFontHeight() * 2), itemY, widthDesc, itemHeight, 10, 10);
        fntGame.drawString(g, buttonOk.toCharArray(), itemX + widthDesc / 2, itemY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        fntGame.drawString(g, ge.lang[TBACK].toCharArray(), itemX + widthDesc + (fntGame.getFontHeight() * 2) + widthDesc / 2, itemY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (!ge.activeButton) {
            paintTrame(g, itemX, itemY, widthDesc, itemHeight);
        }
    }

    /**
     * Title of the current tutorial page, from the first tutorial block at ge.tutorialActual.
     */
    private String getTutorialTitle() {
        return ge.lang[TTUTORIAL_TEXTS + ge.tutorialActual];
    }

    /**
     * Tutorial page with left and right arrows around the title and a scrollbar. Unlike paintHelp,
     * it wraps the body into ge.lineData on every call and clamps ge.maxLines to the line count,
     * so the scroll divisor is at least 2. The title is centred at 64 because textFrameWidth is
     * still 0 when it is drawn.
     */
    public void paintTutorial(Graphics g) {
        menuFrames++;
        int posX = 0;
        int posY = 0;
        int textFrameHeight = 0;
        int textFrameWidth = 0;
        int gapPosY = 0;
        int gapHeight = 0;
        g.setColor(2699293);
        g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
        posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeSmall, posX + (i * menuTreeSmall.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
        for (int i = 0; i <= (WIDTH_POPUP / menuTreeSmall.getWidth()) + 1; i++) {
            g.drawImage(menuTreeBig, 2 * posX + (i * menuTreeBig.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(menuTitle, WIDTH_POPUP / 2, menuTreeBig.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT | Graphics.VCENTER);
        g.setColor(2588703);
        posY = menuTreeBig.getHeight() + (menuGrass.getHeight() / 2);
        g.fillRoundRect(0, posY - 1, WIDTH_POPUP, fntGame.getFontHeight() + 3, 5, 5);
        fntGame.drawString(g, getTutorialTitle().toCharArray(), (WIDTH_POPUP - textFrameWidth) / 2, posY, Graphics.HCENTER | Graphics.TOP);
        paintArrow(g, 5, posY - 1, ARROW_H_LEFT, true);
        paintArrow(g, 116, posY - 1, ARROW_H_RIGHT, true);
        posY += fntGame.getFontHeight() + fntGame.getLineSpacing();
        textFrameHeight = (160 - 8) - posY - 5;
        textFrameWidth = 102;
        ge.lineData = fntGame.getLineData(ge.lang[TTUTORIAL_TEXTS + MAX_TUTORIAL_TEXTS + ge.tutorialActual].toCharArray(), textFrameWidth);
        ge.maxLines = textFrameHeight / (fntGame.getFontHeight() + fntGame.getLineSpacing());
        // Example: 5 lines with room for 8 give maxLines 5, a divisor of 2 and a thumb half the
        // frame height.
        if( ge.lineData.length < ge.maxLines )    
             ge.maxLines = ge.lineData.length;
        gapHeight = textFrameHeight / (ge.lineData.length - ge.maxLines + 2);
        gapPosY = posY + ((textFrameHeight * ge.lineActual) / (ge.lineData.length - ge.maxLines + 2));
        if (gapHeight <= 0) {
            gapHeight = 1;
        }
        g.setClip(117, posY, 11, textFrameHeight);
        g.fillRect(119, gapPosY, 7, gapHeight);
        g.drawRect(117, posY, 10, textFrameHeight - 1);
        fntGame.drawFastString(g, ge.lang[TTUTORIAL_TEXTS + MAX_TUTORIAL_TEXTS + ge.tutorialActual].toCharArray(), (WIDTH_POPUP - textFrameWidth) / 2, posY, textFrameWidth, textFrameHeight, Graphics.HCENTER | Graphics.TOP, ge.lineActual, ge.maxLines);
    }
}
