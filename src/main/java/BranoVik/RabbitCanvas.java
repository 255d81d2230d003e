/*
 * Runs a whack-a-rabbit game on a MIDP canvas: a square grid of 3, 4 or 5 cells over a scaled
 * background, a rabbit on one target cell, a hammer on the selected cell, a lives count, ad
 * banners at top and bottom, and a back icon. paint lays out the grid and records each cell's
 * top-left corner in cellXs/cellYs; pickRandomTarget and the rabbit drawing index into those
 * arrays, so one of setGridThree/Four/Five must run before either. Keys and touches move the
 * selection and call scoreHit or missTarget, which change the static score, bestScore and
 * livesLeft. When lives reach 0, the next paint shows game over, vibrates, saves the best score
 * and starts a GameOverTask. startGame resets this state and starts a GameLoop thread, and on its
 * first call a GameTimerTask.
 */
package BranoVik;

import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ScreenHandler;

public final class RabbitCanvas extends Canvas implements ScreenHandler {
  public static Image background;
  /**
   * Cell-sized images, scaled in loadImages to 0.1625 of the width by 0.128125 of the height;
   * cellImage's size sets both the grid layout in paint and the touch hit-test in pointerPressed.
   */
  private static Image cellImage;
  private static Image rabbitImage;
  private static Image hitImage;
  private static Image selectImage;
  private String adUrlBottom;
  private String adUrlTop;
  
  private int canvasHeight;
  private int canvasWidth;
  /**
   * Working corner during paint: it moves cell by cell and row by row, so after a paint it points
   * below the grid rather than at its origin.
   */
  private int gridStartX;
  private int gridStartY;
  /**
   * Cleared by sizeChanged when the canvas no longer matches the size recorded at construction;
   * paint then shows only a warning, and key and touch input return early.
   */
  private boolean orientationOk;
  private Timer timer;
  private int tickDelay;
  private int limit;
  /**
   * Package-visible flags: hasTarget draws the rabbit at targetIndex, and targetHittable lets a
   * hit score; while a target is shown but not hittable, hitImage is drawn over it.
   */
  boolean hasTarget;
  boolean missedState;
  boolean targetHittable;
  /**
   * Index into cellXs/cellYs, so it must stay below gridSize squared; pickRandomTarget keeps it in
   * that range.
   */
  private int targetIndex;
  /**
   * Set by paint to the index drawn with the hammer, so the 5-key hit tests the cell from the last
   * paint, not selectedCell directly.
   */
  private int hoveredIndex;
  /**
   * Reused in paint: first as the write position into cellXs and cellYs, then as the centre of the
   * target cell.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Top-left corners of the cells in row-major order, refilled on every paint where the grid is
   * visible; a 4x4 grid stores row 2, column 3 at index 6.
   */
  private int[] cellXs;
  private int[] cellYs;
  private static int score;
  public static int bestScore;
  /**
   * Captured once in the constructor after full-screen mode is set; all layout and hit-testing use
   * these rather than the current size.
   */
  private int height;
  private int width;
  BranoVikMIDlet midlet;
  /**
   * Index 0 enables the top banner and index 1 the bottom one; the constructor turns them into the
   * focus range.
   */
  private static boolean[] adEnabled;
  private int randomOffset;
  /**
   * Row-major index of the hammer cell; paint wraps it into 0 to gridSize squared minus 1.
   */
  private int selectedCell;
  /**
   * Bounds for cycling focus with the up and down codes in keyPressed.
   */
  private int minFocus;
  private int maxFocus;
  // 0 is the top ad banner, gridFocus the grid, gridFocus + 1 the bottom ad banner
  private int focus;
  private int gridFocus;
  boolean gridVisible;
  boolean readyState;
  private boolean gameOverState;
  private boolean gameOverStarted;
  static int topOffset;
  /**
   * Orientation-independent screen sides, so the hammer keeps the same size whichever way the
   * screen is held.
   */
  private int shortSide;
  private int longSide;
  private Image readyImage;
  /**
   * state chooses between drawing and handling input for the grid and delegating both to
   * overlayScreen; only setStateToOverlay changes it.
   */
  private int stateGrid;
  private int stateOverlay;
  private int state;
  private static Font livesFont;
  private int gridSize;
  /**
   * Built from hammerImage as two frames of half its width; frame 1 is shown while key 5 or the
   * pointer is held down.
   */
  private Sprite hammerSprite;
  boolean adState;
  private Image adBanner;
  private Image pauseImage;
  /**
   * Working values for the touch hit-test, recomputed on each press inside the grid band.
   */
  private int gridOriginX;
  private int gridOriginY;
  private int pressOriginX;
  private int pressOriginY;
  private int offsetX;
  private int offsetY;
  private int cellWidth;
  private int cellHeight;
  private OverlayScreen overlayScreen;
  private Image hammerImage;
  private int hammerFrame;
  /**
   * Static lives counter, set to 10 by startGame and lowered by one per miss.
   */
  private static int livesLeft;
  private Image gameOverImage;
  private Image missedImage;
  private Image livesIcon;

