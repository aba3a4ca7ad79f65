import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map of one area, read from "/m/" + name. Big-endian layout:
 * <pre>
 * byte tileWidth, byte tileHeight      (unsigned)
 * short widthInTiles                   tiles across
 * short heightInTiles                  tiles down
 * byte layerCount
 * layerCount x heightInTiles x widthInTiles bytes row by row, into layers[layer][row][col]
 * UTF tileset image name               loaded as "/" + name
 * short groupCount
 * groupCount x (UTF scene file, short recordCount, recordCount x 5 short)
 * </pre>
 * Layer 0 is the logic layer (1 solid, 3 no spawn); the last layer is the one drawn. Tile value
 * t > 0 is drawn from (t * tileWidth, 0, tileWidth, tileHeight) of the tileset, 0 draws nothing.
 * Each scene record is (sequence, x, y, type, state); sceneFiles[g] names the .dat of group g and
 * sceneRecords[g] holds its records flat.
 */
public final class TileMap {
    public byte[][][] layers;
    public int tileWidth;
    public int tileHeight;
    public int widthInTiles;
    public int heightInTiles;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Screen position of the map's top-left corner, set to the negated camera.
     */
    public short offsetX;
    public short offsetY;
    public String[] sceneFiles;
    public int[][] sceneRecords;
    public int sceneRecordCount;
    private Image tileset;
    private String tilesetPath;

    /**
     * Loads "/m/" + name, for example "0.m". A tileset still held from an earlier load is released
     * first.
     */
    public final void load(String name) throws Exception {
        // Releasing the previous tileset first keeps a reload from leaving an extra reference in
        // ResourceCache.
        this.unload();
        InputStream in = this.getClass().getResourceAsStream("/m/" + name);
        if (in == null) {
            throw new IOException("/m/" + name);
        }

        DataInputStream ds = new DataInputStream(in);
        try {
            // Masked to unsigned, so tile sizes from 128 to 255 pixels read correctly.
            this.tileWidth = ds.readByte() & 0xFF;
            this.tileHeight = ds.readByte() & 0xFF;
            // Signed shorts, so a map is at most 32767 tiles across or down.
            this.widthInTiles = ds.readShort();
            this.heightInTiles = ds.readShort();
            this.pixelWidth = this.widthInTiles * this.tileWidth;
            this.pixelHeight = this.heightInTiles * this.tileHeight;
            // A signed byte; a count above 127 reads negative and the array creation throws.
            int layerCount = ds.readByte();
            // One byte per tile; values above 127 are stored negative and read back with & 0xFF.
            this.layers = new byte[layerCount][this.heightInTiles][this.widthInTiles];
            for (int l = 0; l < layerCount; ++l) {
                for (int row = 0; row < this.heightInTiles; ++row) {
                    ds.readFully(this.layers[l][row]);
                }
            }

            String imageName = ds.readUTF();
            int groupCount = ds.readShort();
            this.sceneFiles = new String[groupCount];
            this.sceneRecords = new int[groupCount][];
            this.sceneRecordCount = 0;
            for (int g = 0; g < groupCount; ++g) {
                this.sceneFiles[g] = ds.readUTF();
                int recordCount = ds.readShort();
                // Five shorts per record, stored flat: record i of group g starts at
                // sceneRecords[g][i * 5].
                this.sceneRecords[g] = new int[recordCount * 5];
                for (int i = 0; i < this.sceneRecords[g].length; ++i) {
                    this.sceneRecords[g][i] = ds.readShort();
                }
                // Total records over all groups; groups of 3 and 4 records give 7.
                this.sceneRecordCount += recordCount;
            }

            // An empty image name leaves tileset null, and drawLayer then draws nothing.
            if (imageName.length() > 0) {
                this.tilesetPath = "/" + imageName;
                this.tileset = ResourceCache.loadImage(this.tilesetPath);
            }
        } finally {
            // Closing the DataInputStream in finally also closes the resource stream when a read
            // fails midway.
            ds.close();
        }
    }

    /**
     * Releases the tileset image. The tile and scene data stay readable until the next load.
     */
    public final void unload() {
        if (this.tilesetPath != null) {
            ResourceCache.removeImage(this.tilesetPath);
            this.tilesetPath = null;
        }
        this.tileset = null;
    }

    /**
     * Unsigned tile value at (row, col) of the layer.
     */
    public final int getTile(int layer, int row, int col) {
        // No bounds check, so a layer, row or col outside the map throws.
        return this.layers[layer][row][col] & 0xFF;
    }

    /**
     * Draws the tiles of one layer that fall inside the clip, shifted by offsetX/offsetY.
     */
    public final void drawLayer(Graphics g, int layer) {
        if (this.tileset == null) {
            return;
        }

        // Tiles whose region lies outside the tileset image are skipped.
        int tileCount = this.tileset.getWidth() / this.tileWidth;

        // The clip is moved into map coordinates: a clip at screen x 0 with offsetX -100 starts at
        // map x 100.
        int clipX = g.getClipX() - this.offsetX;
        int clipY = g.getClipY() - this.offsetY;
        // A clip starting left of or above the map begins at column or row 0; dividing the
        // negative value would give a negative index.
        int firstCol = clipX < 0 ? 0 : clipX / this.tileWidth;
        int firstRow = clipY < 0 ? 0 : clipY / this.tileHeight;
        // Clamped only at the far end. A clip ending more than a tile left of the map gives a
        // negative lastCol (-20 / 16 = -1), and the loop does not run.
        int lastCol = (clipX + g.getClipWidth() - 1) / this.tileWidth;
        int lastRow = (clipY + g.getClipHeight() - 1) / this.tileHeight;
        if (lastCol >= this.widthInTiles) {
            lastCol = this.widthInTiles - 1;
        }
        if (lastRow >= this.heightInTiles) {
            lastRow = this.heightInTiles - 1;
        }

        byte[][] tiles = this.layers[layer];
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                int t = tiles[row][col] & 0xFF;
                // Tile 0 is empty. With a 160-pixel tileset of 16-pixel tiles, tileCount is 10 and
                // only values 1 to 9 are drawn.
                if (t > 0 && t < tileCount) {
                    g.drawRegion(this.tileset, t * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0,
                            this.offsetX + col * this.tileWidth, this.offsetY + row * this.tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
