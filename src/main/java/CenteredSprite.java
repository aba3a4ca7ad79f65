/**
 * Sprite used for stationary markers that need to sit in the center of a
 * tile.
 */
public final class CenteredSprite extends Actor {

// Positions the prop at the center of the specified tile.
    public final void placeAt(int col, int row) {
        kind = 2;
        // Tile centre: column 2 with 16-pixel tiles gives 2*16+8 = 40.
        posX = col * GameCanvas.map.tileWidth + GameCanvas.map.tileWidth / 2;
        posY = row * GameCanvas.map.tileHeight + GameCanvas.map.tileHeight / 2;
        // The bounds start half a tile up and left of the centre and span one full tile.
        groupBounds = new int[]{-GameCanvas.map.tileWidth / 2, -GameCanvas.map.tileHeight / 2, GameCanvas.map.tileWidth, GameCanvas.map.tileHeight};
        active = true;
    }
}// CenteredSprite