  public RabbitCanvas(BranoVikMIDlet midlet) {
    this.adUrlBottom = "";
    this.adUrlTop = "";
    this.orientationOk = true;
    this.tickDelay = 30;
    this.limit = 10;
    this.hasTarget = false;
    this.targetHittable = false;
    this.randomOffset = 0;
    this.selectedCell = 0;
    this.focus = 1;
    this.gridFocus = 1;
    this.gridVisible = false;
    this.readyState = false;
    this.gameOverState = false;
    this.gameOverStarted = false;
    this.shortSide = 0;
    this.longSide = 0;
    this.stateGrid = 1;
    this.stateOverlay = 2;
    this.state = this.stateGrid;
    this.pressOriginX = 0;
    this.pressOriginY = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    // Full-screen mode is set before measuring, so width and height cover the whole display.
    this.setFullScreenMode(true);
    this.height = this.getHeight();
    this.width = this.getWidth();
    // Records the starting size in ScreenSize, which sizeChanged compares against to detect a
    // rotation.
    ScreenSize.width = this.width;
    ScreenSize.height = this.height;
    this.midlet = midlet;
    // Screens 240 or less in height move the lives label and the ad tap bands up by 15 pixels.
    if (this.height <= 240) {
      topOffset = 15;
    }
    else {
      topOffset = 0;
    }
    if (this.width < this.height) {
      this.shortSide = this.width;
      this.longSide = this.height;
    }
    else {
      this.shortSide = this.height;
      this.longSide = this.width;
    }
    // The overlay is created before loadImages, and the canvas passes itself to it.
    this.overlayScreen = new OverlayScreen(this, midlet);
    this.loadImages();
    this.orientationOk = true;
    this.adUrlTop = "http://www.gamestudio.example/";
    this.adUrlBottom = "http://www.gamestudio.example/";
    // With both banners enabled, minFocus is 0 and maxFocus is 2, so focus cycles 0 (top ad), 1
    // (grid) and 2 (bottom ad).
    if (RabbitCanvas.adEnabled[0]) {
      this.minFocus = 0;
    }
    else {
      this.minFocus = 1;
    }
    if (RabbitCanvas.adEnabled[1]) {
      this.maxFocus = this.gridFocus + 1;
    }
    else {
      this.maxFocus = this.gridFocus;
    }
  }
  
  /**
   * A return to exactly the constructor's size sets orientationOk again, so rotating back resumes
   * drawing and input.
   */
  protected final void sizeChanged(final int w, final int h) {
    if (w == ScreenSize.width && h == ScreenSize.height) {
      this.orientationOk = true;
    }
    else {
      this.orientationOk = false;
    }
  }
  
  /**
   * Allocates a position slot for each of the gridSize squared cells; the setGridFour and
   * setGridFive variants work the same way with 16 and 25.
   */
  public final void setGridThree() {
    this.cellXs = new int[9];
    this.cellYs = new int[9];
    this.gridSize = 3;
  }
  
  public final void setGridFour() {
    this.cellXs = new int[16];
    this.cellYs = new int[16];
    this.gridSize = 4;
  }
  
  public final void setGridFive() {
    this.cellXs = new int[25];
    this.cellYs = new int[25];
    this.gridSize = 5;
  }
  
  /**
   * Resets the round: ready screen on, no miss shown, score 0, 10 lives, grid visible and no game
   * over, then reloads every image.
   */
  public final void startGame() {
    this.canvasHeight = this.getHeight();
    this.canvasWidth = this.getWidth();
    this.orientationOk = true;
    this.readyState = true;
    this.missedState = false;
    this.targetHittable = false;
    RabbitCanvas.score = 0;
    this.gridVisible = true;
    this.adState = false;
    this.hammerFrame = 0;
    RabbitCanvas.livesLeft = 10;
    this.gameOverState = false;
    this.gameOverStarted = false;
    this.loadImages();
    // Only the first call creates the timer, which fires after 500 ms and then every 800 ms; later
    // calls leave it as it is.
    if (this.timer == null) {
      this.timer = new Timer();
      this.timer.schedule(new GameTimerTask(this), 500L, 800L);
    }
    // Each call starts another GameLoop thread.
    new Thread(new GameLoop(this)).start();
  }
  
