/*
 * Draws a tile map with 16-pixel cells through a wrap-around off-screen buffer. Each cell has a
 * fixed slot in the buffer at its map pixel position modulo the buffer size, so a scroll only
 * needs the newly visible columns and rows drawn. initBuffer must run first, because the buffer,
 * its Graphics, its size, the cached visible range and the background settings are all static and
 * shared by every instance. updateViewport keeps the buffer current, and drawScene copies it to
 * the screen in up to four clipped pieces where the view crosses the buffer's wrap edges. A
 * repeating background image and a debug view of tile types can be added on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
    public TileMap tileMap;
    /**
     * Set by initBuffer; always a multiple of 16 and larger than the screen, so visible cells
     * never share a slot.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Inclusive tile range last drawn into the buffer; updateViewport compares it with the new
     * range to find the cells to draw.
     */
    public static int cachedLeft;
    public static int cachedRight;
    public static int cachedTop;
    public static int cachedBottom;
    /**
     * When true, buffer coordinates are rescaled into a scaledWidth by scaledHeight space, and
     * layer 1 is drawn straight to the screen rather than into the buffer.
     */
    public static boolean scaled;
    public static int scaledWidth;
    public static int scaledHeight;
    /**
     * These match the layer loop index k in drawCells.
     */
    public static byte layerBase;
    public static byte layerOverlay;
    public static byte layerAttr;
    /**
     * When false, drawScene skips the buffer and draws tiles directly.
     */
    public static boolean wrapping;
    /**
     * Width and height pairs, read at 2 * level and 2 * level + 1.
     */
    public static short[] sizeTable;
    /**
     * Bottom edge of the background image per level, used as midlayerY.
     */
    public static short[] levelTable;
    public static String[] midlayerNames;
    public static Image midlayerImage;
    public static short midlayerY;
    public static short midlayerX;
    /**
     * Added to midlayerX; its sign decides on which side drawMidlayer puts the second copy.
     */
    public static int scrollX;

    static {
        MapRenderer.layerBase = 0;
        MapRenderer.layerOverlay = 1;
        MapRenderer.layerAttr = 2;
        MapRenderer.wrapping = true;
        MapRenderer.sizeTable = new short[] { 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320 };
        MapRenderer.levelTable = new short[] { 384, 304, 480, 352, 800, 352, 384, 480, 352, 352, 352, 576, 384 };
        MapRenderer.midlayerNames = new String[] { "midlayer0", "midlayer1", "midlayer2", "midlayer3", "midlayer3", "midlayer1", "midlayer2", "midlayer0", "midlayer0", "midlayer0", "midlayer3", "midlayer0", "midlayer0" };
    }

    public MapRenderer(final TileMap map) {
        this.tileMap = map;
    }

    public static void initBuffer() {
        // Widths are padded past the screen, e.g. 240 becomes 256 and 250 becomes (15 + 2) * 16 =
        // 272. Heights that are a multiple of 16 gain 32, e.g. 320 becomes 352, and 300 becomes
        // 320.
        if (Screen.width % 16 == 0) {
            MapRenderer.bufferWidth = Screen.width + 16;
        }
        else {
            MapRenderer.bufferWidth = (Screen.width / 16 + 2) * 16;
        }
        if (Screen.height % 16 == 0) {
            MapRenderer.bufferHeight = Screen.height + 32;
        }
        else {
            MapRenderer.bufferHeight = (Screen.height / 16 + 2) * 16;
        }
        MapRenderer.buffer = Image.createImage(MapRenderer.bufferWidth, MapRenderer.bufferHeight);
        MapRenderer.bufferGraphics = MapRenderer.buffer.getGraphics();
    }

    public void updateViewport(final int x, final int y, final boolean redrawAll) {
        if (Assert.suspended) {
            return;
        }
        int viewX = x;
        int viewY = y;
        // Maps the map scroll range linearly onto the scaled range. For example, with pixelWidth
        // 800, screen width 240 and scaledWidth 480, x = 280 becomes 280 * 240 / 560 = 120.
        if (MapRenderer.scaled) {
            viewX = x * (MapRenderer.scaledWidth - Screen.width) / (this.tileMap.pixelWidth - Screen.width);
            viewY = y * (MapRenderer.scaledHeight - Screen.height) / (this.tileMap.pixelHeight - Screen.height);
        }
        final int left = viewX / 16;
        final int width = Screen.width;
        // Rounds the screen width up to whole tiles, e.g. 240 gives left + 15.
        final int right = left + (width + 16 - 1) / 16;
        final int top = viewY / 16;
        final int height = Screen.height;
        final int bottom = top + height / 16 + 1;
        // After a full redraw the cache matches, so the incremental checks below draw nothing
        // more.
        if (redrawAll) {
            this.drawCells(left, top, right, bottom);
            MapRenderer.cachedLeft = left;
            MapRenderer.cachedTop = top;
            MapRenderer.cachedRight = right;
            MapRenderer.cachedBottom = bottom;
        }
        if (MapRenderer.cachedLeft != left || MapRenderer.cachedRight != right) {
            int fromColumn;
            int toColumn;
            // A move to the right draws from the old right edge + 1 to the new right, e.g. cached
            // 10..25 and new 12..27 draws 26..27. A move to the left draws from the new left to
            // the old left - 1.
            if (MapRenderer.cachedLeft < left) {
                fromColumn = MapRenderer.cachedRight + 1;
                toColumn = right;
            }
            else {
                fromColumn = left;
                toColumn = MapRenderer.cachedLeft - 1;
            }
            this.drawCells(fromColumn, top, toColumn, bottom);
            MapRenderer.cachedLeft = left;
            MapRenderer.cachedRight = right;
        }
        if (MapRenderer.cachedTop != top || MapRenderer.cachedBottom != bottom) {
            int fromRow;
            int toRow;
            if (MapRenderer.cachedTop < top) {
                fromRow = MapRenderer.cachedBottom + 1;
                toRow = bottom;
            }
            else {
                fromRow = top;
                toRow = MapRenderer.cachedTop - 1;
            }
            // New rows span the whole new column range, so the corner cells are covered too.
            this.drawCells(left, fromRow, right, toRow);
            MapRenderer.cachedTop = top;
            MapRenderer.cachedBottom = bottom;
        }
    }

    public void drawCells(int left, int top, int right, int bottom) {
        int tile = 0;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= this.tileMap.cols) {
            right = this.tileMap.cols - 1;
        }
        if (bottom >= this.tileMap.rows) {
            bottom = this.tileMap.rows - 1;
        }
        // Slot position is the map pixel modulo the buffer size, e.g. column 20 with bufferWidth
        // 256 lands at 320 % 256 = 64.
        int bufferY = top * 16 % MapRenderer.bufferHeight;
        for (int i = top; i <= bottom; ++i) {
            int bufferX = left * 16 % MapRenderer.bufferWidth;
            for (int j = left; j <= right; ++j) {
                for (int k = 0; k < this.tileMap.layerCount; ++k) {
                    final int cell = this.tileMap.cols * i + j;
                    final int row = i;
                    // the tile value carries over to layers that match none of the known ones
                    if (k == MapRenderer.layerBase) {
                        tile = this.tileMap.layer0[cell];
                        // Tile bytes are signed and -1 means empty; other negatives are indexes
                        // above 127, e.g. -56 becomes 200.
                        if (tile < -1) {
                            tile &= 0xFF;
                        }
                    }
                    else if (k == MapRenderer.layerOverlay) {
                        tile = this.tileMap.layer1[cell];
                        if (tile < -1) {
                            tile &= 0xFF;
                        }
                    }
                    else if (k == MapRenderer.layerAttr) {
                        tile = this.tileMap.tileType(j, i);
                    }
                    if (tile >= 0) {
                        if (k == 0) {
                            try {
                                // layer0Table holds a frame reference and a transform per tile.
                                // layer0Frames holds a sprite index and a frame per reference.
                                final int frameRef = this.tileMap.layer0Table[tile << 1] & 0xFF;
                                final byte transform = this.tileMap.layer0Table[(tile << 1) + 1];
                                tile = frameRef << 1;
                                final byte spriteIndex = this.tileMap.layer0Frames[tile++];
                                final int frame = this.tileMap.layer0Frames[tile] & 0xFF;
                                TileMap.sprites[spriteIndex].draw(MapRenderer.bufferGraphics, frame, bufferX, bufferY, 20, transform);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        else if (k == 1) {
                            // When scaled, layer 1 is left out of the buffer; drawScene draws it
                            // over the screen through drawTileBlock.
                            if (!MapRenderer.scaled) {
                                final int frameRef = this.tileMap.layer1Table[tile << 1] & 0xFF;
                                final byte transform = this.tileMap.layer1Table[(tile << 1) + 1];
                                tile = frameRef << 1;
                                final byte spriteIndex = this.tileMap.layer1Frames[tile++];
                                final int frame = this.tileMap.layer1Frames[tile] & 0xFF;
                                TileMap.sprites[spriteIndex].draw(MapRenderer.bufferGraphics, frame, bufferX, bufferY, 20, transform);
                            }
                        }
                        else if (k == 2 && Assert.debugDraw) {
                            this.drawTileMarker(tile, bufferX, bufferY, row);
                        }
                    }
                    else if (k == 0) {
                        MapRenderer.bufferGraphics.setColor(0);
                        MapRenderer.bufferGraphics.setClip(bufferX, bufferY, 16, 16);
                        MapRenderer.bufferGraphics.fillRect(bufferX, bufferY, 16, 16);
                    }
                }
                bufferX += 16;
                if (bufferX >= MapRenderer.bufferWidth) {
                    bufferX -= MapRenderer.bufferWidth;
                }
            }
            bufferY += 16;
            if (bufferY >= MapRenderer.bufferHeight) {
                bufferY -= MapRenderer.bufferHeight;
            }
        }
    }

    public void drawTileMarker(final int tileType, final int x, final int y, final int row) {
        // Restores the full buffer clip, which drawCells may have narrowed to one cell.
        MapRenderer.bufferGraphics.setClip(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
        // Markers are 15 pixels wide, leaving a one-pixel grid line; types 3 and 10 also print the
        // row, and unlisted types draw nothing.
        switch (tileType) {
            case 3: {
                MapRenderer.bufferGraphics.setColor(255);
                MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
                MapRenderer.bufferGraphics.setColor(0);
                MapRenderer.bufferGraphics.drawString(String.valueOf(row), x, y, 20);
                break;
            }
            case 1: {
                MapRenderer.bufferGraphics.setColor(1193046);
                MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
                break;
            }
            case 4:
            case 5:
            case 6: {
                MapRenderer.bufferGraphics.setColor(291);
                MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
                break;
            }
            case 8:
            case 9: {
                MapRenderer.bufferGraphics.setColor(16715270);
                MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
                break;
            }
            case 17: {
                MapRenderer.bufferGraphics.setColor(255);
                MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
                break;
            }
            case 10: {
                MapRenderer.bufferGraphics.setColor(65280);
                MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
                MapRenderer.bufferGraphics.setColor(0);
                MapRenderer.bufferGraphics.drawString(String.valueOf(row), x, y, 20);
                break;
            }
            case 12: {
                MapRenderer.bufferGraphics.setColor(16776966);
                MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
                break;
            }
        }
    }

    public void drawScene(final Graphics g, final int x, final int y) {
        // While suspended, the buffer is bypassed: a flat fill plus the tile-type debug view.
        if (Assert.suspended) {
            g.setClip(0, 0, Screen.width, Screen.height);
            g.setColor(10461087);
            g.fillRect(0, 0, Screen.width, Screen.height);
            this.drawTileDebug(x, y, g);
            return;
        }
        int endY = 0;
        int viewY = y;
        int startX;
        int endX;
        if (MapRenderer.scaled) {
            final int viewX = x * (MapRenderer.scaledWidth - Screen.width) / (this.tileMap.pixelWidth - Screen.width);
            viewY = y * (MapRenderer.scaledHeight - Screen.height) / (this.tileMap.pixelHeight - Screen.height);
            // Start and end are the view edges inside the buffer. An end greater than the start
            // means the view does not cross the buffer's wrap edge on that axis.
            startX = viewX % MapRenderer.bufferWidth;
            endX = (viewX + Screen.width) % MapRenderer.bufferWidth;
        }
        else {
            startX = x % MapRenderer.bufferWidth;
            endX = (x + Screen.width) % MapRenderer.bufferWidth;
        }
        int startY;
        if (MapRenderer.scaled) {
            // At or below the lowest scaled scroll position, startY is pinned to that position and
            // endY stays 0, which sends drawing into the vertically split branches.
            if (viewY >= MapRenderer.scaledHeight - Screen.height) {
                startY = (MapRenderer.scaledHeight - Screen.height) % MapRenderer.bufferHeight;
                final int clampedEndY = (MapRenderer.scaledHeight - Screen.height) % MapRenderer.bufferHeight;
            }
            else {
                startY = viewY % MapRenderer.bufferHeight;
                endY = (viewY + Screen.height) % MapRenderer.bufferHeight;
            }
        }
        else {
            startY = viewY % MapRenderer.bufferHeight;
            endY = (viewY + Screen.height) % MapRenderer.bufferHeight;
        }
        if (!MapRenderer.wrapping) {
            final short row = (short)(y / 16);
            final short column = (short)(x / 16);
            final byte offsetY = (byte)(y % 16);
            this.drawTileBlock(g, column, row, (byte)(x % 16), offsetY);
        }
        else if (endX > startX) {
            if (endY > startY) {
                drawClippedImage(g, startX, startY, Screen.width, Screen.height, 0, 0);
            }
            else {
                drawClippedImage(g, startX, startY, Screen.width, Screen.height - endY, 0, 0);
                drawClippedImage(g, startX, 0, Screen.width, endY, 0, 0 + Screen.height - endY);
            }
        }
        else if (endY > startY) {
            // Example: bufferWidth 256, screen 240, x = 100 gives startX 100 and endX 84. Buffer
            // columns 100 onward fill screen x 0 to 155, and buffer columns 0-83 fill screen x 156
            // to 239.
            drawClippedImage(g, startX, startY, Screen.width - endX + 16, Screen.height, 0, 0);
            drawClippedImage(g, 0, startY, endX, Screen.height, 0 + Screen.width - endX, 0);
        }
        else {
            drawClippedImage(g, startX, startY, Screen.width - endX, Screen.height - endY, 0, 0);
            drawClippedImage(g, startX, 0, Screen.width - endX, endY, 0, 0 + Screen.height - endY);
            drawClippedImage(g, 0, startY, endX, Screen.height - endY, 0 + Screen.width - endX, 0);
            drawClippedImage(g, 0, 0, endX, endY, 0 + Screen.width - endX, 0 + Screen.height - endY);
        }
        drawMidlayer(g);
        // Layer 1 is drawn from unscaled coordinates, so it scrolls at map speed over the rescaled
        // buffer.
        if (MapRenderer.scaled) {
            final short row = (short)(y / 16);
            final short column = (short)(x / 16);
            final byte offsetY = (byte)(y % 16);
            this.drawTileBlock(g, column, row, (byte)(x % 16), offsetY);
        }
    }

    private void drawTileBlock(final Graphics g, final int startColumn, final int startRow, final int offsetX, final int offsetY) {
        // Covers 21 rows and 17 columns from the start cell. Rows past the map end the whole draw,
        // and columns past it end only that row.
        final int lastRow = startRow + 20;
        final int lastColumn = startColumn + 15 + 1;
        for (int i = startRow; i <= lastRow; ++i) {
            if (i < 0) {
                continue;
            }
            if (i >= this.tileMap.rows) {
                return;
            }
            for (int j = startColumn; j <= lastColumn; ++j) {
                if (j < 0) {
                    continue;
                }
                if (j >= this.tileMap.cols) {
                    break;
                }
                // Subtracts the sub-tile offset, e.g. x = 37 starts at column 2, which is drawn 5
                // pixels left of the screen edge.
                final int drawX = (j - startColumn) * TileMap.tileW - offsetX;
                final int drawY = (i - startRow) * TileMap.tileH - offsetY;
                int baseTile = this.tileMap.layer0[i * this.tileMap.cols + j];
                // Any value other than -1 is reduced to 0-255, so only -1 stays empty.
                if (baseTile != -1) {
                    baseTile &= 0xFF;
                }
                // Layer 0 is skipped when scaled because the buffer already shows the rescaled
                // background.
                if (!MapRenderer.scaled && baseTile > -1) {
                    final int frameRef = this.tileMap.layer0Table[baseTile << 1] & 0xFF;
                    final byte transform = this.tileMap.layer0Table[(baseTile << 1) + 1];
                    final int frameOffset = frameRef << 1;
                    TileMap.sprites[this.tileMap.layer0Frames[frameOffset]].draw(g, this.tileMap.layer0Frames[frameOffset + 1] & 0xFF, drawX, drawY, 20, transform);
                }
                int overlayTile = this.tileMap.layer1[i * this.tileMap.cols + j];
                if (overlayTile != -1) {
                    overlayTile &= 0xFF;
                }
                if (overlayTile > -1) {
                    final int frameRef = this.tileMap.layer1Table[overlayTile << 1] & 0xFF;
                    final byte transform = this.tileMap.layer1Table[(overlayTile << 1) + 1];
                    final int frameOffset = frameRef << 1;
                    final byte spriteIndex = this.tileMap.layer1Frames[frameOffset];
                    final int frame = this.tileMap.layer1Frames[frameOffset + 1] & 0xFF;
                    TileMap.sprites[spriteIndex].draw(g, frame, drawX, drawY, 20, transform);
                }
            }
        }
    }

    public void drawTileDebug(final int x, final int y, final Graphics g) {
        final int firstColumn = x / 16;
        // Positions are screen-relative: a cell's map pixel minus the view origin.
        final int lastColumn = (x + Screen.width) / 16;
        final int firstRow = y / 16;
        final int lastRow = (y + Screen.height) / 16;
        for (int i = firstRow; i <= lastRow; ++i) {
            for (int j = firstColumn; j <= lastColumn; ++j) {
                final int cellX = j * 16;
                final int cellY = i * 16;
                // Each cell is drawn within a clip the size of the buffer, not the screen.
                g.setClip(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
                switch (this.tileMap.tileType(j, i)) {
                    case 4: {
                        g.setColor(16777184);
                        g.fillRect(cellX - x, cellY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(4), cellX - x, cellY - y, 20);
                        break;
                    }
                    case 5: {
                        g.setColor(16773120);
                        g.fillRect(cellX - x, cellY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(5), cellX - x, cellY - y, 20);
                        break;
                    }
                    case 6: {
                        g.setColor(1044704);
                        g.fillRect(cellX - x, cellY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(6), cellX - x, cellY - y, 20);
                        break;
                    }
                    case 7: {
                        g.setColor(61632);
                        g.fillRect(cellX - x, cellY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(7), cellX - x, cellY - y, 20);
                        break;
                    }
                    case 8: {
                        g.setColor(65504);
                        g.fillRect(cellX - x, cellY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(8), cellX - x, cellY - y, 20);
                        break;
                    }
                    case 9: {
                        g.setColor(65472);
                        g.fillRect(cellX - x, cellY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(9), cellX - x, cellY - y, 20);
                        break;
                    }
                    case 17: {
                        g.setColor(65262);
                        g.fillRect(cellX - x, cellY - y, 15, 15);
                        break;
                    }
                    case 10: {
                        // Type 10 is shaded by its 0x40 bit as read from the world's tile map, and
                        // labelled with its column instead of its type.
                        if ((GameCanvas.world.tileMap.tileType(j, i) & 0x40) == 0x40) {
                            g.setColor(11141290);
                            g.fillRect(cellX - x, cellY - y, 15, 15);
                        }
                        else {
                            g.setColor(11141120);
                            g.fillRect(cellX - x, cellY - y, 15, 15);
                        }
                        g.setColor(0);
                        g.drawString(String.valueOf(j), cellX - x, cellY - y, 20);
                        break;
                    }
                }
            }
        }
    }

    public static void drawClippedImage(final Graphics g, final int srcX, final int srcY, final int width, final int height, final int dx, final int dy) {
        // Places the buffer so that its point (srcX, srcY) lands on (dx, dy), with the clip
        // keeping only that piece. For example, srcX 100 and dx 0 draw the image at x = -100.
        g.setClip(dx, dy, width, height);
        g.drawImage(MapRenderer.buffer, dx - srcX, dy - srcY, 20);
    }

    public static void loadMidlayer(final int level) {
        // Either attribute 2 or 4 turns on scaling and the background image. For example, level 1
        // reads sizes from sizeTable[2] and sizeTable[3].
        if (GameCanvas.isAttributeSet((byte)2) || GameCanvas.isAttributeSet((byte)4)) {
            MapRenderer.scaled = true;
            MapRenderer.scaledWidth = MapRenderer.sizeTable[2 * level];
            MapRenderer.scaledHeight = MapRenderer.sizeTable[2 * level + 1];
            loadMidlayerImage(level);
            MapRenderer.midlayerY = MapRenderer.levelTable[level];
        }
        else {
            MapRenderer.scaled = false;
            MapRenderer.midlayerImage = null;
        }
    }

    private static void loadMidlayerImage(final int level) {
        MapRenderer.midlayerImage = Geometry.loadImage(MapRenderer.midlayerNames[level]);
    }

    public static void drawMidlayer(final Graphics graphics) {
        if (!GameCanvas.isAttributeSet((byte)2) && !GameCanvas.isAttributeSet((byte)4)) {
            return;
        }
        graphics.setClip(0, 0, Screen.width, Screen.height);
        int offsetY;
        // Attribute 4 keeps the image fixed vertically; otherwise it moves up as Camera.cameraY
        // grows.
        if (GameCanvas.isAttributeSet((byte)4)) {
            offsetY = 0;
        }
        else {
            offsetY = Camera.cameraY;
        }
        // Anchor 36 is MIDP BOTTOM | LEFT, so midlayerY is the image's bottom edge.
        graphics.drawImage(MapRenderer.midlayerImage, MapRenderer.midlayerX + MapRenderer.scrollX, MapRenderer.midlayerY - offsetY, 36);
        int side;
        if (MapRenderer.scrollX < 0) {
            side = -1;
        }
        else {
            side = 1;
        }
        final Image midlayerImage = MapRenderer.midlayerImage;
        // A second copy fills the gap opened by scrolling: x - side * width puts it one width to
        // the right when scrollX is negative, e.g. scrollX -50 with width 300 and midlayerX 0
        // draws copies at -50 and 250. A scrollX of 0 or more puts it one width to the left.
        graphics.drawImage(MapRenderer.midlayerImage, MapRenderer.midlayerX + MapRenderer.scrollX - side * midlayerImage.getWidth(), MapRenderer.midlayerY - offsetY, 36);
    }
}
