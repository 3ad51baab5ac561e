/*
 * Holds up to 16 media Players created from in-memory MIDI, AMR or MP3 data and tracks one current
 * sound. loadSound hands out increasing slot indices that playSound, stopSound, isSound and
 * unloadSound take. Slots are never reused, and playSound stops the current sound before starting
 * another.
 */
package com.raldania.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SSMusic {	
	
	public final static int NO_SOUND = -1;
	public final static int SOUND_MIDI = 0;
	public final static int SOUND_AMR = 1;
	public final static int SOUND_MP3 = 2;
	private final static int MAX_ELEMENTS = 16;

	private Player[] midis;
	private byte[] soundType;
	private int lastSoundIndex;
	/**
	 * Slot of the sound last started by playSound, or NO_SOUND.
	 */
	private int actualSound;

	public SSMusic(){
		actualSound = NO_SOUND;
		midis = new Player[MAX_ELEMENTS];
		soundType = new byte[MAX_ELEMENTS];
		lastSoundIndex = -1;
	}

	/*
	 * Returns midi index. If we want to stop, play or kill it, we need this value
	 */
	public int loadSound(byte[] soundData, int type){
		Player p=null;
		InputStream is = new ByteArrayInputStream(soundData);
		if (is == null){
			return NO_SOUND;
		}
		try{
			// The index advances before the player is made, so a failed load, including a 17th
			// that overruns the arrays, still uses up a slot.
			lastSoundIndex++;
			switch(type){
				case SOUND_MIDI: 
					p = Manager.createPlayer(is,"audio/midi");
					midis[lastSoundIndex] = p;
					soundType[lastSoundIndex] = SOUND_MIDI;
				break;
				case SOUND_AMR: 
					p = Manager.createPlayer(is,"audio/amr");
					midis[lastSoundIndex] = p;
					soundType[lastSoundIndex] = SOUND_AMR;
				break;
				case SOUND_MP3: 
					p = Manager.createPlayer(is,"audio/mp3");
					midis[lastSoundIndex] = p;
					soundType[lastSoundIndex] = SOUND_MP3;
				break;
			}
			return lastSoundIndex;
		}catch (Exception ex){
			return NO_SOUND;
		}
	}
	
	public void playSound(int soundIndex){
		// Negative indices such as NO_SOUND pass this check; the array access then throws inside
		// the try, and the exception is ignored.
		if (soundIndex <= lastSoundIndex){
			stopSound(actualSound);
			try{
				switch(soundType[soundIndex]){
					case SOUND_MIDI: 
					case SOUND_AMR: 
					case SOUND_MP3:
						midis[soundIndex].start();
						actualSound = soundIndex;
					break;
				}
			}catch (Exception ex){
			}
		}
	}
	public void stopSound(int soundIndex){
		// Acts only while some sound is current; stopping a different slot stops its player but
		// leaves actualSound unchanged.
		if (soundIndex <= lastSoundIndex && actualSound != NO_SOUND){
			try{
			switch(soundType[soundIndex]){
				case SOUND_MIDI: 
				case SOUND_AMR: 
				case SOUND_MP3:
					midis[soundIndex].stop();
					if (soundIndex == actualSound) actualSound = NO_SOUND;
					
				break;
			}
			}catch (Exception ex){
			}
		}
	}
	
	public boolean isSound(int soundIndex){
		try{
			// Any exception, such as an empty slot or an out-of-range index, reports the sound as
			// not playing.
			if(midis[soundIndex].getState() != Player.STARTED)
			return false;
			else
			return true;
			}catch (Exception e){
				return false;
			}
	}
	
	public void unloadSound(int soundIndex){
		if (soundIndex <= lastSoundIndex){
			try{
				switch(soundType[soundIndex]){
					case SOUND_MIDI: 
					case SOUND_AMR: 
					case SOUND_MP3:
						// Stops first so actualSound is cleared if this was the current sound,
						// then closes the player; the slot stays allocated.
						stopSound(soundIndex);
						midis[soundIndex].close();
					break;

				}
			}catch (Exception ex){
			}
		}
	}
}