  /**
   * Scales every image to a fraction of the screen; on 240x320 a cell is 39x41, the rabbit 30x23,
   * the lives icon 15x11 and each overlay image 200x80.
   */
  private void loadImages() {
    try {
      RabbitCanvas.background = ImageUtil.scale(Image.createImage("/res/bambooforest.png"), this.width, this.height);
      RabbitCanvas.cellImage = ImageUtil.scale(Image.createImage("/res/item/decorator/shadowo.png"), (int)(0.1625 * this.width), (int)(0.128125 * this.height));
      RabbitCanvas.selectImage = ImageUtil.scale(Image.createImage("/res/item/decorator/12.png"), (int)(0.1625 * this.width), (int)(0.128125 * this.height));
      RabbitCanvas.rabbitImage = ImageUtil.scale(Image.createImage("/res/actors/small.png"), (int)(0.125 * this.width), (int)(0.071875 * this.height));
      this.livesIcon = ImageUtil.scale(Image.createImage("/res/actors/small.png"), (int)(0.125 * this.width / 2.0), (int)(0.071875 * this.height) / 2);
      RabbitCanvas.hitImage = ImageUtil.scale(Image.createImage("/res/item/decorator/hit.png"), (int)(0.125 * this.width), (int)(0.071875 * this.height));
      this.adBanner = ImageUtil.scale(Image.createImage("/res/add.png"), this.width, 50);
      this.readyImage = ImageUtil.scale(Image.createImage("/res/item/decorator/ready.png"), (int)(0.8333333333333334 * this.width), (int)(0.25 * this.height));
      this.pauseImage = ImageUtil.scale(Image.createImage("/res/item/decorator/pause.png"), (int)(0.8333333333333334 * this.width), (int)(0.25 * this.height));
      this.missedImage = ImageUtil.scale(Image.createImage("/res/item/decorator/missed.png"), (int)(0.8333333333333334 * this.width), (int)(0.25 * this.height));
      this.gameOverImage = ImageUtil.scale(Image.createImage("/res/item/decorator/gameover.png"), (int)(0.8333333333333334 * this.width), (int)(0.25 * this.height));
      try {
          // Hammer frame size: on 240x320 the width is 30 and the height is int(34.82) = 34,
          // giving a 60x34 image that holds two 30-wide frames.
          int imageWidth = (int)(this.shortSide * 0.125);
          int imageHeight= (int)(this.longSide * 0.10882352941176471);
          // An odd frame width is rounded down, so a short side of 200 gives 25 and then 24.
          if (imageWidth % 2 != 0) { imageWidth -= (imageWidth % 2); }
          this.hammerImage = ImageUtil.scale(Image.createImage("/res/actors/hammer.png"), imageWidth << 1, imageHeight);
      } catch (Exception ex) { }
    }
    catch (Exception e) {
      System.out.println("Image Not Loading");
    }
    // Runs outside the try, so a hammer image that failed to load makes this line throw.
    this.hammerSprite = new Sprite(this.hammerImage, (this.hammerImage.getWidth() / 2), this.hammerImage.getHeight());
  }
  
  /**
   * Draws targetIndex from a new Random in 0 to cellYs.length minus 1, then sleeps 100 ms on the
   * calling thread.
   */
  public final void pickRandomTarget() {
    final Random rand = new Random();
    this.targetIndex = rand.nextInt(this.cellYs.length);
    // While randomOffset is negative it steps toward 0 and draws one extra number, whose result is
    // thrown away.
    if (this.randomOffset < 0) {
      ++this.randomOffset;
      rand.nextInt(this.cellYs.length);
    }
    else if (this.randomOffset == 0) {
      this.randomOffset = 0;
    }
    try {
      Thread.sleep(100L);
    }
    catch (InterruptedException ex) {}
  }
  
  final void stopTimer() {
    this.timer.cancel();
  }
  
