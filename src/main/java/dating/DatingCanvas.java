/*
 * Runs an outfit-matching timing game on a fixed 176x208 MIDP canvas. paint dispatches on
 * gameState: 0 splash, 1 loading, 2 title, 3 reset into play, 4 in-game scenes chosen by
 * screenState, 6 popup menu over the back buffer, 7 text and menu-action screens; keyPressed and
 * the two helper threads change that state between frames. Gameplay moves screenState through 3
 * (briefing), 4 (sprite reload), 5 (play) and 6 (result), with gamePhase carrying key actions from
 * keyPressed into the next paint. Images load from /icons/ when a scene needs them and are dropped
 * or replaced between scenes.
 */
package dating;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DatingCanvas extends Canvas {
  private mainClass midlet = null;
  /**
   * Thirty slots filled one per tick by the animation thread from /icons/N.png; slots 1 to 4 and
   * 29 are later reused for per-scene images such as the briefing pages, the clock digit strip and
   * the chosen items.
   */
  Image[] sprites = null;
  Image currentImage = null;
  private Image moreImage = null;
  private Image progressImage = null;
  /**
   * Five per-scene images: title frames (Nl.png) in the menu, result frames (Ne.png) after a
   * level; index 4 holds 5e.png on time-out or 6e.png on a wrong outfit.
   */
  Image[] menuImages = null;
  /**
   * Receives a copy of most images drawn through the draw helpers; popup state 6 draws it whole so
   * the menu sits over the last scene.
   */
  private Image backBuffer = null;
  private Graphics backGraphics = null;
  /**
   * Created in the constructor but started only when the splash ends; the animation thread nulls
   * it once loading completes.
   */
  Thread loadThread = null;
  /**
   * gameState picks the paint branch; screenState names the scene underneath (2 title, 3 briefing,
   * 4 reload, 5 play, 6 result), chooses the menu item set (below 5 gives the five-item start
   * menu) and, above 1, lets drawImageRegion copy into the back buffer.
   */
  int screenState, gameState;
  private Font defaultFont = Font.getDefaultFont();
  private Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                        Font.SIZE_LARGE);
  private Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                        Font.SIZE_SMALL);
  /**
   * While true the animation thread stops repainting state 4, and the arrow and fire keys act on
   * the popup instead of the game.
   */
  boolean menuOpen;
  private int menuCursor;
  /**
   * Multi-use frame counter: splash timer, loading animation timer, title blink timer, and in the
   * briefing it is set to -1 once the second page is up.
   */
  int frameTick;
  int loadWaitCounter;
  /**
   * Shared scratch indices used both as loop counters and as the title animation's frame pair; any
   * code that loops with them destroys that pair, so every path into state 2 resets them to 1 and
   * 3.
   */
  int loopIndex;
  int tempIndex;
  /**
   * Set by the first 5 or fire press in play; until then the scene shows a blinking prompt and the
   * clock does not run.
   */
  private boolean startPressed;
  /**
   * Cleared once the outfit is submitted or time runs out, which locks the row and choice keys.
   */
  private boolean canSteer;
  /**
   * Title frame positions, indexed by frame number minus one.
   */
  private int[][] menuPositions = new int[4][2];

  /**
   * Field initializers such as screenWidth and spriteCount run before this body, so they can size
   * the arrays here. The animation thread is started last, so it never sees the position tables
   * unfilled.
   */
  public DatingCanvas(mainClass midlet) {
    setFullScreenMode(true);

    loadedCount = 0;
    screenState = 0;
    gameState = 0;

    menuOpen = false;
    menuCursor = 0;
    frameTick = 0;
    animTick = 0;
    blinkPhase = 0;
    loadWaitCounter = 0;
    loopIndex = 0;
    tempIndex = 0;
    startPressed = false;
    canSteer = true;
    // Positions of the two 41-pixel frames of the loading animation.
    loadingIconPositions[0][0] = 55;
    loadingIconPositions[0][1] = 98;
    loadingIconPositions[1][0] = 56;
    loadingIconPositions[1][1] = 97;
    // Positions of the three 11x11 progress dots shown while loading.
    progressPositions[0][0] = 101;
    progressPositions[0][1] = 96;
    progressPositions[1][0] = 107;
    progressPositions[1][1] = 83;
    progressPositions[2][0] = 112;
    progressPositions[2][1] = 64;
    currentLevel = 0;
    savedLevel = 0;
    menuPositions[0][0] = 21;
    menuPositions[0][1] = 101;
    menuPositions[1][0] = 23;
    menuPositions[1][1] = 104;
    menuPositions[2][0] = 76;
    menuPositions[2][1] = 108;
    menuPositions[3][0] = 72;
    menuPositions[3][1] = 103;
    // Rows 0 and 1 place the two failure-animation frames, row 2 the overlay shown on frame 1, row
    // 3 the success animation.
    resultPositions[0][0] = 7;
    resultPositions[0][1] = 89;
    resultPositions[1][0] = 39;
    resultPositions[1][1] = 92;
    resultPositions[2][0] = 80;
    resultPositions[2][1] = 77;
    resultPositions[3][0] = 0;
    resultPositions[3][1] = 89;
    // Worked example: level 0 starts at 8:00 with 20 minutes allowed, so the briefing shows 08:20;
    // level 1 starts at 8:45 with 15 minutes.
    levelTimings[0][0] = 8;
    levelTimings[0][1] = 0;
    levelTimings[0][2] = 20;
    levelTimings[1][0] = 8;
    levelTimings[1][1] = 45;
    levelTimings[1][2] = 15;
    levelTimings[2][0] = 9;
    levelTimings[2][1] = 0;
    levelTimings[2][2] = 10;
    levelTimings[3][0] = 10;
    levelTimings[3][1] = 10;
    levelTimings[3][2] = 7;
    levelTimings[4][0] = 7;
    levelTimings[4][1] = 30;
    levelTimings[4][2] = 4;
    frameCounter = 0;
    elapsedMinutes = 0;
    // Briefing x positions for the target outfit, per row and per choice; row 1 has nine entries
    // because the middle row offers choices 0..8, the others 0..7.
    rowOffsetsX[0][0] = 63;
    rowOffsetsX[0][1] = 63;
    rowOffsetsX[0][2] = 63;
    rowOffsetsX[0][3] = 69;
    rowOffsetsX[0][4] = 64;
    rowOffsetsX[0][5] = 63;
    rowOffsetsX[0][6] = 63;
    rowOffsetsX[0][7] = 63;
    rowOffsetsX[1][0] = 70;
    rowOffsetsX[1][1] = 70;
    rowOffsetsX[1][2] = 70;
    rowOffsetsX[1][3] = 70;
    rowOffsetsX[1][4] = 70;
    rowOffsetsX[1][5] = 69;
    rowOffsetsX[1][6] = 69;
    rowOffsetsX[1][7] = 70;
    rowOffsetsX[1][8] = 70;
    rowOffsetsX[2][0] = 67;
    rowOffsetsX[2][1] = 63;
    rowOffsetsX[2][2] = 74;
    rowOffsetsX[2][3] = 66;
    rowOffsetsX[2][4] = 64;
    rowOffsetsX[2][5] = 71;
    rowOffsetsX[2][6] = 72;
    rowOffsetsX[2][7] = 65;
    rowY[0] = 82;
    rowY[1] = 97;
    rowY[2] = 109;
    // Result-screen x positions, each 36 pixels right of the matching briefing entry, drawn on the
    // choiceY rows.
    choiceOffsets[0][0] = 99;
    choiceOffsets[0][1] = 99;
    choiceOffsets[0][2] = 99;
    choiceOffsets[0][3] = 105;
    choiceOffsets[0][4] = 100;
    choiceOffsets[0][5] = 99;
    choiceOffsets[0][6] = 99;
    choiceOffsets[0][7] = 99;
    choiceOffsets[1][0] = 106;
    choiceOffsets[1][1] = 106;
    choiceOffsets[1][2] = 106;
    choiceOffsets[1][3] = 106;
    choiceOffsets[1][4] = 106;
    choiceOffsets[1][5] = 105;
    choiceOffsets[1][6] = 105;
    choiceOffsets[1][7] = 106;
    choiceOffsets[1][8] = 106;
    choiceOffsets[2][0] = 103;
    choiceOffsets[2][1] = 99;
    choiceOffsets[2][2] = 110;
    choiceOffsets[2][3] = 102;
    choiceOffsets[2][4] = 100;
    choiceOffsets[2][5] = 107;
    choiceOffsets[2][6] = 108;
    choiceOffsets[2][7] = 101;
    choiceY[0] = 129;
    choiceY[1] = 144;
    choiceY[2] = 156;
    // Where each row's current choice is drawn in the play scene; drawGameScene picks the image by
    // adding the choice to a per-row sprite base.
    optionPositions[0][0][0] = 46;
    optionPositions[0][0][1] = 110;
    optionPositions[0][1][0] = 46;
    optionPositions[0][1][1] = 110;
    optionPositions[0][2][0] = 46;
    optionPositions[0][2][1] = 110;
    optionPositions[0][3][0] = 56;
    optionPositions[0][3][1] = 110;
    optionPositions[0][4][0] = 50;
    optionPositions[0][4][1] = 111;
    optionPositions[0][5][0] = 47;
    optionPositions[0][5][1] = 111;
    optionPositions[0][6][0] = 47;
    optionPositions[0][6][1] = 111;
    optionPositions[0][7][0] = 47;
    optionPositions[0][7][1] = 111;
    optionPositions[1][0][0] = 57;
    optionPositions[1][0][1] = 136;
    optionPositions[1][1][0] = 57;
    optionPositions[1][1][1] = 136;
    optionPositions[1][2][0] = 57;
    optionPositions[1][2][1] = 136;
    optionPositions[1][3][0] = 57;
    optionPositions[1][3][1] = 136;
    optionPositions[1][4][0] = 57;
    optionPositions[1][4][1] = 136;
    optionPositions[1][5][0] = 56;
    optionPositions[1][5][1] = 136;
    optionPositions[1][6][0] = 56;
    optionPositions[1][6][1] = 136;
    optionPositions[1][7][0] = 56;
    optionPositions[1][7][1] = 136;
    optionPositions[1][8][0] = 57;
    optionPositions[1][8][1] = 136;
    optionPositions[2][0][0] = 57;
    optionPositions[2][0][1] = 156;
    optionPositions[2][1][0] = 52;
    optionPositions[2][1][1] = 156;
    optionPositions[2][2][0] = 67;
    optionPositions[2][2][1] = 156;
    optionPositions[2][3][0] = 54;
    optionPositions[2][3][1] = 156;
    optionPositions[2][4][0] = 53;
    optionPositions[2][4][1] = 156;
    optionPositions[2][5][0] = 66;
    optionPositions[2][5][1] = 156;
    optionPositions[2][6][0] = 66;
    optionPositions[2][6][1] = 156;
    optionPositions[2][7][0] = 52;
    optionPositions[2][7][1] = 156;
    targetChoice[0] = 0;
    targetChoice[1] = 0;
    targetChoice[2] = 0;
    resultFrame = 0;
    selections[0] = 0;
    selections[1] = 0;
    selections[2] = 0;
    gamePhase = 0;
    selectedIndex = 0;
    // Arrow positions: for rows 0..2 a left and a right spot for the two halves of sprites[1];
    // index 3 holds a single spot for sprites[2] after submitting.
    markerPositions[0][0][0] = 25;
    markerPositions[0][0][1] = 117;
    markerPositions[0][1][0] = 137;
    markerPositions[0][1][1] = 117;
    markerPositions[1][0][0] = 25;
    markerPositions[1][0][1] = 137;
    markerPositions[1][1][0] = 137;
    markerPositions[1][1][1] = 137;
    markerPositions[2][0][0] = 25;
    markerPositions[2][0][1] = 156;
    markerPositions[2][1][0] = 137;
    markerPositions[2][1][1] = 156;
    markerPositions[3][0][0] = 134;
    markerPositions[3][0][1] = 192;

    this.midlet = midlet;
    sprites = new Image[spriteCount];
    menuImages = new Image[5];
    backBuffer = Image.createImage(screenWidth, screenHeight);
    backGraphics = backBuffer.getGraphics();

    currentImage = loadImage(iconPath + "allLogo.png");

    // Only constructed here; paint starts it when the splash ends, so it never runs before state
    // 1.
    loadThread = new RepaintThread(this);
    new AnimationThread(this).start();
  }

  /**
   * Clears per-game counters before a level. Mode 0, a new game, also drops the title images; mode
   * 1, the next level, copies currentLevel into savedLevel. Both set screenState 3 and gameState
   * 4, so the next paint starts the briefing. Any other mode only clears counters. System.gc asks
   * the VM to reclaim the dropped images before the level's sprites load.
   */
  private void resetState(int mode) {
    if (mode == 0) {
      currentImage = null;
      moreImage = null;
      progressImage = null;
      loopIndex = 0;
      while (loopIndex < 5) {
        menuImages[loopIndex] = null;
        loopIndex++;
      }
      screenState = 3;
      gameState = 4;
    }
    else if (mode == 1) {
      currentImage = null;
      loopIndex = 0;
      while (loopIndex < 5) {
        menuImages[loopIndex] = null;
        loopIndex++;
      }
      savedLevel = currentLevel;
      screenState = 3;
      gameState = 4;
    }
    frameCounter = 0;
    elapsedMinutes = 0;
    selections[0] = 0;
    selections[1] = 0;
    selections[2] = 0;
    gamePhase = 0;
    resultFrame = 0;
    selectedIndex = 0;
    hasMoreLines = false;
    canSteer = true;
    startPressed = false;
    menuCursor = 0;
    menuOpen = false;
    confirmPending = false;
    loopIndex = 0;
    tempIndex = 0;
    frameTick = 0;
    animTick = 0;
    blinkPhase = 0;
    loadWaitCounter = 0;
    System.gc();
  }

  private final int screenWidth = 176;
  private final int screenHeight = 208;
  private final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
  private final String iconPath = "/icons/";
  /**
   * The loader thread stops after index 29 on its own, so this count and that limit must change
   * together.
   */
  private final int spriteCount = 30;
  int loadedCount = 0;
  private final char separatorChar = '|';
  private final int startMenuItemCount = 5;
  private final String[] startMenuItems = {
      "开始游戏",
      "游戏帮助",
      "关于我们",
      "产品信息",
      "退出游戏"};
  private final int mainMenuItemCount = 6;
  private final String[] mainMenuItems = {
      "确定",
      "主菜单",
      "游戏帮助",
      "关于我们",
      "产品信息",
      "退出游戏"};
  private final int menuWidth = 90;
  /**
   * Soft-key bar height; drawSoftKeys places the bar 13 pixels lower than a plain bottom-aligned
   * bar.
   */
  private final int lineHeight = defaultFont.getHeight() + 2;
  /**
   * Five items at one font height each, plus 2 pixels for each of the 4 gaps and the two edges (6
   * in all); the six-item menu needs 7.
   */
  private final int menuHeightShort = defaultFont.getHeight() * startMenuItemCount
      + 2 * 6;
  private final int menuHeightLong = defaultFont.getHeight() * mainMenuItemCount
      + 2 * 7;
  private final int colorPink = 0xffacc3;
  private final int colorWhite = 0xffffff;
  private final int colorRed = 0xff4f86;
  private boolean confirmPending = false;
  // number of text lines that fit below the title
  private final int visibleLines = (screenHeight - titleFont.getHeight() * 2)
      / defaultFont.getHeight();
  /**
   * Filled by drawTextBlock on every paint of a text screen; moveMenuCursor scrolls against
   * lineCount.
   */
  private int lineCount;
  private int scrollOffset;
  private int animTick;
  private int blinkPhase;
  /**
   * Tells state 7 to draw the more indicator.
   */
  private boolean hasMoreLines = false;
  private int[][] loadingIconPositions = new int[2][2];
  private int[][] progressPositions = new int[3][2];
  private final int textY = 130;
  /**
   * currentLevel indexes levelTimings, and reaching 5 ends the game; savedLevel keeps the level
   * across resetState(1).
   */
  private int currentLevel;
  private int savedLevel;
  private int[][] resultPositions = new int[4][2];
  // per level: hour, start minute, minutes available
  private int[][] levelTimings = new int[5][3];
  private final int baseY = 56;
  private int frameCounter;
  private int elapsedMinutes;
  private int[][] rowOffsetsX = new int[3][9];
  private int[] rowY = new int[3];
  private int[][] choiceOffsets = new int[3][9];
  private int[] choiceY = new int[3];
  private int[][][] optionPositions = new int[3][9][2];
  /**
   * The outfit the briefing asks for; submitting compares it row by row with selections.
   */
  private int[] targetChoice = new int[3];
  private int resultFrame;
  private int[] selections = new int[3];
  /**
   * Message from keyPressed to the next play-scene paint: 1 left, 2 right, 3 submit, 4 failure, 5
   * success, 6 leave the result screen, 0 idle.
   */
  private int gamePhase;
  /**
   * Row the arrow is on, 0..2, or 3 after submitting, when the arrow is replaced.
   */
  private int selectedIndex;
  private int[][][] markerPositions = new int[4][2][2];

  /**
   * Draws one play frame (background, the three chosen items, the arrow and clock), then acts on
   * the gamePhase keyPressed left. Phases 1 and 2 are applied and cleared at once, and 3 decides
   * win or lose. Phases 4 and 5 load the result images and set screenState 6, so the next paint
   * shows the result.
   */
  private void drawGameScene(Graphics graphics) {
    frameTick = frameTick > 1 ? 0 : frameTick + 1;

    drawImageAt(graphics, sprites[0], 0, 0);
    // Row 0 uses sprites 21..28, row 1 sprites 4..12 and row 2 sprites 13..20, offset by the
    // current choice.
    drawImageAt(graphics, sprites[21 + selections[0]],
                optionPositions[0][selections[0]][0],
                optionPositions[0][selections[0]][1]);
    drawImageAt(graphics, sprites[4 + selections[1]],
                optionPositions[1][selections[1]][0],
                optionPositions[1][selections[1]][1]);
    drawImageAt(graphics, sprites[13 + selections[2]],
                optionPositions[2][selections[2]][0],
                optionPositions[2][selections[2]][1]);

    if (startPressed) {
      if (gamePhase < 4) {
        if (selectedIndex < 3) {
          // The arrow is two 12x15 halves of sprites[1], one at each side of the row.
          drawImageRegion(graphics, markerPositions[selectedIndex][0][0],
                          markerPositions[selectedIndex][0][1],
                          sprites[1], 0, 0, 12, 15);
          drawImageRegion(graphics, markerPositions[selectedIndex][1][0],
                          markerPositions[selectedIndex][1][1],
                          sprites[1], 12, 0, 12, 15);
        }
        if (selectedIndex == 3) {
          drawImageAt(graphics, sprites[2], markerPositions[selectedIndex][0][0],
                      markerPositions[selectedIndex][0][1]);
        }
        // Shows the start minute plus elapsed minutes; level 1 after 3 minutes gives 48, which
        // drawTime renders as 08:48.
        drawTime(graphics,
                 levelTimings[currentLevel][1] + elapsedMinutes,
                 44, 191);

        // the clock advances one minute every 20 frames; running out of time fails the level
        frameCounter++;
        // With only the animation thread repainting, 20 frames is about one second per game
        // minute; the strict greater-than means level 0 fails at minute 21, roughly 21 seconds in.
        if (frameCounter == 20) {
          elapsedMinutes++;
          if (elapsedMinutes > levelTimings[currentLevel][2]) {
            canSteer = false;
            // The wrong-outfit path loads 6e.png into this same slot.
            menuImages[4] = loadImage(iconPath + "5e.png");
            loadWaitCounter = 0;
            gamePhase = 4;
          }
          frameCounter = 0;
        }
      }

      switch (gamePhase) {
        case 1:
          // Steps the row left, wrapping 0 to the last choice; gamePhase briefly holds that last
          // index (8 for the middle row, 7 otherwise) before being cleared. After submitting, with
          // selectedIndex 3, nothing changes.
          if (selectedIndex < 3) {
            gamePhase = selectedIndex == 1 ? 8 : 7;
            selections[selectedIndex] = selections[selectedIndex] == 0
                ? gamePhase : selections[selectedIndex] - 1;
          }
          gamePhase = 0;
          break;
        case 2:
          // Steps right, wrapping the last choice back to 0; the middle row goes 8 to 0, the
          // others 7 to 0.
          if (selectedIndex < 3) {
            gamePhase = selectedIndex == 1 ? 8 : 7;
            selections[selectedIndex] = selections[selectedIndex] == gamePhase
                ? 0 : selections[selectedIndex] + 1;
          }
          gamePhase = 0;
          break;
        case 3:
          loadWaitCounter = 0;
          // All three rows must match the briefing exactly; on a miss the result is shown on the
          // next paint, and the clock no longer runs because gamePhase is 4.
          if (targetChoice[0] == selections[0]
              && targetChoice[1] == selections[1]
              && targetChoice[2] == selections[2]) {
            gamePhase = 5;
          }
          else {
            menuImages[4] = loadImage(iconPath + "6e.png");
            gamePhase = 4;
          }
          break;
        case 4:
          // Loads result frames 0e..3e and the player's chosen items (Nc, Nt, Ns), then switches
          // to the result scene; gamePhase stays 4, so the result paint takes its failure branch.
          loopIndex = 0;
          while (loopIndex < 4) {
            menuImages[loopIndex] =
                loadImage(iconPath + String.valueOf(loopIndex) + "e.png");
            loopIndex++;
          }
          sprites[2] = loadImage(iconPath + String.valueOf(selections[0]) +
                                 "c.png");
          sprites[3] = loadImage(iconPath + String.valueOf(selections[1]) +
                                 "t.png");
          sprites[4] = loadImage(iconPath + String.valueOf(selections[2]) +
                                 "s.png");
          resultFrame = 0;
          animTick = 0;
          currentImage = loadImage(iconPath + "fail.png");
          screenState = 6;
          break;
        case 5:
          // After a win, succ.png loads only on the fifth level; otherwise currentImage stays null
          // as resetState left it, and the result paint skips it.
          menuImages[0] = loadImage(iconPath + "0e.png");
          menuImages[1] = loadImage(iconPath + "1e.png");
          menuImages[2] = loadImage(iconPath + "4e.png");
          sprites[2] = loadImage(iconPath + String.valueOf(selections[0]) +
                                 "c.png");
          sprites[3] = loadImage(iconPath + String.valueOf(selections[1]) +
                                 "t.png");
          sprites[4] = loadImage(iconPath + String.valueOf(selections[2]) +
                                 "s.png");
          resultFrame = 0;
          animTick = 0;
          if (currentLevel + 1 == 5)
            currentImage = loadImage(iconPath + "succ.png");
          screenState = 6;
          break;
      }
    }
    else {
      // blinkPhase cycles 0..4, and on phases 3 and 4 the prompt takes a colour seeded from the
      // clock; otherwise it is black.
      blinkPhase = blinkPhase > 3 ? 0 : blinkPhase + 1;
      drawColoredString(graphics, "按数字5键开始游戏",
                        (screenWidth - defaultFont.stringWidth("按数字5键开始游戏")) / 2,
                        80,
                        blinkPhase > 2
                        ? randomInRange(System.currentTimeMillis(), 1, 0xFFFFFF) : 0);
    }
  }

  /**
   * Each call is one animation step, not only a redraw: several branches advance counters and load
   * images. It is synchronized with keyPressed, so a key is never handled in the middle of a
   * frame.
   */
  public synchronized void paint(Graphics graphics) {
    switch (gameState) {
      case 0: {
        frameTick++;
        // The logo is drawn on the first frame only; at frame 60, about 3 seconds with 50 ms
        // repaints, loading begins.
        if (frameTick == 1) {
          graphics.drawImage(currentImage, 0, 0, anchorTopLeft);
        }
        else if (frameTick == 60) {
          frameTick = 0;
          animTick = 0;
          screenState = 1;
          progressImage = loadImage(iconPath + "z.png");
          currentImage = loadImage(iconPath + "prog.png");
          gameState = 1;
          // Runs only once, because gameState leaves 0 on the same frame.
          loadThread.start();
        }
        break;
      }
      case 1: {
        fillScreenRect(graphics, 0, 0, screenWidth, 220, 0x000000);
        // Frame 0 or 1 of the 41x29 loading strip, chosen by the animTick set on the previous
        // frame.
        drawImageRegion(graphics,
                        loadingIconPositions[animTick][0],
                        loadingIconPositions[animTick][1],
                        currentImage,
                        animTick == 0 ? 0 : 41, 0, 41, 29);

        // frameTick cycles 0..6; ticks 0 and 1 give frame 0, ticks 2..6 give frame 1.
        animTick = frameTick < 2 ? 0 : 1;
        frameTick = frameTick > 5 ? 0 : frameTick + 1;
        if (animTick == 1) {
          // On frame-1 ticks blinkPhase runs -1, 0, 1, 2, 3 and that many dots are drawn, so the
          // dots grow from none to three, then restart.
          blinkPhase = blinkPhase > 2 ? -1 : blinkPhase + 1;
          loopIndex = 0;
          while (loopIndex < blinkPhase) {
            drawImageRegion(graphics,
                            progressPositions[loopIndex][0],
                            progressPositions[loopIndex][1],
                            progressImage,
                            loopIndex * 11, 0, 11, 11);
            loopIndex++;
          }
        }

        // Percentage of sprites loaded, e.g. 15 of 30 shows 50.
        drawColoredString(graphics,
                          "请稍候…… (" +
                          String.valueOf((loadedCount * 100 / spriteCount)) +
                          "%100)",
                          (screenWidth -
                           defaultFont.stringWidth("请稍候…… ") - 48) / 2,
                          textY, colorWhite);
        break;
      }
      case 2: {
        // Title: background plus a pair of frames that switches every 10 frames between (1,3) and
        // (2,4), each drawn at menuPositions[index - 1].
        drawImageAt(graphics, menuImages[0], 0, 0);
        frameTick++;
        if (frameTick == 10) {
          loopIndex = 2;
          tempIndex = 4;
        }
        else if (frameTick == 20) {
          loopIndex = 1;
          tempIndex = 3;
          frameTick = 0;
        }

        drawImageAt(graphics, menuImages[loopIndex],
                    menuPositions[loopIndex - 1][0],
                    menuPositions[loopIndex - 1][1]);
        drawImageAt(graphics, menuImages[tempIndex],
                    menuPositions[tempIndex - 1][0],
                    menuPositions[tempIndex - 1][1]);
        drawSoftKeys(graphics, "选项", "开始");
        break;
      }
      case 3: {
        // No break: resetState(0) sets screenState 3 and gameState 4, and this same call falls
        // into the briefing.
        resetState(0);
      }
      case 4: {
        if (screenState == 5) {
          drawGameScene(graphics);
        }
        else if (screenState == 6) {
          if (gamePhase == 4) {
            drawImageAt(graphics, menuImages[0], 0, 0);
            if (resultFrame == 1) {
              drawImageAt(graphics, menuImages[3], resultPositions[2][0],
                          resultPositions[2][1]);
            }

            drawImageAt(graphics, sprites[2], choiceOffsets[0][selections[0]],
                        choiceY[0]);
            drawImageAt(graphics, sprites[3], choiceOffsets[1][selections[1]],
                        choiceY[1]);
            drawImageAt(graphics, sprites[4], choiceOffsets[2][selections[2]],
                        choiceY[2]);

            // resultFrame flips every 10 frames. This alternates the two 83x76 frames of
            // menuImages[2] and shows menuImages[3] only on frame 1.
            animTick++;
            if (animTick == 10)
              resultFrame = 1;
            else if (animTick == 20) {
              resultFrame = 0;
              animTick = 0;
            }
            drawImageRegion(graphics, resultPositions[resultFrame][0],
                            resultPositions[resultFrame][1],
                            menuImages[2], 83 * resultFrame, 0, 83, 76);
            drawImageAt(graphics, menuImages[4], 22, 168);
            drawImageAt(graphics, currentImage, 42, 20);
          }
          else if (gamePhase == 5) {
            drawImageAt(graphics, menuImages[0], 0, 0);
            // Success: animTick climbs to 30. Frames 0..9 and 10..19 show the two halves of
            // menuImages[1] shifted 4 pixels apart, then 20..30 hold a third pose with
            // menuImages[2] bobbing every third frame, wrapping from 30 back to 20.
            animTick = animTick < 30 ? animTick + 1 : 30;
            if (animTick < 10) {
              drawImageRegion(graphics, resultPositions[3][0],
                              resultPositions[3][1],
                              menuImages[1], 0, 0, 83, 76);
            }
            else if (animTick < 20) {
              drawImageRegion(graphics, resultPositions[3][0] + 4,
                              resultPositions[3][1],
                              menuImages[1], 83, 0, 83, 76);
            }
            else if (animTick < 31) {
              drawImageRegion(graphics, resultPositions[3][0] + 8,
                              resultPositions[3][1],
                              menuImages[1], 0, 0, 83, 76);
              resultFrame = animTick % 3 == 0 ? 0 : 1;
              if (resultFrame == 0) {
                drawImageAt(graphics, menuImages[2], 36, 63);
                drawImageAt(graphics, menuImages[2], 112, 55);
              }
              else {
                drawImageAt(graphics, menuImages[2], 36, 57);
                drawImageAt(graphics, menuImages[2], 112, 49);
              }
              if (animTick == 30)
                animTick = 20;
            }
            drawImageAt(graphics, sprites[2], choiceOffsets[0][selections[0]],
                        choiceY[0]);
            drawImageAt(graphics, sprites[3], choiceOffsets[1][selections[1]],
                        choiceY[1]);
            drawImageAt(graphics, sprites[4], choiceOffsets[2][selections[2]],
                        choiceY[2]);
            if (currentImage != null)
              drawImageAt(graphics, currentImage, (screenWidth - 90) / 2, baseY - 43);
          }

          // Set by a key press on a result screen: reloads the title images and returns to the
          // title; savedLevel is cleared only after the fifth level.
          if (gamePhase == 6) {
            if (currentLevel == 5) {
              savedLevel = 0;
            }
            loopIndex = 0;
            while (loopIndex < 5) {
              menuImages[loopIndex] =
                  loadImage(iconPath + String.valueOf(loopIndex) + "l.png");
              loopIndex++;
            }
            loopIndex = 1;
            tempIndex = 3;
            currentLevel = 0;
            frameTick = 0;
            gameState = 2;
            screenState = 2;
          }
        }
        else if (screenState == 4) {
          // Slots 1..4 were overwritten by the briefing and earlier results, so they are reloaded
          // from N.png before play starts.
          loopIndex = 1;
          while (loopIndex < 5) {
            sprites[loopIndex] =
                loadImage(iconPath + String.valueOf(loopIndex) + ".png");
            loopIndex++;
          }
          screenState = 5;
        }
        else if (screenState == 3) {
          // briefing: first the appointment time, then the outfit to match
          animTick++;
          // Page one is drawn on the first frame only; sprites[3] becomes the digit strip drawTime
          // reads, and the deadline is start minute plus allowance, e.g. level 0 shows 08:20.
          if (animTick == 1) {
            frameTick = 0;
            sprites[1] = loadImage(iconPath + "0p.png");
            drawImageAt(graphics, sprites[1], 0, 0);
            sprites[3] = loadImage(iconPath + "3.png");
            drawTime(graphics,
                     levelTimings[currentLevel][1] +
                     levelTimings[currentLevel][2], 106, 153);
          }
          else if (animTick == 4001) {
            sprites[1] = loadImage(iconPath + "1p.png");
            drawImageAt(graphics, sprites[1], 0, 0);
            // The ranges 0..7, 0..8 and 0..7 match the choices each row offers in play.
            targetChoice[0] = randomInRange(System.currentTimeMillis(), 0, 7);
            targetChoice[1] = randomInRange(
                System.currentTimeMillis() + targetChoice[0], 0, 8);
            targetChoice[2] = randomInRange(
                System.currentTimeMillis() + targetChoice[0] + targetChoice[1],
                0, 7);

            sprites[2] = loadImage(iconPath + String.valueOf(targetChoice[0]) +
                                   "c.png");
            drawImageAt(graphics, sprites[2], rowOffsetsX[0][targetChoice[0]],
                        rowY[0]);
            sprites[3] = loadImage(iconPath + String.valueOf(targetChoice[1]) +
                                   "t.png");
            drawImageAt(graphics, sprites[3], rowOffsetsX[1][targetChoice[1]],
                        rowY[1]);
            sprites[4] = loadImage(iconPath + String.valueOf(targetChoice[2]) +
                                   "s.png");
            drawImageAt(graphics, sprites[4], rowOffsetsX[2][targetChoice[2]],
                        rowY[2]);
            frameTick = -1;
          }
          else if (animTick > 8000) {
            screenState = 4;
          }
          // Drawn on every briefing frame, over whichever page is showing.
          drawImageAt(graphics, sprites[29], 14, 123);
        }
        break;
      }
      case 6: {
        // Popup: the back buffer restores the last scene and the list is drawn over it; once the
        // menu is closed, the next paint here returns to state 4. moreImage is loaded here so text
        // screens in state 7 can show it.
        graphics.drawImage(backBuffer, 0, 0, anchorTopLeft);
        if (menuOpen) {
          drawMenu(graphics);
          drawSoftKeys(graphics, "选择", "返回");
          moreImage = loadImage(iconPath + "more.png");
        }
        else {
          moreImage = null;
          gameState = 4;
        }
        break;
      }
      case 7: {
        // drawCurrentScreen acts on menuCursor and may leave state 7 at once for items that are
        // actions rather than text.
        drawCurrentScreen(graphics);
        drawSoftKeys(graphics, null, "返回");
        if (hasMoreLines) {
          graphics.drawImage(moreImage, 83, 202, anchorTopLeft);
        }
        break;
      }
    }
  }

  /**
   * Draws HH:MM from sprites[3], a strip of 10-pixel digits with the separator at x 99; the hour
   * is the level's base hour plus whole hours in time. Base 8 and time 75 give 09:15. Overwrites
   * loopIndex and tempIndex.
   */
  private void drawTime(Graphics graphics, int time, int x, int y) {
    loopIndex = (levelTimings[currentLevel][0] + time / 60) / 10;
    tempIndex = (levelTimings[currentLevel][0] + time / 60) % 10;
    drawImageRegion(graphics, x, y, sprites[3], loopIndex * 10, 0, 10, 14);
    drawImageRegion(graphics, x + 10, y, sprites[3], tempIndex * 10, 0, 10, 14);
    drawImageRegion(graphics, x + 20, y, sprites[3], 99, 0, 10, 14);

    loopIndex = time % 60 / 10;
    tempIndex = time % 60 % 10;
    drawImageRegion(graphics, x + 30, y, sprites[3], loopIndex * 10, 0, 10, 14);
    drawImageRegion(graphics, x + 40, y, sprites[3], tempIndex * 10, 0, 10, 14);
  }

  /**
   * Restores the caller's colour afterwards; draws only to the given Graphics, never to the back
   * buffer.
   */
  public static void fillScreenRect(Graphics graphics, int x, int y,
                                    int width, int height, int fillColor) {
    int savedColor = graphics.getColor();
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(savedColor);
  }

  /**
   * Also draws the image into the back buffer, which the popup menu repaints as its background.
   */
  private void drawImageAt(Graphics graphics, Image image, int x, int y) {
    graphics.drawImage(image, x, y, anchorTopLeft);
    backGraphics.drawImage(image, x, y, anchorTopLeft);
  }

  /**
   * Shows a width by height window of the image starting at (sourceX, sourceY) by clipping to the
   * target box and shifting the image; digit 3 uses sourceX 30. The back-buffer copy is skipped
   * while screenState is 0 or 1, and both clips are reset to the full screen afterwards.
   */
  private void drawImageRegion(Graphics graphics, int x, int y, Image image,
                               int sourceX, int sourceY, int width, int height) {
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - sourceX, y - sourceY, anchorTopLeft);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (screenState > 1) {
      backGraphics.setClip(x, y, width, height);
      backGraphics.drawImage(image, x - sourceX, y - sourceY, anchorTopLeft);
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Both Graphics are left white afterwards, whatever colour they had before.
   */
  private void drawColoredString(Graphics graphics, String text, int x, int y,
                                 int color) {
    graphics.setColor(color);
    backGraphics.setColor(color);
    graphics.drawString(text, x, y, anchorTopLeft);
    backGraphics.drawString(text, x, y, anchorTopLeft);
    graphics.setColor(colorWhite);
    backGraphics.setColor(colorWhite);
  }

  private void drawColoredRect(Graphics graphics, int x, int y, int width,
                               int height,
                               int color) {
    graphics.setColor(color);
    backGraphics.setColor(color);
    graphics.drawRect(x, y, width, height);
    backGraphics.drawRect(x, y, width, height);
    graphics.setColor(colorWhite);
    backGraphics.setColor(colorWhite);
  }

  /**
   * Returns a value in min..max inclusive; the explicit seed makes equal seeds give equal results.
   * With min 0 and max 7 it takes abs(nextInt) mod 8.
   */
  public static int randomInRange(long seed, int min, int max) {
    Random r = new Random();
    r.setSeed(seed);
    return Math.abs(r.nextInt()) % ( (max + 1) - min) + min;
  }

  // raw key codes: -1..-4 joystick up/down/left/right, -5 joystick press,
  // -6 left soft key, -7 right soft key
  public synchronized void keyPressed(int keyCode) {
    // Any key leaves a result screen. A win first advances the level; then a loss or the fifth win
    // sets gamePhase 6 so the next paint returns to the title, and otherwise resetState(1) starts
    // the next briefing.
    if (screenState == 6) {
      if (gamePhase == 5)
        currentLevel++;
      if (gamePhase == 4 || currentLevel == 5)
        gamePhase = 6;
      else
        resetState(1);
    }
    else if (gameState > 1) {
      switch (keyCode) {
        case Canvas.KEY_NUM8:
        case -2: {
          // Down moves the popup cursor or, in play, the row arrow, stopping at row 2.
          if (menuOpen) {
            moveMenuCursor(true);
            repaint();
          }
          else if (screenState == 5 && canSteer) {
            if (selectedIndex < 2)
              selectedIndex++;
            repaint();
          }
          break;
        }
        case Canvas.KEY_NUM2:
        case -1: {
          if (menuOpen) {
            moveMenuCursor(false);
            repaint();
          }
          else if (screenState == 5 && canSteer) {
            if (selectedIndex > 0)
              selectedIndex--;
            repaint();
          }
          break;
        }
        case Canvas.KEY_NUM6:
        case -4: {
          // Only posts a gamePhase; drawGameScene applies the change on the next paint.
          if (!menuOpen && screenState == 5 && canSteer) {
            gamePhase = 2;
            repaint();
          }
          break;
        }
        case Canvas.KEY_NUM4:
        case -3: {
          if (!menuOpen && screenState == 5 && canSteer) {
            gamePhase = 1;
            repaint();
          }
          break;
        }
        case Canvas.KEY_NUM5:
        case -5: {
          if (menuOpen) {
            confirmSelection();
            repaint();
          }
          else {
            if (screenState == 2) {
              toggleMenu();
              repaint();
            }
            else if (screenState == 5) {
              // The first press starts the clock; the second submits, locking steering so the next
              // paint judges the outfit.
              if (!startPressed) {
                canSteer = true;
                startPressed = true;
              }
              else {
                if (canSteer) {
                  canSteer = false;
                  selectedIndex = 3;
                  gamePhase = 3;
                }
              }
            }
            else if (screenState == 3) {
              // skip ahead in the briefing
              animTick = 4000;
              if (frameTick == -1)
                animTick = 8000;
            }
          }
          break;
        }
        case -7: {
          // In the title, closes a text screen back to the popup, closes the popup, or with no
          // popup starts a new game at level 0 through state 3; in play it toggles the popup.
          scrollOffset = 0;
          if (screenState == 2) {
            if (menuOpen) {
              if (confirmPending) {
                toggleMenu();
              }
              else {
                menuOpen = false;
                gameState = 2;
              }
            }
            else {
              currentLevel = 0;
              menuCursor = 0;
              menuOpen = false;
              gameState = 3;
            }
            repaint();
          }
          else if (screenState == 5) {
            toggleMenu();
            repaint();
          }
          break;
        }
        case -6: {
          // Confirms the highlighted item when the popup is open, otherwise opens it on the title
          // or play scene.
          if (menuOpen) {
            confirmSelection();
            repaint();
          }
          else {
            if (screenState == 2 || screenState == 5) {
              toggleMenu();
              repaint();
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Pink bar with black labels at the bottom; a null label is skipped. It is drawn only on the
   * live screen, never into the back buffer.
   */
  private void drawSoftKeys(Graphics graphics, String leftText,
                            String rightText) {
    fillScreenRect(graphics, 0, screenHeight - lineHeight + 13, screenWidth,
                   lineHeight, colorPink);
    graphics.setColor(0);
    if (leftText != null)
      graphics.drawString(leftText, 2, screenHeight - lineHeight + 13,
                          anchorTopLeft);
    if (rightText != null)
      graphics.
          drawString(rightText,
                     screenWidth - defaultFont.stringWidth(rightText) - 2,
                     screenHeight - lineHeight + 13, anchorTopLeft);
  }

  /**
   * Centres a bordered list of five start items (screenState below 5) or six in-game items,
   * highlighting menuCursor with a pink band and a medium font; it is drawn only on the live
   * screen.
   */
  private void drawMenu(Graphics graphics) {
    int menuHeight = screenState < 5 ? menuHeightShort : menuHeightLong;
    int menuY = (screenHeight - menuHeight) / 2;
    int menuX = (screenWidth - menuWidth) / 2;

    fillScreenRect(graphics, menuX, menuY, menuWidth, menuHeight, colorWhite);
    drawColoredLine(graphics, menuX, menuY, menuX, menuY + menuHeight, 255, 79, 134);
    drawColoredLine(graphics, menuX, menuY, menuX + menuWidth, menuY, 255, 79, 134);
    drawColoredLine(graphics, menuX + menuWidth, menuY, menuX + menuWidth,
                    menuY + menuHeight, 255, 79, 134);
    drawColoredLine(graphics, menuX, menuY + menuHeight, menuX + menuWidth,
                    menuY + menuHeight, 255, 79, 134);

    graphics.setColor(0);
    int itemY = menuY + 2;
    for (int i = 0; i < (screenState < 5 ? startMenuItemCount : mainMenuItemCount); i++) {
      if (i == menuCursor) {
        graphics.setColor(colorPink);
        graphics.fillRect(menuX + 2, itemY, menuWidth - 4,
                          defaultFont.getHeight());
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                      Font.SIZE_MEDIUM));
        graphics.setColor(0);
        graphics.drawString(screenState < 5 ? startMenuItems[i] : mainMenuItems[i],
                            menuX + 4, itemY, anchorTopLeft);
        graphics.setFont(defaultFont);
        graphics.setColor(0);
      }
      else {
        graphics.drawString(screenState < 5 ? startMenuItems[i] : mainMenuItems[i],
                            menuX + 4, itemY, anchorTopLeft);
      }
      // Row pitch is font height plus 2, matching the padding in menuHeightShort and
      // menuHeightLong.
      itemY += defaultFont.getHeight() + 2;
    }
  }

  private void drawColoredLine(Graphics graphics, int x1, int y1, int x2,
                               int y2, int r, int g, int b) {
    int savedColor = graphics.getColor();
    graphics.setColor(r, g, b);
    graphics.drawLine(x1, y1, x2, y2);
    graphics.setColor(savedColor);
  }

  /**
   * Returns null if the resource can't be created, after printing the exception message.
   */
  Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
    }
    catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
    return image;
  }

  // text format: "<line count>|line|line|...|"; a line starting with '0'
  // is drawn at xOffset, any other line is centred
  private void drawTextBlock(Graphics graphics, int xOffset, String text,
                             int startX, int startY, boolean centerVertically) {
    // The count before the first separator sizes the array, and each later separator ends a line;
    // the text must end with a separator and declare at least as many lines as it holds.
    int charOffset = text.indexOf(separatorChar);
    int declaredLines = Integer.parseInt(text.substring(0, charOffset));
    String[] lines = new String[declaredLines];

    int y;
    if (centerVertically) {
      // Centred: half the space left after all declared lines. Otherwise text starts below the
      // title, or at startY when that is nonzero.
      y = (screenHeight - defaultFont.getHeight() * declaredLines) / 2;
    }
    else {
      y = titleFont.getHeight() + 8;
      if (startY != 0)
        y = startY;
    }

    int i = 0;
    int prevSeparator = charOffset + 1;
    while ( (charOffset = text.indexOf(separatorChar, prevSeparator)) != -1) {
      lines[i++] = text.substring(prevSeparator, charOffset);
      prevSeparator = charOffset + 1;
    }
    lineCount = i;
    hasMoreLines = false;
    // True while the last line lies below the visible window.
    if (scrollOffset + visibleLines < lineCount)
      hasMoreLines = true;

    // Draws from scrollOffset to the end; lines past the bottom fall off screen.
    for (i = scrollOffset; i < lineCount; i++) {
      int lineX;
      // A leading '0' marks a left-aligned line and is stripped; with xOffset 0 the line sits at
      // the 2-pixel minimum.
      if (lines[i].charAt(0) == '0') {
        lineX = xOffset > 0 ? xOffset : 0;
        lines[i] = lines[i].substring(1);
      }
      else {
        lineX = (screenWidth - defaultFont.stringWidth(lines[i])) / 2;
      }
      if (lineX < 2)
        lineX = 2;
      // startX shifts only the text's first line, so it applies only while scrollOffset is 0.
      if (i == 0) {
        graphics.drawString(lines[i], lineX + startX, y, anchorTopLeft);
      }
      else {
        graphics.drawString(lines[i], lineX, y, anchorTopLeft);
      }
      y += defaultFont.getHeight();
    }
  }

  private void drawTitle(Graphics graphics, String title) {
    graphics.setFont(titleFont);
    graphics.drawString(title,
                        (screenWidth - titleFont.stringWidth(title)) / 2,
                        4, anchorTopLeft);
    graphics.setFont(defaultFont);
  }

  /**
   * Sixteen declared lines; the '0'-prefixed ones list the keys left-aligned.
   */
  private void drawHelpScreen(Graphics graphics) {
    fillScreenRect(graphics, 0, 0, screenWidth, 220, colorWhite);
    drawTitle(graphics, "野蛮约会");
    drawTextBlock(graphics, 0,
                  "16|玩家须要记着提示上的|约会时间及女友喜欢的|衣着款式. 在游戏中必|须在提示的时间前配出|提示图那样的衣服配搭|. 否则就要受到野蛮的|0对待.|0左右功能键---菜单|02键/控制杆上---往上层|04键/控制杆左---向左更换|0款式|06键/控制杆右---向右更换|0款式|08键/控制杆下---往下层|05键/控制杆按钮---确定/|0开始|",
                  8, 0, false);
  }

  private void drawAboutScreen(Graphics graphics) {
    fillScreenRect(graphics, 0, 0, screenWidth, 220, colorWhite);
    drawTitle(graphics, "关于我们");
    drawTextBlock(graphics, 0,
                  "9|0开发商：|  示例游戏工作室|出品.更多精彩访问官网|WWW.GAMES.EXAMPLE。|如果您有什么建议的话请|致电：(000)-00000000|0或|Email: service@games.example|非常感谢您的使用。|",
                  8, 0, false);
  }

  private void drawProductScreen(Graphics graphics) {
    fillScreenRect(graphics, 0, 0, screenWidth, 220, colorWhite);
    drawTitle(graphics, "产品信息");
    // The text is laid out with default-font metrics but drawn in the small font, which stays set
    // after return.
    graphics.setFont(smallFont);
    drawTextBlock(graphics, 0,
                  "5|0游戏名称: 野蛮约会|0应用版本号：1.0|0安装程序大小：74K|0占用内存：30K|0资费：5元/次下载|",
                  0, 0, false);
  }

  /**
   * Runs each frame of state 7. Text items redraw every frame, while action items change state at
   * once. On the title, items 1..4 are help, about, product and exit. In play, 0 resumes
   * (submitting if started), 1 returns to the title, 2..4 are text screens and 5 exits.
   */
  private void drawCurrentScreen(Graphics graphics) {
    if (screenState == 2) {
      switch (menuCursor) {
        case 1:
          drawHelpScreen(graphics);
          break;
        case 2:
          drawAboutScreen(graphics);
          break;
        case 3:
          drawProductScreen(graphics);
          break;
        case 4:
          // destroyApp runs before notifyDestroyed, so cleanup happens before the platform is told
          // the MIDlet is done.
          midlet.destroyApp(true);
          midlet.notifyDestroyed();
          break;
      }
    }
    else if (screenState == 5) {
      switch (menuCursor) {
        case 0:
          if (canSteer && startPressed) {
            canSteer = false;
            selectedIndex = 3;
            gamePhase = 3;
          }
          menuOpen = false;
          confirmPending = false;
          gameState = 4;
          break;
        case 1:
          menuOpen = false;
          confirmPending = false;
          // Reloads the title images and resets the frame pair to (1,3), which the title branch of
          // paint needs.
          loopIndex = 0;
          while (loopIndex < 5) {
            menuImages[loopIndex] =
                loadImage(iconPath + String.valueOf(loopIndex) + "l.png");
            loopIndex++;
          }
          loopIndex = 1;
          tempIndex = 3;
          frameTick = 0;
          screenState = 2;
          gameState = 2;
          break;
        case 2:
          drawHelpScreen(graphics);
          break;
        case 3:
          drawAboutScreen(graphics);
          break;
        case 4:
          drawProductScreen(graphics);
          break;
        case 5:
          midlet.destroyApp(true);
          midlet.notifyDestroyed();
          break;
      }
    }
  }

  /**
   * Flips the popup unless a text screen is open, in which case it only returns to the popup.
   * Opening sets gameState 6; in play, closing leaves gameState at 6, and the popup branch of
   * paint then returns to state 4.
   */
  private void toggleMenu() {
    if (!confirmPending) {
      menuOpen = !menuOpen;
    }
    if (menuOpen) {
      gameState = 6;
    }
    confirmPending = false;
  }

  /**
   * On the title, item 0 starts a new game from level 0 through state 3; any other item opens
   * state 7 with confirmPending set. In play every item goes through state 7.
   */
  private void confirmSelection() {
    if (menuOpen) {
      if (screenState == 2) {
        if (menuCursor < 1) {
          if (menuCursor == 0) {
            currentLevel = 0;
            savedLevel = 0;
          }
          else
            currentLevel = savedLevel;

          menuOpen = false;
          menuCursor = 0;
          gameState = 3;
        }
        else {
          confirmPending = true;
          gameState = 7;
        }
      }
      else if (screenState == 5) {
        confirmPending = true;
        gameState = 7;
      }
    }
  }

  private void moveMenuCursor(boolean moveDown) {
    if (menuOpen) {
      if (!confirmPending) {
        int limit = screenState < 5 ? startMenuItemCount : mainMenuItemCount;
        if (moveDown) {
          // Wraps around the current item set, e.g. down from item 4 of the five-item menu returns
          // to 0.
          menuCursor = menuCursor < limit - 1 ? menuCursor + 1 : 0;
        }
        else {
          menuCursor = menuCursor > 0 ? menuCursor - 1 : limit - 1;
        }
      }
      else {
        // scroll the open text screen
        if (moveDown) {
          // Stops once the last line is visible.
          if (scrollOffset + visibleLines < lineCount) {
            scrollOffset++;
          }
        }
        else {
          if (scrollOffset > 0) {
            scrollOffset--;
          }
        }
        gameState = 7;
      }
    }
  }
}
