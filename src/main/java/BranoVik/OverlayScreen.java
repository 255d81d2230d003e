package BranoVik;

import javax.microedition.lcdui.Graphics;

/** The screen after a game over: the best score, and any key or tap opens the menu. */
final class OverlayScreen {
  private final RabbitCanvas canvas;
  private final BranoVikMIDlet midlet;

  OverlayScreen(final RabbitCanvas canvas, final BranoVikMIDlet midlet) {
    this.canvas = canvas;
    this.midlet = midlet;
  }

  final void paint(final Graphics g) {
    g.drawImage(RabbitCanvas.background, 0, 0, 20);
    g.setColor(255, 255, 255);
    g.drawString("Game over", this.canvas.getWidth() / 2, this.canvas.getHeight() / 2 - 20, 17);
    g.drawString("Best score: " + RabbitCanvas.bestScore, this.canvas.getWidth() / 2, this.canvas.getHeight() / 2, 17);
  }

  final void keyPressed(final int keyCode) {
    this.midlet.openMenu();
  }

  final void pointerPressed(final int x, final int y) {
    this.midlet.openMenu();
  }
}