  protected final void paint(final Graphics g) {
    if (!this.orientationOk) {
      this.readyState = false;
      g.setColor(25, 25, 25);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(255, 255, 255);
      // Anchor 17 centres each line horizontally on its top edge.
      g.drawString("screen orientation change", this.width / 2, 55, 17);
      g.drawString("is not supported", this.width / 2, 75, 17);
      g.drawString("Please switch back to", this.width / 2, 95, 17);
      g.drawString("previous screen orientation", this.width / 2, 115, 17);
      return;
    }
    g.setColor(25, 25, 25);
    g.fillRect(0, 0, this.width, this.height);
    g.setClip(0, 0, this.width, this.height);
    g.setColor(255, 255, 255);
    if (this.state == this.stateGrid) {
      g.drawImage(RabbitCanvas.background, 0, 0, 20);
      if (this.gridVisible) {
        // Reset so the cell loop below writes cellXs and cellYs from index 0.
        this.cursorX = this.cursorY = 0;
        if (this.gridSize == 3) {
          // Centres the grid: for 3 cells the origin is half the width minus 1.5 cell widths, so
          // with width 240 and cell 39 it is 120 - 58 = 62 and the grid spans 62 to 178.
          this.gridStartX = this.width / 2 - (RabbitCanvas.cellImage.getWidth() + RabbitCanvas.cellImage.getWidth() / 2);
          this.gridStartY = this.height / 2 - (RabbitCanvas.cellImage.getHeight() + RabbitCanvas.cellImage.getHeight() / 2);
        }
        else if (this.gridSize == 4) {
          this.gridStartX = this.width / 2 - (RabbitCanvas.cellImage.getWidth() << 1);
          this.gridStartY = this.height / 2 - (RabbitCanvas.cellImage.getHeight() << 1);
        }
        else if (this.gridSize == 5) {
          this.gridStartX = this.width / 2 - ((RabbitCanvas.cellImage.getWidth() << 1) + RabbitCanvas.cellImage.getWidth() / 2);
          this.gridStartY = this.height / 2 - ((RabbitCanvas.cellImage.getHeight() << 1) + RabbitCanvas.cellImage.getHeight() / 2);
        }
        int rowStartX = this.gridStartX;
        int index = 0;
        for (int i = 0; i < this.gridSize; ++i) {
          for (int j = 0; j < this.gridSize; ++j) {
            // Each cell is drawn first, and the selected one gets the highlight and the hammer,
            // placed 5 pixels to the left.
            g.drawImage(RabbitCanvas.cellImage, this.gridStartX, this.gridStartY, 20);
            if (index == this.selectedCell) {
              g.drawImage(RabbitCanvas.selectImage, this.gridStartX, this.gridStartY, 20);
              this.hammerSprite.setFrame(this.hammerFrame);
              this.hammerSprite.setPosition(this.gridStartX - 5, this.gridStartY);
              this.hammerSprite.paint(g);
              this.hoveredIndex = index;
            }
            ++index;
            this.cellXs[this.cursorX++] = this.gridStartX;
            this.cellYs[this.cursorY++] = this.gridStartY;
            this.gridStartX += RabbitCanvas.cellImage.getWidth();
          }
          // Returns to the row's left edge and moves down one cell height for the next row.
          this.gridStartX = rowStartX;
          this.gridStartY += RabbitCanvas.cellImage.getHeight();
        }
        g.setFont(RabbitCanvas.livesFont);
        g.setColor(25, 25, 25);
        // Lives icon anchored at its top-right corner against the right edge, with the count one
        // font height lower.
        g.drawImage(this.livesIcon, this.getWidth(), 50 - RabbitCanvas.topOffset, 24);
        g.drawString(String.valueOf(RabbitCanvas.livesLeft), this.getWidth(), 50 - RabbitCanvas.topOffset + RabbitCanvas.livesFont.getHeight(), 24);
        // Wraps an out-of-range selection after the grid is drawn, so in that frame no cell gets
        // the hammer and hoveredIndex keeps its old value.
        if (this.gridSize == 3) {
          if (this.selectedCell < 0) {
            this.selectedCell = 8;
          }
          else if (this.selectedCell > 8) {
            this.selectedCell = 0;
          }
        }
        else if (this.gridSize == 4) {
          if (this.selectedCell < 0) {
            this.selectedCell = 15;
          }
          else if (this.selectedCell > 15) {
            this.selectedCell = 0;
          }
        }
        else if (this.gridSize == 5) {
          if (this.selectedCell < 0) {
            this.selectedCell = 24;
          }
          else if (this.selectedCell > 24) {
            this.selectedCell = 0;
          }
        }
        // The rabbit is centred in its cell with anchor 3, and cursorX/cursorY then hold that
        // centre.
        if (this.hasTarget) {
          g.drawImage(RabbitCanvas.rabbitImage, this.cellXs[this.targetIndex] + RabbitCanvas.cellImage.getWidth() / 2, this.cellYs[this.targetIndex] + RabbitCanvas.cellImage.getHeight() / 2, 3);
          this.cursorX = this.cellXs[this.targetIndex] + RabbitCanvas.cellImage.getWidth() / 2;
          this.cursorY = this.cellYs[this.targetIndex] + RabbitCanvas.cellImage.getHeight() / 2;
        }
        // Marks a rabbit that is still shown but can no longer score, as happens right after
        // scoreHit.
        if (!this.targetHittable && this.hasTarget) {
          g.drawImage(RabbitCanvas.hitImage, this.cellXs[this.targetIndex] + RabbitCanvas.cellImage.getWidth() / 2, this.cellYs[this.targetIndex] + RabbitCanvas.cellImage.getHeight() / 2, 3);
        }
      }
      if (this.adState) {
        this.drawPauseOverlay(g);
      }
      // Priority: the ready image first, then the pause image when the grid is hidden outside game
      // over, then game over; game over is reached only once readyState is clear.
      if (this.readyState) {
        g.drawImage(this.readyImage, this.width / 2, this.height / 2 - this.readyImage.getHeight() / 2, 3);
      }
      else if (!this.readyState && !this.gridVisible && !this.gameOverState) {
        this.drawPauseOverlay(g);
      }
      else if (this.gameOverState) {
        // This branch runs on every paint while gameOverState stays set; the image is drawn each
        // time, but the vibration, the save and the GameOverTask come once a game. gameOverImage and
        // missedImage share one scaled size, so centring by missedImage's height is the same as by
        // its own.
        g.drawImage(this.gameOverImage, this.width / 2, this.height / 2 - this.missedImage.getHeight() / 2, 3);
        this.gameOverState = true;
        // Hiding the grid skips the cells, rabbit and lives count on the following paints.
        this.gridVisible = false;
        if (!this.gameOverStarted) {
          this.gameOverStarted = true;
          Display.getDisplay(this.midlet).vibrate(1000);
          // scoreHit has already raised bestScore to a new best, so a score equal to it is saved.
          if (RabbitCanvas.score >= RabbitCanvas.bestScore) {
            RabbitCanvas.bestScore = RabbitCanvas.score;
            Storage.save("MAXscore", RabbitCanvas.bestScore + "");
          }
          new Thread(new GameOverTask(this)).start();
        }
      }
      // The missed image draws over whichever of the images above was shown.
      if (this.missedState) {
        g.drawImage(this.missedImage, this.width / 2, this.height / 2 - this.missedImage.getHeight() / 2, 3);
      }
    }
    else if (this.state == this.stateOverlay) {
      this.overlayScreen.paint(g);
    }
    // Banners are drawn in both states and shifted by AdBanners.slideOffset; the yellow fill
    // behind a banner marks the focused one, and any exception, such as from a null banner image,
    // skips the rest of the banner drawing.
    try {
      if (this.focus == 0) {
        g.setColor(246, 234, 46);
        g.fillRect(0, -AdBanners.slideOffset, AdBanners.topImage.getWidth(), AdBanners.topImage.getHeight() + 2);
      }
      if (this.focus == this.gridFocus + 1) {
        g.setColor(246, 234, 46);
        g.fillRect(0, this.height - AdBanners.bottomImage.getHeight() - 2 + AdBanners.slideOffset, AdBanners.bottomImage.getWidth(), AdBanners.bottomImage.getHeight());
      }
      g.drawImage(AdBanners.bottomImage, 0, this.height - AdBanners.bottomImage.getHeight() + AdBanners.slideOffset, 0);
      g.drawImage(AdBanners.topImage, 0, -AdBanners.slideOffset, 0);
    }
    catch (Exception ex2) {}
    // The back icon is drawn last, bottom-right, outside the try, so it shows even when banner
    // drawing fails.
    g.drawImage(ImageUtil.backIcon, this.width - ImageUtil.backIcon.getWidth(), this.height - ImageUtil.backIcon.getHeight(), 20);
  }
  
