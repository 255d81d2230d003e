package BranoVik;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.AdService;

/**
 * The MIDlet that the host starts. It reads the best score back, shows the menu, and starts a new
 * game canvas for the grid size picked there.
 */
public final class BranoVikMIDlet extends MIDlet implements CommandListener {
  private List menu;
  private RabbitCanvas canvas;

  protected final void startApp() {
    final String saved = Storage.load("MAXscore");
    if (saved != null) {
      RabbitCanvas.bestScore = Integer.parseInt(saved);
    }
    this.openMenu();
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(final boolean unconditional) {
  }

  public final void openMenu() {
    if (this.menu == null) {
      this.menu = new List("Rabbit", List.IMPLICIT, new String[] { "3 x 3", "4 x 4", "5 x 5", "Exit" }, null);
      this.menu.setCommandListener(this);
    }
    Display.getDisplay(this).setCurrent(this.menu);
  }

  public final void commandAction(final Command c, final Displayable d) {
    final int index = this.menu.getSelectedIndex();
    if (this.canvas != null) {
      this.canvas.stopTimer();
    }
    if (index == 3) {
      this.notifyDestroyed();
      return;
    }
    // A canvas that went to its overlay after a game over never comes back to the grid, so every
    // game gets a new one.
    this.canvas = new RabbitCanvas(this);
    if (index == 0) {
      this.canvas.setGridThree();
    }
    else if (index == 1) {
      this.canvas.setGridFour();
    }
    else {
      this.canvas.setGridFive();
    }
    AdService.request(this.canvas);
    this.canvas.startGame();
    Display.getDisplay(this).setCurrent(this.canvas);
  }
}
