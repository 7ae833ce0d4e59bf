/*
 * Plays a freshly started BloxAway through the headless MicroEmulator host and checks the game's
 * fields after its key presses. It uses Phone's start, menu, press and clear helpers. Each test
 * begins its own game, and start ends any earlier one, so tests share only the host and its memory
 * record store. Each press waits until the frame loop has taken the key, so assertions right after
 * a press see its effect. Longer effects, such as splashes, falling blocks or the clock, are
 * awaited with waitFor, which fails after twenty seconds. The board, pickColour, fillBoard and
 * setPuzzle helpers read or set the level and puzzle grids directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;

/** One test for each part of the game, played through MicroEmulator's keys. */
public class BloxAwayTest extends Phone {

  @Test
  public void startUpShowsLoadingThenTheThreeSplashesThenTheMenu() throws Exception {
    BloxAway m = start();
    // Scene 1 with stage below 100 is the loading phase; stage is 100 by the time the first splash
    // (xing) shows.
    assertEquals(1, m.scene);
    assertTrue(m.stage < 100);
    waitFor(() -> m.xing != null && m.xing.isVisible());
    assertEquals(100, m.stage);
    waitFor(() -> m.hvd.isVisible());
    assertFalse(m.xing.isVisible());
    waitFor(() -> m.promo.isVisible());
    assertFalse(m.hvd.isVisible());
    waitFor(() -> atMenu(m));
    assertFalse(m.promo.isVisible());
    assertTrue(m.menu.isVisible() && m.pointer.isVisible() && m.onoff.isVisible());
    // The menu leaves the pointer on row 3: centerY - 26 + (3 - 1) * 18 = centerY + 10, the same
    // formula the next test checks on every row.
    assertEquals(m.centerY + 10, m.pointer.getRefPixelY());
  }

  @Test
  public void menuPointerMovesOverFiveRowsAndStopsAtBothEnds() throws Exception {
    BloxAway m = menu();
    int[] keys = {UP, UP, UP, DOWN, DOWN, DOWN, DOWN, DOWN};
    // From row 3, two UPs reach row 1 and the third is ignored; four DOWNs reach row 5 and the
    // fifth is ignored.
    int[] rows = {2, 1, 1, 2, 3, 4, 5, 5};
    for (int i = 0; i < keys.length; i++) {
      press(keys[i]);
      assertEquals(rows[i], m.ykey);
      assertEquals(m.centerY - 26 + (rows[i] - 1) * 18, m.pointer.getRefPixelY());
    }
  }

  @Test
  public void soundSwitchTurnsOffAndOn() throws Exception {
    BloxAway m = menu();
    // The menu starts with the pointer on row 3, where FIRE toggles sound; onoff frame 1 shows it
    // off.
    press(FIRE);
    assertFalse(m.soundon);
    assertEquals(1, m.onoff.getFrame());
    press(FIRE);
    assertTrue(m.soundon);
    assertEquals(0, m.onoff.getFrame());
  }

  @Test
  public void instructionPagesTurnAndWrapAndFireReturnsToTheMenu() throws Exception {
    BloxAway m = menu();
    // DOWN to row 4 then FIRE opens the instructions (scene 3); like the other modes, ykey becomes
    // 11 once it is up.
    press(DOWN, FIRE);
    waitFor(() -> m.scene == 3 && m.ykey == 11);
    assertTrue(m.page1.isVisible() && m.arrow.isVisible());
    int[] keys = {RIGHT, RIGHT, RIGHT, RIGHT, LEFT};
    // Pages wrap both ways: RIGHT from page 4 gives page 1, and LEFT from page 1 gives page 4.
    int[] pages = {2, 3, 4, 1, 4};
    for (int i = 0; i < keys.length; i++) {
      press(keys[i]);
      assertEquals(pages[i], m.pageinstruction);
      assertEquals(pages[i] == 1, m.page1.isVisible());
      assertEquals(pages[i] == 4, m.page4.isVisible());
    }
    press(FIRE);
    assertEquals(2, m.scene);
    assertEquals(3, m.ykey);
    assertFalse(m.page4.isVisible() || m.arrow.isVisible());
    assertTrue(m.menu.isVisible() && m.pointer.isVisible());
  }

