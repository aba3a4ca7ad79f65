/*
 * Loads a sprite animation from a binary resource into parallel arrays and draws from them.
 * loadFromResource reads, in order, a number width, image paths, image regions, part groups with
 * bounds and hit boxes, and sequences of frames with optional anchor offsets; loadImages must
 * follow it, since it fills the images array that loadFromResource only sizes. A frame names a
 * group through getFrameGroup, a group lists parts, and each part points at a region, a rectangle
 * of one image. drawGroup walks that chain and gives each part a transform built from the group's
 * and the part's mirror flags. Most counts and indices go through readValue, whose size depends on
 * numberWidth.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stores sprite animation data, including frame definitions, part
 * assemblies, hit boxes, and anchor points. Provides methods to load from a
 * compact binary format and render or query the structures.
 */
public final class AnimationData {
    /**
     * Bytes per value in readValue: 1, 2 or 4; any other width makes readValue return 0 without
     * reading.
     */
    public byte numberWidth = 1;
    /**
     * Two entries per frame for each sequence; entry 2k is frame k's group index.
     */
    public short[][] frameData;
    public short[] frameCounts;
    /**
     * Four slots per sequence, filled only for the bits set in anchorFlags; unset slots stay 0.
     */
    public short[] anchorOffsets;
    public byte[] anchorFlags;
    /**
     * Four entries per part for each group: region index, flag bits (1 x mirror, 2 y mirror, 4
     * swap axes), x offset, y offset.
     */
    public short[][] partTable;
    public short[][] groupBounds;
    public short[][][] hitBoxes;
    /**
     * Five entries per region: x, y, width and height within the image, then the index into
     * images.
     */
    public short[] imageRegions;
    public String[] imagePaths;
    public Image[] images;

// Loads images referenced by the animation.
    public final void loadImages() throws IOException {
        for (int i = 0; i < imagePaths.length; ++i) {
            // The leading slash makes the cache key that releaseImages builds in the same way, so
            // it removes exactly what this loaded.
            images[i] = ResourceCache.loadImage(new StringBuffer().append("/").append(imagePaths[i]).toString());
        }
    }

// Releases cached images when the animation is no longer needed.
    public final void releaseImages() {
        for (int i = 0; i < imagePaths.length; ++i) {
            ResourceCache.removeImage(new StringBuffer().append("/").append(imagePaths[i]).toString());
        }
    }

// Loads animation definitions from a resource stream.
    public final void loadFromResource(String aName) throws Exception {
        DataInputStream ds = new DataInputStream(this.getClass().getResourceAsStream(aName));
        numberWidth = ds.readByte();
        // Read as a signed byte, so at most 127 images.
        int imageCount = ds.readByte();
        imagePaths = new String[imageCount];
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; ++i) {
            imagePaths[i] = ds.readUTF();
        }

        // Width 1 values are unsigned 0 to 255; width 4 values keep only their low 16 bits, so
        // 70000 is stored as 4464.
        int regionCount = readValue(ds);
        imageRegions = new short[regionCount * 5];
        for (int i = 0; i < regionCount; ++i) {
            imageRegions[i * 5] = readValue(ds);
            imageRegions[i * 5 + 1] = readValue(ds);
            imageRegions[i * 5 + 2] = readValue(ds);
            imageRegions[i * 5 + 3] = readValue(ds);
            imageRegions[i * 5 + 4] = readValue(ds);
        }

        int groupCount = readValue(ds);
        partTable = new short[groupCount][];
        groupBounds = new short[groupCount][4];
        hitBoxes = new short[groupCount][][];
        for (int i = 0; i < groupCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Bounds are raw shorts whatever numberWidth is.
                groupBounds[i][j] = ds.readShort();
            }
            // A zero count leaves an empty array, so getBoxCount returns 0 for that group.
            int boxCount = ds.readByte();
            hitBoxes[i] = new short[boxCount][4];
            if (boxCount > 0) {
                hitBoxes[i] = new short[boxCount][4];
                for (int j = 0; j < boxCount; ++j) {
                    hitBoxes[i][j][0] = ds.readShort();
                    hitBoxes[i][j][1] = ds.readShort();
                    hitBoxes[i][j][2] = ds.readShort();
                    hitBoxes[i][j][3] = ds.readShort();
                }
            }

            int partCount = readValue(ds);
            partTable[i] = new short[partCount * 4];
            for (int j = 0; j < partCount; ++j) {
                partTable[i][j * 4] = readValue(ds);
                partTable[i][j * 4 + 1] = ds.readByte();
                if (numberWidth == 1) {
                    // With one-byte numbers, offsets are signed bytes from -128 to 127, unlike
                    // readValue's unsigned bytes, so parts can sit left of or above the origin.
                    partTable[i][j * 4 + 2] = ds.readByte();
                    partTable[i][j * 4 + 3] = ds.readByte();
                } else {
                    partTable[i][j * 4 + 2] = readValue(ds);
                    partTable[i][j * 4 + 3] = readValue(ds);
                }
            }
        }

        int sequenceCount = readValue(ds);
        frameCounts = new short[sequenceCount];
        frameData = new short[sequenceCount][];
        anchorFlags = new byte[sequenceCount];
        anchorOffsets = new short[sequenceCount * 4];
        for (int i = 0; i < sequenceCount; ++i) {
            int pointCount = readValue(ds);
            frameCounts[i] = (short) pointCount;
            frameData[i] = new short[pointCount * 2];
            for (int k = 0; k < pointCount; ++k) {
                frameData[i][k << 1] = readValue(ds);
                frameData[i][(k << 1) + 1] = readValue(ds);
            }
            // Bits 1, 2, 4 and 8 each announce one short for slots 0 to 3, read in that bit order.
            anchorFlags[i] = ds.readByte();
            if ((anchorFlags[i] & 1) != 0) {
                anchorOffsets[i * 4] = ds.readShort();
            }
            if ((anchorFlags[i] & 2) != 0) {
                anchorOffsets[i * 4 + 1] = ds.readShort();
            }
            if ((anchorFlags[i] & 4) != 0) {
                anchorOffsets[i * 4 + 2] = ds.readShort();
            }
            if ((anchorFlags[i] & 8) != 0) {
                anchorOffsets[i * 4 + 3] = ds.readShort();
            }
        }

        ds.close();
    }

