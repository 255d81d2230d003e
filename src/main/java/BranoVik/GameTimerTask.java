package BranoVik;

import java.util.TimerTask;

/** One timer tick: while the grid is in play a rabbit pops up in a random cell. */
final class GameTimerTask extends TimerTask {
  private final RabbitCanvas canvas;

  GameTimerTask(final RabbitCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    if (this.canvas.gridVisible && !this.canvas.readyState) {
      this.canvas.pickRandomTarget();
      this.canvas.hasTarget = true;
      // The new rabbit can be hit once, and "missed" stays up until it comes.
      this.canvas.targetHittable = true;
      this.canvas.missedState = false;
      this.canvas.repaint();
    }
  }
}
