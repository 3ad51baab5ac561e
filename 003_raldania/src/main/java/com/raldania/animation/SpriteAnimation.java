package com.raldania.animation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays animations from one packed image: clip boxes cut rectangles from it, frames place several
 * clips, and sequences list timed frames.
 */
public class SpriteAnimation {
	
	public SpriteAnimation(DataInputStream dis) {
	    try {
			// read clip data
			rectCount = dis.readUnsignedByte();
			// Four bytes per clip box (x, y, w, h); stored as signed bytes and read back with &
			// 255, so each value is 0..255.
			clipBoxes = new byte[rectCount << 2];
			for (int i = 0; i < rectCount; i++) {
				byte clipX = (byte) dis.readUnsignedByte();
				byte clipY = (byte) dis.readUnsignedByte();
				byte clipW = (byte) dis.readUnsignedByte();
				byte clipH = (byte) dis.readUnsignedByte();
				clipBoxes[(i << 2) + 0] = clipX;
				clipBoxes[(i << 2) + 1] = clipY;
				clipBoxes[(i << 2) + 2] = clipW;
				clipBoxes[(i << 2) + 3] = clipH;
			}

			// read frame count and make space for actual frame data
			frameCount = dis.readUnsignedByte();
			frameParts = new short[frameCount][];

			// read frames
			for (int i = 0; i < frameCount; i++) {
				int partCount = dis.readUnsignedByte();
				// Three shorts per part: clip index, x offset, y offset.
				frameParts[i] = new short[partCount * 3];
				for (int ii = 0; ii < partCount; ii++) {
					short clipIndex = (short) dis.readUnsignedByte();
					short x = dis.readShort();
					short y = dis.readShort();
					frameParts[i][(ii * 3) + 0] = clipIndex;
					frameParts[i][(ii * 3) + 1] = x;
					frameParts[i][(ii * 3) + 2] = y;
				}
			}

			// read sequence count and make space for actual data
			sequenceCount = dis.readUnsignedByte();
			frameTimings = new short[sequenceCount][];
			// read sequences
			for (int i = 0; i < sequenceCount; i++) {
				// Slot 0 holds the summed frame time, then (frame index, time) pairs follow; a
				// 3-frame sequence takes 7 shorts. The sum is a short, so it must stay within
				// 32767.
				short sequenceTime = 0;

				// read sequence length
				int sequenceLength = dis.readUnsignedByte();

				// make space for sequence data and the total sequence time
				frameTimings[i] = new short[(sequenceLength << 1) + 1];

				// read actual sequence data
				for (int ii = 0; ii < sequenceLength; ii++) {
					// read frame index
					// read frame time (in milliseconds)
					short frameIndex = (short) dis.readUnsignedByte();
					short frameTime = dis.readShort();
					frameTimings[i][1 + (ii << 1) + 0] = frameIndex;
					frameTimings[i][1 + (ii << 1) + 1] = frameTime;

					// increase total sequence time
					sequenceTime += frameTime;
				}
				// set up the total sequence time
				frameTimings[i][0] = sequenceTime;

			}

			// read image (by filling a temporary byte array with its data)
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[128];
			// Everything left in the stream after the sequences is taken as the image file, read
			// to end of stream.
			int actuallyRead = dis.read(readBuffer);
			while (actuallyRead != -1) {
				buffer.write(readBuffer, 0, actuallyRead);
				actuallyRead = dis.read(readBuffer);
			}
			readBuffer = buffer.toByteArray();
			image = Image.createImage(readBuffer, 0, readBuffer.length);
			buffer.close();

			// release data
			dis.close();
			dis = null;
			readBuffer = null;

			// pre-calculate frame dimensions
			cacheFrameSizes();

		} catch (Exception e) {
			// Any read or decode failure is only printed; fields read so far stay set and later
			// ones stay null.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sizes are measured untransformed, once, so getWidth/getHeight are lookups.
	 */
	private void cacheFrameSizes() {
		frameWidths = new short[frameCount];
		frameHeights = new short[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frameWidths[i] = (short) measureWidth(i, 0);
			frameHeights[i] = (short) measureHeight(i, 0);
		}
	}

	public void drawAtTime(Graphics g, int sequence, long t, int x, int y, boolean cyclical, int transform) {
		try {
			// Negative times are used by magnitude; any failure, such as a bad index, skips
			// drawing and only prints the time.
			drawFrame(g, frameAt(sequence, Math.abs(t), cyclical), x, y, transform);
		} catch (Exception e) {
			System.out.println("Time = " + t);
		}

	}
	
	public void drawFrame(Graphics g, int frameId, int x, int y, int transform) {
		short[] parts = frameParts[frameId];
		for (int i = 0; i < (parts.length / 3); i++) {
			short clip = parts[(i * 3) + 0];
			short clipX = parts[(i * 3) + 1];
			short clipY = parts[(i * 3) + 2];
			// transform 2 draws the frame mirrored horizontally
			if (transform == 2) {

				// Mirroring flips each part's x offset around the anchor.
				drawPart(g, clip, (x - clipX), y + clipY, transform);

			} else {

				drawPart(g, clip, (x + clipX), y + clipY, transform);

			}
		}

	}
	
	public void drawPart(Graphics g, int clip, int x, int y, int transform) {
		// fetch clip data
		int cx = (clipBoxes[(clip << 2) + 0] & 255);
		int cy = (clipBoxes[(clip << 2) + 1] & 255);
		int cw = (clipBoxes[(clip << 2) + 2] & 255);
		int ch = (clipBoxes[(clip << 2) + 3] & 255);

		// draw clip
		if (transform == 2) {

			// When mirrored, x marks the part's right edge, so the clip starts cw to its left.
			x -= cw;

		}
		;
		// The clip window limits drawImage of the whole image to this part; it stays set on g
		// after return.
		g.setClip(x, y, cw, ch);
		if (transform == 2) {
			g.drawRegion(image, cx, cy, cw, ch, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(image, x - cx, y - cy, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Adds frame times until the sum passes time, then returns the frame index stored in the last
	 * entry counted. With (A,100),(B,200): time 0 gives A, 150 gives B, and past 300 without
	 * looping stays on B. An empty sequence has no entry to return.
	 */
	public int frameAt(int sequence, long time, boolean cyclical) {
		// loop animation if necessary
		if (cyclical) {
			// Looping needs a nonzero total time; zero throws.
			time %= frameTimings[sequence][0];
		}

		// find animation frame to display
		int frame = 0;
		long totalTime = 0;
		frame = 0;
		totalTime = 0;
		int frameMax = 0;
		frameMax = ((frameTimings[sequence].length - 1) >> 1);
		while ((totalTime <= time) && (frame < frameMax)) {
			totalTime += frameTimings[sequence][1 + (frame << 1) + 1];
			frame++;
		}
		return frameTimings[sequence][1 + ((frame - 1) << 1)];
	}

	public int widthAt(int sequence, long time) {
		// Always loops the time, unlike drawAtTime.
		return getWidth(frameAt(sequence, time, true));
	}

	public int heightAt(int sequence, long time) {
		return getHeight(frameAt(sequence, time, true));
	}
	
	public int getWidth(int f) {
		return frameWidths[f];
	}

	/**
	 * Also leaves the extents in the public minX/maxX fields. A frame with no parts yields 1,
	 * because the sentinel difference wraps.
	 */
	public int measureWidth(int f, int transform) {
		// fetch frame data
		short[] parts = frameParts[f];

		minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		// iterate all frame parts to roughly crop the frame to the box needed
		for (int i = 0; i < (parts.length / 3); i++) {
			// get clip information
			short clip = parts[(i * 3) + 0];
			short clipX = parts[(i * 3) + 1];
			int cw = (clipBoxes[(clip << 2) + 2] & 255);
			if (transform == 2) {
				// Mirrored parts span -clipX - cw to -clipX, matching drawFrame/drawPart.
				minX = Math.min(minX, -clipX - cw);
				maxX = Math.max(maxX, -clipX);
			} else {
				minX = Math.min(minX, clipX);
				maxX = Math.max(maxX, clipX + cw);
			}
		}
		return Math.abs(maxX - minX);
	}
	
	/**
	 * Extents from the latest measureWidth/measureHeight call.
	 */
	public int minX, minY, maxX, maxY;

	public int getHeight(int f) {
		return frameHeights[f];
	}

	public int measureHeight(int f, int transform) {
		// fetch frame data
		short[] parts = frameParts[f];

		minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		// iterate all frame parts to roughly crop the frame to the box needed
		for (int i = 0; i < (parts.length / 3); i++) {
			// get clip information
			short clip = parts[(i * 3) + 0];
			short clipY = parts[(i * 3) + 2];
			int ch = (clipBoxes[(clip << 2) + 3] & 255);

			minY = Math.min(minY, clipY);
			maxY = Math.max(maxY, clipY + ch);

		}
		return Math.abs(maxY - minY);
	}

	// raw data from the inputstream
	private int rectCount, frameCount, sequenceCount;
	private byte[] clipBoxes;
	private short[][] frameParts;
	private short[][] frameTimings;

	// temp data to hold frame sizes = height & width
	private short[] frameWidths;
	private short[] frameHeights;

	// this is only ONE image.. not frames
	private Image image;

}
