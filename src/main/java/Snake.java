/*
 * A game sprite that moves in steps in four directions (1 up, 2 right, 3 down, 4 left), keeps
 * three trailing body positions sampled from its path, chooses its animation from an action, its
 * heading and a hit count, and offers two hit boxes. Position, screen position and drawing come
 * from Animation; the trail and the draw offsets use GameCanvas scroll values and body images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Snake extends Animation {
    public int serial;
    public int step;
    public int hits;
    public int heading;
    public int turnDir;
    public boolean visible = true;
    public byte mode;
    public boolean onScreen = false;
    public boolean hideTail = false;
    public int scale = 1;
    public int growth;
    public int maxLength;
    public Image[] bodyImages;
    public int[] segX = new int[3];
    public int[] segY = new int[3];
    public int tick;
    public int reserved = 0;
    public boolean turnReady = true;
    public boolean paused = false;
    public int turnX;
    public int turnY;
    public int lastTile;
    public int lastY;
    public int focusTile;
    public int stunTimer;
    public int powerTimer;

    public Snake() {
    }

    public Snake(Image image, SpriteData spriteData) {
        super(image, spriteData);
    }

    public Snake(String imgName, String dataName) {
        super(imgName, dataName);
    }

    /**
     * Parks all three trail segments at -20 so the body stays off-screen until recordHistory has
     * filled them; the first argument is not read.
     */
    public final void reset(int npcIndex, int serial) {
        this.posY = 0;
        this.posX = 0;
        this.serial = serial;
        bodyImages = GameCanvas.footImages;
        for (int i = 0; i < 3; i++) {
            segX[i] = -20;
            segY[i] = -20;
        }
        maxLength = 12;
    }

    public final void move(int dir) {
        switch (dir) {
            case 1:
                posY -= step;
                break;
            case 2:
                posX += step;
                break;
            case 3:
                posY += step;
                break;
            case 4:
                posX -= step;
                break;
        }
        // The turn is re-armed once the sprite is 24 pixels from the last turn point on either
        // axis, which also becomes the new turn point; with step 4 that takes six moves.
        if ((Math.abs(posX - turnX) >= 24 || Math.abs(posY - turnY) >= 24) && !turnReady) {
            turnReady = true;
            turnX = posX;
            turnY = posY;
        }
    }

    /**
     * On every sixth call the trail shifts by one: segment 0 takes the current position and the
     * oldest is dropped, so the body lags behind the head.
     */
    public final void recordHistory() {
        tick++;
        if (tick > 5) {
            segX[2] = segX[1];
            segY[2] = segY[1];
            segX[1] = segX[0];
            segY[1] = segY[0];
            segX[0] = posX;
            segY[0] = posY;
            tick = 0;
        }
    }

    public final void setAction(byte action) {
        switch (action) {
            case 0:
                baseIndex = 0;
                break;
            case 4:
                // Headings run 0 to 3 while directions run 1 to 4: heading 1 gives 3, 0 gives 1, 3
                // gives 2 and 2 gives 4.
                if (heading == 1) {
                    turnDir = 3;
                } else if (heading == 0) {
                    turnDir = 1;
                } else if (heading == 3) {
                    turnDir = 2;
                } else if (heading == 2) {
                    turnDir = 4;
                }
                baseIndex = 4;
                break;
            case 8:
                baseIndex = 8;
                break;
            case 12:
                baseIndex = 12;
                break;
            case 16:
                baseIndex = 16;
                break;
            case 48:
                baseIndex = 48;
                break;
        }
        // An unknown action keeps the previous baseIndex. Example: baseIndex 4, heading 2 and hits
        // 1 select animation 4 + 2 + 16 = 22.
        setAnimation(baseIndex + heading + (hits * 16));
    }

    public final void drawSnake(Graphics graphics) {
        if (!visible) {
            return;
        }
        if (GameCanvas.state == GameCanvas.GAME_INTRO) {
            return;
        } else {
            // bodyImages must hold at least three images, one per trail segment.
            if (bodyImages != null && !hideTail) {
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(bodyImages[i], segX[i] + GameCanvas.scrollX + 4, segY[i] + GameCanvas.scrollY + 8, Graphics.TOP | Graphics.LEFT);
                }
            }
            super.draw(graphics, posX + 10, posY + 22);
            return;
        }
    }

    public final boolean collidesWith(int x, int y) {
        // Inner hit box inset 2 pixels, edges included: with posX 100, x from 102 to 122 collides.
        if (x < posX + 2 || y < posY + 2 || x > posX + 22 || y > posY + 22) {
            return false;
        }
        return true;
    }

    public final boolean contains(int x, int y) {
        // Full 24-pixel box with both edges included, so it covers 25 pixels per axis.
        if (x < posX || y < posY || x > posX + 24 || y > posY + 24) {
            return false;
        }
        return true;
    }

    /**
     * Bounds are checked before stepping, so the screen position can pass a limit by up to step-1;
     * with maxX 200, screenX 198 and step 4 it ends at 202. Screen and world positions move
     * together.
     */
    public final void stepWithinBounds(int dir, int minX, int minY, int maxX, int maxY) {
        switch (dir) {
            case 1:
                if (screenY > minY) {
                    screenY -= step;
                    move(dir);
                }
                break;
            case 2:
                if (screenX < maxX) {
                    screenX += step;
                    move(dir);
                }
                break;
            case 3:
                if (screenY < maxY) {
                    screenY += step;
                    move(dir);
                }
                break;
            case 4:
                if (screenX > minX) {
                    screenX -= step;
                    move(dir);
                }
                break;
        }
    }
}
