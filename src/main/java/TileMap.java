/*
 * Loads and draws a tile map made of two layers: layer slot 0 uses 20-pixel cells and slot 1 uses
 * 40-pixel cells. load reads each layer's origin, size, tile entry table and cell grid from a
 * .pdat resource. It cuts the two source sheets d0.png and d1.png into single-cell images, only
 * once, into a static pool shared by all instances. Then it builds one image per tile entry by
 * drawing a pooled cell with a transform. draw paints slot 1 first and slot 0 over it, placing
 * each non-empty cell by its grid position, the layer origin and the offset; load must run before
 * draw.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents the two-layer tile map
 * the game is played on.
 *
 */
public final class TileMap {

    /**
     * Pixel shift added to every drawn cell, x first and then y; setOffset writes it.
     */
    private int offset[];

    private int cellWidths[];
    private int cellHeights[];
    private int layerCount;
    private byte layerTileWidths[];
    private byte layerTileHeights[];
    private byte tileEntryCounts[];
    /**
     * For each layer, one row of four bytes per tile entry. Byte 1 selects the source sheet and
     * its cell size, byte 2 selects the cell in that sheet's pool, and byte 3 is an index into
     * rotations.
     */
    private byte tileEntries[][][];
    /**
     * For each layer, rows by columns of tile entry indices; -1 marks an empty cell that draw
     * skips.
     */
    private byte mapData[][][];
    /**
     * Indexed as [base][level] to choose the map file number when specialMode is 0.
     */
    private byte tileIndexTable[][] = {
        {6, 7, 1, 9, 11, 2, 3, 4, 12, 5},
        {6, 7, 8, 9, 10, 11, 2, 3, 12, 5}
    };
    private byte[][] origins = null;
    private int imageCount;
    private Image sourceImages[];
    /**
     * Static, so the cut cells outlive each instance and each level; only a load that finds it
     * null fills it.
     */
    private static Image imagePool[][];
    private Image layerImages[][];
    private static byte rotations[] = {0, 6, 3, 5, 2, 7, 1, 4};
    private int frameCounter = 0;
    private int stateFlag = 0;

    /** Creates a new instance of TileMap and sets up
     * the cell sizes of both layers.
     */
    public TileMap() {
        offset = new int[2];
        this.layerCount = 2;
        this.cellWidths = new int[layerCount];
        this.cellHeights = new int[layerCount];
        this.origins = new byte[layerCount][2];
        this.cellWidths[0] = 20;
        this.cellHeights[0] = 20;
        this.cellWidths[1] = 40;
        this.cellHeights[1] = 40;
        this.imageCount = 2;
    }

    /** Builds a description of the error; it is not stored anywhere. */
    private void logError(Exception e, String caller) {
        e.toString();
        String source = caller + ",Line:" + 0;
    }

