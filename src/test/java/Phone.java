import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BloxAway in MicroEmulator's headless host, as the phone would, and presses its keys.
 */
class Phone {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int GAME_A = 49;
  static final int CLEAR = -8;

  /** Ends the running game, if any, and starts BloxAway afresh; returns it once the host has made it current. */
  static BloxAway start() throws Exception {
    BloxAway old = game();
    if (old != null) MIDletBridge.getMIDletAccess().destroyApp(true);
    new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BloxAway"}))
        .start();
    waitFor(() -> game() != null && game() != old);
    return game();
  }

  /** A fresh game, waited for until its menu is up. */
  static BloxAway menu() throws Exception {
    BloxAway m = start();
    waitFor(() -> m.scene == 2 && m.stage == 104);
    return m;
  }

  static BloxAway game() {
    Object m = MIDletBridge.getCurrentMIDlet();
    return m instanceof BloxAway ? (BloxAway) m : null;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(5)) {
      if (System.currentTimeMillis() > end) fail("timed out");
    }
  }

  /** Holds each key down until the frame loop has taken it, which resets tick. */
  static void press(int... keys) throws InterruptedException {
    BloxAway m = game();
    for (int key : keys) {
      waitFor(() -> m.tick == m.keyrate);
      display().keyPressed(key);
      waitFor(() -> m.tick < m.keyrate);
      display().keyReleased(key);
    }
  }

  static void clear() {
    display().keyPressed(CLEAR);
    display().keyReleased(CLEAR);
  }
}