// Renders a part group at the given position.
    public final void drawGroup(Graphics g, int x, int y, boolean xMirror, boolean yMirror, int part) {
        // Out-of-range groups, including the -1 that getFrameGroup returns, draw nothing.
        if (part >= partTable.length || part < 0) {
            return;
        }

        short[] groupData = partTable[part];
        int i = 0;
        while (i < groupData.length) {
            // The region index is masked to 0 to 255, then scaled by the five entries per region.
            int regionOffset = (groupData[i] & 0xff) * 5;
            int partFlags = groupData[i + 1] & 0xff;
            short rx = imageRegions[regionOffset];
            short ry = imageRegions[regionOffset + 1];
            short tw = imageRegions[regionOffset + 2];
            short th = imageRegions[regionOffset + 3];
            short imgIndex = imageRegions[regionOffset + 4];
            // The part's own flip is XORed with the group's, so a part flipped in the data is
            // drawn unflipped when the whole group is mirrored.
            boolean isXMirror = xMirror ^ (partFlags & 1) != 0;
            boolean isYMirror = yMirror ^ (partFlags & 2) != 0;
            boolean isSwap = (partFlags & 4) != 0;
            // Mirroring the group negates the part's offset about (x, y): with x 100 and offset
            // 10, the edge is at 110 normally and at 90 mirrored.
            int offX = xMirror ? x - groupData[i + 2] : x + groupData[i + 2];
            int offY = yMirror ? y - groupData[i + 3] : y + groupData[i + 3];
            short drawnWidth = isSwap ? th : tw;
            short drawnHeight = isSwap ? tw : th;
            // Moves the top-left corner so a flipped part ends at the computed edge: a mirrored
            // part 16 wide moves from 90 to 74 and covers 74 to 90; with swapped axes the drawn
            // width is the region's height.
            offX -= isXMirror ^ isSwap ? drawnWidth : 0;
            offY -= isYMirror ? drawnHeight : 0;
            int transform = flipIndex(isXMirror, isYMirror, isSwap);
            GameCanvas.drawImageRegion(g, images[imgIndex], rx, ry, tw, th, transform, offX, offY, Graphics.TOP | Graphics.LEFT);
            i += 4;
        }// while
    }// drawGroup

// Reads a compact numeric value from the stream.
    private short readValue(DataInputStream ds) throws IOException {
        // Depends on numberWidth, which loadFromResource reads first, before any value that goes
        // through here.
        if (numberWidth == 1) {
            return (short) (ds.readByte() & 0xFF);
        } else if (numberWidth == 2) {
            return ds.readShort();
        } else if (numberWidth == 4) {
            return (short) ds.readInt();
        }
        return 0;
    }

// Returns the part group drawn for a frame of a sequence.
    public final int getFrameGroup(int sequence, int frame) {
        // Returns -1 for any sequence or frame out of range, such as frame 3 of a sequence whose
        // count is 3.
        if (sequence < 0 || sequence >= frameCounts.length) {
            return -1;
        }

        if (frame < 0 || frame >= frameCounts[sequence]) {
            return -1;
        }
        return frameData[sequence][frame << 1];
    }

// Provides the bounding box for the group.
    public final int[] getGroupBounds(int group) {
        // Copies into a new array, so callers can change the result without touching groupBounds.
        int[] result = new int[4];
        for (int i = 0; i < 4; ++i) {
            result[i] = groupBounds[group][i];
        }
        return result;
    }

// Returns how many hit boxes the group has.
    public final int getBoxCount(int group) {
        // The group must be a valid index; no range check is made.
        return hitBoxes[group].length;
    }

// Returns the hit box coordinates for the requested index.
    public final int[] getBox(int group, int box) {
        int[] result = new int[4];
        for (int i = 0; i < 4; ++i) {
            result[i] = hitBoxes[group][box][i];
        }
        return result;
    }

// Calculates the drawing transform for the provided mirror flags.
    private static int flipIndex(boolean xMirror, boolean yMirror, boolean swapAxes) {
        // Results follow the numbering of MIDP's Sprite TRANS_ constants: without swap, x alone
        // gives 2 (TRANS_MIRROR), y alone 1 (TRANS_MIRROR_ROT180), both 3 (TRANS_ROT180); with
        // swap, neither gives 5 (TRANS_ROT90) and both 6 (TRANS_ROT270).
        if (swapAxes) {
            return 4 + (xMirror ? 0 : 1) + (yMirror ? 2 : 0);
        } else {
            return (xMirror ? 2 : 0) + (yMirror ? 1 : 0);
        }
    }
}// AnimationData
