package BranoVik;

/** Shows the "ready" image for two seconds, then repaints the game while it is shown. */
final class GameLoop implements Runnable {
  private final RabbitCanvas canvas;

  GameLoop(final RabbitCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    try {
      Thread.sleep(2000L);
      this.canvas.readyState = false;
      // pointerPressed does not repaint, so what a tap changes is drawn from here.
      do {
        this.canvas.repaint();
        Thread.sleep(50L);
      } while (this.canvas.isShown());
    }
    catch (InterruptedException ex) {}
  }
}