  /** The owner (block) and colour (pic) of every cell, to compare the board before and after a move. */
  static int[] board(BloxAway m) {
    // 14 columns by 17 rows, two entries per cell; cell i is column i % 14, row i / 14.
    int[] cells = new int[14 * 17 * 2];
    for (int i = 0; i < 14 * 17; i++) {
      cells[2 * i] = m.block.getCell(i % 14, i / 14);
      cells[2 * i + 1] = m.pic.getCell(i % 14, i / 14);
    }
    return cells;
  }

  static void pickColour(BloxAway m, int colour) throws InterruptedException {
    waitFor(() -> m.sq.isVisible());
    while (m.item < colour) press(RIGHT);
    while (m.item > colour) press(LEFT);
  }

  /** Gives every cell to one owner, but for the two corners and one free cell of the given colour in the top row. */
  static void fillBoard(BloxAway m, int owner, int freeX, int colour) {
    for (int x = 0; x < 14; x++) {
      for (int y = 0; y < 17; y++) {
        m.block.setCell(x, y, owner);
        m.pic.setCell(x, y, owner == 2 ? m.bubble : m.bubble2);
      }
    }
    // The corners are set again so that (0,0) stays the player's (owner 2) and (13,16) the rival's
    // (owner 3), whichever owner filled the rest.
    m.block.setCell(0, 0, 2);
    m.pic.setCell(0, 0, m.bubble);
    m.block.setCell(13, 16, 3);
    m.pic.setCell(13, 16, m.bubble2);
    // With owner 2 everywhere and freeX 12, the player holds 238 - 2 = 236 cells, and taking the
    // free cell makes the 237 checked below.
    m.block.setCell(freeX, 0, 1);
    m.pic.setCell(freeX, 0, colour);
  }

  @Test
  public void levelModeGrowsThePlayersAreaAndEndsInNextOrGameOver() throws Exception {
    BloxAway m = menu();
    // A fixed seed makes the first board repeatable, so cell (1,0) differs from both corner
    // colours, as the next assert relies on.
    m.r.setSeed(3);
    press(UP, UP, FIRE);
    waitFor(() -> m.scene == 4 && m.ykey == 11);
    int rival = m.bubble2;
    int colour = m.pic.getCell(1, 0);
    assertTrue(colour != rival && colour != m.pic.getCell(0, 0));
    pickColour(m, colour);
    // Taking colour repaints the player's area and adds (1,0) to it; the rival then takes a colour
    // that is neither its old one nor the player's, and the score equals the cells owned.
    press(FIRE);
    assertEquals(colour, m.bubble);
    assertEquals(2, m.block.getCell(1, 0));
    assertEquals(colour, m.pic.getCell(0, 0));
    assertTrue(m.owned > 1);
    assertTrue(m.bubble2 != rival && m.bubble2 != colour);
    assertEquals(m.bubble2, m.pic.getCell(13, 16));
    assertEquals(m.owned, m.sc);

    // Picking the rival's current colour is refused: the board is unchanged and sq stays shown.
    pickColour(m, m.bubble2);
    int[] before = board(m);
    press(FIRE);
    assertArrayEquals(before, board(m));
    assertTrue(m.sq.isVisible());

    // bubble2 % 4 + 1 differs from bubble2 for any value 1 to 4, e.g. 4 gives 1 and 2 gives 3.
    fillBoard(m, 2, 12, m.bubble2 % 4 + 1);
    pickColour(m, m.bubble2 % 4 + 1);
    press(FIRE);
    waitFor(() -> m.levelclear == 10);
    assertTrue(m.next.isVisible());
    assertEquals(237, m.owned);
    press(FIRE);
    assertEquals(2, m.level);
    // After the advance, both score and basescore are 238, one more than the 237 cells owned at
    // the clear.
    assertEquals(238, m.sc);
    assertEquals(238, m.basescore);
    assertFalse(m.next.isVisible());

    // Here the rival owns the board; the player only gains (1,0) beside its corner, and the level
    // ends in game over (levelclear 100) with no next shown.
    fillBoard(m, 3, 1, m.bubble2 % 4 + 1);
    pickColour(m, m.bubble2 % 4 + 1);
    press(FIRE);
    waitFor(() -> m.game.isVisible());
    assertEquals(100, m.levelclear);
    assertFalse(m.next.isVisible());
  }