  private void drawPauseOverlay(final Graphics g) {
    // Centred by readyImage's height, which matches pauseImage since both are scaled to the same
    // size.
    g.drawImage(this.pauseImage, this.width / 2, this.height / 2 - this.readyImage.getHeight() / 2, 3);
  }
  
  final void setStateToOverlay() {
    this.state = this.stateOverlay;
  }
  
  /**
   * Opens the URL of whichever banner focus is on; nothing happens when the grid has focus, and
   * platformRequest failures are ignored.
   */
  private void openAdLink() {
    if (this.focus == 0) {
      try {
        this.midlet.platformRequest(AdBanners.topUrl);
      }
      catch (Exception ex) {}
    }
    if (this.focus == this.gridFocus + 1) {
      try {
        this.midlet.platformRequest(AdBanners.bottomUrl);
      }
      catch (Exception ex2) {}
    }
  }
  
  /**
   * Every input is ignored while the orientation differs from the start.
   */
  protected final void keyPressed(final int keyCode) {
    if (!this.orientationOk) {
      return;
    }
    if (this.state == this.stateGrid) {
      switch (keyCode) {
        // Moves focus up; focus away from the grid hides it and shows the pause image. From 1 it
        // goes to 0, and a further press goes to -1, below minFocus, which wraps to maxFocus 2.
        case -1: {
          --this.focus;
          if (this.focus != this.gridFocus) {
            this.adState = true;
            this.gridVisible = false;
          }
          if (this.focus == this.gridFocus) {
            this.adState = false;
            this.gridVisible = true;
          }
          if (this.focus < this.minFocus) {
            this.adState = true;
            this.gridVisible = false;
            this.focus = this.maxFocus;
            break;
          }
          break;
        }
        // Moves focus down; past maxFocus it wraps to minFocus, so from 2 it goes to 3 and then 0,
        // an ad position with the grid already hidden by the first check.
        case -2: {
          ++this.focus;
          if (this.focus != this.gridFocus) {
            this.adState = true;
            this.gridVisible = false;
          }
          if (this.focus == this.gridFocus) {
            this.adState = false;
            this.gridVisible = true;
          }
          if (this.focus > this.maxFocus) {
            this.adState = true;
            this.focus = this.minFocus;
            break;
          }
          break;
        }
        case -5: {
          this.openAdLink();
          break;
        }
        // Resets the game through startGame before opening the menu, so score and lives are back
        // at their start values.
        case -7: {
          this.startGame();
          this.midlet.openMenu();
          break;
        }
        // Moves the selection up one row, wrapping the top row to the bottom: on a 4x4 grid cell 1
        // goes to 13 and cell 6 to 2. The other keys do the same along their own direction.
        case Canvas.KEY_NUM2: {
          if (this.gridSize == 3) {
            if (this.selectedCell == 0 || this.selectedCell == 1 || this.selectedCell == 2) {
              this.selectedCell += 6;
              break;
            }
            this.selectedCell -= 3;
            break;
          }
          else if (this.gridSize == 4) {
            if (this.selectedCell == 0 || this.selectedCell == 1 || this.selectedCell == 2 || this.selectedCell == 3) {
              this.selectedCell += 12;
              break;
            }
            this.selectedCell -= 4;
            break;
          }
          else if (this.gridSize == 5) {
            if (this.selectedCell == 0 || this.selectedCell == 1 || this.selectedCell == 2 || this.selectedCell == 3 || this.selectedCell == 4) {
              this.selectedCell += 20;
              break;
            }
            this.selectedCell -= 5;
            break;
          }
          else {
            break;
          }
        }
        // Moves left, wrapping the first column to the row's last cell: on a 5x5 grid cell 10 goes
        // to 14.
        case Canvas.KEY_NUM4: {
          if (this.gridSize == 3) {
            if (this.selectedCell == 0 || this.selectedCell == 3 || this.selectedCell == 6) {
              this.selectedCell += 2;
              break;
            }
            --this.selectedCell;
            break;
          }
          else if (this.gridSize == 4) {
            if (this.selectedCell == 0 || this.selectedCell == 4 || this.selectedCell == 8 || this.selectedCell == 12) {
              this.selectedCell += 3;
              break;
            }
            --this.selectedCell;
            break;
          }
          else if (this.gridSize == 5) {
            if (this.selectedCell == 0 || this.selectedCell == 5 || this.selectedCell == 10 || this.selectedCell == 15 || this.selectedCell == 20) {
              this.selectedCell += 4;
              break;
            }
            --this.selectedCell;
            break;
          }
          else {
            break;
          }
        }
        // Moves right, wrapping the last column to the row's first cell: on a 3x3 grid cell 5 goes
        // to 3.
        case Canvas.KEY_NUM6: {
          if (this.gridSize == 3) {
            if (this.selectedCell == 2 || this.selectedCell == 5 || this.selectedCell == 8) {
              this.selectedCell -= 2;
              break;
            }
            ++this.selectedCell;
            break;
          }
          else if (this.gridSize == 4) {
            if (this.selectedCell == 3 || this.selectedCell == 7 || this.selectedCell == 11 || this.selectedCell == 15) {
              this.selectedCell -= 3;
              break;
            }
            ++this.selectedCell;
            break;
          }
          else if (this.gridSize == 5) {
            if (this.selectedCell == 4 || this.selectedCell == 9 || this.selectedCell == 14 || this.selectedCell == 19 || this.selectedCell == 24) {
              this.selectedCell -= 4;
              break;
            }
            ++this.selectedCell;
            break;
          }
          else {
            break;
          }
        }
        // Moves down, wrapping the bottom row to the top: on a 5x5 grid cell 22 goes to 2.
        case Canvas.KEY_NUM8: {
          if (this.gridSize == 3) {
            if (this.selectedCell == 6 || this.selectedCell == 7 || this.selectedCell == 8) {
              this.selectedCell -= 6;
              break;
            }
            this.selectedCell += 3;
            break;
          }
          else if (this.gridSize == 4) {
            if (this.selectedCell == 12 || this.selectedCell == 13 || this.selectedCell == 14 || this.selectedCell == 15) {
              this.selectedCell -= 12;
              break;
            }
            this.selectedCell += 4;
            break;
          }
          else if (this.gridSize == 5) {
            if (this.selectedCell == 20 || this.selectedCell == 21 || this.selectedCell == 22 || this.selectedCell == 23 || this.selectedCell == 24) {
              this.selectedCell -= 20;
              break;
            }
            this.selectedCell += 5;
            break;
          }
          else {
            break;
          }
        }
        case Canvas.KEY_NUM5: {
          // The hammer stays on its pressed frame until keyReleased resets it.
          this.hammerFrame = 1;
          // A key hit needs the hovered cell to be the target and targetHittable set. If hasTarget
          // is clear at that point nothing happens; any other case counts a miss.
          if (this.targetIndex == this.hoveredIndex && this.targetHittable) {
            if (this.hasTarget) {
              this.scoreHit();
            }
            break;
          }
          this.missTarget();
          break;
        }
      }
      // serviceRepaints at the end forces the paint to finish before returning, so hoveredIndex
      // already reflects this key's move when the next key arrives.
      this.repaint();
    }
    else {
      this.overlayScreen.keyPressed(keyCode);
    }
    this.repaint();
    this.serviceRepaints();
  }
  
