/*
 * Repaints the canvas every 30 ms during loading state 1, until the post-load wait counter starts
 * or sleep is interrupted.
 */
package dating;

class RepaintThread extends Thread {
  private final DatingCanvas canvas;

  RepaintThread(DatingCanvas canvas) {
    this.canvas = canvas;
  }

  public synchronized void run() {
    while (canvas.gameState == 1 && canvas.loadWaitCounter <= 0) {
      canvas.repaint();
      try {
        Thread.sleep(30);
      }
      catch (Exception ex) {
        break;
      }
    }
  }
}
