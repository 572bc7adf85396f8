/*
 * Drives the canvas from a loop that wakes every 50 ms and reads and writes the canvas's
 * package-visible fields directly. In states 0 and 2 it repaints, and in state 4 it repaints only
 * while the menu is closed. In loading state 1 it loads one sprite per tick, then swaps in the
 * title images and moves to state 2. The loop ends only when sleep is interrupted.
 */
package dating;

class AnimationThread extends Thread {
  private final DatingCanvas canvas;

  AnimationThread(DatingCanvas canvas) {
    this.canvas = canvas;
  }

  public synchronized void run() {
    while (true) {
      if (canvas.gameState == 4) {
        if (!canvas.menuOpen) {
          canvas.repaint();
        }
      }
      else if (canvas.gameState == 1) {
        // load one sprite per tick, then wait a little before showing the title menu
        if (canvas.loadedCount > 29) {
          canvas.loadWaitCounter++;
          // Eleven ticks after the thirtieth sprite loads, about half a second at 50 ms, the title
          // menu replaces the loading screen.
          if (canvas.loadWaitCounter > 10) {
            canvas.currentImage = null;
            canvas.loadThread = null;
            canvas.loopIndex = 0;
            while (canvas.loopIndex < 5) {
              canvas.menuImages[canvas.loopIndex] =
                  canvas.loadImage( ("/icons/" + String.valueOf(canvas.loopIndex) + "l.png"));
              canvas.loopIndex++;
            }
            canvas.loopIndex = 1;
            canvas.tempIndex = 3;
            canvas.frameTick = 0;
            canvas.gameState = 2;
            canvas.screenState = 2;
            canvas.repaint();
          }
        }
        else {
          canvas.sprites[canvas.loadedCount] =
              canvas.loadImage( ("/icons/" + String.valueOf(canvas.loadedCount) +
                                 ".png"));
          canvas.loadedCount++;
        }
      }
      else if (canvas.gameState == 0 || canvas.gameState == 2) {
        canvas.repaint();
      }
      try {
        Thread.sleep(50);
      }
      catch (Exception ex1) {
        return;
      }
    }
  }
}
