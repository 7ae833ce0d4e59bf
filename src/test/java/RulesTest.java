/*
 * Checks game rules on one game, started once for the class, by setting fields and calling
 * GameScreen's and BloxAway's methods directly instead of playing. All the tests share that game,
 * so each sets the fields it reads before calling. Only the colours test presses keys; it moves
 * from the menu into level mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, checked on one started game through GameScreen's own methods. */
public class RulesTest extends Phone {
  /**
   * Shared by every test and set once in startGame.
   */
  static BloxAway m;

  @BeforeClass
  public static void startGame() throws Exception {
    m = menu();
  }

  static int[] row(javax.microedition.lcdui.game.TiledLayer layer) {
    int[] cells = new int[layer.getColumns() * layer.getRows()];
    // Row-major order: entry i is column i % columns, row i / columns, so a one-row layer reads
    // left to right.
    for (int i = 0; i < cells.length; i++) cells[i] = layer.getCell(i % layer.getColumns(), i / layer.getColumns());
    return cells;
  }

  @Test
  public void randomNextIntStaysInRangeAndRefusesNonPositiveBounds() {
    for (int n : new int[] {1, 8, 10, 15}) {
      boolean[] seen = new boolean[n];
      // 2000 draws for each bound must stay in 0 to n - 1 and hit every value.
      for (int i = 0; i < 2000; i++) {
        int v = m.r.nextInt(n);
        assertTrue(v >= 0 && v < n);
        seen[v] = true;
      }
      for (boolean s : seen) assertTrue(s);
    }
    for (int n : new int[] {0, -4}) {
      try {
        m.r.nextInt(n);
        throw new AssertionError("nextInt(" + n + ") returned");
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void rivalCornerNeverStartsInThePlayersColour() {
    m.level = 1;
    m.colors = 4;
    // A fixed seed makes the 300 boards repeatable.
    m.r.setSeed(5);
    for (int i = 0; i < 300; i++) {
      m.screen.fillblock();
      int rival = m.pic.getCell(13, 16);
      assertNotEquals(m.pic.getCell(0, 0), rival);
      assertTrue(rival >= 1 && rival <= 4);
      assertEquals(rival, m.bubble2);
    }
  }

  @Test
  public void obstaclesComeFromLevelTenAndNeverOnAnEdge() {
    m.colors = 4;
    for (int level : new int[] {9, 10, 19}) {
      m.level = level;
      m.screen.fillblock();
      int obstacles = 0;
      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          // Block tile 4 marks an obstacle, which has pic 0.
          if (m.block.getCell(x, y) != 4) continue;
          obstacles++;
          assertTrue(x > 0 && x < 13 && y > 0 && y < 16);
          assertEquals(0, m.pic.getCell(x, y));
        }
      }
      assertEquals(level >= 10, obstacles > 0);
      // No obstacles below level 10, at most 2 at level 10 and at most 5 at level 19.
      assertTrue(obstacles <= (level == 19 ? 5 : 2));
    }
  }

  @Test
  public void coloursRiseToSixAtLevelFourAndEightAtLevelEight() throws Exception {
    press(UP, UP, FIRE);
    waitFor(() -> m.scene == 4 && m.ykey == 11);
    int[][] levelsAndColours = {{3, 6}, {5, 6}, {7, 8}};
    for (int[] step : levelsAndColours) {
      m.sq.setVisible(false);
      m.level = step[0];
      // Hiding sq and setting levelclear to 10 makes FIRE advance the level: 3 to 4 gives 6
      // colours, 5 to 6 keeps 6, 7 to 8 gives 8, and only at 8 colours is green hidden.
      m.levelclear = 10;
      press(FIRE);
      assertEquals(step[0] + 1, m.level);
      assertEquals(step[1], m.colors);
      assertEquals(step[1] < 8, m.green.isVisible());
    }
  }

  @Test
  public void digitTilesDrawZeroAsTileTen() {
    m.highest = 4073;
    m.sc = 120;
    m.owned = 5;
    m.rivalowned = 37;
    m.level = 12;
    m.screen.showlevelnumbers();
    // Digits fill fixed-width rows with leading zeros, and every zero is drawn as tile 10: 4073
    // gives 4, 10, 7, 3 and 120 gives 10, 1, 2, 10.
    assertArrayEquals(new int[] {4, 10, 7, 3}, row(m.bestdigits));
    assertArrayEquals(new int[] {10, 1, 2, 10}, row(m.scoredigits));
    assertArrayEquals(new int[] {10, 10, 10, 5}, row(m.owneddigits));
    assertArrayEquals(new int[] {10, 10, 3, 7}, row(m.rivaldigits));
    assertArrayEquals(new int[] {10, 1, 2}, row(m.leveldigits));

    m.puzzlecount = 13;
    m.highest2 = 999;
    m.puzzlescore = 1050;
    m.timecount = 40;
    m.screen.showpuzzlenumbers();
    assertArrayEquals(new int[] {10, 1, 3}, row(m.puzzlecountdigits));
    assertArrayEquals(new int[] {10, 9, 9, 9}, row(m.puzzlebestdigits));
    assertArrayEquals(new int[] {1, 10, 5, 10}, row(m.puzzlescoredigits));
    assertArrayEquals(new int[] {4, 10}, row(m.clockdigits));

    m.count2 = 0;
    m.count3 = 3;
    m.count4 = 2;
    m.screen.showcounts();
    // count2, count3 and count4 sit at entries 0, 4 and 8, with count2's 0 drawn as tile 10 and
    // the entries between them left at 0.
    assertArrayEquals(new int[] {10, 0, 0, 0, 3, 0, 0, 0, 2}, row(m.leftdigits));
  }

  @Test
  public void bestsAreSplitIntoTwoBytesEachAndReadBack() throws Exception {
    m.highest = 4073;
    m.highest2 = 9999;
    m.saverms();
    m.saverms();
    // After two saves the store holds four records, each with both bests as value / 100 and value
    // % 100, so 9999 gives 99, 99.
    assertEquals(4, m.rs.getNumRecords());
    for (int id = 1; id <= 4; id++) assertArrayEquals(new byte[] {40, 73, 99, 99}, m.rs.getRecord(id));
    m.highest = 0;
    m.highest2 = 0;
    m.openrms();
    assertEquals(4073, m.highest);
    assertEquals(9999, m.highest2);
  }

  @Test
  public void clockGivesSixtySecondsAndFortyAfterTheTwelfthPuzzle() {
    m.puzzlecount = 12;
    m.screen.place_puzzle();
    assertEquals(60, m.timecount);
    m.puzzlecount = 13;
    // Up to puzzle 12 the clock is 60; from puzzle 13 it is 40, with startcount 4.
    m.screen.place_puzzle();
    assertEquals(40, m.timecount);
    assertEquals(4, m.startcount);
  }
}
