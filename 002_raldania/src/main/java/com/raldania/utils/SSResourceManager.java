/*
 * Loads packed resources by name. The constructor reads a table from the resource /res0 that
 * gives, for each entry, a name, a pack number, a byte length and an offset. Later lookups open
 * /res plus that pack number, skip to the offset and read the entry. getResource returns the
 * bytes, getResourceAsStream returns a stream left at the entry's start, and getImage decodes the
 * bytes into an Image.
 */
package com.raldania.utils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SSResourceManager {
    private static final String PACKAGE_NAME="res";

    private int numFiles;
    private String resNames[];
    private byte resIndex[];
    private short resLength[];
    private int resOffset[];

    private int lastIndex=-1;
    private InputStream is;


    public SSResourceManager() {
        initResourceManager();
    }

    private void initResourceManager() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/"+PACKAGE_NAME+"0"));

            byte buf[]=new byte[256];
            // The table starts with a two-byte value that is read and discarded, then one unsigned
            // byte gives the entry count, so there can be at most 255 entries.
            dis.readShort();
            numFiles = dis.readUnsignedByte();
            resNames = new String[numFiles];
            resIndex = new byte[numFiles];
            resLength = new short[numFiles];
            resOffset = new int[numFiles];

            int strlength;
            for (int i=0; i<numFiles; i++) {
                // Each name is prefixed by one unsigned length byte, so it is at most 255 bytes
                // and always fits the 256-byte buffer.
                strlength=dis.readUnsignedByte();
                dis.readFully(buf, 0, strlength);
                resNames[i]=new String(buf, 0, strlength);
                resIndex[i]=(byte)(dis.readUnsignedByte()); 
                resLength[i] = dis.readShort();
                resOffset[i] = dis.readInt();
            }

            dis.close();
            
        } catch (Exception e) {
        }

    }


    private int getIndexResource(String file) {
        for (int i=0; i<numFiles; i++) {
            if (resNames[i].equals(file)) return i;
        }
        return -1;
    }

    public byte[] getResource(String file){
        try {
            // An unknown name yields -1, and indexing the tables with it throws, which the catch
            // turns into a null result.
            int index=getIndexResource(file);

            DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/"+PACKAGE_NAME+resIndex[index]));
            skip(dis, resOffset[index]);
            // Masking reads the stored short as unsigned: a stored -1 gives a 65535-byte array
            // instead of a negative size.
            byte res[]=new byte[resLength[index]&0xFFFF];
            dis.readFully(res);
            dis.close();
            System.gc();
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    public DataInputStream getResourceAsStream(String file) {
        try {
            int index=getIndexResource(file);
            
            DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/"+PACKAGE_NAME+resIndex[index]));
            skip(dis, resOffset[index]);
            // The caller gets the open stream positioned at the entry's first byte, and it is not
            // limited to the entry's length.
            return dis;
        } catch (Exception e) {
            return null;
        }
        
    }


    private void skip(DataInputStream dis, int numBytesToSkip) throws Exception {
        // Skips byte by byte instead of relying on InputStream.skip
        for (int i=0; i<numBytesToSkip; i++) {
            dis.readByte();
        }
    }

    public Image getImage(String file) {
        byte res[]=getResource(file);
        return Image.createImage(res, 0, res.length);
    }
}
