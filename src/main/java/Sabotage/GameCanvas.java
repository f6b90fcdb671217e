/*
 * Draws every screen of the game from state held in a Game object. paint stores the Graphics it is
 * given, and paintScene uses Game's flags and counters to pick the stage intro, final scroll,
 * level scene, cover or menu. Key events are only recorded in fields, while pointer events and
 * commands are forwarded to Game. Level scenery goes through a wrap-around tile buffer:
 * initTileBuffer must run before setMap fills it, scrollTo and centerOnClamped move the view,
 * refreshBuffer redraws only stale rows and columns, and drawBuffer copies the ring to the screen
 * in up to four pieces. Each load method has a release partner that nulls the images, with
 * System.gc between steps.
 */
package Sabotage;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener {

    Game game;
    Image coverImage;
    Image protSprites;
    Image enemySprites;
    Image tiles;
    Image loadingImage;
    Image menuIcon;
    /**
     * Frame table for the protagonist sheet, loaded from SprProt.cor and read by drawFrame as
     * six-byte records (2880 bytes = 480 records).
     */
    byte pf[] = new byte[2880];
    /**
     * Frame table for the enemy sheet, read the same way (2016 bytes = 336 records).
     */
    byte ef[] = new byte[2016];
    /**
     * Number of the icon's 35 columns slid into view so far; paintScene adds one per frame and
     * caps it at 35.
     */
    int menuIconOffset = 0;
    /**
     * Graphics from the latest paint call. All drawing helpers except drawBuffer draw through this
     * field, so they depend on paint having set it.
     */
    Graphics g;
    /**
     * Set to 1 by keyPressed and 2 by keyReleased, with keyCode holding the matching key.
     */
    int keyState = 0;
    int keyCode;
    /**
     * Canvas size captured once at construction, used only for the early-out checks in
     * drawSpriteClipped and drawClippedRegion.
     */
    int cw = getWidth();
    int ch = getHeight();
    Image sable;
    Image vaina;
    Image kanji;
    Image ninja;
    /**
     * Ninja frame table of 36*8*3 = 864 bytes, which is 18 frames of eight six-byte pieces for
     * drawSprite.
     */
    byte ninjaf[];
    Image finalimg;
    /**
     * Horizontal position of the final image at double resolution: scrollFinal draws at finalX /
     * 2, so the image moves one pixel every two frames.
     */
    int finalX;

    // TileCache variables
    byte[] map;
    /**
     * Map size in tiles; the map holds one byte per tile, row-major, so tile (x, y) is at y * mw +
     * x.
     */
    int mw, mh;
    /**
     * Map tile shown at the view's top-left corner.
     */
    int tx, ty;
    /**
     * Off-screen ring buffer of bo by bv tiles, each 8 pixels square.
     */
    Image iimg;
    Graphics bufferGraphics;
    /**
     * Tile index last drawn into each buffer cell, compared against the map so that unchanged
     * cells are not redrawn; setMap fills it with -1.
     */
    byte[] md;
    /**
     * Map column and row last written to each buffer column and row; -1 makes refreshBuffer
     * recheck that line.
     */
    int lastx[], lasty[];
    /**
     * bo and bv are the buffer size in tiles; xv and yv are the buffer column and row that
     * currently hold tile (tx, ty), the origin of the ring.
     */
    int bo, bv, xv, yv;
    Image timg;
    /**
     * Tiles per row in the tile sheet, used to turn a tile index into a sheet column and row.
     */
    int tpl;
    /**
     * View position in map pixels, and view size in pixels.
     */
    int vx, vy, vw, vh;

    /**
     * The position of a label is the command number that handleCommand receives: 0 sets inAction
     * to 10 and 1 sets done.
     */
    String menuLabels[] = {
            "Menu", "Salir",
    };
    Command commands[];

    /**
     * If the loading image or the menu icon fails to load, the IOException is swallowed and the
     * field stays null. paintScene checks both fields for null. The icon is loaded only when the
     * screen has at least 10 spare pixels below game.gameHeight, which is room for its 10-pixel
     * strip.
     */
    public GameCanvas(Game g) {
        game = g;

        try {
            System.gc();
            loadingImage = Image.createImage("/gfx/Loading.png");
            System.gc();
            if (getHeight() >= g.gameHeight + 10) {
                menuIcon = Image.createImage("/gfx/IconMenu.png");
                System.gc();
            }
        } catch (IOException ioe) {}

        g.loadResource(pf, "/gfx/SprProt.cor");
        g.loadResource(ef, "/gfx/SprEnem.cor");
        System.gc();

        addMenuCommands(this);
    }

    public void paint(Graphics g) {
        this.g = g;
        paintScene();
    }

    /**
     * While the menu is closed, any tap sets inAction to 5. Otherwise the tap is shifted into
     * game-area coordinates, matching the translation applied in paintScene.
     */
    public void pointerPressed(int x, int y) {
        if (game.menuState == 0) {
            game.inAction = 5;
        } else {
            game.onPointerPress(x - game.offsetX, y - game.offsetY);
        }

    }

    /**
     * Only the latest event is kept. keyRepeated does nothing, so a held key reports one press.
     */
    public void keyPressed(int kc) {
        keyState = 1;
        keyCode = kc;
    }

    public void keyRepeated(int kc) {}

    public void keyReleased(int kc) {
        keyState = 2;
        keyCode = kc;
    }

    /**
     * Draws cell sa of a sheet laid out iw cells wide, with each cell w by h. For example, sa = 53
     * and iw = 19 gives column 53 % 19 = 14 and row 53 / 19 = 2, so the image is drawn at x - 14 *
     * w, y - 2 * h and clipped to the cell. The only early-out is for positions past the canvas's
     * right or bottom edge.
     */
    public void drawSpriteClipped(Image img, int iw, int x, int y, int w, int h,
                                  int sa) {
        if (x >= cw || y >= ch) {
            return;
        }

        g.setClip(x, y, w, h);
        g.drawImage(img, x - (sa % iw) * w, y - (sa / iw) * h,
                    Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Clips to the view rectangle and then to the destination rectangle, and draws the whole image
     * shifted so that source point (sx, sy) lands on (dx, dy). Coordinates are relative to the
     * current translation.
     */
    public void drawClippedRegion(Image img, int sx, int sy, int sw, int sh,
                                  int dx, int dy) {
        if (dx >= cw || dy >= ch) {
            return;
        }

        g.setClip(0, 0, game.viewWidth, game.viewHeight);
        g.clipRect(dx, dy, sw, sh);
        g.drawImage(img, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Record sa starts at byte sa * 6 and holds: x offset, y offset, width, height, then source x
     * and y stored as signed bytes less 128. For example, sa = 3 reads bytes 18 to 23. A width of
     * 0 draws nothing. The piece is drawn through drawTileAt, so x and y are map pixel
     * coordinates.
     */
    public void drawFrame(Image img, int x, int y, int sa, byte[] f, int c) {
        int ca, xd, yd, sx, sy, iw, ih;

        ca = sa * 6;
        xd = f[ca++];
        yd = f[ca++];
        iw = f[ca++];
        if (iw == 0) {
            return;
        }
        ih = f[ca++];
        sx = f[ca++] + 128;
        sy = f[ca++] + 128;
        drawTileAt(img, sx, sy, iw, ih, g, x + xd, y + yd);
    }

    /**
     * A frame is eight six-byte pieces (48 bytes), in the same layout as drawFrame. Drawing stops
     * at the first piece with zero width. Pieces go through drawClippedRegion, so x and y are view
     * coordinates, not map coordinates.
     */
    public void drawSprite(Image img, int x, int y, int sa, byte[] f) {
        int ca, c, xd, yd, sx, sy, iw, ih;

        ca = sa * 8 * 6;
        for (c = 0; c < 8; c++) {
            xd = f[ca++];
            yd = f[ca++];
            iw = f[ca++];
            if (iw == 0) {
                return;
            }
            ih = f[ca++];
            sx = f[ca++] + 128;
            sy = f[ca++] + 128;
            drawClippedRegion(img, sx, sy, iw, ih, x + xd, y + yd);
        }
    }

    /**
     * Nothing is drawn until game.ready is non-zero. When the menu is open and screenChanged is 0,
     * the scene is not repainted and the menu is drawn over the pixels already on screen.
     */
    public void paintScene() {
        if (game.ready == 0) {
            return;
        }

        g.setClip(0, 0, getWidth(), getHeight());
        int a, b;

        // clearScreen is a one-shot request and is reset as soon as it is honoured.
        if (game.clearScreen != 0) {
            game.clearScreen = 0;
            g.setColor(game.backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // The loading image is shown on the first ready paint and then dropped, so it appears
        // once.
        if (loadingImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(loadingImage, (getWidth() - loadingImage.getWidth()) / 2,
                        (getHeight() - loadingImage.getHeight()) / 2,
                        Graphics.LEFT | Graphics.TOP);
            loadingImage = null;
        }

        // Everything until the matching translate below is drawn relative to the game area's
        // offset.
        g.translate(game.offsetX, game.offsetY);

        if (game.menuState == 0 || game.screenChanged != 0) {
            game.screenChanged = 0;

            if (game.stageFrames != 0) {
                paintStage();
                // A negative stageFrames keeps the stage painting on every frame, because only
                // positive counts are decremented. finalFrames works the same way.
                if (game.stageFrames > 0) {
                    game.stageFrames--;
                }
            }

            if (game.finalFrames != 0) {
                scrollFinal();
                if (game.finalFrames > 0) {
                    game.finalFrames--;
                }
            }

            if (game.levelLoaded != 0) {
                paintLevelScene();
            }

            if (game.coverShown != 0) {
                g.setClip(0, 0, game.viewWidth, game.viewHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, game.viewWidth, game.viewHeight);
                a = coverImage.getWidth();
                b = coverImage.getHeight();
                drawClippedRegion(coverImage, 0, 0, a, b, (game.viewWidth - a) / 2,
                                  (game.viewHeight - b) / 2);
            }

        }

        if (game.menuState != 0) {
            game.paintMenu(g);
        }

        // Undoes the translation so that the icon is positioned against the full canvas's
        // bottom-left corner.
        g.translate(-game.offsetX, -game.offsetY);

        // Menu icon slides in from the left edge, 35x10 pixels
        if (menuIcon != null) {
            // The icon is drawn at x = -35 + menuIconOffset. For example, at offset 10 it sits at
            // x = -25, and only its rightmost 10 columns show on screen.
            g.setClip( -35 + menuIconOffset, getHeight() - 10, 35, 10);
            g.drawImage(menuIcon,
                        -35 + menuIconOffset,
                        getHeight() - 10,
                        Graphics.LEFT | Graphics.TOP);
            menuIconOffset += 1;
            if (menuIconOffset >= 35) {
                menuIconOffset = 35;
            }
        }
    }

    /**
     * Images for the intro stage. ninjaf is allocated here, so releaseImages can drop it together
     * with the images.
     */
    public void loadImages() {
        System.gc();
        try {
            sable = Image.createImage("/gfx/Sable.png");
            System.gc();
            vaina = Image.createImage("/gfx/Vaina.png");
            System.gc();
            kanji = Image.createImage("/gfx/Kanji.png");
            System.gc();
            ninja = Image.createImage("/gfx/Ninja.png");
        } catch (IOException ioe) {}
        System.gc();
        ninjaf = new byte[36 * 8 * 3];
        game.loadResource(ninjaf, "/gfx/Ninja.cor");
        System.gc();
    }

    public void releaseImages() {
        System.gc();
        sable = null;
        vaina = null;
        kanji = null;
        ninja = null;
        ninjaf = null;
        System.gc();
    }

    /**
     * The view is cleared to black, then stageStep picks the content: below 9 the blade and
     * sheath, 9 to 18 the ninja row, 19 to 28 the kanji and subtitle. From 29 onwards only the
     * black fill is drawn.
     */
    public void paintStage() {
        int a, b;

        g.setColor(0);
        g.fillRect(0, 0, game.viewWidth, game.viewHeight);

        if (game.stageStep < 9) {
            // Imatge del Fons
            drawClippedRegion(sable, 0, 2, 120, 25, game.sableX + 0, game.sableY + 28);
            drawClippedRegion(sable, 0, 28, 120, 25, game.sableX + 120,
                              game.sableY + 28);
            drawClippedRegion(sable, 0, 54, 120, 25, game.sableX + 240,
                              game.sableY + 28);

            drawClippedRegion(sable, 120, 0, 10, 80, game.sableX + 360, game.sableY);
            drawClippedRegion(sable, 130, 0, 67, 47, game.sableX + 370,
                              game.sableY + 18);
            drawClippedRegion(sable, 130, 48, 68, 26, game.sableX + 437,
                              game.sableY + 28);

            drawClippedRegion(vaina, 0, 0, 86, 47, game.sheathX, game.sheathY);
            a = game.sheathX;
            // Repeats a 29-pixel slice of the sheath leftwards until it passes the left edge. For
            // example, sheathX = 70 draws slices at 41, 12 and -17.
            while (a > 0) {
                drawClippedRegion(vaina, 49, 7, 29, 32, a - 29, game.sheathY + 7);
                a -= 29;
            }
            return;
        }

        if (game.stageStep < 19) {
            // Once stageTimer passes 4, frame 0 is repeated every 32 pixels across the view, and
            // frames ninjaFrame to ninjaFrame + 2 are drawn side by side at ninjaX. Frame
            // ninjaFrame itself is skipped when it is 0. Before that, a white band 62 pixels high
            // is drawn while ninjaFrame is below 15 * 8.
            if (game.stageTimer > 4) {
                a = 0;
                b = game.ninjaY;
                do {
                    drawSprite(ninja, a, b, 0, ninjaf);
                    a += 4 * 8;
                } while (a < game.viewWidth);
                if (game.ninjaFrame != 0) {
                    drawSprite(ninja, game.ninjaX, game.ninjaY, game.ninjaFrame, ninjaf);
                }
                drawSprite(ninja, game.ninjaX + 32, game.ninjaY, game.ninjaFrame + 1, ninjaf);
                drawSprite(ninja, game.ninjaX + 64, game.ninjaY, game.ninjaFrame + 2, ninjaf);
            } else if (game.ninjaFrame < 15 * 8) {
                g.setColor(0xffffff);
                g.fillRect(0, game.ninjaY + 1, game.viewWidth, 62);
            }
            return;
        } else if (game.stageStep < 29) {
            drawClippedRegion(kanji, 0, 0, 88, 7 * 16, game.kanjiX, game.kanjiY);
            drawClippedRegion(kanji, 0, 7 * 16, 83, 22, game.subtitleX,
                              game.subtitleY);
            return;
        }


    }

    public void loadCover() {
        System.gc();
        try {
            coverImage = Image.createImage("/gfx/Portada.png");
        } catch (IOException ioe) {}
        System.gc();
    }

    public void releaseCover() {
        System.gc();
        coverImage = null;
        System.gc();
    }

    public void loadFinal() {
        // Starting at twice the view width puts the image's left edge at x = viewWidth, at the
        // right edge of the view.
        finalX = game.viewWidth * 2;
        System.gc();
        try {
            finalimg = Image.createImage("/gfx/Final.png");
        } catch (IOException ioe) {}
        System.gc();
    }

    public void releaseFinal() {
        System.gc();
        finalimg = null;
        System.gc();
    }

    /**
     * Draws only the top 62 rows of the image. finalDone is set once the draw x falls below minus
     * the image width. For example, a view width of 128 and an image width of 100 gives finalX
     * from 256 down to -201, which is 457 calls.
     */
    public void scrollFinal() {
        drawClippedRegion(finalimg, 0, 0, finalimg.getWidth(), 62, finalX / 2,
                          (game.viewHeight - finalimg.getHeight()) / 2);
        finalX--;
        if (finalX < -finalimg.getWidth() * 2) {
            game.finalDone = 1;
        }
    }

    /**
     * initTileBuffer must come before setMap, which fills md and draws into the buffer, and the
     * tile sheet must exist before setMap because refreshBuffer draws from it.
     */
    public void loadLevel() {
        System.gc();
        initTileBuffer(game.viewWidth, game.viewHeight);
        System.gc();
        try {
            protSprites = Image.createImage("/gfx/SprProt.png");
            System.gc();
            enemySprites = Image.createImage("/gfx/SprEnem.png");
            System.gc();
            tiles = Image.createImage("/gfx/Tiles.png");
        } catch (IOException ioe) {}
        System.gc();
        setMap(game.tileMap, game.mapCols, game.mapRows, tiles, 19);
        System.gc();
    }

    /**
     * After releaseTileBuffer, md is null, so initTileBuffer must run again before the next
     * setMap; loadLevel does this.
     */
    public void unloadLevel() {
        System.gc();
        protSprites = null;
        enemySprites = null;
        tiles = null;
        System.gc();
        releaseTileBuffer();
        System.gc();
    }

    public void paintLevelScene() {
        // Draw scenario
        centerOnClamped(game.playerX + 8, game.playerY + 10);
        drawBuffer(g);

        // Only the first spriteCount entries of spriteFree are drawn, in that order. SP_SHEET 0
        // selects the protagonist sheet and table, and any other value selects the enemy ones.
        for (int a = 0; a < game.spriteCount; a++) {
            int c = game.spriteFree[a];
            if (game.sprites[c][game.SP_SHEET] == 0) {
                drawFrame(protSprites, game.sprites[c][game.SP_X],
                          game.sprites[c][game.SP_Y],
                          game.sprites[c][game.SP_FRAME] + game.sprites[c][game.SP_POS],
                          pf, 4);
            } else {
                drawFrame(enemySprites, game.sprites[c][game.SP_X],
                          game.sprites[c][game.SP_Y],
                          game.sprites[c][game.SP_FRAME] + game.sprites[c][game.SP_POS],
                          ef, 4);
            }
        }

        // Status cells from the 19-wide tile sheet sit at the top corners of the view: cell 53 and
        // cell 55 + lives on the left, cell 54 and cell 55 + ammo on the right.
        drawSpriteClipped(tiles, 19, 0, 0, 8, 8, 8 * 6 + 5);
        drawSpriteClipped(tiles, 19, 1 * 8, 0, 8, 8,
                          8 * 6 + 7 + game.lives);
        drawSpriteClipped(tiles, 19, game.viewWidth - 2 * 8, 0, 8, 8, 8 * 6 + 6);
        drawSpriteClipped(tiles, 19, game.viewWidth - 8, 0, 8, 8,
                          8 * 6 + 7 + game.ammo);
    }

    public void onShow() {}

    public void playSound(int sound, int loops) {}

    public void stopSound() {}

    public void onResume() {}

    /**
     * One extra tile is added, or two when the view is not a multiple of 8 pixels, so that partial
     * tiles at both edges fit while scrolled. For example, a view width of 128 gives bo = 17, and
     * 130 gives bo = 18.
     */
    public void initTileBuffer(int pcell_w, int pcell_h) {
        vx = 0;
        vy = 0;

        vw = pcell_w;
        vh = pcell_h;

        bo = (vw / 8) + ((vw % 8) == 0 ? 1 : 2);
        bv = (vh / 8) + ((vh % 8) == 0 ? 1 : 2);
        md = new byte[bo * bv];
        lastx = new int[bo];
        lasty = new int[bv];
        iimg = Image.createImage(bo * 8, bv * 8);
        bufferGraphics = iimg.getGraphics();
    }

    /**
     * Resets the view and the ring origin to 0, marks every cell, row and column stale, and fills
     * the whole buffer. md must already exist, so initTileBuffer has to run first.
     */
    public void setMap(byte buffer[], int w, int h, Image img, int tpl) {
        map = buffer;
        mw = w;
        mh = h;
        timg = img;
        this.tpl = tpl;

        tx = 0;
        ty = 0;
        xv = 0;
        yv = 0;

        // Initialize cache
        for (int a = 0; a < md.length; a++) {
            md[a] = -1;
        }

        invalidateCaches();
        refreshBuffer();
    }

    public void invalidateCaches() {
        for (int a = 0; a < lastx.length; a++) {
            lastx[a] = -1;
        }
        for (int a = 0; a < lasty.length; a++) {
            lasty[a] = -1;
        }
    }

    /**
     * Wraps the position into the map, which is treated as a torus. For example, with mw = 40 (320
     * pixels), px = -10 becomes 310, giving tx = 38 and xv = 38 % bo.
     */
    public void scrollTo(int px, int py) {
        while (px < 0) {
            px += (mw * 8);
        }
        while (py < 0) {
            py += (mh * 8);
        }
        while (px >= mw * 8) {
            px -= (mw * 8);
        }
        while (py >= mh * 8) {
            py -= (mh * 8);
        }

        vx = px;
        vy = py;

        tx = px / 8;
        ty = py / 8;

        xv = (px / 8) % bo;
        yv = (py / 8) % bv;

        refreshBuffer();
    }

    /**
     * Negative positions become 0. Positions past the far edge are pulled back to mw * 8 - vw - 1
     * horizontally and to mh * 8 - vh vertically.
     */
    public void scrollToClamped(int px, int py) {
        if (px < 0) {
            px = 0;
        } else if (px >= (mw * 8 - vw)) {
            px = mw * 8 - vw - 1;
        }
        if (py < 0) {
            py = 0;
        } else if (py >= (mh * 8 - vh)) {
            py = mh * 8 - vh;
        }
        scrollTo(px, py);
    }

    public void centerOn(int px, int py) {
        scrollTo(px - (vw / 2), py - (vh / 2));
    }

    public void centerOnClamped(int px, int py) {
        scrollToClamped(px - (vw / 2), py - (vh / 2));
    }

    // Redraws the buffer rows and columns whose map position has changed
    private void refreshBuffer() {
        int tsx, tsy, bpos, c, d, dtx, dty, spx, spy;

        // Map column and row held by buffer column 0 and row 0, wrapped into the map.
        dtx = tx + (bo - xv);
        dty = ty + (bv - yv);

        if (dtx < 0) {
            dtx += mw;
        }
        if (dty < 0) {
            dty += mh;
        }
        if (dtx >= mw) {
            dtx -= mw;
        }
        if (dty >= mh) {
            dty -= mh;
        }

        tsx = dtx;
        tsy = dty;

        bpos = 0;
        // First pass: every buffer row whose map row changed is rechecked cell by cell. In the
        // inner loop dtx gains bo and loses bo once at xv, so it ends each row back at its
        // starting column.
        for (c = 0; c < bv; c++) {
            if (c == yv) {
                dty -= bv;
                if (dty < 0) {
                    dty += mh;
                }
            }

            if (lasty[c] != dty) {
                lasty[c] = dty;
                for (d = 0; d < bo; d++) {
                    if (d == xv) {
                        dtx -= bo;
                        if (dtx < 0) {
                            dtx += mw;
                        }
                    }

                    int ofs = (dty) * mw + dtx;
                    // Only cells whose cached index differs are redrawn. Negative bytes are raised
                    // by 256 so that tile indices run from 0 to 255. For example, with tpl = 19,
                    // tile 40 is sheet column 2, row 2.
                    if (md[bpos++] != map[ofs]) {
                        int tl = map[ofs];
                        md[bpos - 1] = (byte) tl;
                        if (tl < 0) {
                            tl += 256;
                        }
                        bufferGraphics.setClip(d * 8, c * 8, 8, 8);
                        bufferGraphics.drawImage(timg,
                                    d * 8 - (tl % tpl) * 8,
                                    c * 8 - (tl / tpl) * 8,
                                    Graphics.LEFT | Graphics.TOP);
                    }
                    dtx++;
                    if (dtx >= mw) {
                        dtx -= mw;
                    }

                }
            } else {
                bpos += bo;
            }

            dty++;
            if (dty >= mh) {
                dty -= mh;
            }
        }

        spx = tsx;
        spy = tsy;

        // Second pass: the same recheck for buffer columns whose map column changed, walking down
        // each column. A cell whose row and column are both unchanged is not visited.
        for (d = 0; d < bo; d++) {
            if (d == xv) {
                spx -= bo;
                if (spx < 0) {
                    spx += mw;
                }
            }

            if (lastx[d] != spx) {
                lastx[d] = spx;

                for (c = 0; c < bv; c++) {
                    if (c == yv) {
                        spy -= bv;
                        if (spy < 0) {
                            spy += mh;
                        }
                    }

                    int ofs = (spy) * mw + spx;
                    bpos = c * bo + d;
                    if (md[bpos] != map[ofs]) {
                        int tl = map[ofs];
                        md[bpos] = (byte) tl;
                        if (tl < 0) {
                            tl += 256;
                        }
                        bufferGraphics.setClip(d * 8, c * 8, 8, 8);
                        bufferGraphics.drawImage(timg,
                                    d * 8 - (tl % tpl) * 8,
                                    c * 8 - (tl / tpl) * 8,
                                    Graphics.LEFT | Graphics.TOP);
                    }

                    spy++;
                    if (spy >= mh) {
                        spy -= mh;
                    }

                }
            }
            spx++;
            if (spx >= mw) {
                spx -= mw;
            }
        }
    }

    /**
     * Works only for tiles inside the buffer's window starting at (tx, ty). It marks ring column x
     * % bo and row y % bv stale, so the next refreshBuffer rechecks them, and that refresh still
     * redraws only cells that differ.
     */
    public void invalidateTile(int x, int y) {
        if (tx <= x && (tx + bo) > x) {
            if (ty <= y && (ty + bv) > y) {
                lastx[x % bo] = -1;
                lasty[y % bv] = -1;
            }
        }
    }

    /**
     * Invalidating a tile marks its whole buffer column and row. Walking the shorter side is
     * enough to cover the rectangle: w <= h marks all w columns along row y, and otherwise all h
     * rows down column x.
     */
    public void invalidateRect(int x, int y, int w, int h) {

        if (w <= h) {
            for (int i = 0; i < w; i++) {
                invalidateTile(x + i, y);
            }
        } else {
            for (int i = 0; i < h; i++) {
                invalidateTile(x, y + i);
            }
        }
    }

    public void drawBufferTo(Image img) {
        Graphics ig = img.getGraphics();
        drawBuffer(ig);
    }

    /**
     * w1 is the width, in view pixels, taken from buffer columns xv to bo - 1 after the fine
     * offset vx % 8, and w2 is the rest, taken from the start of the buffer. For example, bo = 17,
     * xv = 3, a fine offset of 5 and vw = 128 give w1 = 14 * 8 - 5 = 107 and w2 = 21. Heights are
     * split the same way. When xv or yv is 0, one piece is enough in that direction, because the
     * buffer is at least 8 pixels larger than the view.
     */
    public void drawBuffer(Graphics pg) {
        int w1, w2, h1, h2, tw, sw, tvx, tvy;

        tvx = vx % 8;
        tvy = vy % 8;

        w1 = (bo - xv) * 8 - tvx;
        h1 = (bv - yv) * 8 - tvy;
        w2 = vw - w1;
        h2 = vh - h1;

        sw = -(xv * 8) - tvx;
        tw = -(yv * 8) - tvy;

        if (yv == 0) {
            if (xv == 0) {
                pg.setClip(0, 0, vw, vh);
                pg.drawImage(iimg, sw, tw, Graphics.LEFT | Graphics.TOP);
            } else {
                pg.setClip(0, 0, w1, vh);
                pg.drawImage(iimg, sw, tw, Graphics.LEFT | Graphics.TOP);

                pg.setClip(w1, 0, w2, vh);
                pg.drawImage(iimg, w1, tw, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            if (xv == 0) {
                pg.setClip(0, 0, vw, h1);
                pg.drawImage(iimg, sw, tw, Graphics.LEFT | Graphics.TOP);

                pg.setClip(0, h1, vw, h2);
                pg.drawImage(iimg, sw, h1, Graphics.LEFT | Graphics.TOP);
            } else {
                pg.setClip(0, 0, w1, h1);
                pg.drawImage(iimg, sw, tw, Graphics.LEFT | Graphics.TOP);

                pg.setClip(w1, 0, w2, h1);
                pg.drawImage(iimg, w1, tw, Graphics.LEFT | Graphics.TOP);

                pg.setClip(0, h1, w1, h2);
                pg.drawImage(iimg, sw, h1, Graphics.LEFT | Graphics.TOP);

                pg.setClip(w1, h1, w2, h2);
                pg.drawImage(iimg, w1, h1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * lastx and lasty are kept, but md is gone, so the buffer cannot be refreshed until
     * initTileBuffer runs again.
     */
    public void releaseTileBuffer() {
        map = null;
        md = null;
        timg = null;
        bufferGraphics = null;
        iimg = null;
    }

    /**
     * Converts map pixel coordinates to view coordinates by subtracting the view position, skips
     * rectangles lying wholly outside the view, and clips the draw to both the view and the
     * rectangle.
     */
    public void drawTileAt(Image img, int sx, int sy, int w, int h, Graphics pg,
                           int dx, int dy) {
        int x, y;

        // Check tile bounds
        x = dx - vx;
        y = dy - vy;

        if (x >= vw || (x + w) < 0 || y >= vh || (y + h) < 0) {
            return;
        }
        pg.setClip(0, 0, vw, vh);
        pg.clipRect(x, y, w, h);
        pg.drawImage(img, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
    }

    public void handleCommand(int com) {
        switch (com) {
            case 0:
                game.inAction = 10;
                break;
            case 1:
                game.done = 1;
                break;
            default:
                break;
        }
    }

    /**
     * One SCREEN command with priority 1 is made per label. The array keeps them so that
     * commandAction can map a command back to its index.
     */
    public void addMenuCommands(Canvas canvas) {
        commands = new Command[menuLabels.length];
        for (int c = 0; c < menuLabels.length; c++) {
            commands[c] = new Command(menuLabels[c], Command.SCREEN, 1);
            canvas.addCommand(commands[c]);
        }
        canvas.setCommandListener(this);
    }

    /**
     * Commands are matched by identity; a command not in the array is ignored.
     */
    public void commandAction(Command com, Displayable menu) {
        if (commands != null) {
            for (int c = 0; c < commands.length; c++) {
                if (com == commands[c]) {
                    handleCommand(c);
                    return;
                }
            }
        }
    }

}
