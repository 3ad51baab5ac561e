/*
 * Renders text with a bitmap font loaded from a binary stream: symbols are rectangles in one image
 * with drawing offsets, and each letter maps to one or more symbols drawn at the same pen
 * position. Letters are found by binary search over letterChars, so the stream must list them in
 * ascending character order. Given palettes produce recolored copies of the image through
 * SSFunctions.changePNGPalette, and setCurrentPalette picks which copy drawing uses. Single lines
 * go through drawString and drawChar; multi-line text is first wrapped by getLineData into start,
 * end and width entries, then drawFastString places each line in a box by the anchor.
 */
package com.raldania.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class SSFont
{
	private int fontHeight;
	private int charSpacing;
	private int lineSpacing;
	private int spaceSize;
	private int numSymbols;
	private int numLetters;
	private int currentPalette;
	/**
	 * Each symbol holds atlas x, y, width, height (unsigned) and signed x/y offsets subtracted
	 * from the pen position when drawn.
	 */
	private short[][] symbols;
	/**
	 * Sorted ascending for binarySearchOnChars; letterSymbols[i] lists the symbol indices of
	 * letterChars[i].
	 */
	private char[] letterChars;
	private byte[][] letterSymbols;
	/**
	 * Index 0 holds the image in its stored colors; index i holds it recolored with palettes[i-1].
	 */
	private Image[] image;

	public SSFont(DataInputStream dis, int[][] palettes)
	{
		try
		{
			// The leading byte is skipped.
			dis.readByte();
			numSymbols = dis.readUnsignedByte();
			symbols = new short[numSymbols][6];
			for (int j=0;j<numSymbols;j++)
			{
				symbols[j][0] = (short)dis.readUnsignedByte();
				symbols[j][1] = (short)dis.readUnsignedByte();
				symbols[j][2] = (short)dis.readUnsignedByte();
				symbols[j][3] = (short)dis.readUnsignedByte();
				symbols[j][4] = (short)dis.readByte();
				symbols[j][5] = (short)dis.readByte();
			}
			fontHeight = dis.readUnsignedByte();
			charSpacing = dis.readByte();
			lineSpacing = dis.readUnsignedByte();
			spaceSize = dis.readUnsignedByte();
			
			numLetters = dis.readUnsignedByte();
			letterChars = new char[numLetters];
			letterSymbols = new byte[numLetters][];
			for (int j=0;j<numLetters;j++)
			{
				letterChars[j] = dis.readChar();
				int numSymbolsLetter = dis.readUnsignedByte();
				letterSymbols[j] = new byte[numSymbolsLetter];
				for (int k=0;k<numSymbolsLetter;k++)
				{
					letterSymbols[j][k] = (byte)dis.readUnsignedByte();
				}
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[128];
			for (int readed=dis.read(buffer);readed!=-1;readed=dis.read(buffer))
			{
				baos.write(buffer,0,readed);
			}
			buffer = baos.toByteArray();
			image = new Image[(palettes==null)?1:palettes.length+1];
			image[0] = Image.createImage(buffer,0,buffer.length);
			for (int i=1;i<image.length;i++)
			{
				// Each palette is applied to the buffer before it is decoded again.
				SSFunctions.changePNGPalette(buffer,palettes[i-1]);
				image[i] = Image.createImage(buffer,0,buffer.length);
			}
			currentPalette = 0;
			baos.close();
			dis.close();
			baos = null;
			dis = null;
		}
		catch (Exception e)
		{
		}
	}
	
	public void setCurrentPalette(int numPalette)
	{
		// Indices at or past the image count are ignored, keeping the current palette.
		if (numPalette < image.length)
			currentPalette = numPalette;
	}

	/**
	 * Wraps text to width pixels, returning per line the inclusive start and end indices and the
	 * pixel width without trailing spacing. lastCharType records the previous character: 'C'
	 * letter, 'S' space, 'N' newline or end of text. A line closes on a newline, at the last
	 * character, or once the accumulated width reaches width, and is cut after the last letter
	 * that preceded a space, so a word in progress moves to the next line. An entry left as zeros
	 * marks a line with no letters.
	 */
	public short[][] getLineData(char[] text, int width)
	{
		Vector lines = new Vector();
		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		boolean noData = true;
		int nextWordStart = 0;
		int processWidth = 0;
		char lastCharType = '0';
		
		for (int index=0;index<text.length;index++)
		{
			char actualCharacter = text[index];
			switch (actualCharacter)
			{
			case '\n':
			{
				// The newline itself is left out of the line.
				lineEnd = index - 1;
				// Drops the spacing added after the last letter: letters 5 and 5 wide with spacing
				// 1 accumulate 12, giving 11.
				lineWidth = processWidth - getCharSpacing();
				lastCharType = 'N';
				break;
			}
			case ' ':
			{
				// A space after a letter ends a word, the latest point where the line may be cut.
				if (lastCharType == 'C')
				{
					lineEnd = index - 1;
					lineWidth = processWidth - getCharSpacing();
				}
				processWidth += getSpaceSize() + getCharSpacing();
				lastCharType = 'S';
				break;
			}
			default:
			{
				if (noData)
				{
					lineStart = index;
					noData = false;
				}
				if (lastCharType == 'S')
				{
					nextWordStart = index;
				}
				else
				{
					if (lastCharType == 'N')
						nextWordStart = index;
				}
				processWidth += getCharacterWidth(actualCharacter) + getCharSpacing();
				lastCharType = 'C';
				break;
			}
			}
			
			if (index == text.length - 1)
			{
				lineEnd = index;
				lineWidth = processWidth - getCharSpacing();
				lastCharType = 'N';
			}
			
			if (processWidth >= width || lastCharType == 'N')
			{
				short[] lineData = new short[3];
				if (!noData)
				{
					lineData[0] = (short)lineStart;
					lineData[1] = (short)lineEnd;
					lineData[2] = (short)lineWidth;
				}
				lines.addElement(lineData);
				if (nextWordStart <= lineEnd)
				{
					noData = true;
				}
				else
				{
					lineStart = nextWordStart;
					processWidth -= (nextWordStart - lineEnd) * getSpaceSize() - 2;
				}
				processWidth -= lineWidth + getCharSpacing();
			}
		}
		
		short[][] result = new short[lines.size()][];
		Enumeration e = lines.elements();
		for (int i=0;i<result.length;i++)
		{
			result[i] = (short[])e.nextElement();
		}
		return result;
	}
	
	/**
	 * Width of the letter's first symbol; unknown characters count as 0, and a space with no
	 * symbol counts as spaceSize.
	 */
	private int getCharacterWidth(char character)
	{
		short[] charSymbol = getSymbolByCharacter(character,0);
		if (charSymbol == null)
		{
			if (character == ' ')
				return getSpaceSize();
			System.out.println("Character "+character+" not found");
			return 0;
		}
		return charSymbol[2];
	}
	
	private short[] getSymbolByCharacter(char character, int numSymbol)
	{
		int charIndex = binarySearchOnChars(character,0,letterChars.length - 1);
		if (charIndex == -1)
			return null;
		// numSymbol picks which of the letter's symbols; & 0xFF turns the stored byte back into
		// 0..255.
		return symbols[letterSymbols[charIndex][numSymbol] & 0xFF];
	}
	
	/**
	 * Recursive search over the inclusive range; returns -1 once the range is empty.
	 */
	private int binarySearchOnChars(char character, int left, int right)
	{
		if(right < left)
			return -1;

		int mid = (left + right)/2;

		if(letterChars[mid] == character)
			return mid;
		else if(character < letterChars[mid])
			return binarySearchOnChars(character,left,mid-1);
		else
			return binarySearchOnChars(character,mid+1,right);
	}

	/**
	 * Draws every symbol of the letter at the same pen position and returns the widest as the
	 * advance; a space only advances spaceSize, and an unknown character draws nothing and
	 * advances 0.
	 */
	public int drawChar(Graphics graphics, char character, int x, int y)
	{
		if (character == ' ')
			return getSpaceSize();
		int charIndex = binarySearchOnChars(character,0,letterChars.length - 1);
		if (charIndex == -1)
			return 0;
		byte[] f = letterSymbols[charIndex];
		int result = drawSymbol(graphics,symbols[f[0] & 0xFF],x,y);
		for (int i=1;i<f.length;i++)
			result = Math.max(result,drawSymbol(graphics,symbols[f[i] & 0xFF],x,y));
		return result;
	}
	
	/**
	 * Spacing is added only between characters: widths 4 and 6 with spacing 1 give 11; an empty
	 * array gives 0.
	 */
	public int getLineWidth(char[] text)
	{
		int totalWidth = 0;
		if (text.length < 1)
			return 0;
		totalWidth += getCharacterWidth(text[0]);
		for (int i=1;i<text.length;i++)
		{
			char auxChar = text[i];
			totalWidth += getCharacterWidth(auxChar) + getCharSpacing();
		}
		return totalWidth;
	}

	/**
	 * Shifts the pen by the symbol's offsets, clips to its size and draws the whole image so atlas
	 * point (symbol[0], symbol[1]) lands at the clip origin.
	 */
	private int drawSymbol(Graphics g, short[] symbol, int x, int y)
	{
		x -= symbol[4];
		y -= symbol[5];
		g.setClip(x,y,symbol[2],symbol[3]);
		g.drawImage(image[currentPalette],x - symbol[0],y - symbol[1],Graphics.LEFT | Graphics.TOP);
		return symbol[2];
	}

	/**
	 * When the text is too wide, keeps characters while the budget left after each stays above
	 * twice the width of 'W', then appends '.'; spacing is not counted in this budget.
	 */
	public int drawString(Graphics g, char[] text, int x, int y, int anchor, int maxPixelsWidth)
	{
		if (getLineWidth(text) > maxPixelsWidth)
		{
			StringBuffer newText = new StringBuffer(text.length);
			for (int i=0;i<text.length;i++)
			{
				if (maxPixelsWidth - getCharacterWidth(text[i]) <= 2 * getCharacterWidth('W'))
				{
					newText.append('.');
					break;
				}
				else
				{
					maxPixelsWidth -= getCharacterWidth(text[i]);
					newText.append(text[i]);
				}
			}
			return drawString(g,newText.toString().toCharArray(),x,y,anchor);
		}
		else
		{
			return drawString(g,text,x,y,anchor);
		}
	}
	
	public int drawString(Graphics g, char[] text, int x, int y, int anchor)
	{
		// y becomes the baseline passed to drawChar: TOP moves it down one font height, BOTTOM up
		// by lineSpacing, VCENTER down half a height.
		if ((anchor & Graphics.TOP) != 0)
			y += getFontHeight();
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= getLineSpacing();
		else if ((anchor & Graphics.VCENTER) != 0)
			y += getFontHeight() / 2;
		int textWidth = 0;
		if ((anchor & Graphics.RIGHT) != 0)
		{
			textWidth = getLineWidth(text);
			x -= textWidth;
		}
		else
		{
			if ((anchor & Graphics.HCENTER) != 0)
			{
				textWidth = getLineWidth(text);
				x -= textWidth / 2;
			}
		}
		// With a left anchor the width is summed while drawing, so it includes trailing spacing;
		// with RIGHT or HCENTER it is the getLineWidth value.
		if (textWidth == 0)
		{
			for (int i=0;i<text.length;i++)
				textWidth += drawChar(g, text[i], x + textWidth, y) + getCharSpacing();
		}
		else
		{
			for (int i=0;i<text.length;i++)
				x += drawChar(g, text[i], x, y) + getCharSpacing();
		}
		return textWidth;
	}

	/**
	 * Like drawString, but each letter is shifted vertically by SSFunctions.seno(degree) * maxY /
	 * 10000, and degree advances 360 / lengthWaveInLetters per letter, so one cycle spans that
	 * many letters; lengthWaveInLetters must not be 0.
	 */
	public int drawStringWave(Graphics g, char[] text, int x, int y,
			int startDegree, int lengthWaveInLetters, int maxY, int anchor)
	{
		int degree = startDegree % 360;
		int incDegree = 360/lengthWaveInLetters;
		if ((anchor & Graphics.TOP) != 0)
			y += getFontHeight();
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= getLineSpacing();
		else if ((anchor & Graphics.VCENTER) != 0)
			y += getFontHeight() / 2;
		int textWidth = 0;
		if ((anchor & Graphics.RIGHT) != 0)
		{
			textWidth = getLineWidth(text);
			x -= textWidth;
		}
		else
		{
			if ((anchor & Graphics.HCENTER) != 0)
			{
				textWidth = getLineWidth(text);
				x -= textWidth / 2;
			}
		}
		if (textWidth == 0)
		{
			for (int i=0;i<text.length;i++)
			{
				int diffY = SSFunctions.seno(degree) * maxY / 10000;
				textWidth += drawChar(g, text[i], x + textWidth, y + diffY) + getCharSpacing();
				degree += incDegree;
			}
		}
		else
		{
			for (int i=0;i<text.length;i++)
			{
				int diffY = SSFunctions.seno(degree) * maxY / 10000;
				x += drawChar(g, text[i], x, y + diffY) + getCharSpacing();
				degree += incDegree;
			}
		}
		return textWidth;
	}

	public short[][] drawString(Graphics g, char[] data, int x, int y, int width, int height, int anchor)
	{
		short[][] mLineData = getLineData(data,width);
		drawFastString(g,data,x,y,width,height,anchor,mLineData);
		return mLineData;
	}
	
	/**
	 * Draws prewrapped lines in a width by height box: as many lines as fit, at least one and no
	 * more than exist, e.g. height 40 with fontHeight 10 and lineSpacing 2 fits 3.
	 */
	public short[][] drawFastString(Graphics g, char[] data, int x, int y, int width, int height, int anchor,
			short[][] mLineData)
	{
		int maxLines = height/(getFontHeight() + getLineSpacing());
		if (maxLines < 1)
			maxLines = 1;
		if (mLineData.length < maxLines)
			maxLines = mLineData.length;

		// One line takes only the font height; more lines each add lineSpacing.
		int textHeight = (maxLines == 1)?(maxLines * getFontHeight()):(maxLines * (getLineSpacing() + getFontHeight()));

		if ((anchor & Graphics.BOTTOM) != 0)
			y -= textHeight;
		else
			if ((anchor & Graphics.VCENTER) != 0)
				y += getFontHeight() + (height - textHeight >> 1);
			else
				y += getFontHeight();

		// x becomes the box's right edge or center; the per-line overload then subtracts each
		// line's own width.
		if ((anchor & Graphics.RIGHT) != 0)
			x += width;
		else
			if ((anchor & Graphics.HCENTER) != 0)
				x += (width / 2);

		int textWidth = 0;
		for (int i=0;i<maxLines;i++)
		{
			textWidth = 0;
			// Zero-width lines are not drawn but still take their line slot.
			if (mLineData[i][2] != 0)
				drawFastString(g,data,x,y,anchor,mLineData[i]);
			y += getLineSpacing() + getFontHeight();
		}
		return mLineData;
	}
	
	/**
	 * Counts lines of fontHeight plus lineSpacing that fit in height.
	 */
	public int getMaxNumLines(short[][] mLineData, int height)
	{
		return height/(getFontHeight() + lineSpacing);
	}

	/**
	 * Wraps data, then draws linesToDraw lines from firstLine through the array overload; vertical
	 * centering here leaves out the font height because that overload adds it.
	 */
	public short[][] drawFastString(Graphics g, char[] data, int x, int y, int width, int height, int anchor,
			int firstLine, int linesToDraw)
	{
		short[][] mLineData = getLineData(data,width);
		
		int maxLines = height/(getFontHeight() + getLineSpacing());
		if (linesToDraw < maxLines)
			maxLines = linesToDraw;

		int textHeight = (maxLines == 1)?(maxLines * getFontHeight()):(maxLines * (getLineSpacing() + getFontHeight()));

		if ((anchor & Graphics.BOTTOM) != 0)
			y -= textHeight;
		else
			if ((anchor & Graphics.VCENTER) != 0)
				y += (height - textHeight) >> 1;

		drawFastString(g,data,mLineData,x,y,width,anchor,firstLine,linesToDraw);
		return mLineData;
	}

	public void drawFastString(Graphics g, char[] data, short[][] mLineData, int x, int y, int width, int anchor,
			int firstLine, int linesToDraw)
	{
		// Drawing stops at the last wrapped line even when firstLine + linesToDraw goes past it.
		int maxLines = firstLine + linesToDraw;
		if (maxLines > mLineData.length)
			maxLines = mLineData.length;
		y+=getFontHeight();
		if ((anchor & Graphics.RIGHT) != 0)
			x += width;
		else
			if ((anchor & Graphics.HCENTER) != 0)
				x += (width / 2);

		int textWidth = 0;
		for (int i=firstLine;i<maxLines;i++)
		{
			textWidth = 0;
			if (mLineData[i][2] != 0)
				drawFastString(g,data,x,y,anchor,mLineData[i]);
			y += getLineSpacing() + getFontHeight();
		}
	}

	/**
	 * Draws characters lineData[0] through lineData[1] inclusive, shifting left by the stored line
	 * width for RIGHT or by half of it for HCENTER.
	 */
	private void drawFastString(Graphics g, char[] text, int x, int y, int anchor, short[] lineData)
	{
		if ((anchor & Graphics.RIGHT) != 0)
			x -= lineData[2];
		else
		{
			if ((anchor & Graphics.HCENTER) != 0)
				x -= lineData[2] / 2;
		}
		
		for (int i = lineData[0];i < lineData[1] + 1;i++)
			x += drawChar(g, text[i], x, y) + getCharSpacing();
	}
	
	public int getFontHeight()
	{
		return fontHeight;
	}

	public int getCharSpacing()
	{
		return charSpacing;
	}

	public int getLineSpacing()
	{
		return lineSpacing;
	}

	public int getSpaceSize()
	{
		return spaceSize;
	}
}
