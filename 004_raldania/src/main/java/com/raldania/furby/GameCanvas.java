/*
 * Loads, holds and frees the images, fonts and animations of the game's screens, and draws those
 * screens on a layout 176 pixels wide. The screens are the splash, the loading bar, the menus, the
 * isometric play view with its bottom bar, the tabbed sheets (status, inventory, quests, store,
 * dictionary), popups, the talk panel, the timing mini-game and the ending. The engine passed to
 * the constructor owns the game state; the painters read it and write back a few layout results
 * (numItems, maxLines, linesScreen, lineData) for other code to use. Each resource arrives by id
 * through loadResource, and each call advances the counter that paintLoading turns into a progress
 * bar. A small fixed pool of floating labels is filled by addModifier, aged by processModifiers
 * and drawn over the play view and the sheets.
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
	 * Sheet ids passed to paintInterface and compared with ge.optionActual to tell which tab is
	 * showing. Their order decides which sheets the bottom band names as the left and right
	 * neighbours, and the n/max counter in the top banner.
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
	 * Indexes into ge.lang. Some of them open a block of consecutive entries whose size follows
	 * from the next constant. TSHELLS opens eight skill labels (27 to 34), read by paintSkills as
	 * TSHELLS + i and TSHELLS + i + 4. TSLEEP opens the bar labels 35 to 37 drawn by paintStatus.
	 * TDICTIONARY_WORDS holds two runs of MAX_DICTIONARY_WORDS entries (158 to 373).
	 * TTUTORIAL_TEXTS holds MAX_TUTORIAL_TEXTS titles followed by as many bodies (374 to 387).
	 * Renumbering one entry shifts every lookup that adds an offset to it.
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

	public static final int TPHRASES_GENERIC = 108;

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
	public static final int TDICTIONARY_WORDS = 158;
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
	 * One more than the highest index above, which is TEXIT_GAME_QUESTION at 402.
	 */
	public static final int MAX_LINES = 403;

	/**
	 * Block sizes used as offsets: tutorial bodies start at TTUTORIAL_TEXTS + 7, and the listed
	 * dictionary words start at TDICTIONARY_WORDS + 108.
	 */
	public static final int MAX_TUTORIAL_TEXTS = 7;
	public static final int MAX_DICTIONARY_WORDS = 108;

	public static final int MAX_PHRASES_GENERIC = 20;
	public static final int MAX_PHRASES_FURBYS = 2;

	/**
	 * Icon ids select 14-pixel columns of the iconsMenu strip in paintIcon; ICON_NO_ICON leaves
	 * that soft-key slot empty in paintIconsBottom.
	 */
	public static final int ICON_NO_ICON = -1;
	public static final int ICON_OK = 0;
	public static final int ICON_NO = 1;
	public static final int ICON_BACK = 2;

	public static final int ICON_SIZE = 14;

	/**
	 * Resource ids accepted by loadResource and unloadResource. Some pairs share one field, so
	 * loading either one replaces the other. The two splash ids both fill logo, RES_COVER and
	 * RES_PARTY both fill cover, and the two player-animation ids both fill the same animation
	 * field.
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

	/**
	 * Count of resource ids, one past the highest (26).
	 */
	public static final int RES_MAX = 27;

	/**
	 * Pixel sizes for the menu scroll bar, the small bars and the money text in the play view's
	 * bottom bar, the inventory cells, and the arrow sprites.
	 */
	public static final int MENU_SCROLL_BAR_WIDTH = 10;
	public static final int BAR_DOWN_SKILLS_BARS_WIDTH = 24;
	public static final int BAR_DOWN_SKILLS_BARS_HEIGHT = 3;
	public static final int BAR_DOWN_SKILLS_BARS_GAP_Y = 7;
	public static final int BAR_DOWN_FIRST_BAR_X = 83;
	public static final int BAR_DOWN_FIRST_BAR_Y = 20;
	public static final int BAR_DOWN_TEXT_GAP_Y = 3;
	public static final int BAR_DOWN_MONEY_X = 25;
	public static final int INTERFACE_INVENTORY_ICON_SIZE = 16;
	public static final int INTERFACE_INVENTORY_ITEM_GAP_X = 1;
	/**
	 * Frame sizes in arrows.png, as paintArrow's source offsets show. The horizontal arrows are
	 * 7x11 and sit side by side along the top; the vertical ones are 11x7 and are stacked beneath
	 * them.
	 */
	public static final int ARROW_H_WIDTH = 7;
	public static final int ARROW_H_HEIGHT = 11;
	public static final int ARROW_V_WIDTH = 11;
	public static final int ARROW_V_HEIGHT = 7;
	/**
	 * Arrow types for paintArrow; any value other than the first three is drawn as the down arrow.
	 */
	public static final int ARROW_H_LEFT = 0;
	public static final int ARROW_H_RIGHT = 1;
	public static final int ARROW_V_UP = 2;
	public static final int ARROW_V_DOWN = 3;
	/**
	 * The arrow bob cycle is 4 frames of 150 ms, a 600 ms loop that shifts the arrow by 0 to 3
	 * pixels.
	 */
	public static final int ARROW_TIME_FRAME_ANIMATION = 150;
	public static final int ARROW_NUM_FRAMES_ANIMATION = 4;

	/**
	 * 0xRRGGBB colours for Graphics.setColor. Each skill bar uses three of them: a highlight for
	 * the top and left edges, a body fill, and a shade for the bottom and right edges.
	 */
	public static final int INTERFACE_INFO_COLOR_1 = 0x5D6938;
	public static final int INTERFACE_INFO_COLOR_2 = 0x738049;
	public static final int INTERFACE_INFO_COLOR_3 = 0x95A65D;
	public static final int INTERFACE_TALK_COLOR_1 = 0xFFFFFF;
	public static final int INTERFACE_TALK_COLOR_2 = 0x888888;
	public static final int INTERFACE_TALK_COLOR_3 = 0x66475E;
	public static final int SKILL_BAR_BASE_COLOR_1 = 0xE18BA3;
	public static final int SKILL_BAR_BASE_COLOR_2 = 0xCA265A;
	public static final int SKILL_BAR_BASE_COLOR_3 = 0x66132E;
	public static final int SKILL_BAR_SLEEP_COLOR_1 = 0xFFE48E;
	public static final int SKILL_BAR_SLEEP_COLOR_2 = 0xFFD02D;
	public static final int SKILL_BAR_SLEEP_COLOR_3 = 0x7E6816;
	public static final int SKILL_BAR_HUNGER_COLOR_1 = 0xFCB584;
	public static final int SKILL_BAR_HUNGER_COLOR_2 = 0xFA7B0F;
	public static final int SKILL_BAR_HUNGER_COLOR_3 = 0x7B4006;
	public static final int SKILL_BAR_FUN_COLOR_1 = 0xD8EBFF;
	public static final int SKILL_BAR_FUN_COLOR_2 = 0xBBDCFF;
	public static final int SKILL_BAR_FUN_COLOR_3 = 0x5E6D7E;
	public static final int INTERFACE_BORDER_COLOR_1 = 0;
	public static final int INTERFACE_BORDER_COLOR_2 = 0x95A76F;
	public static final int INTERFACE_BORDER_COLOR_3 = 0x2D3F07;
	public static final int INTERFACE_BORDER_COLOR_4 = 0;
	/**
	 * paintBorder draws exactly four one-pixel lines, one per INTERFACE_BORDER_COLOR_*, which is
	 * why this size is 4.
	 */
	public static final int INTERFACE_BORDER_SIZE = 4;
	public static final int INTERFACE_TOP_COLOR = 0x8C4E6F;
	public static final int INTERFACE_BOTTOM_COLOR_1 = 0x5D6938;
	public static final int INTERFACE_BOTTOM_COLOR_2 = 0x6F7362;

	/**
	 * The mini-game bar is a 5-pixel band, split by paintFillRect into a 3-pixel upper tone and a
	 * 2-pixel lower tone.
	 */
	public static final int MINIGAME_BAR_HEIGHT = 5;
	public static final int MINIGAME_BAR_HEIGHT_1 = 3;
	public static final int MINIGAME_BAR_HEIGHT_2 = 2;
	public static final int MINIGAME_BAR_COLOR = 0x454234;
	public static final int MINIGAME_BAR_COLOR_BORDER = 0xFFFFFF;
	public static final int MINIGAME_BAR_COLOR_BASE_1 = 0x838383;
	public static final int MINIGAME_BAR_COLOR_BASE_2 = 0x666666;
	public static final int MINIGAME_BAR_COLOR_MEDIUM_1 = 0xF1A623;
	public static final int MINIGAME_BAR_COLOR_MEDIUM_2 = 0xBC821B;
	public static final int MINIGAME_BAR_COLOR_HIGH_1 = 0xF13622;
	public static final int MINIGAME_BAR_COLOR_HIGH_2 = 0xBC2A1B;
	public static final int MINIGAME_BAR_PIECE_COLOR = 0xAEC636;

	/**
	 * Width covered by the game-over fill.
	 */
	public static final int WIDTH_POPUP = 176;
	/**
	 * Left inset of the speaker name and text in the talk panel. It is static and not final, so
	 * changing it affects every GameCanvas.
	 */
	public static int GAP_FURBY_X = 40;

	/**
	 * Size of the corner squares of popup.png that paintBorderPopup slices out.
	 */
	public static final int POPUP_TILE_SIZE = 14;

	/**
	 * Set false by loadPanoramic before its forced repaint. paintLoading sets it true once it has
	 * drawn a panorama, so later loading repaints skip the background block and redraw only the
	 * progress bar.
	 */
	public boolean bPanoramic;
	public SSFont fntMenu = null;
	public SSFont fntGame = null;
	public SSFont fntGameSmall = null;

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

	/**
	 * The first animation field is filled by either player-animation id. items supplies item icons
	 * by the animation number that ge.items.getNumAnimItem returns.
	 */
	public SSAnimation furby = null;
	public SSAnimation items = null;
	public SSAnimation dust = null;

	/**
	 * Built by loadResource(RES_MAP). It supplies MAP_POINTS and the tables of names and
	 * animations used for talk partners.
	 */
	public Map map;

	/**
	 * Frame counter advanced by each painter that uses the tree backdrop; it drives the scrolling
	 * tree layers.
	 */
	private int menuFrames = 0;
	public Image menuTreeBig = null;
	public Image menuTreeSmall = null;
	public Image menuGrass = null;
	public Image menuTitle = null;

	/**
	 * Read by paintHandcraftBar as the vertical offset from the player's screen position down to
	 * the progress bar.
	 */
	public int heightActor;

	/**
	 * stateLoading counts resourceLoaded calls since the last setMaxLoadResources.
	 * maxLoadResources is the expected total and the divisor of the progress bar.
	 */
	private int stateLoading = 0;
	private int maxLoadResources = 0;

	/**
	 * Constants for the radial action buttons. BUTTON_EYE to BUTTON_EAT are column indices into
	 * ibuttons.png, which has MAX_BUTTONS columns and two rows: normal on top, highlighted below.
	 */
	public static final int BUTTON_MAX_RADIUS = 29;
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
	 * Size of one button cell, computed when RES_BUTTONS_INTERFACE loads: the sheet width /
	 * MAX_BUTTONS by the sheet height / 2.
	 */
	private int buttonInterfaceWidth;
	private int buttonInterfaceHeight;

	public SSResourceManager resManager;
	public boolean pButtonsInterface;

	public int widthTalk;
	public int heightTalk;

	/**
	 * Pool of floating value labels: MAX_MODIFIERS slots of four ints each, laid out as [x, y,
	 * value, life], and a slot is free when its life is 0. value either holds a plain number with
	 * bit 31 cleared, or has bit 31 set and packs the sign (bit 30), the magnitude (bits 16 to
	 * 23), the item type (bits 8 to 15) and the item number (bits 0 to 7).
	 */
	public static final int MAX_MODIFIERS = 7;

	private int[] modifiers;

	/**
	 * Page time in ms for requirement lists too long for one box. skillsTime is the page timer
	 * that paintRequirements and paintRequirementsHandcraft share, and both compare it with
	 * ge.lastProcessTime.
	 */
	public static final int SKILLS_TIME = 1500;
	public long skillsTime = 0;

	/**
	 * Stores the engine and allocates the 28-int modifier pool and the resource manager. No
	 * resource exists until loadResource is called for it.
	 */
	public GameCanvas(GameEngine ge) {
		this.ge = ge;
		modifiers = new int[MAX_MODIFIERS * 4];
		resManager = new SSResourceManager();
	}

	/**
	 * Zeroes every field of every slot, so positions and values are cleared along with the lives.
	 */
	public void resetModifiers() {
		for (int i = 0; i < modifiers.length; i++) {
			modifiers[i] = 0;
		}
	}

	/**
	 * Returns the array offset (a multiple of 4) of the first slot whose life is 0, or -1 when all
	 * seven are live. A slot freed before a live one is reused first, so a new label can go ahead
	 * of older ones in the order labels are aged and drawn.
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
	 * Adds a plain numeric label; it is silently dropped when the pool is full. paintModifier
	 * restores the sign from bit 30, so -5 is stored as 0x7FFFFFFB and shifts back to -5. Values
	 * outside -2^30 to 2^30-1 lose their top bit: 2^30 comes back as -2^30.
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
	 * Adds an item label, such as "+3 X" followed by an icon. Only the low 8 bits of |value|,
	 * typeItem and numItem survive, so a value of 300 shows as 44; the sign goes to bit 30.
	 * Example: typeItem 2, numItem 7 and value -3 pack to 0xC0030207.
	 */
	public void addModifier(int x, int y, int typeItem, int numItem, int value,
			int life) {
		int posModifier = getModifierEmpty();
		if (posModifier != -1) {
			modifiers[posModifier + 0] = x;
			modifiers[posModifier + 1] = y;
			modifiers[posModifier + 2] = 0x80000000
					| ((value < 0 ? 1 : 0) << 30) | ((Math.abs(value) & 0xFF) << 16)
					| ((typeItem & 0xff) << 8) | ((numItem & 0xff));
			modifiers[posModifier + 3] = life;
		}
	}

	/**
	 * Ages only the first live slot on each call, so labels play one after another rather than
	 * together. While life is above 20 the label also rises one pixel per call. A life of 30 rises
	 * 10 pixels, then holds still for 20 more calls before its slot frees.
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
	 * Draws only the first live slot, the same one processModifiers ages, offset by the given
	 * origin. The origin is the camera origin in the play view and 0,0 on the sheets.
	 */
	private void paintModifiers(Graphics g, int x, int y) {
		final int size = modifiers.length;
		for (int i = 0; i < size; i += 4) {
			if (modifiers[i + 3] > 0) {
				paintModifier(g, x + modifiers[i + 0], y + modifiers[i + 1],
						modifiers[i + 2]);
				break;
			}
		}
	}

	/**
	 * Decodes a slot value. An item label draws "+n X" or "-n X" right-aligned 8 pixels left of x,
	 * then centres its icon on x. The icon is one of the three iconBars frames for
	 * Items.TYPE_ICON, otherwise the item's animation. A plain label is drawn centred above y,
	 * with a "+" added for positive values; zero prints as "0".
	 */
	private void paintModifier(Graphics g, int x, int y, int value) {
		if (((value >> 31) & 1) > 0) {
			boolean negative = ((value >> 30) & 1) == 1;
			int typeItem = (value >> 8) & 0xff;
			int numItem = (value) & 0xFF;
			int valueModifier = (value >> 16) & 0xff;
			String text = negative ? "-" + valueModifier + " X" : "+"
					+ valueModifier + " X";
			fntGameSmall.drawString(g, text.toCharArray(), x - 8, y, Graphics.RIGHT | Graphics.VCENTER);
			if (typeItem == Items.TYPE_ICON) {
				paintIconBar(g, x - iconBars.getWidth() / 3 / 2,
						y - iconBars.getHeight() / 2, numItem);
			} else {
				items.drawAnimation(g, ge.items.getNumAnimItem(typeItem,
						numItem), 0, x, y, true, 0);
			}
		} else {
			// Shifting left and then arithmetically right copies bit 30 into bit 31, which undoes
			// the mask applied by addModifier.
			value = value << 1 >> 1;
			StringBuffer sb = new StringBuffer();
			if (value > 0) {
				sb.append("+");
			}
			sb.append(value);
			fntGameSmall.drawString(g, sb.toString().toCharArray(), x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Must receive a positive count before paintLoading runs, because the bar width divides by it.
	 * It also restarts the counter, so each loading pass starts from an empty bar.
	 */
	public void setMaxLoadResources(int maxLoadResources) {
		this.maxLoadResources = maxLoadResources;
		stateLoading = 0;
	}

	/**
	 * Shows a panorama for a map during loading. The image is loaded, painted once through a
	 * forced synchronous repaint, then released for collection, and the thread sleeps 150 ms. Map
	 * numbers without a case use p3.png.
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
			break;
		}
		// Cleared first so that the next paintLoading redraws the background and picks up the new
		// image.
		bPanoramic = false;
		panoramic = resManager.getImage(image);
		ge.repaint();
		ge.serviceRepaints();
		// The reference is dropped right after the repaint so that the image memory can be
		// reclaimed.
		panoramic = null;
		System.gc();
		ge.sleep(150);
	}

	/**
	 * Creates the resource for one id and stores it in its field, replacing whatever that field
	 * held. resourceLoaded runs after the switch for every id, including ids with no case, so each
	 * call moves the progress bar one step.
	 */
	public void loadResource(int resource) {
		boolean resourceLoaded = false;
		switch (resource) {
		case RES_SPLASH:
			logo = resManager.getImage("lq.png");
			break;
		case RES_FONT_MENU:
			fntMenu = new SSFont(resManager.getResourceAsStream("fontMenu.ssf"),
					null);
			break;
		case RES_FONT_GAME:
			// Only the game font is built with an extra colour table. paintTalk switches it to
			// palette 1 for the speaker's name and back to 0 for the text.
			fntGame = new SSFont(resManager.getResourceAsStream("fontGame.ssf"),
					new int[][] { { 0xDEFB13 } });
			break;
		case RES_FONT_GAME_SMALL:
			fntGameSmall = new SSFont(resManager
					.getResourceAsStream("fontGameSmall.ssf"), null);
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
		case RES_BUTTONS_INTERFACE:
			// The cell size is derived here, so paintButtonInterface needs this resource loaded
			// first.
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
	 * Advances the loading counter and forces an immediate repaint, so the bar updates before the
	 * next resource is read.
	 */
	public void resourceLoaded() {
		stateLoading++;
		ge.repaint();
		ge.serviceRepaints();
	}

	/**
	 * Drops the field of one id, requests garbage collection and repaints. Either id of a sharing
	 * pair clears the shared field, and RES_EXCLAMATION also clears cloud. A painter that uses a
	 * cleared field throws a NullPointerException until that field is loaded again.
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
	 * Centres the cover at (88, 110); 88 is half of the 176-pixel width used throughout this
	 * class.
	 */
	public void paintCover(Graphics g) {
		resetClip(g);
		g.drawImage(cover, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Progress bar under the player during a timed action, centred on the actor's screen position
	 * and heightActor pixels below it. The fill is the elapsed share of the action's duration:
	 * with a 2000 ms action and 500 ms left, 100 - 500*100/2000 = 75 percent. A full base bar is
	 * drawn first so that the unfilled part shows through.
	 */
	private void paintHandcraftBar(Graphics g, IsoEngine isoEngine) {
		final int width = 44;
		final int height = 3;
		int x = IsoEngine.CAMERA_GAP_X + isoEngine.rootInScreenX
				+ ge.playerActor.x - (width >> 1);
		int y = IsoEngine.CAMERA_GAP_Y + isoEngine.rootInScreenY
				+ ge.playerActor.y + heightActor;
		int percent = 100 - (int) ((ge.timeFinish - ge.lastProcessTime) * 100
				/ (ge.stateGame == GameEngine.GAME_ACTION_LONG ? GameEngine.ACTION_LONG_TIME : GameEngine.ACTION_SHORT_TIME));
		paintSkillBar(g, x, y, width, height << 1, 100, SKILL_BAR_BASE_COLOR_1,
				SKILL_BAR_BASE_COLOR_2, SKILL_BAR_BASE_COLOR_3);
		paintSkillBar(g, x, y, width, height << 1, percent,
				SKILL_BAR_HUNGER_COLOR_1, SKILL_BAR_HUNGER_COLOR_2,
				SKILL_BAR_HUNGER_COLOR_3);
	}

	public void paintGameOver(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, WIDTH_POPUP, SSDeviceInfo.HEIGHT);
	}

	/**
	 * Draws back to front: the isometric map; the action bar (plus the dust animation on long
	 * actions) anchored at the player; floating labels in camera coordinates; the bottom bar; then
	 * the down arrow, which is left out in the GAME_BUTTONS state.
	 */
	public void paintGame(Graphics g, IsoEngine isoEngine) {
		// Map
		isoEngine.paint(g);
		// Handcraft and cooking
		if (ge.stateGame == GameEngine.GAME_ACTION_SHORT) {
			paintHandcraftBar(g, isoEngine);
		}
		if (ge.stateGame == GameEngine.GAME_ACTION_LONG) {
			paintHandcraftBar(g, isoEngine);
			// Polvo
			dust
					.drawAnimation(g, 0, System.currentTimeMillis(),
							IsoEngine.CAMERA_GAP_X + isoEngine.rootInScreenX
									+ ge.playerActor.x,
							IsoEngine.CAMERA_GAP_Y + isoEngine.rootInScreenY
									+ ge.playerActor.y, true, 0);
		}
		paintModifiers(g, IsoEngine.CAMERA_GAP_X + isoEngine.rootInScreenX,
				IsoEngine.CAMERA_GAP_Y + isoEngine.rootInScreenY);
		// Info bar
		paintDownBar(g, ge.playerMoney, ge.playerBars, ge.messageTextDown);

		// Item zone
		if (ge.stateGame != GameEngine.GAME_BUTTONS) {
			paintArrow(g, 160, 206, ARROW_V_DOWN, true);
		}
	}

	/**
	 * Tiles trame.png over the rectangle and clips to it; the clip is left set for the caller.
	 */
	private void paintTrame(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		for (int yImage = y; yImage < y + height; yImage += trame.getHeight()) {
			for (int xImage = x; xImage < x + width; xImage += trame.getWidth()) {
				g.drawImage(trame, xImage, yImage, Graphics.LEFT
						| Graphics.TOP);
			}
		}
	}

	/**
	 * Centred framed popup, 132 pixels wide and 11 font heights plus 28 tall (138 for a 10-pixel
	 * font). The text is centred inside the border tiles, and a bobbing down arrow sits in the
	 * bottom-right corner.
	 */
	public void paintPopup(Graphics g, String textPopup) {
		int widthPopup = 132;
		int heightPopup = fntGame.getFontHeight() * 11 + 28;
		int xPopup = (176 - widthPopup) / 2;
		int yPopup = (SSDeviceInfo.HEIGHT - heightPopup) / 2;

		paintBorderPopup(g, xPopup, yPopup, widthPopup, heightPopup);

		fntGame.drawString(g, textPopup.toCharArray(), xPopup
				+ POPUP_TILE_SIZE, yPopup + POPUP_TILE_SIZE
				+ fntGame.getFontHeight(), widthPopup - POPUP_TILE_SIZE * 2,
				heightPopup - (POPUP_TILE_SIZE + fntGame.getFontHeight()) * 2,
				Graphics.HCENTER | Graphics.VCENTER);

		paintArrow(g, xPopup + widthPopup - POPUP_TILE_SIZE
				- ARROW_V_WIDTH / 2, yPopup + heightPopup - POPUP_TILE_SIZE
				- ARROW_V_HEIGHT, ARROW_V_DOWN, true);
	}

	/**
	 * Same frame as paintPopup. The isoEngine figure is drawn at the top centre, and the text is
	 * pushed down three line pitches to clear it.
	 */
	public void paintPopupGameOver(Graphics g, String textPopup,
			IsoEngine isoEngine) {
		int widthPopup = 132;
		int heightPopup = fntGame.getFontHeight() * 11 + 28;
		int xPopup = (176 - widthPopup) / 2;
		int yPopup = (SSDeviceInfo.HEIGHT - heightPopup) / 2;

		paintBorderPopup(g, xPopup, yPopup, widthPopup, heightPopup);

		isoEngine.paintFurby(g, 88, yPopup + 2);

		fntGame.drawString(g, textPopup.toCharArray(), xPopup
				+ POPUP_TILE_SIZE, yPopup + POPUP_TILE_SIZE
				+ (fntGame.getFontHeight() + fntGame.getLineSpacing()) * 3,
				widthPopup - POPUP_TILE_SIZE * 2, heightPopup
						- (POPUP_TILE_SIZE + fntGame.getFontHeight()) * 2,
				Graphics.HCENTER | Graphics.TOP);

		paintArrow(g, xPopup + widthPopup - POPUP_TILE_SIZE
				- ARROW_V_WIDTH / 2, yPopup + heightPopup - POPUP_TILE_SIZE
				- ARROW_V_HEIGHT, ARROW_V_DOWN, true);
	}

	/**
	 * Nine-slices popup.png: its 14-pixel corners go to the box corners, its edge strips repeat
	 * along the sides, and its centre repeats over the inside. Each run draws width/tile + 1
	 * pieces and clips the last one to the space that remains. For width 132 and a 42-pixel tile
	 * (a 14-pixel middle), 104/14 = 7, so 8 pieces are drawn and the eighth is 6 pixels wide. The
	 * image must be larger than 28 pixels each way, or the divisions by the middle size fail.
	 */
	private void paintBorderPopup(Graphics g, int x, int y, int width,
			int height) {
		int widthHorizontal = width - POPUP_TILE_SIZE * 2;
		int heightVertical = height - POPUP_TILE_SIZE * 2;
		int widthTileHorizontal = popupTile.getWidth() - POPUP_TILE_SIZE * 2;
		int heightTileVertical = popupTile.getHeight() - POPUP_TILE_SIZE * 2;
		int x2 = x + POPUP_TILE_SIZE;
		int y2 = y + height - POPUP_TILE_SIZE;
		int w, h;
		// Top and bottom box borders
		for (int i = 0; i <= widthHorizontal / widthTileHorizontal; i++) {
			// When the next piece would reach the right border it is shortened to end exactly
			// there. An exact fit leaves a zero-width last piece, which draws nothing.
			if (x2 + widthTileHorizontal >= x + width - POPUP_TILE_SIZE) {
				w = x + width - POPUP_TILE_SIZE - x2;
			} else {
				w = widthTileHorizontal;
			}
			g.setClip(x2, y, w, POPUP_TILE_SIZE);
			// The image is shifted left by one corner, so its middle strip rather than its corner
			// lands in the clip.
			g.drawImage(popupTile, x2 - POPUP_TILE_SIZE, y, Graphics.LEFT
					| Graphics.TOP);
			g.setClip(x2, y2, w, POPUP_TILE_SIZE);
			g
					.drawImage(popupTile, x2 - POPUP_TILE_SIZE, y2
							- (popupTile.getHeight() - POPUP_TILE_SIZE),
							Graphics.LEFT | Graphics.TOP);
			x2 += widthTileHorizontal;
		}
		// Left and right box borders
		x2 = x + width - POPUP_TILE_SIZE;
		y2 = y + POPUP_TILE_SIZE;
		for (int i = 0; i <= heightVertical / heightTileVertical; i++) {
			if (y2 + heightTileVertical >= y + height - POPUP_TILE_SIZE) {
				h = y + height - POPUP_TILE_SIZE - y2;
			} else {
				h = heightTileVertical;
			}
			g.setClip(x, y2, POPUP_TILE_SIZE, h);
			g.drawImage(popupTile, x, y2 - POPUP_TILE_SIZE, Graphics.LEFT
					| Graphics.TOP);
			g.setClip(x2, y2, POPUP_TILE_SIZE, h);
			g.drawImage(popupTile, x2 - (popupTile.getWidth() - POPUP_TILE_SIZE),
					y2 - POPUP_TILE_SIZE, Graphics.LEFT | Graphics.TOP);
			y2 += heightTileVertical;
		}
		y2 = y + height - POPUP_TILE_SIZE;
		// Corners
		g.setClip(x, y, POPUP_TILE_SIZE, POPUP_TILE_SIZE); // Top left
		g.drawImage(popupTile, x, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(x, y2, POPUP_TILE_SIZE, POPUP_TILE_SIZE); // Bottom left
		g.drawImage(popupTile, x, y2 - (popupTile.getWidth() - POPUP_TILE_SIZE),
				Graphics.LEFT | Graphics.TOP);
		x2 = x + width - POPUP_TILE_SIZE;
		g.setClip(x2, y, POPUP_TILE_SIZE, POPUP_TILE_SIZE); // Top right
		g.drawImage(popupTile, x2 - (popupTile.getWidth() - POPUP_TILE_SIZE),
				y, Graphics.LEFT | Graphics.TOP);
		g.setClip(x2, y2, POPUP_TILE_SIZE, POPUP_TILE_SIZE); // Bottom right
		g.drawImage(popupTile, x2 - (popupTile.getWidth() - POPUP_TILE_SIZE),
				y2 - (popupTile.getWidth() - POPUP_TILE_SIZE), Graphics.LEFT
						| Graphics.TOP);
		// Middle 
		y2 = y + POPUP_TILE_SIZE;
		// The inside repeats the image centre in a grid, clipped the same way on both axes.
		for (int j = 0; j <= heightVertical / heightTileVertical; j++) {
			x2 = x + POPUP_TILE_SIZE;
			for (int i = 0; i <= widthHorizontal / widthTileHorizontal; i++) {
				if (x2 + widthTileHorizontal >= x + width - POPUP_TILE_SIZE) {
					w = x + width - POPUP_TILE_SIZE - x2;
				} else {
					w = widthTileHorizontal;
				}
				if (y2 + heightTileVertical >= y + height - POPUP_TILE_SIZE) {
					h = y + height - POPUP_TILE_SIZE - y2;
				} else {
					h = heightTileVertical;
				}
				g.setClip(x2, y2, w, h);
				g.drawImage(popupTile, x2 - POPUP_TILE_SIZE, y2
						- POPUP_TILE_SIZE, Graphics.LEFT | Graphics.TOP);
				x2 += widthTileHorizontal;
			}
			y2 += heightTileVertical;
		}
	}

	/**
	 * Dialogue panel anchored to the bottom, 2 font heights + 8 + five line pitches tall (88
	 * pixels for a 10-pixel font with 2-pixel spacing). A round rect plus a 15-pixel square strip
	 * gives rounded top corners over a flat bottom. The engine's talk id picks the speaker: 0 or
	 * more is a map character, -2 is the tutorial, and any other value is the player. The text is
	 * drawn four lines at a time from ge.lineActual over the precomputed ge.lineData.
	 */
	public void paintTalk(Graphics g, String textTalk, IsoEngine isoEngine) {
		int heightPopup = (fntGame.getFontHeight() * 2 + 8 + (fntGame
				.getFontHeight() + fntGame.getLineSpacing()) * 5);
		int yPopup = SSDeviceInfo.HEIGHT - heightPopup;
		int gap = 0;

		resetClip(g);
		g.setColor(INTERFACE_TALK_COLOR_1);
		g.fillRoundRect(0, yPopup, 177, heightPopup - 1,
				15, 15);
		g.fillRect(0, yPopup + heightPopup - 15, 176, 15);

		g.setColor(INTERFACE_TALK_COLOR_2);
		g.fillRoundRect(4, yPopup + 4, 167,
				heightPopup - 9, 15, 15);

		g.setColor(INTERFACE_TALK_COLOR_3);
		g.drawRoundRect(4, yPopup + 4, 166,
				heightPopup - 10, 15, 15);

		String furbyName;

		// The Map name table stores two strings per id, with the name at the odd index. The map's
		// animation table also pairs two values per id, and the second value plus one goes to
		// paintAnimation. The figure is drawn at x = 4 + |minX| so that it does not cross the
		// panel's left edge.
		if (ge.idFurbyTalk >= 0) {
			gap = 32;
			furbyName = Map.furbyFriendsName[(ge.idFurbyTalk << 1) + 1]
					.toUpperCase();
			SSAnimation animation = isoEngine.getAnimation(map.furbyFriends[ge.idFurbyTalk << 1]);
			if (animation != null) {
				isoEngine.paintAnimation(g, 4 + Math.abs(animation.minX), yPopup
						+ (heightPopup >> 1), map.furbyFriends[ge.idFurbyTalk << 1],
						map.furbyFriends[(ge.idFurbyTalk << 1) + 1] + 1, true);
			}
		} else {
			if (ge.idFurbyTalk == -2) {
				furbyName = ge.lang[TTUTORIAL];
				gap = 4;
			} else {
				furbyName = ge.playerActor.name;
			}
		}

		// Written to the engine, and also used below, both for drawing and for the more-text test.
		ge.linesScreen = 4;

		fntGame.setCurrentPalette(1);
		fntGame.drawString(g, furbyName.toCharArray(), GAP_FURBY_X
				+ fntGame.getFontHeight(), yPopup + 4 + fntGame.getFontHeight()
				- fntGame.getLineSpacing() + 2, Graphics.LEFT | Graphics.TOP);
		fntGame.setCurrentPalette(0);
		fntGame.drawFastString(g, textTalk.toCharArray(), ge.lineData,
				GAP_FURBY_X + fntGame.getFontHeight(), yPopup + 4
						+ fntGame.getFontHeight()
						+ (fntGame.getFontHeight() + fntGame.getLineSpacing()),
				176 - GAP_FURBY_X - fntGame.getFontHeight() * 3,
				Graphics.LEFT | Graphics.TOP, ge.lineActual, ge.linesScreen);

		// The arrow shows only while text remains below. With 9 lines and lineActual 5, 5 + 4 = 9
		// is not below 9, so no arrow is drawn.
		if (ge.lineActual + ge.linesScreen < ge.maxLines) {
			paintArrow(g, 167, yPopup + heightPopup - 4
					- ARROW_V_HEIGHT - 3, ARROW_V_DOWN, true);
		}
	}

	/**
	 * Clips to the full 176 by SSDeviceInfo.HEIGHT screen, undoing any cell or tile clip left by
	 * an earlier draw.
	 */
	private void resetClip(Graphics g) {
		g.setClip(0, 0, 176, SSDeviceInfo.HEIGHT);
	}

	/**
	 * White behind the logo during STATE_SPLASH and black in any other state; nothing is drawn
	 * until a splash id has been loaded.
	 */
	public void paintSplash(Graphics g) {
		if (logo != null) {
			g.setColor(ge.state == GameEngine.STATE_SPLASH ? 0xFFFFFF
					: 0x000000);
			g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);
			g.drawImage(logo, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Parallax menu backdrop, then either the option list or a question. The small trees scroll
	 * one pixel per call and the big trees two, each wrapping after one image width. With a
	 * 100-pixel big tree, posX runs from 0 to -49, and the drawn offset runs from 0 to -98.
	 */
	public void paintMainMenu(Graphics g) {
		menuFrames++;
		int posX = 0;
		int itemPosY = 0;
		int itemNumShow = 0;
		int itemFirstShow = 0;

		g.setColor(0x29301D);
		g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);

		posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeSmall, posX + i * menuTreeSmall.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeBig, 2 * posX + i * menuTreeBig.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		g.drawImage(menuTitle, 88, menuTreeBig.getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT
				| Graphics.VCENTER);

		// The list shows as many rows, each two font heights tall, as fit below the grass. Once
		// the choice passes the last row, the list scrolls so the choice stays on that row: with 4
		// rows and optionActual 6, the rows show options 3 to 6 and the highlight sits on the last
		// row. ge.optionActual must be below optionsMenu.length.
		if (ge.state == GameEngine.STATE_MENU) {
			itemPosY = menuTreeBig.getHeight() + menuGrass.getHeight() / 2;
			itemNumShow = (SSDeviceInfo.HEIGHT - itemPosY)
					/ (2 * fntMenu.getFontHeight());
			// Mark option
			g.setColor(0x27801F);
			g.fillRect(0, itemPosY + Math.min(ge.optionActual, itemNumShow - 1)
					* 2 * fntMenu.getFontHeight(), 176,
					2 * fntMenu.getFontHeight());

			if (ge.optionActual >= itemNumShow) {
				itemFirstShow = ge.optionActual - itemNumShow + 1;
			}

			itemPosY += fntMenu.getFontHeight();

			for (int i = 0; i < itemNumShow && i < ge.optionsMenu.length; i++) {
				fntMenu.drawString(g,
						ge.optionsMenu[i + itemFirstShow].toCharArray(),
						88, itemPosY, Graphics.HCENTER
								| Graphics.VCENTER);
				itemPosY += 2 * fntMenu.getFontHeight();
			}
		} else if (ge.state == GameEngine.STATE_SOUND || ge.state == GameEngine.STATE_EXIT) {
			// The sound or exit question, word-wrapped into a box inset two font heights from each
			// side and placed below the trees.
			String textQuestion;
			if (ge.state == GameEngine.STATE_SOUND) {
				textQuestion = ge.lang[TSOUND_QUESTION];
			} else { // Exit
				textQuestion = ge.lang[TEXIT_GAME_QUESTION];
			}
			fntMenu.drawString(g, textQuestion
					.toCharArray(), fntMenu.getFontHeight() << 1, menuTreeBig
					.getHeight()
					+ (fntMenu.getFontHeight() << 1), 176
					- (fntMenu.getFontHeight() << 1) * 2, SSDeviceInfo.HEIGHT
					- menuTreeBig.getHeight() - (fntMenu.getFontHeight() << 1)
					* 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Soft-key icons at the bottom-left and bottom-right corners.
	 */
	public void paintIconsBottom(Graphics g) {
		if (ge.iconLeft != ICON_NO_ICON) {
			paintIcon(g, 2, 204, ge.iconLeft);
		}

		if (ge.iconRight != ICON_NO_ICON) {
			paintIcon(g, 160, 204, ge.iconRight);
		}
	}

	/**
	 * Shows column numIcon of the iconsMenu strip through a 14-pixel clip, which stays set
	 * afterwards.
	 */
	public void paintIcon(Graphics g, int x, int y, int numIcon) {
		g.setClip(x, y, ICON_SIZE, ICON_SIZE);
		g.drawImage(iconsMenu, x - numIcon * ICON_SIZE, y, Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * Loading screen. The background, the optional panorama with its 1-pixel frame, and the
	 * loading label are drawn only while bPanoramic is false; the progress bar along the bottom is
	 * drawn every time. The fill width is stateLoading * 174 / maxLoadResources, so 5 of 20 gives
	 * 43 pixels. Before the menu font loads, the bar's height is 0.
	 */
	public void paintLoading(Graphics g) {
		final int width = 176;
		int height = 0;
		if (fntMenu != null) {
			height = fntMenu.getFontHeight();
		}
		final int x = (176 - width) / 2;
		final int y = SSDeviceInfo.HEIGHT - height - 1;
		int yText = y;
		if (!bPanoramic) {
			resetClip(g);
			g.setColor(INTERFACE_INFO_COLOR_1);
			g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);

			if (panoramic != null) {
				final int xPanoramic = (176 - panoramic
						.getWidth()) / 2;
				bPanoramic = true;
				yText = (SSDeviceInfo.HEIGHT - panoramic.getHeight()) / 2;
				// borde
				g.setColor(0);
				g.drawRect(xPanoramic - 1, (SSDeviceInfo.HEIGHT - panoramic
						.getHeight()) / 2 - 1, panoramic.getWidth() + 2,
						panoramic.getHeight() + 1);

				g.drawImage(panoramic, xPanoramic, (SSDeviceInfo.HEIGHT - panoramic
						.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			}

			// The label needs both the font and the language table, so it is skipped early in
			// loading.
			if (fntMenu != null && ge.lang != null) {
				fntMenu.drawString(g, ge.lang[TLOADING].toCharArray(),
						88, yText - fntMenu.getFontHeight() - 4,
						Graphics.HCENTER | Graphics.TOP);
			}
		}

		resetClip(g);
		g.setColor(0);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(INTERFACE_INFO_COLOR_3);
		g.fillRect(x + 1, y + 1, stateLoading * (width - 2) / maxLoadResources,
				height - 2);
	}

	/**
	 * Name-entry screen over the same backdrop as the main menu: a label, then ge.textBox centred
	 * by its own width.
	 */
	public void paintNewGame(Graphics g) {
		menuFrames++;
		int posX = 0;
		int posY = 0;

		g.setColor(0x29301D);
		g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);

		posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeSmall, posX + i * menuTreeSmall.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeBig, 2 * posX + i * menuTreeBig.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		g.drawImage(menuTitle, 88, menuTreeBig.getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT
				| Graphics.VCENTER);

		posY = menuTreeBig.getHeight() + menuGrass.getHeight() / 2
				+ fntMenu.getFontHeight();

		fntMenu.drawString(g, ge.lang[TFURBY_NAME].toCharArray(),
				88, posY, Graphics.HCENTER
						| Graphics.VCENTER);
		posY += fntMenu.getFontHeight();

		ge.textBox.paint(g, (176 - ge.textBox.width) / 2, posY);
	}

	/**
	 * Scrolling help text beside a scroll bar at x 165. The frame holds height / line pitch lines,
	 * and that count is written to ge.maxLines. The thumb is frameHeight / (lines - maxLines + 2)
	 * tall and moves in steps of the same size. A 100-pixel frame with 20 lines and 8 visible
	 * gives a 7-pixel thumb, and lineActual 6 puts it 42 pixels down. ge.lineData must already
	 * hold this text's line breaks, and lines - maxLines + 2 must not be zero.
	 */
	public void paintHelp(Graphics g) {
		menuFrames++;
		int posX = 0;
		int posY = 0;
		int textFrameHeight = 0;
		int textFrameWidth = 0;
		int gapPosY = 0;
		int gapHeight = 0;

		g.setColor(0x29301D);
		g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);

		posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeSmall, posX + i * menuTreeSmall.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeBig, 2 * posX + i * menuTreeBig.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		g.drawImage(menuTitle, 88, menuTreeBig.getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT
				| Graphics.VCENTER);

		posY = menuTreeBig.getHeight() + menuGrass.getHeight() / 2;
		textFrameHeight = 206 - posY - MENU_SCROLL_BAR_WIDTH / 2;
		textFrameWidth = 140;

		ge.maxLines = textFrameHeight
				/ (fntGame.getFontHeight() + fntGame.getLineSpacing());

		gapHeight = textFrameHeight
				/ (ge.lineData.length - ge.maxLines + 2);
		gapPosY = posY + textFrameHeight * ge.lineActual
				/ (ge.lineData.length - ge.maxLines + 2);
		g.setColor(0x27801F);
		// The clip keeps the thumb inside the bar's track.
		g.setClip(165, posY, 11, textFrameHeight);
		g.fillRect(167, gapPosY, 7, gapHeight);
		g.drawRect(165, posY, 10, textFrameHeight - 1);

		fntGame.drawFastString(g, ge.lang[THELPTEXT].toCharArray(), (176 - textFrameWidth)/ 2, posY,
				textFrameWidth, textFrameHeight, Graphics.HCENTER | Graphics.TOP, ge.lineActual, ge.maxLines);
	}

	/**
	 * Same layout as paintHelp, for the about text; the thumb is kept at least one pixel tall.
	 */
	public void paintAbout(Graphics g) {
		menuFrames++;
		int posX = 0;
		int posY = 0;
		int textFrameHeight = 0;
		int textFrameWidth = 0;
		int gapPosY = 0;
		int gapHeight = 0;

		g.setColor(0x29301D);
		g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);

		posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeSmall, posX + i * menuTreeSmall.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeBig, 2 * posX + i * menuTreeBig.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		g.drawImage(menuTitle, 88, menuTreeBig.getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT
				| Graphics.VCENTER);

		posY = menuTreeBig.getHeight() + menuGrass.getHeight() / 2;
		textFrameHeight = 206 - posY - MENU_SCROLL_BAR_WIDTH / 2;
		textFrameWidth = 140;

		ge.maxLines = textFrameHeight
				/ (fntGame.getFontHeight() + fntGame.getLineSpacing());

		gapHeight = textFrameHeight
				/ (ge.lineData.length - ge.maxLines + 2);
		gapPosY = posY + textFrameHeight * ge.lineActual
				/ (ge.lineData.length - ge.maxLines + 2);
		if (gapHeight <= 0) {
			gapHeight = 1;
		}
		g.setColor(0x27801F);
		g.setClip(165, posY, 11, textFrameHeight);
		g.fillRect(167, gapPosY, 7, gapHeight);
		g.drawRect(165, posY, 10, textFrameHeight - 1);

		fntGame.drawFastString(g, ge.lang[TABOUTTEXT].toCharArray(),
				(176 - textFrameWidth)/ 2, posY,
				textFrameWidth, textFrameHeight, Graphics.HCENTER | Graphics.TOP, ge
						.lineActual, ge.maxLines);
	}

	/**
	 * Lays the buttons on a circle of the given radius around (x, y). SSFunctions.coseno and seno
	 * return values scaled by 10000, hence the division. y is negated because screen y grows
	 * downward, so a sine of 10000 at radius 29 puts a button 29 pixels above the centre. Entries
	 * of -1 are skipped, the entry at index ge.optionActual is highlighted, and ge.messageTextDown
	 * is written under the ring.
	 */
	public void paintButtonsInterface(Graphics g, int x, int y, int radius,
			byte[] buttons, short[] buttonsAngle, short[] buttonsAngleOffset) {
		int ofx;
		int ofy;
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != -1) {
				ofx = SSFunctions.coseno(buttonsAngle[i] - buttonsAngleOffset[i]) * radius
						/ 10000;
				ofy = -(SSFunctions.seno(buttonsAngle[i]
						- buttonsAngleOffset[i])
						* radius / 10000);
				paintButtonInterface(g, x + ofx - buttonInterfaceWidth / 2, y
						+ ofy - buttonInterfaceHeight / 2, buttons[i],
						i == ge.optionActual);
			}
		}
		fntGame.drawString(g, ge.messageTextDown.toCharArray(), x, y + radius
				+ buttonInterfaceHeight, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Picks column numButton of the button sheet, using the lower row when active; the clip stays
	 * set.
	 */
	private void paintButtonInterface(Graphics g, int x, int y, int numButton,
			boolean active) {
		g.setClip(x, y, buttonInterfaceWidth, buttonInterfaceHeight);
		g.drawImage(buttons, x - (numButton * buttonInterfaceWidth), y
				- (active ? buttonInterfaceHeight : 0), Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * A sea fill across the full width, the island image centred vertically within height, the
	 * eight location points, and then the player at the engine's map position. That position is
	 * used directly as an index into MAP_POINTS, with x at +0 and y at +1. ge.posInventory doubles
	 * as the highlighted point.
	 */
	public void paintMapIsland(Graphics g, int height) {
		resetClip(g);
		g.setColor(0x4A80D5);
		g.fillRect(0, 0, 176, height);

		g.drawImage(mapIsland, 0, (height - mapIsland.getHeight()) / 2,
				Graphics.LEFT | Graphics.TOP);
		paintMapPoints(g, ge.posInventory, height);
		ge.playerActor.paint(g, map.MAP_POINTS[ge.posFurbyMap + 0],
				map.MAP_POINTS[ge.posFurbyMap + 1], Actor.FURBY_ANIM_QUIET_DOWN,
				System.currentTimeMillis(), true);
	}

	/**
	 * MAP_POINTS holds three ints per point, and the first eight points are drawn. Each disc is
	 * centred by subtracting 7, half of its 14-pixel size. Point i/3 is highlighted when it equals
	 * posPoint.
	 */
	private void paintMapPoints(Graphics g, int posPoint, int height) {
		int y = (height - mapIsland.getHeight()) / 2;
		resetClip(g);
		for (int i = 0; i < 24; i += 3) {
			paintMapPoint(g, map.MAP_POINTS[i + 0] - 7,
					map.MAP_POINTS[i + 1] - 7,
					(i / 3) == posPoint);
		}
	}

	/**
	 * A selected point pulses only while ge.optionInterface is 1. Its offset is the 10000-scaled
	 * sine of half the clock times 2 / 10000, a few pixels either way, and the disc grows or
	 * shrinks around a fixed centre by offset / 2. The inner disc is 4 pixels smaller, leaving a
	 * 2-pixel white ring.
	 */
	private void paintMapPoint(Graphics g, int x, int y, boolean selected) {
		int offset = 0;
		if (selected && ge.optionInterface == 1) {
			offset = (SSFunctions.seno((int) (System.currentTimeMillis() >> 1)) * 2) / 10000;
		}
		// Outside
		g.setColor(0xFFFFFF);
		g.fillArc(x - offset / 2, y - offset / 2, 14 + offset,
				14 + offset, 0, 360);
		if (selected) {
			g.setColor(0xD41412);
		} else {
			g.setColor(0x737373);
		}
		// Inside
		g.fillArc(x - offset / 2 + 2, y - offset / 2 + 2, 14 + offset
				- 4, 14 + offset - 4, 0, 360);
	}

	/**
	 * Bottom play bar: the idown image anchored to the bottom edge, the money at BAR_DOWN_MONEY_X,
	 * an optional message centred at the top of the screen, and the three status bars.
	 */
	private void paintDownBar(Graphics g, int money, int[] bars, String message) {
		resetClip(g);
		g.drawImage(barDown, 0, SSDeviceInfo.HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		fntGame.drawString(g, String.valueOf(money).toCharArray(),
				BAR_DOWN_MONEY_X, 217, Graphics.HCENTER
						| Graphics.BOTTOM);

		if (message != null) {
			fntGame.drawString(g, message.toCharArray(), 88, 5,
					Graphics.HCENTER | Graphics.TOP);
		}

		paintDownBarSkillsBars(g);
	}

	/**
	 * Sleep, hunger and fun bars, stacked 10 pixels apart starting 240 minus the bar image's
	 * height. Each is 24 by 3 and filled to its percentage from ge.playerBars.
	 */
	private void paintDownBarSkillsBars(Graphics g) {
		paintSkillBar(g, BAR_DOWN_FIRST_BAR_X, 240 - barDown.getHeight(),
				BAR_DOWN_SKILLS_BARS_WIDTH, BAR_DOWN_SKILLS_BARS_HEIGHT,
				ge.playerBars[GameEngine.BAR_SLEEP], SKILL_BAR_SLEEP_COLOR_1,
				SKILL_BAR_SLEEP_COLOR_2, SKILL_BAR_SLEEP_COLOR_3);
		paintSkillBar(g, BAR_DOWN_FIRST_BAR_X, 240 - barDown.getHeight() + 10,
				BAR_DOWN_SKILLS_BARS_WIDTH, BAR_DOWN_SKILLS_BARS_HEIGHT,
				ge.playerBars[GameEngine.BAR_HUNGER], SKILL_BAR_HUNGER_COLOR_1,
				SKILL_BAR_HUNGER_COLOR_2, SKILL_BAR_HUNGER_COLOR_3);
		paintSkillBar(g, BAR_DOWN_FIRST_BAR_X, 240 - barDown.getHeight() + 20,
				BAR_DOWN_SKILLS_BARS_WIDTH, BAR_DOWN_SKILLS_BARS_HEIGHT,
				ge.playerBars[GameEngine.BAR_FUN], SKILL_BAR_FUN_COLOR_1,
				SKILL_BAR_FUN_COLOR_2, SKILL_BAR_FUN_COLOR_3);
	}

	/**
	 * Lays out a tabbed sheet: the top banner (left out on the map sheet), the bottom band, and
	 * the chosen body between them, sized SSDeviceInfo.HEIGHT minus both bands. The banner's
	 * figure is painted after the body so it stays on top. Then come the up/down arrow on the
	 * inventory, map and sell sheets, and finally the floating labels with no offset.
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
			paintInterfaceInventory(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom
					- heightTop);
			break;
		case INTERFACE_DICTIONARY:
			paintInterfaceDictionary(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom
					- heightTop);
			break;
		case INTERFACE_MAP:
			paintMapIsland(g, SSDeviceInfo.HEIGHT - heightBottom);
			break;
		case INTERFACE_QUESTS:
			paintInterfaceQuests(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom
					- heightTop);
			break;
		case INTERFACE_HANDCRAFT:
			paintInterfaceStore(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom
					- heightTop);
			// The craft confirm popup grows 20 pixels per listed cost, up to three costs: 4 costs
			// give (3 + 5) * 20 = 160.
			if (ge.stateGame == GameEngine.GAME_CREATE) {
				final int popupWidth = 176
						- (fntGame.getFontHeight() << 1);
				final int popupHeight = (Math.min(3, ge.items
						.getNumItemsCostManufactureItem(ge.posStore)) + 5) * 20;
				paintInterfaceStoreBuyConfirm(g, popupWidth, popupHeight);
			}
			break;
		case INTERFACE_MENU:
			paintInterfaceMenu(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom
					- heightTop);
			break;
		case INTERFACE_STORE_BUY:
			paintInterfaceStore(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom
					- heightTop);
			break;
		case INTERFACE_STORE_SELL:
			paintInterfaceInventory(g, heightTop, SSDeviceInfo.HEIGHT - heightBottom
					- heightTop);
			if (ge.stateGame == GameEngine.GAME_SELL) {
				paintInterfaceStoreBuyConfirm(g, 176 - (fntGame.getFontHeight() << 2), 146);
			}
			break;
		}
		if (sheet != INTERFACE_MAP) {
			paintInterfaceTopActor(g, heightTop);
		}
		if (ge.optionActual == INTERFACE_INVENTORY || ge.optionActual == INTERFACE_MAP || ge.optionActual == INTERFACE_STORE_SELL) {
			paintArrow(g, 83, SSDeviceInfo.HEIGHT - heightBottom - 3,
					ge.optionInterface == 0 ? ARROW_V_UP : ARROW_V_DOWN, true);
		}
		paintModifiers(g, 0, 0);
	}

	/**
	 * Quest sheet: a mini title, then three rounded boxes stacked with 2-pixel gaps. The quest
	 * name goes in a box three font heights tall, the description takes two thirds of what
	 * remains, and the requirements take the rest. Name and description are left out once the
	 * current quest index reaches MAX_QUESTS.
	 */
	private void paintInterfaceQuests(Graphics g, int y, int height) {
		int xTitle = 0;
		int yTitle = 0;
		int widthTitle = 0;
		int heightTitle = 0;

		resetClip(g);
		g.setColor(INTERFACE_INFO_COLOR_2);
		g.fillRect(0, y, 176, height);

		int yTitleHeight = fntGameSmall.getFontHeight() << 1;

		paintInterfaceMiniTitle(g, ge.lang[TTASK_DETAILS], y, yTitleHeight);

		int playerQuest = ge.qm.getActualQuest();

		xTitle = fntGame.getFontHeight() * 2;
		widthTitle = 176 - xTitle * 2;
		yTitle = y + yTitleHeight + 2;
		heightTitle = fntGame.getFontHeight() * 3;

		// Title
		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(xTitle, yTitle, widthTitle, heightTitle, 5, 5);

		if (ge.qm.getActualQuest() < QuestManager.MAX_QUESTS) {
			fntGame.drawString(g, ge.qm.getQuestName(playerQuest)
					.toCharArray(), xTitle + fntGame.getFontHeight(), yTitle
					+ heightTitle / 2, Graphics.VCENTER | Graphics.LEFT);
		}

		// Description
		yTitle = yTitle + heightTitle + 2;
		// For example, 120 pixels left below the name box give an 80-pixel description box.
		heightTitle = (height - (yTitle - y)) * 2 / 3;

		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(xTitle, yTitle, widthTitle, heightTitle, 5, 5);

		if (ge.qm.getActualQuest() < QuestManager.MAX_QUESTS) {
			fntGameSmall.drawString(g, ge.qm.getQuestDescription(playerQuest)
					.toCharArray(), xTitle + fntGame.getFontHeight(), yTitle
					+ fntGame.getFontHeight(), widthTitle
					- fntGame.getFontHeight() * 3, heightTitle
					- fntGame.getFontHeight() * 2,
					Graphics.LEFT | Graphics.TOP);
		}

		// Requirements
		yTitle = yTitle + heightTitle + 2;
		heightTitle = height - (yTitle - y) - 2;

		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(xTitle, yTitle, widthTitle, heightTitle, 5, 5);

		fntGameSmall.drawString(g, ge.lang[TREQUIRED].toCharArray(), xTitle
				+ fntGame.getFontHeight(), yTitle
				+ fntGameSmall.getFontHeight() / 2, Graphics.LEFT
				| Graphics.BOTTOM);

		yTitle += fntGame.getFontHeight();
		heightTitle -= fntGame.getFontHeight() * 2;

		// Requirements are also skipped for quest index 16.
		if (ge.qm.getActualQuest() < QuestManager.MAX_QUESTS
				&& ge.qm.getActualQuest() != 16) {
			paintRequirements(g, xTitle, yTitle, widthTitle, heightTitle,
					playerQuest);
		}
	}

	/**
	 * Lists the materials that a craftable item costs, one 20-pixel row each: "n X ", the material
	 * icon, then its name. More than four costs are paged through skillsTime: the first four show
	 * while the timer is in the past, and the rest show while it lies ahead. When the timer is
	 * more than 1.5 s old it is pushed 1.5 s ahead, so the pages alternate. At now 10000 with
	 * timer 0, page one shows once and the timer becomes 11500; page two then shows until 11500,
	 * page one until 13000, and so on.
	 */
	private void paintRequirementsHandcraft(Graphics g, int x, int y,
			int width, int height, int numHandcraft) {
		StringBuffer sb = new StringBuffer();
		int xItem = 0;
		int yItem = y;
		int numItem = 0;
		int iInicial = 0, iFinal = 0;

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
			xItem = x + fntGame.getFontHeight();

			numItem = ge.items.getNumItemCost(numHandcraft, i);
			sb.append(ge.items.getStackItemCost(numHandcraft, i));
			sb.append(" X ");
			fntGame.drawString(g, sb.toString().toCharArray(), xItem, yItem,
					width, height, Graphics.LEFT | Graphics.TOP);

			// The icon and name are placed after the measured width of the count text, so they
			// follow it however wide it is.
			xItem += fntGame.getLineWidth(sb.toString().toCharArray());

			items.drawAnimation(g, ge.items.getNumAnimItem(Items.TYPE_MATERIAL, numItem), 0,
					xItem + INTERFACE_INVENTORY_ICON_SIZE / 2, yItem
							- (fntGame.getFontHeight() - INTERFACE_INVENTORY_ICON_SIZE)
							/ 2, true, 0);
			xItem += INTERFACE_INVENTORY_ICON_SIZE
					+ fntGame.getLineWidth(" ".toCharArray());

			xItem += 4;

			fntGame.drawString(g, ge.items.getNameItem(Items.TYPE_MATERIAL, numItem)
					.toCharArray(), xItem, yItem, Graphics.LEFT
					| Graphics.TOP);

			sb.delete(0, sb.length());
			yItem += 20;
		}
		sb = null;
	}

	/**
	 * Lists a quest's requirements; when there is more than one, index 0 is never shown. More than
	 * three are paged by the same skillsTime timer as the craft list: indices 1 and 2 first, then
	 * 3 to the end. An item requirement draws its count text and then its icon, and each one
	 * advances x by its text width plus 24. Talk requirements collect their text in the buffer,
	 * which is drawn afterwards in the small font from the box's top left if it is not empty.
	 */
	private void paintRequirements(Graphics g, int x, int y, int width,
			int height, int numQuest) {
		StringBuffer sb = new StringBuffer();
		int xItem = x + fntGame.getFontHeight();
		int yItem = y;
		int typeReq, numItem;
		int iInicial = 0, iFinal = 0;

		if (ge.qm.getNumRequirements(numQuest) > 3) {
			if (skillsTime < ge.lastProcessTime) {
				iInicial = ge.qm.getNumRequirements(numQuest) > 1 ? 1 : 0;
				iFinal = 3;

				if (skillsTime + SKILLS_TIME < ge.lastProcessTime) {
					skillsTime = ge.lastProcessTime + SKILLS_TIME;
				}
			} else {
				iInicial = 3;
				iFinal = ge.qm.getNumRequirements(numQuest);
			}
		} else {

			iInicial = ge.qm.getNumRequirements(numQuest) > 1 ? 1 : 0;
			iFinal = ge.qm.getNumRequirements(numQuest);
		}

		for (int i = iInicial; i < iFinal; i++) {
			typeReq = ge.qm.getTypeRequirement(numQuest, i);
			numItem = ge.qm.getNumItemRequirement(numQuest, i);

			if (typeReq == QuestManager.TYPE_TALK) {
				sb.append(ge.lang[TTALK_WITH]);
				sb.append(' ');
				sb.append(Map.furbyFriendsName[numItem * 2 + 1]);
			} else {
				// Types at or above TYPE_ITEM carry the item type as an offset, so TYPE_ITEM + 2
				// names item type 2.
				if (typeReq >= QuestManager.TYPE_ITEM) {
					sb.append(ge.qm.getSizeRequirement(numQuest, i));
					sb.append(" X ");

					fntGame.drawString(g, sb.toString().toCharArray(), xItem,
							yItem, width, height, Graphics.LEFT
									| Graphics.TOP);
					xItem += fntGame.getLineWidth(sb.toString().toCharArray());

					items.drawAnimation(
							g,
							ge.items.getNumAnimItem(typeReq - QuestManager.TYPE_ITEM, numItem),
							0,
							xItem + INTERFACE_INVENTORY_ICON_SIZE / 2,
							yItem
									- (fntGame.getFontHeight() - INTERFACE_INVENTORY_ICON_SIZE)
									/ 2, true, 0);
					xItem += 24;

					sb.delete(0, sb.length());
				}
			}
		}

		if (sb.length() > 0) {
			fntGameSmall.drawString(g, sb.toString().toCharArray(), x
					+ fntGame.getFontHeight(), y, width, height
					- fntGame.getFontHeight() * 2, Graphics.LEFT
					| Graphics.TOP);
		}

		sb = null;
	}

	/**
	 * Confirm popup for buying, selling or crafting, chosen by ge.stateGame. A buy shows the store
	 * entry at ge.posStore with its store price. A sell shows the inventory slot at
	 * ge.posInventory with its sell price. Any other state shows the craftable item at ge.posStore
	 * with price 0. From the top, the rows are: title, item, description (the cost list when
	 * crafting), price (left out when crafting), then the OK and Back buttons. ge.optionPopup 0 or
	 * 1 picks which button is highlighted.
	 */
	private void paintInterfaceStoreBuyConfirm(Graphics g, int width,
			int height) {
		// Shift binds more loosely than minus, so this is (176 - width) / 2, which centres the
		// popup; the next line does the same vertically.
		final int x = 176 - width >> 1;
		final int y = SSDeviceInfo.HEIGHT - height >> 1;
		final int itemX = x + 4;
		int itemY = y + fntGameSmall.getFontHeight() * 2;
		final int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + 8;
		int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();
		int widthDesc = width - 8;
		int price;
		int typeItem, numItem;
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
		g.setColor(0xCCCCCC);
		g.drawRoundRect(x, y, width, height, 10, 10);

		fntGameSmall.drawString(g, title.toCharArray(), x + (width >> 1), y
				+ fntGameSmall.getFontHeight() / 2, Graphics.HCENTER
				| Graphics.TOP);

		// Item
		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 5, 5);
		paintInterfaceInventoryItem(g, itemX, itemY, itemWidth, itemHeight,
				false, typeItem, numItem, 0);

		fntGame.drawString(g, ge.items.getNameItem(typeItem, numItem)
				.toCharArray(), itemX + itemWidth + 2, itemY + itemHeight / 2,
				Graphics.VCENTER | Graphics.LEFT);

		// Descripcio
		itemY = itemY + itemHeight + 2;
		// When a price row follows, the description box gives up one item height plus a 2-pixel
		// gap to make room for it.
		if (ge.stateGame != GameEngine.GAME_CREATE) {
			itemHeight = height + y - itemY - fntGame.getFontHeight() * 2
					- fntGameSmall.getFontHeight() * 2 - itemHeight - 2;
		} else {
			itemHeight = height + y - itemY - fntGame.getFontHeight() * 2
					- fntGameSmall.getFontHeight() * 2;
		}

		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);

		if (ge.stateGame != GameEngine.GAME_CREATE) {
			fntGameSmall.drawString(g, ge.items.getDescriptionItem(typeItem,
					numItem).toCharArray(), itemX + 2, itemY + 2, widthDesc
					- 4, itemHeight - 4, Graphics.LEFT | Graphics.TOP);
		} else {
			paintRequirementsHandcraft(g, itemX, itemY + fntGame.getFontHeight(),
					widthDesc, itemHeight, ge.posStore);
		}

		// Preu
		if (ge.stateGame != GameEngine.GAME_CREATE) {
			itemY = itemY + 2 + itemHeight;
			itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();

			resetClip(g);
			g.setColor(INTERFACE_BOTTOM_COLOR_1);
			g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);

			fntGame.drawString(g, ge.lang[TPRICE].toCharArray(), itemX + 4,
					itemY + 2, widthDesc - 8, itemHeight - 4, Graphics.LEFT
							| Graphics.VCENTER);

			fntGame.drawString(g, String.valueOf(price).toCharArray(), itemX + 4, itemY
					+ 2, widthDesc - 8, itemHeight - 4, Graphics.RIGHT
					| Graphics.VCENTER);
		}

		// Buttons
		itemY = itemY + 2 + itemHeight;
		// Splits the row into two equal buttons with a gap of two font heights. A 140-pixel row
		// and a 10-pixel font give two 60-pixel buttons, the second starting at itemX + 80.
		widthDesc = (widthDesc - fntGame.getFontHeight() * 2) / 2;
		itemHeight = height + y - itemY - 2;

		resetClip(g);
		g.setColor(ge.optionPopup == 0 ? INTERFACE_INFO_COLOR_3
				: INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
		g.setColor(ge.optionPopup == 1 ? INTERFACE_INFO_COLOR_3
				: INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX + widthDesc + fntGame.getFontHeight() * 2, itemY,
				widthDesc, itemHeight, 10, 10);

		fntGame.drawString(g, buttonOk.toCharArray(), itemX + widthDesc / 2,
				itemY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		fntGame.drawString(g, ge.lang[TBACK].toCharArray(), itemX + widthDesc
				+ fntGame.getFontHeight() * 2 + widthDesc / 2, itemY + itemHeight
				/ 2, Graphics.HCENTER | Graphics.VCENTER);

		// While ge.activeButton is false, the OK button is covered by the trame pattern.
		if (!ge.activeButton) {
			paintTrame(g, itemX, itemY, widthDesc, itemHeight);
		}
	}

	/**
	 * The menu sheet reuses the store list; paintInterfaceStoreItems switches to ge.optionsMenu
	 * text when ge.optionActual is INTERFACE_MENU.
	 */
	private void paintInterfaceMenu(Graphics g, int y, int height) {
		paintInterfaceStore(g, y, height);
	}

	/**
	 * Store, craft and menu sheets: the money and capacity header, a mini title, then the item
	 * list in the remaining height. A pending buy or sell popup is drawn on top.
	 */
	private void paintInterfaceStore(Graphics g, int y, int height) {
		resetClip(g);
		g.setColor(INTERFACE_INFO_COLOR_2);
		g.fillRect(0, y, 176, height);
		int yInventory = paintInfoInventory(g, y);
		int yTitleHeight = fntGameSmall.getFontHeight() << 1;
		if (ge.optionActual == INTERFACE_MENU) {
			paintInterfaceMiniTitle(g, ge.lang[23], yInventory, yTitleHeight);
		} else {
			paintInterfaceMiniTitle(g, ge.lang[TINVENTORY], yInventory, yTitleHeight);
		}
		paintInterfaceStoreItems(g, yInventory + yTitleHeight, height + y
				- yInventory - yTitleHeight);

		if (ge.stateGame == GameEngine.GAME_BUY
				|| ge.stateGame == GameEngine.GAME_SELL) {
			paintInterfaceStoreBuyConfirm(g, 176 - (fntGame.getFontHeight() << 2), 146 + (fntGame.getFontHeight() + fntGame.getLineSpacing() + 1));
		}
	}

	/**
	 * Fills as many rows as fit, writes that count to ge.numItems, and spreads the leftover height
	 * over numItems + 1 gaps: 150 pixels with 30-pixel rows give 4 rows and 6-pixel gaps.
	 * Depending on ge.optionActual, row i shows craftable item i, menu option i (no icon, and rows
	 * past the last option are skipped), or store entry i with its price column. The rows run from
	 * ge.posMinList, and the row at ge.posStore is highlighted.
	 */
	private void paintInterfaceStoreItems(Graphics g, int y, int height) {
		int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + 8;
		int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight()
				+ (fntGameSmall.getFontHeight() << 1) / 3;
		ge.numItems = height / (itemHeight + 1);

		int gapY = (height - ge.numItems * itemHeight) / (ge.numItems + 1);

		int xDesc, xPrice;
		int itemX = INTERFACE_INVENTORY_ITEM_GAP_X, itemY = y + gapY,
		widthDesc, widthPrice;
		boolean active;
		int typeItem = 0, numItem = 0;

		for (int i = ge.posMinList; i < ge.posMinList + ge.numItems; i++) {
			if (ge.optionActual == INTERFACE_HANDCRAFT) {
				typeItem = Items.TYPE_MANUFACTURE;
				numItem = i;
			} else if (ge.optionActual == INTERFACE_MENU) {
				numItem = typeItem = -1;
				// A zero icon width moves the text box to the left edge; the value stays zero for
				// the remaining rows, which are all menu rows.
				itemWidth = 0;
				if (i >= ge.optionsMenu.length) {
					continue;
				}
			} else {
				typeItem = ge.items.getItemStoreType(i);
				numItem = ge.items.getItemStoreNumItem(i);
			}
			active = ge.posStore == i;

			xDesc = itemX + itemWidth + 1;
			if (ge.optionActual == INTERFACE_HANDCRAFT
					|| ge.optionActual == INTERFACE_MENU) {
				widthPrice = 0;
			} else {
				widthPrice = itemWidth * 2;
			}

			if (ge.optionActual == INTERFACE_MENU) {
				widthDesc = 176 - itemWidth - widthPrice - 4;
			} else {
				widthDesc = 176 - itemWidth - widthPrice - 4;
			}

			xPrice = itemX + itemWidth + widthDesc + 2;

			if (ge.optionActual != INTERFACE_MENU) {
				paintInterfaceInventoryItem(g, itemX, itemY, itemWidth,
						itemHeight, active, typeItem, numItem, 0);
			}

			resetClip(g);
			if (active) {
				g.setColor(INTERFACE_INFO_COLOR_3);
			} else {
				g.setColor(INTERFACE_BOTTOM_COLOR_1);
			}

			g.fillRoundRect(xDesc, itemY, widthDesc, itemHeight, 5, 5);
			g.fillRoundRect(xPrice, itemY, widthPrice, itemHeight, 5, 5);

			if (ge.optionActual == INTERFACE_MENU) {
				fntGame.drawString(g, ge.optionsMenu[i].toCharArray(), xDesc
						+ fntGame.getFontHeight(), itemY, widthDesc
						- fntGame.getFontHeight() * 2, itemHeight,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				fntGame.drawString(g, ge.items.getNameItem(typeItem, numItem)
					.toCharArray(), xDesc + fntGame.getFontHeight(), itemY,
					widthDesc - fntGame.getFontHeight() * 2, itemHeight,
					Graphics.LEFT | Graphics.VCENTER);
			}
			if (ge.optionActual != INTERFACE_HANDCRAFT
					&& ge.optionActual != INTERFACE_MENU) {
				fntGame.drawString(g, String.valueOf(
						ge.items.getItemStorePrice(i)).toCharArray(), xPrice
						+ fntGame.getFontHeight(), itemY, widthPrice
						- fntGame.getFontHeight() * 2, itemHeight,
						Graphics.HCENTER | Graphics.VCENTER);
			}

			itemY += itemHeight + gapY;
		}
	}

	/**
	 * Inventory sheet, also used for the sell sheet; its mini title is two pixels shorter than the
	 * store's.
	 */
	private void paintInterfaceInventory(Graphics g, int y, int height) {
		resetClip(g);
		g.setColor(INTERFACE_INFO_COLOR_2);
		g.fillRect(0, y, 176, height);
		int yInventory = paintInfoInventory(g, y);
		int yTitleHeight = ((fntGameSmall.getFontHeight() - 1) << 1);
		paintInterfaceMiniTitle(g, ge.lang[TINVENTORY], yInventory,
				yTitleHeight);
		paintInterfaceInventoryItems(g, yInventory + yTitleHeight, height + y
				- yInventory - yTitleHeight);
	}

	/**
	 * Draws the 21 slots as three rows of seven cells with 1-pixel gaps, centred: 24-pixel cells
	 * take 174 pixels and start at x 1. Slot j*7+i is highlighted when ge.optionInterface is 1 and
	 * ge.posInventory matches it. Below the grid, a box shows the selected slot's name and
	 * description, but only when that slot holds at least one item.
	 */
	private void paintInterfaceInventoryItems(Graphics g, int y, int height) {
		int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + 8;
		int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();
		int itemX, itemY = y + fntGame.getFontHeight();
		int typeItem, numItem, stackItem;
		boolean active;
		int posItem = 0;
		for (int j = 0; j < 3; j++) {
			itemX = (176 - (itemWidth * 7 + 6)) / 2;
			for (int i = 0; i < 7; i++) {
				typeItem = ge.inventory.getTypeItem(posItem);
				numItem = ge.inventory.getNumItem(posItem);
				stackItem = ge.inventory.getStackItem(posItem);
				active = ge.optionInterface == 1
						&& ge.posInventory == j * 7 + i;
				paintInterfaceInventoryItem(g, itemX, itemY, itemWidth, itemHeight,
						active, typeItem, numItem, stackItem);
				posItem++;
				itemX += itemWidth + INTERFACE_INVENTORY_ITEM_GAP_X;
			}
			itemY += itemHeight + 1;
		}

		itemX = (176 - (itemWidth * 7 + 6)) / 2;
		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY + 1, itemWidth * 7 + 6, height
				- (itemY - y) - 1 - fntGame.getFontHeight(), 5, 5);

		if (ge.optionInterface == 1) {
			typeItem = ge.inventory.getTypeItem(ge.posInventory);
			numItem = ge.inventory.getNumItem(ge.posInventory);
			stackItem = ge.inventory.getStackItem(ge.posInventory);

			if (stackItem > 0) {
				paintInterfaceInventoryDescription(g, itemX, itemY + 1, itemWidth * 7 + 6, height
						- (itemY - y) - 1 - fntGame.getFontHeight(), typeItem, numItem);
			}
		}
	}

	private void paintInterfaceInventoryDescription(Graphics g, int x, int y, int width, int height,
			int typeItem, int numItem) {
		String name = ge.items.getNameItem(typeItem, numItem);
		String description = ge.items.getDescriptionItem(typeItem, numItem);
		int xTitle, yTitle;

		// Icono
		items.drawAnimation(g, ge.items.getNumAnimItem(typeItem, numItem),
				0, x + fntGameSmall.getFontHeight()
				+ INTERFACE_INVENTORY_ICON_SIZE / 2, y + INTERFACE_INVENTORY_ICON_SIZE 
				/ 2, true, 0);

		// Nombre
		xTitle = x + fntGameSmall.getFontHeight() * 2 + INTERFACE_INVENTORY_ICON_SIZE;
		yTitle = y + 2;
		fntGame.drawString(g, name.toCharArray(), xTitle, yTitle, Graphics.LEFT
				| Graphics.TOP);

		// Description
		yTitle += fntGame.getFontHeight() + fntGame.getLineSpacing();
		fntGameSmall.drawString(g, description.toCharArray(), xTitle, yTitle, width
				- (xTitle - x) - fntGameSmall.getFontHeight(), height
				- (yTitle - y) + 2, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * A cell with a fill that shows whether it is selected, the item icon, and its "Xn" stack
	 * count along the bottom. Cells drawn with a stack of 0 show an icon only on the buy and craft
	 * sheets. The clip is left on the cell.
	 */
	private void paintInterfaceInventoryItem(Graphics g, int x, int y, int width, int height,
			boolean selected, int typeItem, int numItem, int stack) {
		g.setClip(x, y, width, height);
		if (selected) {
			g.setColor(INTERFACE_INFO_COLOR_3);
		} else {
			g.setColor(INTERFACE_BOTTOM_COLOR_1);
		}

		g.fillRoundRect(x, y, width, height, 5, 5);
		if (stack > 0 || ge.optionActual == INTERFACE_STORE_BUY
				|| ge.optionActual == INTERFACE_HANDCRAFT
				|| ((ge.stateGame == GameEngine.GAME_SELL) && stack > 0)) {
			items
					.drawAnimation(
							g,
							ge.items.getNumAnimItem(typeItem, numItem),
							0,
							x
									+ width
									/ 2,
							y + 8 + fntGameSmall.getFontHeight() / 2
									- 1, true, 0);
		}
		if (stack > 0) {
			String stackText = new StringBuffer().append("X").append(stack)
					.toString();
			fntGameSmall.drawString(g, stackText.toCharArray(), x + width / 2, y + height,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Header strip with two value boxes centred in the left and right halves (x 44 and 132 are the
	 * half centres). The left box shows money plus ge.playerMoneyOffset and is as wide as its
	 * digits. The right box shows used capacity over 21 and is sized for "999/999". Returns the y
	 * just below the boxes, where callers place their mini title.
	 */
	private int paintInfoInventory(Graphics g, int y) {
		int boxHeight;
		int xBox = 0;
		int yBox = 0;
		int boxMoneyWidth;
		StringBuffer sb = new StringBuffer();

		int yTitleHeight = fntGame.getFontHeight() * 2;
		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRect(0, y, 176, yTitleHeight);

		fntGameSmall.drawString(g, ge.lang[TFEATHERS].toCharArray(),
				44, y + yTitleHeight / 2, Graphics.HCENTER
						| Graphics.VCENTER);
		fntGameSmall.drawString(g, ge.lang[TINVENTORY_SIZE].toCharArray(),
				132, y + yTitleHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		boxHeight = 2 + 3 * fntGame.getFontHeight() / 2;
		boxMoneyWidth = fntGameSmall.getFontHeight() * 3
				+ INTERFACE_INVENTORY_ICON_SIZE
				+ fntGame.getLineWidth(String.valueOf(
						ge.playerMoney + ge.playerMoneyOffset)
						.toCharArray());

		resetClip(g);
		xBox = (88 - boxMoneyWidth) / 2;
		yBox = y + yTitleHeight + fntGameSmall.getFontHeight() / 2;
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(xBox, yBox, boxMoneyWidth, boxHeight, 5, 5);
		fntGame.drawString(g, String.valueOf(
			ge.playerMoney + ge.playerMoneyOffset).toCharArray(),
			xBox + boxMoneyWidth - fntGame.getFontHeight(), yBox + boxHeight / 2,
			Graphics.RIGHT | Graphics.VCENTER);

		resetClip(g);
		boxMoneyWidth = fntGame.getFontHeight()
				* 2
				+ fntGame.getLineWidth("999/999"
						.toCharArray());
		xBox = 132 - boxMoneyWidth / 2;

		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(xBox, yBox, boxMoneyWidth, boxHeight, 5, 5);
		sb.append(ge.inventory.getActualCapacity());
		sb.append("/21");

		fntGame.drawString(g, sb.toString().toCharArray(), xBox
				+ boxMoneyWidth / 2, yBox + boxHeight / 2, Graphics.HCENTER
				| Graphics.VCENTER);

		return yBox + boxHeight + fntGameSmall.getFontHeight() / 2;
	}

	/**
	 * Info sheet built bottom-up: skills anchored to the bottom of the body, status directly above
	 * them, and the name/time header filling what is left at the top.
	 */
	private void paintInterfaceInfo(Graphics g, int y, int height) {
		int yStatus = 0;

		resetClip(g);
		g.setColor(INTERFACE_INFO_COLOR_2);
		g.fillRect(0, y, 176, height);

		final int ySkills = paintSkills(g, y, height);

		yStatus = paintStatus(g, ySkills);
		paintInfoFurby(g, y, yStatus - y);
	}

	private void paintInfoFurby(Graphics g, int y, int height) {
		int yTitleHeight = fntGame.getFontHeight() * 2;
		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRect(0, y, 176, yTitleHeight);

		fntGameSmall.drawString(g, ge.lang[TFURBY_NAME].toCharArray(),
				44, y + yTitleHeight / 2, Graphics.HCENTER
						| Graphics.VCENTER);
		fntGameSmall.drawString(g, ge.lang[TGAME_TIME].toCharArray(),
				132, y + yTitleHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		fntGame.drawString(g, ge.playerActor.name.toCharArray(),
				44, y + yTitleHeight + (height - yTitleHeight) / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		fntGame.drawString(g, ge.textPlayerLife.toCharArray(),
				132, y + yTitleHeight
						+ (height - yTitleHeight) / 2, Graphics.HCENTER
						| Graphics.VCENTER);
	}

	/**
	 * Status block seven font heights tall, ending at ySkill, with one row per bar two font
	 * heights apart. Each row has an icon, a label, a 100-percent base bar overdrawn by the value
	 * bar, and "n/100" right-aligned. The label column is as wide as the widest of the three
	 * labels, and the bar gets whatever width remains. Returns the block's top, where the header
	 * above it ends.
	 */
	private int paintStatus(Graphics g, int ySkill) {
		final int lineHeight = fntGame.getFontHeight() * 2;
		final int yTitleHeight = fntGameSmall.getFontHeight() * 2;
		final int heightStatus = fntGame.getFontHeight() * 7;
		final int yTitle = ySkill - heightStatus - yTitleHeight;
		paintInterfaceMiniTitle(g, ge.lang[TSTATUS], yTitle, yTitleHeight);

		final int widthIcon = iconBars.getWidth() / 3;
		int yText = yTitle + yTitleHeight + lineHeight / 2;
		final int xText = fntGame.getFontHeight() * 2 + widthIcon;
		final int lengthText = getMaxLengthSkillWord(TSLEEP, GameEngine.MAX_BARS);
		final int lengthPercent = fntGame.getLineWidth("100/100"
				.toCharArray());
		final int lengthBar = 176 - xText - lengthText - fntGame.getFontHeight()
				* 4 - lengthPercent;
		final int xBar = xText + lengthText + fntGame.getFontHeight();
		final int xPercent = xBar + lengthBar + lengthPercent
				+ fntGame.getFontHeight();

		// Sleep
		paintIconBar(g, xText - fntGame.getFontHeight() - widthIcon, yText - 1, GameEngine.BAR_SLEEP);
		fntGame.drawString(g, ge.lang[TSLEEP].toCharArray(), xText, yText,
				Graphics.LEFT | Graphics.TOP);
		paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2,
				100, SKILL_BAR_BASE_COLOR_1, SKILL_BAR_BASE_COLOR_2,
				SKILL_BAR_BASE_COLOR_3);
		paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2,
				ge.playerBars[GameEngine.BAR_SLEEP], SKILL_BAR_SLEEP_COLOR_1,
				SKILL_BAR_SLEEP_COLOR_2, SKILL_BAR_SLEEP_COLOR_3);
		fntGameSmall.drawString(g, new StringBuffer().append(
				ge.playerBars[GameEngine.BAR_SLEEP]).append("/100").toString()
				.toCharArray(), xPercent, yText + fntGame.getFontHeight() / 2,
				Graphics.RIGHT | Graphics.VCENTER);

		// Hunger
		yText += lineHeight;
		paintIconBar(g, xText - fntGame.getFontHeight() - widthIcon, yText,
				GameEngine.BAR_HUNGER);
		fntGame.drawString(g, ge.lang[THUNGER].toCharArray(), xText, yText,
				Graphics.LEFT | Graphics.TOP);
		paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2,
				100, SKILL_BAR_BASE_COLOR_1, SKILL_BAR_BASE_COLOR_2,
				SKILL_BAR_BASE_COLOR_3);
		paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2,
				ge.playerBars[GameEngine.BAR_HUNGER], SKILL_BAR_HUNGER_COLOR_1,
				SKILL_BAR_HUNGER_COLOR_2, SKILL_BAR_HUNGER_COLOR_3);
		fntGameSmall.drawString(g, new StringBuffer().append(
				ge.playerBars[GameEngine.BAR_HUNGER]).append("/100").toString()
				.toCharArray(), xPercent, yText + fntGame.getFontHeight() / 2,
				Graphics.RIGHT | Graphics.VCENTER);

		// Fun
		yText += lineHeight;
		paintIconBar(g, xText - fntGame.getFontHeight() - widthIcon, yText,
				GameEngine.BAR_FUN);
		fntGame.drawString(g, ge.lang[TFUN].toCharArray(), xText, yText,
				Graphics.LEFT | Graphics.TOP);
		paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2,
				100, SKILL_BAR_BASE_COLOR_1, SKILL_BAR_BASE_COLOR_2,
				SKILL_BAR_BASE_COLOR_3);
		paintSkillBar(g, xBar, yText + 1, lengthBar, fntGame.getFontHeight() - 2,
				ge.playerBars[GameEngine.BAR_FUN], SKILL_BAR_FUN_COLOR_1,
				SKILL_BAR_FUN_COLOR_2, SKILL_BAR_FUN_COLOR_3);
		fntGameSmall.drawString(g, new StringBuffer().append(
				ge.playerBars[GameEngine.BAR_FUN]).append("/100").toString()
				.toCharArray(), xPercent, yText + fntGame.getFontHeight() / 2,
				Graphics.RIGHT | Graphics.VCENTER);

		return yTitle;
	}

	/**
	 * iconBars holds three frames side by side, and numIcon picks one; the GameEngine bar ids are
	 * used as frame numbers. The clip stays set.
	 */
	private void paintIconBar(Graphics g, int x, int y, int numIcon) {
		final int widthIcon = iconBars.getWidth() / 3;

		g.setClip(x, y, widthIcon, iconBars.getHeight());
		g.drawImage(iconBars, x - widthIcon * numIcon, y, Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * Scales width by percent (24 pixels at 50 gives 12), then draws the highlight top and left
	 * edges, the body and the shaded bottom. The right shade edge appears only at 100 or more.
	 * Nothing is drawn at 0 or below, and values above 100 are not clamped, so 120 of 24 draws 28.
	 */
	private void paintSkillBar(Graphics g, int x, int y, int width, int height,
			int percent, int color1, int color2, int color3) {
		width = width * percent / 100;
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
	 * Width of the widest of numTexts consecutive lang strings starting at firstText, measured in
	 * the game font and used to align the column after the labels. Returns Integer.MIN_VALUE for a
	 * count of 0.
	 */
	private int getMaxLengthSkillWord(int firstText, int numTexts) {
		int length = Integer.MIN_VALUE;

		for (int i = 0; i < numTexts; i++) {
			length = Math.max(length, fntGame.getLineWidth(ge.lang[firstText
					+ i].toCharArray()));
		}

		return length;
	}

	private void paintSkill(Graphics g, int x, int y, int xPoints,
			String text, int skillLevel) {
		fntGame.drawString(g, text.toCharArray(), x, y, Graphics.LEFT | Graphics.TOP);
		paintSkillPoints(g, xPoints, y, skillLevel);
	}

	/**
	 * Draws GameEngine.SKILL_MAX pips from the two-frame points image: the first skillLevel pips
	 * are filled and the rest empty, and pips overlap by one pixel. Level 3 fills pips 0 to 2.
	 */
	private void paintSkillPoints(Graphics g, int x, int y, int skillLevel) {
		final int widthPoint = interfacePoints.getWidth() / 2;
		final int heightPoint = interfacePoints.getHeight();
		int xImage;

		for (int i = 0; i < GameEngine.SKILL_MAX; i++) {
			xImage = i <= skillLevel - 1 ? widthPoint : 0;
			g.setClip(x, y, widthPoint, heightPoint);
			g.drawImage(interfacePoints, x - xImage, y, Graphics.LEFT
					| Graphics.TOP);
			x += widthPoint - 1;
		}
	}

	/**
	 * Skills block nine font heights tall at the bottom of the info body: four rows of two
	 * columns. Skill i is on the left and skill i + 4 on the right half, starting at x 88, with
	 * labels from lang TSHELLS + i. The points start after the widest label plus half a font
	 * height. Returns the block's top.
	 */
	private int paintSkills(Graphics g, int yInfo, int heightInfo) {
		final int lineHeight = fntGame.getFontHeight() * 2;
		final int yTitleHeight = fntGameSmall.getFontHeight() * 2;
		final int heightSkill = fntGame.getFontHeight() * 9;

		final int yTitle = yInfo + heightInfo - heightSkill - yTitleHeight;
		paintInterfaceMiniTitle(g, ge.lang[TSKILLS], yTitle, yTitleHeight);

		int yText = yTitle + yTitleHeight + lineHeight / 2;
		int xText = fntGame.getFontHeight();
		int xPoints = xText + getMaxLengthSkillWord(TSHELLS, GameEngine.MAX_SKILLS)
				+ fntGame.getFontHeight() / 2;
		boolean changed = skillsTime < ge.lastProcessTime;

		for (int i = 0; i < 4; i++) {
			paintSkill(g, xText, yText, xPoints, ge.lang[TSHELLS + i],
					ge.playerSkills[i]);
			paintSkill(g, 88 + xText, yText, 88 + xPoints, ge
					.lang[TSHELLS + i + 4], ge.playerSkills[4 + i]);
			yText += lineHeight;
		}
		return yTitle;
	}

	private void paintInterfaceMiniTitle(Graphics g, String text, int yTitle,
			int yTitleHeight) {
		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRect(0, yTitle, 176, yTitleHeight);
		fntGameSmall.drawString(g, text.toCharArray(), 88, yTitle
				+ yTitleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Two bands at the bottom: the back-to-game band along the very bottom, and the tab band above
	 * it, whose fill changes with ge.optionInterface. The tab band names the previous and next
	 * sheets beside arrows that animate only while ge.optionInterface is 0. The buy sheet has no
	 * previous, the sell sheet has no next, and the dictionary shows neither. Returns the total
	 * height of both bands.
	 */
	private int paintInterfaceBottom(Graphics g) {
		final int heightBack = fntGame.getFontHeight() * 2
				+ fntGameSmall.getFontHeight() + INTERFACE_BORDER_SIZE;
		final int heightOption = fntGame.getFontHeight() * 3 + INTERFACE_BORDER_SIZE;

		resetClip(g);
		if (ge.optionInterface == 0) {
			g.setColor(INTERFACE_INFO_COLOR_2);
		} else {
			g.setColor(INTERFACE_BOTTOM_COLOR_1);
		}
		g.fillRect(0, SSDeviceInfo.HEIGHT - heightBack - heightOption, 176,
				heightOption);
		paintBorder(g, SSDeviceInfo.HEIGHT - heightBack - heightOption);

		g.setColor(INTERFACE_BOTTOM_COLOR_2);
		g.fillRect(0, SSDeviceInfo.HEIGHT - heightBack, 176, heightBack);
		paintBorder(g, SSDeviceInfo.HEIGHT - heightBack);
		fntGameSmall.drawString(g, ge.lang[TBACK_TO_GAME].toCharArray(),
				171, SSDeviceInfo.HEIGHT - heightBack / 2, Graphics.RIGHT
				| Graphics.VCENTER);

		int yPos = SSDeviceInfo.HEIGHT - heightBack - heightOption / 2;
		if (ge.optionActual != INTERFACE_STORE_BUY
				&& ge.optionActual != INTERFACE_DICTIONARY) {
			paintArrow(g, 5, 220 - heightBack - heightOption / 2
					- ARROW_H_HEIGHT / 2, ARROW_H_LEFT,
					ge.optionInterface == 0);
			fntGame.drawString(g, ge.getInterfaceName(ge.optionActual - 1,
					ge.maxOptions).toCharArray(), 15, yPos,
					Graphics.LEFT | Graphics.VCENTER);
		}
		if (ge.optionActual != INTERFACE_STORE_SELL
				&& ge.optionActual != INTERFACE_DICTIONARY) {
			paintArrow(g, 164, 220
					- heightBack - heightOption / 2 - ARROW_H_HEIGHT / 2,
					ARROW_H_RIGHT, ge.optionInterface == 0);
			fntGame.drawString(g, ge.getInterfaceName(ge.optionActual + 1,
					ge.maxOptions).toCharArray(),
					161, yPos, Graphics.RIGHT
							| Graphics.VCENTER);
		}
		return heightBack + heightOption;
	}

	/**
	 * Sheet title beside a figure standing on the banner's lower border. Sheets below
	 * INTERFACE_STORE_BUY show the player; the others show the current talk partner from the map's
	 * animation table, which needs the engine's talk id to be 0 or more.
	 */
	private void paintInterfaceTopActor(Graphics g, int height) {
		final int xFurby = ge.playerActor.getWidth() / 2;

		fntGame.drawString(g, ge.getInterfaceName(ge.optionActual,
				ge.maxOptions).toCharArray(), xFurby + ge.playerActor.getWidth() + ge
				.playerActor.getWidth()
				/ 2, (height - INTERFACE_BORDER_SIZE) / 2,
				Graphics.LEFT | Graphics.VCENTER);

		if (ge.optionActual < INTERFACE_STORE_BUY) {
			ge.playerActor.paint(g, xFurby, height - INTERFACE_BORDER_SIZE, Actor.FURBY_ANIM_QUIET_DOWN, System
					.currentTimeMillis(),
					true);
		} else {
			ge.isoEngine.paintAnimation(g, xFurby, height - INTERFACE_BORDER_SIZE,
					map.furbyFriends[ge.idFurbyTalk << 1], map.furbyFriends[(ge.idFurbyTalk << 1) + 1] + 1, true);
		}
	}

	/**
	 * Top banner, three font heights plus the border tall, with the sheet title. Sheets below
	 * INTERFACE_STORE_BUY also get an "n/max" page count (optionActual + 1 of maxOptions). Returns
	 * its height for the body layout.
	 */
	private int paintInterfaceTop(Graphics g) {
		final int height = fntGame.getFontHeight() * 3 + INTERFACE_BORDER_SIZE;

		resetClip(g);
		g.setColor(INTERFACE_TOP_COLOR);
		g.fillRect(0, 0, 176, height);
		paintBorder(g, height - INTERFACE_BORDER_SIZE);

		final int xFurby = ge.playerActor.getWidth() / 2;

		fntGame.drawString(g, ge.getInterfaceName(ge.optionActual,
				ge.maxOptions).toCharArray(), xFurby + ge.playerActor.getWidth() + ge
				.playerActor.getWidth()
				/ 2, (height - INTERFACE_BORDER_SIZE) / 2, Graphics.LEFT | Graphics.VCENTER);

		if (ge.optionActual < INTERFACE_STORE_BUY) {
			String text = new StringBuffer().append(ge.optionActual + 1)
					.append("/").append(ge.maxOptions).toString();
			fntGame.drawString(g, text.toCharArray(), 176
					- fntGame.getFontHeight(), (height - INTERFACE_BORDER_SIZE) / 2, Graphics.RIGHT | Graphics.VCENTER);
		}

		return height;
	}

	/**
	 * The four lines match INTERFACE_BORDER_SIZE.
	 */
	private void paintBorder(Graphics g, int y) {
		g.setColor(INTERFACE_BORDER_COLOR_1);
		g.drawLine(0, y, 176, y);
		g.setColor(INTERFACE_BORDER_COLOR_2);
		g.drawLine(0, y + 1, 176, y + 1);
		g.setColor(INTERFACE_BORDER_COLOR_3);
		g.drawLine(0, y + 2, 176, y + 2);
		g.setColor(INTERFACE_BORDER_COLOR_4);
		g.drawLine(0, y + 3, 176, y + 3);
	}

	/**
	 * The frame is (clock % 600) / 150, from 0 to 3; at 1500 ms it is 300 / 150 = 2. An animated
	 * arrow shifts that many pixels in its own direction, and the clip moves with it so only the
	 * chosen sprite shows.
	 */
	private void paintArrow(Graphics g, int x, int y, int typeArrow,
			boolean anim) {
		int xImage = 0, yImage = 0;
		int width = 0, height = 0;
		int offsetX = 0, offsetY = 0;
		int frame = (int) (System.currentTimeMillis() % (ARROW_TIME_FRAME_ANIMATION * ARROW_NUM_FRAMES_ANIMATION))
				/ ARROW_TIME_FRAME_ANIMATION;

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
		g.setClip(x + offsetX, y + offsetY, width, height);
		g.drawImage(arrows, x - xImage + offsetX, y - yImage + offsetY,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Timing mini-game: a 140-pixel bar starting at x 18, with medium and high zones set as
	 * percentages of its width; the high zone is painted over the medium one. While the game runs,
	 * the piece sweeps from 0 to 99 percent once per GameEngine.MINIGAME_PIECE_TIME and wraps;
	 * otherwise it stays at ge.percentPiece. At 1.5 sweep times in, 150 % 100 = 50, so the piece
	 * sits at x 18 + 70 = 88.
	 */
	public void paintMiniGameGow(Graphics g) {
		final int widthGame = 140;
		final int heightGame = 10 + fntGame.getFontHeight() * 3;
		final int xGame = (176 - widthGame) / 2;
		final int yGame = INTERFACE_BORDER_SIZE + (heightGame - MINIGAME_BAR_HEIGHT) / 2;
		final int xBarMedium = ge.percentZoneMedium * widthGame / 100;
		final int xBarHigh = ge.percentZoneHigh * widthGame / 100;
		final int lengthBarMedium = widthGame * ge.percentZoneMediumSize / 100;
		final int lengthBarHigh = widthGame * ge.percentZoneHighSize / 100;
		int percentPiece;
		int xPiece;

		resetClip(g);
		g.setColor(MINIGAME_BAR_COLOR);
		g.fillRect(0, INTERFACE_BORDER_SIZE, 176, heightGame);
		paintBorder(g, 0);
		paintBorder(g, INTERFACE_BORDER_SIZE + heightGame);

		paintFillRect(g, xGame, yGame, widthGame, MINIGAME_BAR_COLOR_BASE_1,
				MINIGAME_BAR_COLOR_BASE_2);

		// Frame
		g.setColor(MINIGAME_BAR_COLOR_BORDER);
		g.drawRect(xGame - 1, yGame - 1, widthGame, MINIGAME_BAR_HEIGHT + 1);

		// Medium zone
		paintFillRect(g, xGame + xBarMedium, yGame, lengthBarMedium,
				MINIGAME_BAR_COLOR_MEDIUM_1, MINIGAME_BAR_COLOR_MEDIUM_2);

		// High zone
		paintFillRect(g, xGame + xBarHigh, yGame, lengthBarHigh,
				MINIGAME_BAR_COLOR_HIGH_1, MINIGAME_BAR_COLOR_HIGH_2);

		// Lines
		g.setColor(MINIGAME_BAR_COLOR_BORDER);
		// White ticks rise above the bar at both of its ends and at each zone's edges.
		g.drawLine(xGame - 1, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame - 1,
				yGame + MINIGAME_BAR_HEIGHT + 2 + 1);
		g.drawLine(xGame + widthGame - 1, yGame - MINIGAME_BAR_HEIGHT_1 - 1,
				xGame + widthGame - 1, yGame + MINIGAME_BAR_HEIGHT + 2 + 1);

		g.drawLine(xGame + xBarMedium, yGame - MINIGAME_BAR_HEIGHT_1 - 1,
				xGame + xBarMedium, yGame - 1);
		g.drawLine(xGame + xBarMedium + lengthBarMedium - 1, yGame
				- MINIGAME_BAR_HEIGHT_1 - 1, xGame + xBarMedium
				+ lengthBarMedium - 1, yGame - 1);

		g.drawLine(xGame + xBarHigh, yGame - MINIGAME_BAR_HEIGHT_1 - 1, xGame
				+ xBarHigh, yGame - 1);
		g.drawLine(xGame + xBarHigh + lengthBarHigh - 1, yGame
				- MINIGAME_BAR_HEIGHT_1 - 1, xGame + xBarHigh + lengthBarHigh
				- 1, yGame - 1);

		if (ge.stateGame == GameEngine.GAME_MINIGAME) {
			percentPiece = (int) ((System.currentTimeMillis() - ge.timeStartMiniGameGow) * 100 / GameEngine.MINIGAME_PIECE_TIME) % 100;
		} else {
			percentPiece = ge.percentPiece;
		}

		xPiece = xGame + percentPiece * widthGame / 100;
		// Piece
		g.setColor(MINIGAME_BAR_PIECE_COLOR);
		g.fillRect(xPiece - 2, yGame - MINIGAME_BAR_HEIGHT_1, 4, 11);
		g.setColor(MINIGAME_BAR_COLOR_BORDER);
		g.drawRect(xPiece - 2, yGame - MINIGAME_BAR_HEIGHT_1, 4, 11);
	}

	/**
	 * Two-tone band: 3 light pixels above 2 dark pixels.
	 */
	private void paintFillRect(Graphics g, int x, int y, int width, int color1,
			int color2) {
		g.setColor(color1);
		g.fillRect(x, y, width, MINIGAME_BAR_HEIGHT_1);
		g.setColor(color2);
		g.fillRect(x, y + MINIGAME_BAR_HEIGHT_1, width, MINIGAME_BAR_HEIGHT_2);
	}

	/**
	 * Ending screen: the cover field, which RES_PARTY fills, is drawn a tenth of its height below
	 * centre, and the text box fills the space above it. For a 100-pixel image, the box starts at
	 * y 5 with height 110 - 50 + 10 - 10 = 60, ending 5 pixels above the image's top at 70.
	 */
	public void paintParty(Graphics g) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);
		g.drawImage(cover, 88, 110 + cover.getHeight() / 10, Graphics.HCENTER | Graphics.VCENTER);
		fntGame.setCurrentPalette(0);
		fntGame.drawString(g, ge.lang[TTEXT_PARTY].toCharArray(), 5, 5, 166, 110 - cover.getHeight() / 2
				+ cover.getHeight() / 10 - 10, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Black screen with the player's level-up animation at the centre and the grow-up text
	 * word-wrapped from the top.
	 */
	public void paintFurbyGrown(Graphics g, Actor playerActor) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);

		playerActor.paint(g, 88, 110, Actor.FURBY_ANIM_UP_LEVEL, System.currentTimeMillis(), true);

		fntGame.drawString(
				g,
				ge.lang[TGROWUP].toCharArray(),
				fntGame.getFontHeight(),
				fntGame.getFontHeight(), 176 - fntGame.getFontHeight() * 2,
				SSDeviceInfo.HEIGHT, Graphics.HCENTER | Graphics.TOP);
	}

	public void paintFade(Graphics g) {
		resetClip(g);
		// Four rectangles, one per 88-by-110 quarter, each growing from that quarter's top-left
		// corner as ge.fade goes from 0 to 100; at 50 each covers 44 by 55.
		g.setColor(INTERFACE_INFO_COLOR_1);

		// Esquina izquierda -> Diagonal
		g.fillRect(0, 0, 88 * ge.fade / 100, 110 * ge.fade / 100);
		// Esquina derecha -> Diagonal
		g.fillRect(88, 0, 88 * ge.fade / 100, 110 * ge.fade / 100);
		// Esquina izquierda abajo -> Diagonal
		g.fillRect(0, 110, 88 * ge.fade / 100, 110 * ge.fade / 100);
		// Esquina derecha abajo -> Diagonal
		g.fillRect(88, 110, 88 * ge.fade / 100, 110 * ge.fade / 100);
	}

	/**
	 * Dictionary sheet: header, mini title, the word list, and a 110-pixel confirm popup in the
	 * GAME_BUY state.
	 */
	private void paintInterfaceDictionary(Graphics g, int y, int height) {
		resetClip(g);
		g.setColor(INTERFACE_INFO_COLOR_2);
		g.fillRect(0, y, 176, height);
		int yInventory = paintInfoInventory(g, y);
		int yTitleHeight = fntGameSmall.getFontHeight() << 1;

		paintInterfaceMiniTitle(g, ge.lang[TDICTIONARY], yInventory, yTitleHeight);
		paintInterfaceDictionaryWords(g, yInventory + yTitleHeight, height + y - yInventory - yTitleHeight);

		if (ge.stateGame == GameEngine.GAME_BUY) {
			paintInterfaceDictionaryBuyConfirm(g, 176 - (fntGame.getFontHeight() << 2), 110);
		}
	}

	/**
	 * Same row fitting as paintInterfaceStoreItems, without icons. The listed words come from the
	 * second run of the dictionary block, lang[TDICTIONARY_WORDS + MAX_DICTIONARY_WORDS + i]. The
	 * price column stays empty where ge.dictionaryWordsPrices[i] is 0.
	 */
	private void paintInterfaceDictionaryWords(Graphics g, int y, int height) {
		int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + 8;
		int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();
		ge.numItems = height / (itemHeight + 1);

		int gapY = (height - ge.numItems * itemHeight) / (ge.numItems + 1);

		int xDesc, xPrice;
		int itemX = INTERFACE_INVENTORY_ITEM_GAP_X, itemY = y + gapY,
		widthDesc, widthPrice;
		boolean active;

		for (int i = ge.posMinList; i < ge.posMinList + ge.numItems; i++) {
			active = ge.posStore == i;

			xDesc = itemX + 1;
			widthPrice = itemWidth * 2;
			widthDesc = 176 - widthPrice - 3;
			xPrice = itemX + widthDesc + 2;
			resetClip(g);
			if (active) {
				g.setColor(INTERFACE_INFO_COLOR_3);
			} else {
				g.setColor(INTERFACE_BOTTOM_COLOR_1);
			}

			g.fillRoundRect(xDesc, itemY, widthDesc, itemHeight, 5, 5);
			g.fillRoundRect(xPrice, itemY, widthPrice, itemHeight, 5, 5);

			fntGame.drawString(g, ge.lang[TDICTIONARY_WORDS + MAX_DICTIONARY_WORDS + i].toCharArray(),
					xDesc + fntGame.getFontHeight(),
					itemY, widthDesc - fntGame.getFontHeight() * 2,
					itemHeight, Graphics.LEFT | Graphics.VCENTER);

			// Precio
			if (ge.dictionaryWordsPrices[i] != 0) {
				fntGame.drawString(g, String.valueOf(ge.dictionaryWordsPrices[i]).toCharArray(),
					xPrice + fntGame.getFontHeight(), itemY,
					widthPrice - fntGame.getFontHeight() * 2, itemHeight,
					Graphics.HCENTER | Graphics.VCENTER);
			}

			itemY += itemHeight + gapY;
		}
	}

	/**
	 * Confirm popup for one dictionary entry, laid out like paintInterfaceStoreBuyConfirm but
	 * without an icon. The body shows the first-run text lang[TDICTIONARY_WORDS + posStore] only
	 * when that entry's price is 0. Otherwise it shows a placeholder string, and the price row is
	 * filled in.
	 */
	private void paintInterfaceDictionaryBuyConfirm(Graphics g, int width, int height) {
		final int x = 176 - width >> 1;
		final int y = SSDeviceInfo.HEIGHT - height >> 1;
		final int itemX = x + 4;
		int itemY = y + fntGameSmall.getFontHeight() * 2;
		final int price = ge.dictionaryWordsPrices[ge.posStore];

		String title = ge.lang[TBUY];
		String buttonOk = ge.lang[TBUY];

		int itemWidth = INTERFACE_INVENTORY_ICON_SIZE + 8;
		int itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();
		int widthDesc = width - 8;

		resetClip(g);
		g.setColor(INTERFACE_INFO_COLOR_2);
		g.fillRoundRect(x, y, width, height, 10, 10);
		g.setColor(0xCCCCCC);
		g.drawRoundRect(x, y, width, height, 10, 10);

		fntGameSmall.drawString(g, title.toCharArray(), x + (width >> 1), y
				+ fntGameSmall.getFontHeight() / 2, Graphics.HCENTER
				| Graphics.TOP);

		// Item
		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 5, 5);

		fntGame.drawString(g, ge.lang[(TDICTIONARY_WORDS + MAX_DICTIONARY_WORDS) + ge.posStore].toCharArray(), itemX + itemWidth
				+ 2, itemY + itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);

		// Descripcio
		itemY = itemY + itemHeight + 2;

		itemHeight = height + y - itemY - fntGame.getFontHeight() * 2
				- fntGameSmall.getFontHeight() * 2 - itemHeight - 2;

		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);

		title = ge.lang[TDICTIONARY_WORDS + ge.posStore];
		if (price != 0) {
			title = "?????";
		}

		fntGame.drawString(g, title.toCharArray(), itemX + 2, itemY + 2, widthDesc
				- 4, itemHeight - 4, Graphics.LEFT | Graphics.TOP);

		// Preu
		itemY = itemY + 2 + itemHeight;
		itemHeight = INTERFACE_INVENTORY_ICON_SIZE + fntGameSmall.getFontHeight();

		resetClip(g);
		g.setColor(INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
		if (price != 0) {
			fntGame.drawString(g, ge.lang[TPRICE].toCharArray(), itemX + 4,
					itemY + 2, widthDesc - 8, itemHeight - 4, Graphics.LEFT
							| Graphics.VCENTER);
	
			fntGame.drawString(g, String.valueOf(price).toCharArray(), itemX + 4, itemY
					+ 2, widthDesc - 8, itemHeight - 4, Graphics.RIGHT
					| Graphics.VCENTER);
		}

		// Buttons
		itemY = itemY + 2 + itemHeight;
		widthDesc = (widthDesc - fntGame.getFontHeight() * 2) / 2;
		itemHeight = height + y - itemY - 2;

		resetClip(g);
		g.setColor(ge.optionPopup == 0 ? INTERFACE_INFO_COLOR_3
				: INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX, itemY, widthDesc, itemHeight, 10, 10);
		g.setColor(ge.optionPopup == 1 ? INTERFACE_INFO_COLOR_3
				: INTERFACE_BOTTOM_COLOR_1);
		g.fillRoundRect(itemX + widthDesc + fntGame.getFontHeight() * 2, itemY,
				widthDesc, itemHeight, 10, 10);

		fntGame.drawString(g, buttonOk.toCharArray(), itemX + widthDesc / 2,
				itemY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		fntGame.drawString(g, ge.lang[TBACK].toCharArray(), itemX + widthDesc
				+ fntGame.getFontHeight() * 2 + widthDesc / 2, itemY + itemHeight
				/ 2, Graphics.HCENTER | Graphics.VCENTER);

		if (!ge.activeButton) {
			paintTrame(g, itemX, itemY, widthDesc, itemHeight);
		}
	}

	/**
	 * Title of the current page; the first MAX_TUTORIAL_TEXTS entries of the tutorial block are
	 * titles.
	 */
	private String getTutorialTitle() {
		return ge.lang[TTUTORIAL_TEXTS + ge.tutorialActual];
	}

	/**
	 * Tutorial page over the menu backdrop: a title bar with left and right arrows, then the body,
	 * whose line breaks are computed here into ge.lineData. maxLines is clamped to the body's line
	 * count, so the scroll-bar divisor lines - maxLines + 2 is at least 2. A 3-line body in a
	 * 100-pixel frame therefore gives a thumb of 100 / 2 = 50 pixels.
	 */
	public void paintTutorial(Graphics g) {
		menuFrames++;
		int posX = 0;
		int posY = 0;
		int textFrameHeight = 0;
		int textFrameWidth = 0;
		int gapPosY = 0;
		int gapHeight = 0;

		g.setColor(0x29301D);
		g.fillRect(0, 0, 176, SSDeviceInfo.HEIGHT);

		posX = Math.min(-(menuFrames % menuTreeSmall.getWidth()), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeSmall, posX + i * menuTreeSmall.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		posX = Math.min(-(menuFrames % (menuTreeBig.getWidth() / 2)), 0);
		for (int i = 0; i <= 176 / menuTreeSmall.getWidth() + 1; i++) {
			g.drawImage(menuTreeBig, 2 * posX + i * menuTreeBig.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}

		g.drawImage(menuTitle, 88, menuTreeBig.getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		g.drawImage(menuGrass, 0, menuTreeBig.getHeight(), Graphics.LEFT
				| Graphics.VCENTER);

		g.setColor(0x27801F);
		posY = menuTreeBig.getHeight() + menuGrass.getHeight() / 2;
		g.fillRoundRect(0, posY - 1, 176, fntGame.getFontHeight() + 3, 5, 5);

		// textFrameWidth is still 0 here, so the title is centred at x 88.
		fntGame.drawString(g, getTutorialTitle().toCharArray(), (176 - textFrameWidth)/ 2, posY,
				Graphics.HCENTER | Graphics.TOP);

		paintArrow(g, 5, posY - 1, ARROW_H_LEFT, true);
		paintArrow(g, 164, posY - 1, ARROW_H_RIGHT, true);

		posY += fntGame.getFontHeight() + fntGame.getLineSpacing();

		textFrameHeight = 206 - posY - MENU_SCROLL_BAR_WIDTH / 2;
		textFrameWidth = 140;
		ge.lineData = fntGame.getLineData(
				ge.lang[TTUTORIAL_TEXTS + MAX_TUTORIAL_TEXTS + ge.tutorialActual]
						.toCharArray(), textFrameWidth);

		ge.maxLines = textFrameHeight
				/ (fntGame.getFontHeight() + fntGame.getLineSpacing());
		if (ge.lineData.length < ge.maxLines) {
			ge.maxLines = ge.lineData.length;
		}

		gapHeight = textFrameHeight
				/ (ge.lineData.length - ge.maxLines + 2);
		gapPosY = posY + textFrameHeight * ge.lineActual
				/ (ge.lineData.length - ge.maxLines + 2);
		if (gapHeight <= 0) {
			gapHeight = 1;
		}
		g.setClip(165, posY, 11, textFrameHeight);
		g.fillRect(167, gapPosY, 7, gapHeight);
		g.drawRect(165, posY, 10, textFrameHeight - 1);

		fntGame.drawFastString(g, ge.lang[TTUTORIAL_TEXTS + MAX_TUTORIAL_TEXTS + ge.tutorialActual].toCharArray(),
				(176 - textFrameWidth)/ 2, posY,
				textFrameWidth, textFrameHeight, Graphics.HCENTER | Graphics.TOP, 
				ge.lineActual, ge.maxLines);
	}

}
