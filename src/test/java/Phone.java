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
    waitFor(() -> atMenu(m));
    return m;
  }

  /** The menu has set itself up, which it does last of all with the pointer on row 3. */
  static boolean atMenu(BloxAway m) {
    return m.scene == 2 && m.stage == 104 && m.ykey == 3;
  }

  static BloxAway game() {
    Object m = MIDletBridge.getCurrentMIDlet();
    return m instanceof BloxAway ? (BloxAway) m : null;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
      BloxAway m = game();
      if (System.currentTimeMillis() > end) fail("timed out" + (m == null ? "" : " in scene " + m.scene + ", stage " + m.stage));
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
