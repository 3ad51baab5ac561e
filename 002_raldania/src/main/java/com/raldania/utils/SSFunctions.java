/*
 * Static helpers for a MIDP game. They compute CRC-32 checksums so PNG chunks can be re-signed
 * after palette bytes are edited in place, and they load resources into byte arrays or streams.
 * They also give integer sine, cosine and tangent from a degree table scaled by 10000, load
 * language text, save and load whole record stores, and provide small string utilities.
 * changePNGPalette relies on getCRC32, the loadLang variants rely on getResourceAsByteArray,
 * CHARACTER_ENTER and replace, and store and load pair up by keeping one record per store. The
 * only mutable static state is the CRC table, built on first use.
 */
package com.raldania.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SSFunctions{
  
  /**
   * Holds 256 precomputed CRC remainders, one per byte value, built on the first getCRC32 call and
   * reused after that.
   */
  private static int[] crc_table;
  
  /**
   * Computes the standard table-driven CRC-32 (reflected polynomial 0xEDB88320, initial and final
   * XOR with all ones) over len bytes starting at off. The result is returned as an unsigned value
   * in the low 32 bits of a long.
   */
  public static long getCRC32(byte[] buf, int off, int len) {
    if(crc_table==null)
    {
      crc_table=new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        // Eight shift steps per entry, one per bit of n, XORing in the polynomial whenever the low
        // bit shifted out is set.
        for (int k = 8; --k >= 0; )
          if ((c & 1) != 0) c = 0xedb88320 ^ (c >>> 1); else c = c >>> 1;
        crc_table[n] = c;
      }
    }
    int crc = 0;
    int c = crc ^ 0xffffffff;
    // Each input byte XORed with the low byte of the running value selects a table entry; off
    // advances while len counts down to zero.
    for (; --len >= 0;) c = crc_table[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
    crc = c ^ 0xffffffff;
    // The mask keeps the result non-negative, so an int crc of -1 comes back as 4294967295.
    return crc & 0xffffffffL;
  }
  
  /**
   * Each colors row is {entry index, red, green, blue}, and entry k is written three bytes wide at
   * 3*k past the chunk data start, so {2, 255, 0, 0} puts 255, 0, 0 at data offsets +6 to +8.
   * Returns true after editing the first matching chunk, or false if the end of the data is
   * reached first.
   */
  public static boolean changePNGPalette(byte[] data, short[][] colors) {
	  // Skips the 8-byte PNG signature; each chunk that follows is a 4-byte big-endian length, a
	  // 4-byte type, the data, then a 4-byte CRC.
	  int i = 8;
	  int lengthPropertie;
	  while (i < data.length) {
		  lengthPropertie = (data[i] << 24) + (data[i+1] << 16) + (data[i+2] << 8) + (data[i+3]&0xFF);
		  
		  // Compares the four chunk-type bytes against the one type this method edits.
		  if (data[i+4] == (byte)0x50 && 
			  data[i+5] == (byte)0x4C && 
			  data[i+6] == (byte)0x54 &&
			  data[i+7] == (byte)0x45) {
			  
			  int paletteOffset = i + 8;
			  for (int j =0; j<colors.length; j++) {
				  int position = paletteOffset + 3*colors[j][0];
				  data[position] = (byte)(colors[j][1]&0xFF);
				  data[position+1] = (byte)(colors[j][2]&0xFF);
				  data[position+2] = (byte)(colors[j][3]&0xFF);
			  }
			  
			  // CRC covers the chunk type and the chunk data
			  long crc = getCRC32(data, i+4, 4+lengthPropertie);
			  // The CRC sits right after the data: 8 header bytes plus the data length past the
			  // chunk start.
			  int crcPosition = i + 8 + lengthPropertie;
			  data[crcPosition] = (byte)((crc&0xFF000000)>>24);
				data[crcPosition+1] = (byte)((crc&0xFF0000)>>16);
				data[crcPosition+2] = (byte)((crc&0xFFF00)>>8);
				data[crcPosition+3] = (byte)(crc&0xFF);
			  return true; 
		  }
		  // Jumps over the 12 fixed bytes (length, type, CRC) plus the data to reach the next
		  // chunk header.
		  i += lengthPropertie+12;
	  }
	  return false;
  }
  
  
  /**
   * Unpacks each int as entry index in the top byte, then red, green, blue; 0x02FF0000 sets entry
   * 2 to red 255, green 0, blue 0.
   */
  public static boolean changePNGPalette(byte[] data, int[] colors) {
 
	  short [][] colorData = new short[colors.length][4];
	  for (int i = 0; i<colors.length; i++) {
		  colorData[i][0] = (short)((colors[i]>>24)&0xFF);
		  colorData[i][1] = (short)((colors[i]>>16)&0xFF);
		  colorData[i][2] = (short)((colors[i]>>8)&0xFF);
		  colorData[i][3] = (short)(colors[i]&0xFF);
	  }
	  return changePNGPalette(data, colorData);
  }
  
  /**
   * Reads a resource fully through a 64-byte buffer; any exception while opening or reading gives
   * null rather than a partial array.
   */
  public static byte[] getResourceAsByteArray(String file){
    byte[] buffer = new byte[64];
    int length;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataInputStream dis = new DataInputStream(baos.getClass().getResourceAsStream(file));      
      while ((length = dis.read(buffer)) != -1) {
        baos.write(buffer, 0, length);
      }
      byte[] data = baos.toByteArray();
      dis.close();
      baos.close();
      return data;
    }catch (Exception e) {
      return null;
    }	
  }

  /**
   * Returns null only if an exception is thrown while wrapping; the caller owns the returned
   * stream and closes it.
   */
  public static DataInputStream getResourceAsStream(String file){
    try {
      DataInputStream dis = new DataInputStream(file.getClass().getResourceAsStream(file));           
      return dis;
    }catch (Exception e) {
      return null;
    }    
  }

	//sin table para 90º
	public final static int seno[]={0, 175, 349, 523, 698, 872,
        1045, 1219, 1392, 1564, 1736, 1908,
        2079, 2250, 2419, 2588, 2756, 2924,
        3090, 3256, 3420, 3584, 3746, 3907,
        4067, 4226, 4384, 4540, 4695, 4848,
        5000, 5150, 5299, 5446, 5592, 5736,
        5878, 6018, 6157, 6293, 6428, 6561,
        6691, 6820, 6947, 7071, 7193, 7314,
        7431, 7547, 7660, 7771, 7880, 7986,
        8090, 8192, 8290, 8387, 8480, 8572,
        8660, 8746, 8829, 8910, 8988, 9063,
        9135, 9205, 9272, 9336, 9397, 9455,
        9511, 9563, 9613, 9659, 9703, 9744,
        9781, 9816, 9848, 9877, 9903, 9925,
        9945, 9962, 9976, 9986, 9994, 9998, 10000};
	
	/**
	 * Calcula el seno de un ángulo
	 * @param g Angulo en grados enteros
	 * @return seno del ángulo multiplicado por 10000
	 */
	public static int  seno(int g)	{

		if(g<0) g=g%360+360; // sine is odd: sin(-g) = sin(360-g)
		// Reduces large angles to 0..359, so 720 becomes 0.
		if(g>=360)
		{
			g=g%360;
		}
		// The table holds sin×10000 for whole degrees 0 to 90, so seno(30) returns seno[30] =
		// 5000.
		if(g<=90) // 1º quadrant
		{
			return seno[g];
		}
		else if(g>90 && g<=180)  // 2º quadrant
		{
			// Uses sin(180-g) = sin g, so 150 reads seno[30] = 5000.
			return  seno[90-(g-90)];
		}
		else if(g>180 && g<=270)  // 3º quadrant
		{
			// Uses sin g = -sin(g-180), so 200 gives -seno[20] = -3420.
			return  -seno[g-180];

		}
		else  // 4º quadrant
		{
			// Uses sin g = -sin(360-g); an input of -30 arrives here as 330 and gives -seno[30] =
			// -5000.
			return  -seno[360-g];
		}
	}
	
	/**
	 * Returns the cosine scaled by 10000, built on seno; taking the absolute value first relies on
	 * cos(-g) = cos g.
	 */
	public static int  coseno(int g)	{
		g = Math.abs(g);
		if(g >=360){
			g = g%360;
		}
		if(g<=90){
			// 0 gives seno(90) = 10000.
			return  seno(90-g);
		}
		else if(g>90 && g<=180){
			// 120 gives -seno(30) = -5000.
			return  -seno( g-90);
		}
		else if(g>180 && g<=270){
			return  seno(270-(g-180));
		}
		else{
			// 300 gives -seno(330), and seno(330) is -5000, so the result is 5000.
			return  -seno( 360-(g-270));
		}	
	}

	/**
	 * Returns the tangent scaled by 10000 as sin×10000/cos; 45 degrees gives 7071×10000/7071 =
	 * 10000. The product stays within int range because the sine is at most 10000 in size.
	 */
	public static int tangente(int g)	{
		int c = coseno(g);
		// Where the cosine is 0 (90 and 270), returns plus or minus Integer.MAX_VALUE by the sign
		// of the sine instead of dividing.
		if (c == 0) return seno(g) > 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
		return seno(g)*10000/c;
	}

  /**
   * Carga un idioma
   * @param file fichero de recursos con una línea por texto
   * @return textos del idioma
   */
  public final static String[] loadLang(String file){
    byte[] data = getResourceAsByteArray(file);
    // One more line than there are '\n' bytes, so a trailing newline yields a final empty string.
    int numLines = 1;
    for (int i = 0; i < data.length; i++) {
      if (data[i] == '\n') numLines++;
    }
    String[] lang = new String[numLines];
    int indexStart = 0;
    for (int i = 0; i < numLines; i++) {
      int index = indexStart;
      while ((index < data.length) && (data[index] != '\n') && (data[index] != '\r')) {
        // The condition was already tested for this byte, so turning 172 into '\n' in place keeps
        // the current line going instead of ending it.
        if ((data[index]&0xFF) == CHARACTER_ENTER) {
          data[index] = '\n';
        }
        index++;
      }
      // Bytes are decoded with the platform default encoding.
      lang[i] = new String(data, indexStart, index - indexStart);
      indexStart += index - indexStart + 1;
      if ((index < data.length) && (data[index] == '\r')) indexStart++;
    }
    return lang;
  }
  /**
   * Carga un idioma
   * @param dis stream con los textos en formato UTF
   * @param numLines número de textos a leer
   * @return textos del idioma
   */
  public final static String[] loadLangUnicode(DataInputStream dis, int numLines){
	  // Reads numLines strings in modified UTF-8 form and turns each '¬' into a newline. On an
	  // IOException the trace is printed and the array comes back with null from the failing entry
	  // on; the stream is closed only when all reads succeed.
	  String[] lang = new String[numLines];
		try {
			  for (int i = 0; i < numLines; i++) {
				  String s = dis.readUTF();
				  s = replace(s, "¬", "\n");
				  lang[i] = s;
			  }
			  dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lang;
	}
  /**
   * Byte-by-byte variant that reads up to numLines lines from a stream, turning byte 172 into '\n'
   * like the resource version.
   */
  public final static String[] loadLang(DataInputStream dis, int numLines){
    String[] lang = new String[numLines];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (int i = 0; i < numLines; i++) {
      baos.reset();
      try {
        // The first byte is stored before any terminator check, so each line holds at least one
        // byte unless the stream ends first.
        byte b = dis.readByte();    
      do {
        if ((b&0xFF) == CHARACTER_ENTER) {
          b = '\n';
        }
        baos.write(b);
        b = (byte)dis.readUnsignedByte();
      }
      while ( (b != '\n') && (b != '\r'));
      lang[i] = new String(baos.toByteArray(),0,baos.size());
      // After '\r' one more byte is consumed, which for CRLF text is the '\n'.
      if (b == '\r') b = dis.readByte(); 
      }catch(EOFException eofe){
        // At stream end the partial line is kept; every later iteration hits the end at once and
        // stores an empty string.
        lang[i] = new String(baos.toByteArray(),0,baos.size());
      }catch(IOException ioe){
      }
    }
    return lang;
  }

  /**
   * Marks a line break inside a single language text.
   */
  private static final int CHARACTER_ENTER = 172;
  /**
   * Opens the store, creating it if absent, and deletes every record, leaving it empty; exceptions
   * are ignored.
   */
  public static void deleteRecordStore(String recordStoreName) {
    try {
      RecordStore db = RecordStore.openRecordStore(recordStoreName, true);
      RecordEnumeration re = db.enumerateRecords(null, null, false);
      while (re.hasNextElement()){
        db.deleteRecord(re.nextRecordId());
      }
      db.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Replaces the store's contents with one record holding the stream's bytes, which load later
   * reads back. The finally block closes the store even when deleting or adding fails.
   */
  public static void store(String recordStoreName, ByteArrayOutputStream baos) {
    RecordStore db = null;
    try {
      db = RecordStore.openRecordStore(recordStoreName, true );
      RecordEnumeration re = db.enumerateRecords(null, null, false);
      while (re.hasNextElement()){
        db.deleteRecord(re.nextRecordId());
      }
      byte[] b = baos.toByteArray();  
      db.addRecord(b, 0, b.length);      
      baos.close();
    }
    catch (Exception e) {e.printStackTrace();}
    finally {
      try { if (db != null) db.closeRecordStore(); } catch (Exception e) {}
    }
  }

  /**
   * Opens without creating, so a missing store returns null, as does an empty one whose nextRecord
   * throws. The record bytes are already in memory, so the store can be closed before the stream
   * is returned.
   */
  public static DataInputStream load(String recordStoreName){
    try {
      RecordStore db = RecordStore.openRecordStore(recordStoreName, false );
      RecordEnumeration re = db.enumerateRecords(null, null, false);
      ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
      db.closeRecordStore();
      DataInputStream dis = new DataInputStream(bais);
      return dis;
    }
    catch (Exception e) {}
    return null;
  }

  
  /**
   * Formats milliseconds as MM:SS; 125000 becomes 125 seconds, min 2, sec 5, giving "02:05".
   * Minutes above 99 print with more digits.
   */
  public static String getTimeText(long time) {
    StringBuffer sb = new StringBuffer();
    time/=1000;
    int min = (int)time/60;
    if (min < 10) sb.append("0");
    sb.append(min);
    sb.append(':');
    int sec = (int)time-min*60;
    if (sec < 10) sb.append("0");
    sb.append(sec);
    return sb.toString();
  }
  
  /**
   * Replaces every non-overlapping tagSearch, left to right, by cutting off the consumed prefix
   * each round. replace("a¬b¬", "¬", "\n") gives "a\nb\n". Empty text or an empty search string
   * returns the input unchanged.
   */
  public static String replace(String text, String tagSearch, String tagReplace) {
    if (text.length() == 0) {
      return text;
    }
    int searchLength = tagSearch.length();
    if (searchLength == 0) return text;
    StringBuffer result = new StringBuffer();
    int index = text.indexOf(tagSearch);
    while (index != -1) {
      if (index != 0) {
        // The length terms cancel out, so this appends text[0, index) followed by the replacement.
        result.append(text.substring(0, index - searchLength + tagSearch.length()) + tagReplace);
      }
      else result.append(tagReplace);
      text = text.substring(index + searchLength);
      index = text.indexOf(tagSearch);
    }
    result.append(text);
    return result.toString();
  }
  
  /**
   * Upper-cases each char; where Character.toUpperCase leaves it unchanged, the accent tables map
   * it, so 'ñ' becomes 'Ñ'.
   */
  public static String toUpperCase(String text) {
    char[] especialsLC = {'á', 'à', 'ä', 'â', 'é', 'è', 'ë', 'ê', 'í', 'ì', 'ï', 'î', 'ó', 'ò', 'ö', 'ô', 'ú', 'ù', 'ü', 'û', 'ñ'};
    char[] especialsUC = {'Á', 'À', 'Ä', 'Â', 'É', 'È', 'Ë', 'Ê', 'Í', 'Ì', 'Ï', 'Î', 'Ó', 'Ò', 'Ö', 'Ô', 'Ú', 'Ù', 'Ü', 'Û', 'Ñ'};
    String result = "";
    for (int i = 0; i < text.length(); i++) {
      result += Character.toUpperCase(text.charAt(i));
      // Positions i in result and text stay aligned because exactly one char is appended per step.
      if (result.charAt(i) == text.charAt(i)) {
        for (byte j = 0; j < especialsLC.length; j++) {
          if (especialsLC[j] == text.charAt(i)) {
            result = result.substring(0, i) + especialsUC[j];
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Works like toUpperCase, with the same two tables used in the opposite direction.
   */
  public static String toLowerCase(String text) {
    char[] especialsLC = {'á', 'à', 'ä', 'â', 'é', 'è', 'ë', 'ê', 'í', 'ì', 'ï', 'î', 'ó', 'ò', 'ö', 'ô', 'ú', 'ù', 'ü', 'û', 'ñ'};
    char[] especialsUC = {'Á', 'À', 'Ä', 'Â', 'É', 'È', 'Ë', 'Ê', 'Í', 'Ì', 'Ï', 'Î', 'Ó', 'Ò', 'Ö', 'Ô', 'Ú', 'Ù', 'Ü', 'Û', 'Ñ'};
    String result = "";
    for (int i = 0; i < text.length(); i++) {
      result += Character.toLowerCase(text.charAt(i));
      if (result.charAt(i) == text.charAt(i)) {
        for (byte j = 0; j < especialsUC.length; j++) {
          if (especialsUC[j] == text.charAt(i)) {
            result = result.substring(0, i) + especialsLC[j];
          }
        }
      }
    }
    return result;
  }

}