    /**
     * Loads the map data of both layers from PDAT files
     * and builds the tile images.
     */
    public final void load(byte level, int base) {
        // Every per-layer array is recreated, so a second load fully replaces the previous map.
        // tileEntries starts with null slots, so readLayer reads the entry table for each layer.
        origins = new byte[layerCount][2];
        layerTileWidths = new byte[layerCount];
        layerTileHeights = new byte[layerCount];
        tileEntryCounts = new byte[layerCount];
        tileEntries = new byte[layerCount][][];
        mapData = new byte[layerCount][][];

        layerImages = new Image[layerCount][];
        sourceImages = new Image[imageCount];
        InputStream is = null;
        DataInputStream dis = null;

        try {
            for (int i = 0; i < layerCount; i++) {

                // Slot i reads the file with suffix 1 - i, so slot 0 (20-pixel cells) reads the _1
                // file and slot 1 reads the _0 file.
                int layer = 1 - i;
                // In any mode other than specialMode 0, the fixed map-1 files are loaded whatever
                // the level and base.
                if (GameCanvas.specialMode == 0) {
                    //  lowlevel load the tilemap data.
                    is = this.getClass().getResourceAsStream("/map/map" +
                            tileIndexTable[base][level] + "_" + layer + ".pdat");
                    dis = new DataInputStream(is);
                    readLayer(i, dis);

                    dis.close();
                } else {
                    is = this.getClass().getResourceAsStream("/map/map-1_" + layer + ".pdat");
                    dis = new DataInputStream(is);
                    readLayer(i, dis);
                    dis.close();
                }
            }
        } catch (java.io.IOException e) {
            logError(e, "initMap data");
            e.printStackTrace();
        }

        /**
         * The shared tile images are cut from the source sheets
         * only once and kept in the static imagePool.
         */
        if (imagePool == null) {
            try {
                for (int i = 0; i < imageCount; i++) {
                    sourceImages[i] = Image.createImage("/map/d" + i + ".png");
                }
            } catch (IOException e) {
                logError(e, "initMap load");
                e.printStackTrace();
            }
            imagePool = new Image[imageCount][];

            int x = 0; // current tile co-ordinates
            int y = 0;

            for (int src = 0; src < imageCount; src++) {
                // w and h are the sheet's width and height counted in cells, with sheet 0 cut into
                // 20-pixel cells and sheet 1 into 40-pixel cells. A 100 by 60 sheet 0 gives w 5, h
                // 3 and 15 cells.
                int w = (sourceImages[src].getWidth() / cellWidths[src]);
                int h = (sourceImages[src].getHeight() / cellHeights[src]);

                imagePool[src] = new Image[w * h];

                for (int i = 0; i < imagePool[src].length; i++) {

                    // x and y walk the sheet row by row: with w 5, i 4 is column 4 of row 0 and i
                    // 5 wraps to column 0 of row 1.
                    if (i == 0) {
                        x = 0;
                        y = 0;
                    } else if (i % w == 0) {
                        x = 0;
                        y++;
                    } else {
                        x++;
                    }
                    imagePool[src][i] = com.nokia.mid.ui.DirectUtils.createImage(
                            cellWidths[src],
                            cellHeights[src],
                            0);
                    // Each pooled image holds one cell copied from the sheet with no transform.
                    imagePool[src][i].getGraphics().drawRegion(sourceImages[src],
                            x * cellWidths[src], y * cellHeights[src],
                            cellWidths[src],
                            cellHeights[src], 0,
                            0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                } // close component loop.

            }
            // call the GC immediately to free up the extra ram
            for (int i = 0; i < imageCount; i++) {
                // The sheets are dropped once they are cut, because only the pooled cells are used
                // after this point.
                sourceImages[i] = null;
            }
            sourceImages = null;
            System.gc();
        }


        for (int i = 0; i < layerCount; i++) {
            layerImages[i] = new Image[tileEntryCounts[i]];

            for (int entry = 0; entry < tileEntryCounts[i]; entry++) {

                // Each entry's image has the cell size of its sheet and holds the pooled cell
                // drawn with the transform chosen by rotations[byte 3].
                layerImages[i][entry] = com.nokia.mid.ui.DirectUtils.createImage(
                        cellWidths[tileEntries[i][entry][1]],
                        cellHeights[tileEntries[i][entry][1]],
                        0);
                layerImages[i][entry].getGraphics().drawRegion(imagePool[tileEntries[i][entry][1]][tileEntries[i][entry][2]],
                        0, 0, cellWidths[tileEntries[i][entry][1]],
                        cellHeights[tileEntries[i][entry][1]],
                        rotations[tileEntries[i][entry][3]], 0, 0,
                        javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            }
        }

        System.gc();

    }

    private void readLayer(int layer, DataInputStream dis) {

        // Header layout: origin x and y in cells, width and height in cells, two skipped bytes,
        // then the entry count.
        try {
            // map offset x / y
            origins[layer][0] = dis.readByte();
            origins[layer][1] = dis.readByte();

            // number of horizontal tiles including empty
            layerTileWidths[layer] = dis.readByte();

            // number of vertical tiles including empty
            layerTileHeights[layer] = dis.readByte();

            // two bytes of padding.
            dis.skip(2L);

            // number of total different tiles...
            tileEntryCounts[layer] = dis.readByte();
            if (tileEntries[layer] == null) {
                // The entry table is stored field by field: byte 0 of all entries first, then byte
                // 1 of all entries, and so on. That is why the loop over fields is the outer one.
                tileEntries[layer] = new byte[tileEntryCounts[layer]][4];
                // 8 bits at a time 
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < tileEntryCounts[layer]; j++) {
                        tileEntries[layer][j][i] = dis.readByte();
                    }
                }
            } else {
                // Skips count times four bytes, the size of the table, so that the grid is still
                // read from the right position.
                dis.skip(tileEntryCounts[layer] << 2);
            }
            mapData[layer] = new byte[layerTileHeights[layer]][layerTileWidths[layer]];
            // The grid is stored row by row: height rows, each of width bytes.
            for (int tile_y = 0; tile_y < layerTileHeights[layer]; tile_y++) {
                for (int tile_x = 0; tile_x < layerTileWidths[layer]; tile_x++) {
                    // read the map values
                    mapData[layer][tile_y][tile_x] = dis.readByte();
                }
            }
        } catch (Exception e) {
            this.logError(e, "_loadMap data");
            e.printStackTrace();
        }
    }

    final void draw(Graphics graphics) {

        // Slot 1 is drawn first so that the 20-pixel cells of slot 0 land on top of it.
        for (int layer = 1; layer > -1; layer--) {

            for (int rows = 0; rows < mapData[layer].length; rows++) {

                for (int cols = 0; cols < mapData[layer][rows].length; cols++) {
                    if (layer == 0) {
                        // A cell's pixel position is the cell size times (grid index plus layer
                        // origin), plus the offset. In slot 1, with origin x 1 and offset 20,
                        // column 2 lands at 40 * 3 + 20 = 140.
                        if (-1 != mapData[layer][rows][cols]) {
                            graphics.drawRegion(layerImages[layer][mapData[layer][rows][cols]],
                                    0, 0,
                                    layerImages[layer][mapData[layer][rows][cols]].getWidth(),
                                    layerImages[layer][mapData[layer][rows][cols]].getHeight(),
                                    0,
                                    cellWidths[layer] * (cols + origins[layer][0]) + offset[0],
                                    cellHeights[layer] * (rows + origins[layer][1]) + offset[1],
                                    0);
                        }
                    } else {
                        if (-1 != mapData[layer][rows][cols]) {
                            graphics.drawRegion(layerImages[layer][mapData[layer][rows][cols]],
                                    0, 0,
                                    layerImages[layer][mapData[layer][rows][cols]].getWidth(),
                                    layerImages[layer][mapData[layer][rows][cols]].getHeight(),
                                    0,
                                    cellWidths[layer] * (cols + origins[layer][0]) + offset[0],
                                    cellHeights[layer] * (rows + origins[layer][1]) + offset[1],
                                    0);
                        }
                    }
                }
            }
        }
    }

    final void setOffset(int dh, int dv) {
        offset[0] = 20;
        offset[1] = 20;
    }
}