  /** Empties the puzzle grid and places the given blocks, each as x, y, tile. */
  static void setPuzzle(BloxAway m, int... blocks) {
    // 6 columns by 8 rows; cell i is column i % 6, row i / 6.
    for (int i = 0; i < 6 * 8; i++) m.block2.setCell(i % 6, i / 6, 0);
    for (int i = 0; i < blocks.length; i += 3) m.block2.setCell(blocks[i], blocks[i + 1], blocks[i + 2]);
  }

  @Test
  public void puzzleModePushesBlocksThatFallAndVanishUntilSolved() throws Exception {
    BloxAway m = menu();
    press(UP, FIRE);
    waitFor(() -> m.scene == 5 && m.ykey == 11);
    assertEquals(1, m.puzzlecount);
    assertEquals(60, m.timecount);
    // Places tile 2 at (0,0), tile 1 at (0,1), tile 2 at (2,7) and tile 3 at (3,7) and (5,7).
    setPuzzle(m, 0, 0, 2, 0, 1, 1, 2, 7, 2, 3, 7, 3, 5, 7, 3);
    press(FIRE);
    assertEquals(1, m.mark2.getFrame());
    press(RIGHT);
    // After the push, (0,0), (1,7) and (2,7) are empty and puzzlescore is 2: the two tile-2 blocks
    // have vanished, leaving count2 0 and count3 2.
    waitFor(() -> m.puzzlescore == 2);
    assertEquals(0, m.move);
    assertEquals(0, m.block2.getCell(0, 0));
    assertEquals(0, m.block2.getCell(1, 7));
    assertEquals(0, m.block2.getCell(2, 7));
    assertEquals(0, m.count2);
    assertEquals(2, m.count3);
    assertEquals(0, m.mark2.getFrame());

    // The two tile-3 blocks are then cleared too, giving puzzlescore 4, puzzlestate 10 and the
    // next sign.
    press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, LEFT);
    waitFor(() -> m.puzzlestate == 10);
    assertTrue(m.next.isVisible());
    assertEquals(4, m.puzzlescore);
    // The next puzzle keeps the score and counts 2; its board holds three tile-3 blocks.
    press(FIRE);
    assertEquals(2, m.puzzlecount);
    assertEquals(4, m.puzzlescore);
    assertEquals(3, m.count3);
    assertEquals(3, m.block2.getCell(0, 4));
    assertFalse(m.next.isVisible());
  }

  @Test
  public void puzzleEndsInAMissOrTimeUpAndPausesTheClock() throws Exception {
    BloxAway m = menu();
    press(UP, FIRE);
    waitFor(() -> m.scene == 5 && m.ykey == 11);
    // GAME_A (key 49) toggles the pause; the clock must hold still for over a second.
    press(GAME_A);
    assertTrue(m.pause.isVisible());
    int time = m.timecount;
    Thread.sleep(1100);
    assertEquals(time, m.timecount);
    press(GAME_A);
    assertFalse(m.pause.isVisible());
    // Setting the clock to 1 lets it run out, which ends the puzzle with puzzlestate 100 and
    // timeup shown.
    m.timecount = 1;
    waitFor(() -> m.game.isVisible());
    assertEquals(100, m.puzzlestate);
    assertTrue(m.timeup.isVisible());

    clear();
    waitFor(() -> atMenu(m));
    press(UP, FIRE);
    waitFor(() -> m.scene == 5 && m.ykey == 11);
    // Two of the three tile-3 blocks vanish, leaving one that can never be matched; the counts are
    // set to match this board, and the result is a miss with count3 1.
    setPuzzle(m, 0, 0, 3, 0, 1, 1, 2, 7, 3, 4, 7, 3);
    m.count2 = 0;
    m.count3 = 3;
    press(FIRE, RIGHT);
    waitFor(() -> m.game.isVisible());
    assertEquals(100, m.puzzlestate);
    assertEquals(1, m.count3);
    assertTrue(m.miss.isVisible());
    assertFalse(m.mark2.isVisible());
  }

  @Test
  public void clearKeyLeavesEitherModeThroughThePromoSplash() throws Exception {
    BloxAway m = menu();
    int[][] ways = {{UP, UP, FIRE}, {UP, FIRE}};
    for (int[] way : ways) {
      press(way);
      waitFor(() -> m.ykey == 11);
      clear();
      waitFor(() -> m.scene == 1);
      // CLEAR in either mode returns to scene 1 at stage 102 with both grids and backgrounds
      // hidden, before the promo splash.
      assertEquals(102, m.stage);
      assertFalse(m.block.isVisible() || m.block2.isVisible() || m.back1.isVisible() || m.back2.isVisible());
      waitFor(() -> m.promo.isVisible());
      waitFor(() -> atMenu(m));
      assertTrue(m.menu.isVisible());
    }
  }

  @Test
  public void exitSavesTheBestsBeforeTellingTheHostAndTheNextStartReadsThemBack() throws Exception {
    BloxAway m = menu();
    m.highest = 4073;
    m.highest2 = 123;
    // The host may end the program as soon as it hears notifyDestroyed (MicroEmulator's --quit
    // does), so the store is read at that moment.
    Common host = (Common) MIDletBridge.getMicroEmulator();
    // A one-element array so the lambda can hand the record back to the test.
    byte[][] saved = new byte[1][];
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
          if (method.getName().equals("notifyDestroyed")) {
            try {
              saved[0] = host.getRecordStoreManager().openRecordStore("BloxRec", false).getRecord(4);
            } catch (RecordStoreException e) {}
          }
          // Every call, notifyDestroyed included, still goes to the real host, so the game does
          // end.
          return method.invoke(host, args);
        }));
    press(DOWN, DOWN, FIRE);
    waitFor(() -> game() == null);
    // Each best is stored as two bytes, value / 100 and value % 100: 4073 gives 40, 73, and 123
    // gives 1, 23.
    assertArrayEquals(new byte[] {40, 73, 1, 23}, saved[0]);
    // Restarting from the same in-memory store makes the new game read the bests back.
    host.initMIDlet(true);
    waitFor(() -> game() != null && game().highest == 4073);
    assertEquals(123, game().highest2);
  }

  @Test
  public void hostPauseSavesTheBestsAndStartAppLoadsTheGameAgain() throws Exception {
    BloxAway m = menu();
    m.highest = 250;
    // pauseApp saves the bests, closes the store (rs is null) and sets stopped.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertTrue(m.stopped);
    assertNull(m.rs);
    Thread.sleep(20);
    // ctime1 must not change over 50 ms, which shows the frame loop has halted.
    long frame = m.ctime1;
    Thread.sleep(50);
    assertEquals(frame, m.ctime1);
    RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("BloxRec", false);
    // 250 is stored as 2, 50.
    assertArrayEquals(new byte[] {2, 50, 0, 0}, rs.getRecord(1));

    m.highest = 0;
    // startApp reloads highest from the store and starts again at scene 1, through to the menu.
    MIDletBridge.getMIDletAccess().startApp();
    assertEquals(250, m.highest);
    assertEquals(1, m.scene);
    waitFor(() -> atMenu(m));
    assertTrue(m.menu.isVisible());
  }
}
