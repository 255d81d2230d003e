package BranoVik;

/** Leaves the game-over image up for two seconds, then turns the canvas to its overlay screen. */
final class GameOverTask implements Runnable {
  private final RabbitCanvas canvas;

  GameOverTask(final RabbitCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    try {
      Thread.sleep(2000L);
    }
    catch (InterruptedException ex) {}
    this.canvas.setStateToOverlay();
    this.canvas.repaint();
  }
}
