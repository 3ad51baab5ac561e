/*
 * Queues Canvas key events for the game loop to read later. keyPressed and keyReleased turn a key
 * code into a keypad digit or symbol char or an action constant, then add it with the event type
 * and raw code to a 50-slot circular buffer. Codes matching neither mapping are dropped. nextChar
 * or nextInt removes the oldest event and keeps its type for getLastEvent. Every method that moves
 * the buffer positions is synchronized on the instance.
 */
package com.raldania.utils;

import javax.microedition.lcdui.Canvas;

public class SSKeyboard {	
	
	public static final int INTRO_BUTTON_BB = 10;
	public static final int FIRE_BUTTON_BB = -8;
	//Action keys
	public static final char LEFT_BUTTON = 0; 
	public static final char RIGHT_BUTTON = 1; 
	public static final char FIRE_BUTTON = 2;	
	public static final char LEFT_ARROW = 3;
	public static final char RIGHT_ARROW = 4;
	public static final char UP_ARROW = 5;
	public static final char DOWN_ARROW = 6;
	public static final char CLEAR_KEY = 7;	
	
	/**
	 * (char)-1 is 65535, the same value nextInt returns when the queue is empty.
	 */
	public static final char NO_KEY = (char)-1;
	
	
	public final static byte KEY_PRESSED = 0;
	public final static byte KEY_RELEASED = 1;
	
	/**
	 * Indexed by getNumericKeyForKeycode: 0 to 9 for digits, 10 for '*', 11 for '#'.
	 */
	private final static String NUMBERS_CHARS = "0123456789*#";
	
	private final static int BUFFER_SIZE = 50;
	/**
	 * Three parallel arrays form one circular buffer; slot k holds one event's type, char and key
	 * code.
	 */
	private byte[] evtType = new byte[BUFFER_SIZE];
	private char[] evtKeys = new char[BUFFER_SIZE];
	private int[] evtKeyCodes = new int[BUFFER_SIZE];
	private int posRead;
	private int posWrite=0;
	private int lastEvent;
	private int lastKeyCode;
	private char lastKey;
	/**
	 * Needed because posRead equals posWrite both when the queue is empty and when 50 unread
	 * events have wrapped all the way round.
	 */
	private boolean hasMoreKeys;


	public SSKeyboard(){
		posRead = 0;
		hasMoreKeys = false;
	}
	
	public boolean getHasMoreKeys() {
		return hasMoreKeys;
	}

	public int getLastEvent() {
		return lastEvent;
	}

	//Returns the next char buffer if avaliable otherwise returns SSKeyboard.NO_KEY
	public synchronized char nextChar(){
		if (!hasMoreKeys) {
			return NO_KEY;
		}
		// Removes the oldest event; nextInt reads from the same queue, so mixing the two returns
		// data from different events.
		lastEvent = evtType[posRead];
		lastKey = evtKeys[posRead];
		posRead++;
		if (posRead == BUFFER_SIZE) posRead = 0;
		// Equal positions after a read mean the queue is drained.
		hasMoreKeys = (posRead != posWrite);
		
		return lastKey;
	}
	//Returns the next key code in the buffer if avaliable otherwise returns 65535
	
	public synchronized int nextInt(){
		if (!hasMoreKeys) {
			return 65535;
		}
		lastEvent = evtType[posRead];
		lastKeyCode = evtKeyCodes[posRead];
		posRead++;
		if (posRead == BUFFER_SIZE) posRead = 0;
		hasMoreKeys = (posRead != posWrite);	
		return lastKeyCode;
	}
	
	//Erase all pressedButtons buffer
	public synchronized void removeAllEvents(){
		// Discards unread events by moving the read position up to the write position.
		posRead = posWrite;
		hasMoreKeys = false;
	}

	//Adds an event to pressedButtons buffer
	private void addKey(byte type, char text, int keyCode){
		evtKeys[posWrite] = text;
		evtType[posWrite] = type;
		evtKeyCodes[posWrite] = keyCode;
		// posRead is not checked, so a 51st unread event overwrites the oldest slot.
		posWrite++;
		if (posWrite == BUFFER_SIZE) posWrite = 0;
		hasMoreKeys = true;
	}

	
	//**********************  Event Management *****************************	
	
	public synchronized void keyPressed(int keyCode){
		// Digit and symbol keys are matched before action keys; an unmapped code adds nothing.
		int number = getNumericKeyForKeycode(keyCode);
		if (number != -1) {
			addKey(KEY_PRESSED, NUMBERS_CHARS.charAt(number), keyCode);
			return;
		}
		char action = getActionByKeyCode(keyCode);
		if (action != NO_KEY) {
			addKey(KEY_PRESSED, action, keyCode);
			return;
		}		
	}
		
	public synchronized void keyReleased(int keyCode) {		
		int number = getNumericKeyForKeycode(keyCode);
		if (number != -1) {
			addKey(KEY_RELEASED, NUMBERS_CHARS.charAt(number), keyCode);
			return;
		}
		char action = getActionByKeyCode(keyCode);
		if (action != NO_KEY) {
			addKey(KEY_RELEASED, action, keyCode);
			return;
		}
	}	

	private int getNumericKeyForKeycode(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM0: return 0;
			case Canvas.KEY_NUM1: return 1;
			case Canvas.KEY_NUM2: return 2;			
			case Canvas.KEY_NUM3: return 3;
			case Canvas.KEY_NUM4: return 4;
			case Canvas.KEY_NUM5: return 5;
			case Canvas.KEY_NUM6: return 6;
			case Canvas.KEY_NUM7: return 7;
			case Canvas.KEY_NUM8: return 8;
			case Canvas.KEY_NUM9: return 9;
						
			case Canvas.KEY_POUND: return 11;
			case Canvas.KEY_STAR: return 10;
			
			default: return -1;
		}
	}
	
	private final static int LEFT_BUTTON_CODE = -6;
	private final static int RIGHT_BUTTON_CODE = -7;
	private final static int FIRE_BUTTON_CODE = -5;
	private final static int LEFT_ARROW_CODE = -3;
	private final static int RIGHT_ARROW_CODE = -4;
	private final static int UP_ARROW_CODE = -1;
	private final static int DOWN_ARROW_CODE = -2;
	private final static int CLEAR_KEY_CODE = -8;

	private char getActionByKeyCode(int keyCode) {
		switch(keyCode) {
			case LEFT_BUTTON_CODE: return LEFT_BUTTON;
			case RIGHT_BUTTON_CODE: return RIGHT_BUTTON;
			case FIRE_BUTTON_CODE: return FIRE_BUTTON;
			case LEFT_ARROW_CODE: return LEFT_ARROW;
			case RIGHT_ARROW_CODE: return RIGHT_ARROW;
			case UP_ARROW_CODE: return UP_ARROW;
			case DOWN_ARROW_CODE: return DOWN_ARROW;
			case CLEAR_KEY_CODE: return CLEAR_KEY;
			default: return NO_KEY;
		}
	}	
}