  /**
   * Releasing 5 restores the hammer's first frame in either state.
   */
  protected final void keyReleased(final int keyCode) {
    switch (keyCode) {
      case Canvas.KEY_NUM5: {
        this.hammerFrame = 0;
        break;
      }
    }
    this.repaint();
  }
  
  /**
   * The Vector must hold an image at index 0 and a URL at index 1, and both banners get that same
   * pair; a null image falls back to the bundled banner, and its URL is replaced too.
   */
  public final void setAdImages(final Vector images) {
    AdBanners.topImage = (Image) images.elementAt(0);
    AdBanners.topUrl = (String) images.elementAt(1);
    AdBanners.bottomImage = (Image) images.elementAt(0);
    AdBanners.bottomUrl = (String) images.elementAt(1);
    if (AdBanners.topImage == null) {
      AdBanners.topImage = this.adBanner;
      AdBanners.topUrl = "http://www.gamestudio.example/";
    }
    if (AdBanners.bottomImage == null) {
      AdBanners.bottomImage = this.adBanner;
      AdBanners.bottomUrl = "http://www.gamestudio.example/";
    }
    this.repaint();
  }
  
  /**
   * Uses the bundled banner loaded by loadImages, which the constructor has already run.
   */
  public final void resetAdImages() {
    try {
      AdBanners.topImage = this.adBanner;
      AdBanners.bottomImage = this.adBanner;
      AdBanners.topUrl = "http://www.gamestudio.example/";
      AdBanners.bottomUrl = "http://www.gamestudio.example/";
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void scoreHit() {
    // A rabbit scores only while targetHittable is set, and clearing it here stops a second hit on
    // the same rabbit from scoring.
    if (this.targetHittable) {
      RabbitCanvas.score += 10;
      if (RabbitCanvas.score > RabbitCanvas.bestScore) {
        RabbitCanvas.bestScore = RabbitCanvas.score;
      }
      this.missedState = false;
      this.targetHittable = false;
    }
  }
  
  private void missTarget() {
    // livesLeft drops by one per miss. missedState is shown only while some remain, and game over
    // fires only on the step that reaches exactly 0.
    --RabbitCanvas.livesLeft;
    if (RabbitCanvas.livesLeft > 0) {
      this.missedState = true;
    }
    else {
      this.missedState = false;
    }
    if (RabbitCanvas.livesLeft == 0) {
      this.gameOverState = true;
    }
  }
  
  /**
   * The hammer frame changes before the orientation check, so a press on a rotated screen still
   * switches it.
   */
  protected final void pointerPressed(final int x, final int y) {
    this.hammerFrame = 1;
    if (!this.orientationOk) {
      return;
    }
    if (this.state == this.stateGrid) {
      // Regions are tested in order: the back-icon corner, then the bottom band, then everything
      // from the top band's lower edge down, and finally the top band. At height 320 the top band
      // is y < 50 and the bottom band y >= 270, and at height 240 they are y < 35 and y >= 205.
      if (x > this.width - ImageUtil.backIcon.getWidth() && y > this.height - ImageUtil.backIcon.getHeight()) {
        this.midlet.openMenu();
      }
      else if (y >= this.height - 50 + RabbitCanvas.topOffset) {
        this.gridVisible = false;
        this.adState = true;
        System.out.println("Bottum ADS");
        this.focus = this.gridFocus + 1;
        this.openAdLink();
      }
      else if (y >= 50 - RabbitCanvas.topOffset) {
        this.gridVisible = true;
        this.adState = false;
        // Recomputes the grid origin the same way paint does, since gridStartX/Y are left pointing
        // past the grid after a paint.
        this.cellWidth = RabbitCanvas.cellImage.getWidth();
        this.cellHeight = RabbitCanvas.cellImage.getHeight();
        if (this.gridSize == 3) {
          this.gridOriginX = this.width / 2 - (RabbitCanvas.cellImage.getWidth() + RabbitCanvas.cellImage.getWidth() / 2);
          this.gridOriginY = this.height / 2 - (RabbitCanvas.cellImage.getHeight() + RabbitCanvas.cellImage.getHeight() / 2);
        }
        else if (this.gridSize == 4) {
          this.gridOriginX = this.width / 2 - (RabbitCanvas.cellImage.getWidth() << 1);
          this.gridOriginY = this.height / 2 - (RabbitCanvas.cellImage.getHeight() << 1);
        }
        else if (this.gridSize == 5) {
          this.gridOriginX = this.width / 2 - ((RabbitCanvas.cellImage.getWidth() << 1) + RabbitCanvas.cellImage.getWidth() / 2);
          this.gridOriginY = this.height / 2 - ((RabbitCanvas.cellImage.getHeight() << 1) + RabbitCanvas.cellImage.getHeight() / 2);
        }
        this.pressOriginX = this.gridOriginX;
        this.pressOriginY = this.gridOriginY;
        this.offsetX = x - this.pressOriginX;
        this.offsetY = y - this.pressOriginY;
        // 1-based column and row of the touched cell
        int currentColumn = this.offsetX / this.cellWidth + 1;
        int currentRow = this.offsetY / this.cellHeight + 1;
        int gridIndex = 0;
        for (int row = 1; row <= this.gridSize; ++row) {
          for (int column = 1; column <= this.gridSize; ++column) {
            // Integer division rounds toward zero, so touches up to one cell left of or above the
            // origin would land in column or row 1; the coordinate checks reject them, and touches
            // beyond the grid match no cell and do nothing.
            if (row == currentRow && column == currentColumn && x > this.gridOriginX && y > this.gridOriginY) {
              this.selectedCell = gridIndex;
              // Touching the target while targetHittable is clear does nothing here, whereas the 5
              // key counts a miss in that case.
              if (this.targetIndex == gridIndex) {
                if (this.hasTarget && this.targetHittable) {
                  this.scoreHit();
                }
              }
              else {
                // Any touched grid cell other than the target is a miss, whether or not a rabbit
                // is shown, while a touch in the band outside the grid only shows the grid again.
                this.missTarget();
              }
            }
            ++gridIndex;
          }
        }
      }
      else {
        System.out.println("top ADS");
        this.gridVisible = false;
        this.adState = true;
        this.focus = 0;
        this.openAdLink();
      }
    }
    else {
      this.overlayScreen.pointerPressed(x, y);
    }
  }
  
  /**
   * A back-icon tap calls openMenu on release in both states, in addition to the press handling in
   * the grid state.
   */
  protected final void pointerReleased(final int x, final int y) {
    this.hammerFrame = 0;
    if (x > this.width - ImageUtil.backIcon.getWidth() && y > this.height - ImageUtil.backIcon.getHeight()) {
      this.midlet.openMenu();
    }
  }
  
  protected final void pointerDragged(final int x, final int y) {
  }
  
  /**
   * Hiding clears gridVisible, so paint shows the pause image when not in ready or game-over mode,
   * and focus returns to the grid.
   */
  protected final void hideNotify() {
    super.hideNotify();
    this.gridVisible = false;
    this.focus = this.gridFocus;
  }
  
  protected final void showNotify() {
    super.showNotify();
    this.gridVisible = true;
    this.focus = this.gridFocus;
  }
  
  static {
    // adEnabled is private and set only here, so both banners take part in focus cycling.
    RabbitCanvas.score = 0;
    RabbitCanvas.bestScore = 0;
    RabbitCanvas.adEnabled = new boolean[] { true, true };
    RabbitCanvas.livesFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }
}
