/*
 * Runs a block game with two modes: a colour-flood contest against a rival corner on a 14 by 17
 * grid, and a timed sliding-block puzzle on a 6 by 8 grid. The nested GameScreen canvas keeps all
 * play state in MIDlet fields and works on them from one thread started in startApp. That thread
 * loops until stopped is set and dispatches on scene: 1 loading and splash, 2 menu, 3
 * instructions, 4 level mode, 5 puzzle mode. Each scene pairs a drawing method that steps 100 ms
 * timers with a key-polling method. Both best scores are loaded from a record store at start and
 * saved on pause and destroy.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BloxAway extends MIDlet
{
  /**
   * Shared random source for board colours, obstacle cells and the rival's colour choice; its
   * nextInt override is in the nested random class.
   */
  public random r = new random(this);
  GameScreen screen;
  /**
   * One LayerManager holds every sprite and tiled layer of all scenes, and scenes differ only in
   * which layers are visible. loadimages creates it and loadbackimages appends to it, so it is
   * null until the loading stage has run.
   */
  LayerManager layers;
  /**
   * Played when a mode starts and on game over; keyPressed stops it before a pending Close.
   */
  Player gamemusic;
  /**
   * Played when a level or puzzle is cleared, and as a sample when sound is switched back on.
   */
  Player levelmus;
  /**
   * Played after a valid colour choice in level mode and when the puzzle field loses blocks.
   */
  Player getmus;
  /**
   * Played when the chosen colour equals the rival corner's colour.
   */
  Player missmus;

  // general variables
  int stage;
  /**
   * Counts 100 ms steps. During the splash stages it times each image up to loadtime; in the other
   * scenes it climbs to keyrate, and input handlers act only when it equals keyrate and then set
   * it back to 0.
   */
  int tick;
  int key;
  /**
   * Screen centre, set in loadentry from the canvas size; every sprite and layer is placed at an
   * offset from it, so the layout follows the screen size.
   */
  int centerX;
  int centerY;
  /**
   * Ends the frame loop in run; pauseApp and destroyApp set it, and reset clears it before a new
   * thread starts.
   */
  boolean stopped;
  /**
   * Set by the Clear key; the frame loop runs Close before its next frame.
   */
  boolean closing;
  /**
   * Checked before every player start; toggled from the menu's sound row.
   */
  boolean soundon = true;
  /**
   * Milliseconds from entering loadentry to the end of resource loading, kept as text in
   * debugline.
   */
  long wt;
  /**
   * Time loadentry started, the base for wt.
   */
  long stime;
  long ctime;
  /**
   * Time of the last 100 ms step in loadentry's stages.
   */
  long ltime;
  /**
   * Current time, sampled by each scene's drawing method before it checks its timers.
   */
  long ctime1;
  /**
   * Time of the last key-rate step, shared by the menu, instruction and game scenes.
   */
  long keytime;
  /**
   * Time of the last one-second step of the puzzle clock.
   */
  long clocktime;
  /**
   * Time of the last animation step, shared by level mode's shake and clear counters and puzzle
   * mode's fall and solve counters.
   */
  long mtime1;
  /**
   * Menu row 1 to 5 while in the menu. Scenes 3 to 5 also use it as a marker: 10 means the scene
   * must run its one-time setup on its next frame, and that setup sets 11.
   */
  int ykey;
  /**
   * Instruction page 1 to 4; 0 returns to the menu.
   */
  int pageinstruction;
  /**
   * Current scene; run dispatches on it every frame.
   */
  int scene = 1;
  /**
   * Number of 100 ms ticks between accepted key presses, so with 3 the input handlers take a press
   * about every 300 ms.
   */
  int keyrate = 3;
  /**
   * Ticks per splash image; 15 ticks of 100 ms show each image for about 1.5 s.
   */
  int loadtime = 15;
  /**
   * Holds wt as text, written in loadentry.
   */
  String debugline;

  // sprites and layers of the menu and the level mode
  Sprite xing;
  Sprite hvd;
  Sprite promo;
  Sprite menu;
  Sprite onoff;
  Sprite pointer;
  Sprite page1;
  Sprite page2;
  Sprite page3;
  Sprite page4;
  Sprite arrow;
  Sprite back1;
  Sprite sq;
  Sprite next;
  Sprite game;
  /**
   * Ownership tiles of the level board: 1 free, 2 player, 3 rival, 4 obstacle.
   */
  TiledLayer block;
  /**
   * Colour tiles of the level board, on the same grid and position as block.
   */
  TiledLayer pic;
  /**
   * Cover over the palette rows of colours not yet in play.
   */
  TiledLayer green;
  TiledLayer scoredigits;
  TiledLayer owneddigits;
  TiledLayer rivaldigits;
  TiledLayer leveldigits;
  TiledLayer bestdigits;

  // level mode variables
  int bubble;
  /**
   * Colour of the rival corner; bubble above holds the player's colour. levelmodemode refuses this
   * colour and fillblock3 draws a new one unlike both.
   */
  int bubble2;
  /**
   * 0 when idle; fillblock3 sets 1 after a move that leaves free cells, levelmode raises it every
   * 100 ms, and at 7 the colour picker is shown again, about 600 ms after the move.
   */
  int shakecount;
  /**
   * Score carried over from cleared levels, starting at 1 so that sc = basescore - 1 + owned
   * equals owned on level 1.
   */
  int basescore;
  /**
   * 0 while playing; 1 to 10 counts 100 ms steps after the board is filled, with the win or loss
   * decided at 2; 100 marks game over and stops the count.
   */
  int levelclear;
  /**
   * Colour picked in the palette, 1 to colors; palette cells are numbered row by row, two per row.
   */
  int item;
  /**
   * Number of colours in play: 4 from level 1, 6 from level 4 and 8 from level 8.
   */
  int colors;
  /**
   * Free cells left after the last move; 0 ends the level.
   */
  int totleft;
  /**
   * Score shown, clamped to 9999 so it fits four digit tiles.
   */
  int sc;
  /**
   * Cells owned by the player, starting at 1 for the corner cell.
   */
  int owned;
  /**
   * Cells owned by the rival corner, starting at 1.
   */
  int rivalowned;
  /**
   * Current level, clamped to 999 for the three-digit display.
   */
  int level;
  /**
   * Best level-mode score, raised during play and written by saverms.
   */
  int highest;

  // sprites and layers of the puzzle mode
  Sprite back2;
  Sprite mark2;
  Sprite pause;
  Sprite miss;
  Sprite timeup;
  TiledLayer block2;
  TiledLayer leftdigits;
  TiledLayer puzzlecountdigits;
  TiledLayer puzzlescoredigits;
  TiledLayer puzzlebestdigits;
  TiledLayer clockdigits;

  // puzzle mode variables
  int curx;
  /**
   * Cursor cell in the puzzle grid: curx (field above) runs 0 to 5, cury 0 to 7.
   */
  int cury;
  /**
   * 0 when no block moves, 1 while a pushed block falls one row per step, 2 while the field
   * settles and matches are cleared.
   */
  int move;
  /**
   * Blocks left of colours 2, 3 and 4; clearmatches compares the new total with these to decide
   * whether to play getmus.
   */
  int count2;
  int count3;
  int count4;
  /**
   * Blocks placed by the current layout; puzzlescore is this minus the blocks left, plus the base.
   */
  int startcount;
  /**
   * 1 while paused with GAME_A; blocks input, animation and the clock.
   */
  int paused;
  /**
   * Number of the current puzzle, from 1; it selects the layout and the time limit.
   */
  int puzzlecount;
  /**
   * Puzzle score, clamped to 9999.
   */
  int puzzlescore;
  /**
   * Best puzzle score, raised during play and written by saverms.
   */
  int highest2;
  /**
   * Seconds left on the puzzle clock; reaching 0 while playing ends the game.
   */
  int timecount;
  /**
   * Score carried over from solved puzzles.
   */
  int puzzlebase;
  /**
   * 0 while playing; 1 to 10 counts 100 ms steps after a puzzle is solved; 100 marks game over, by
   * time up or by a colour left with a single block.
   */
  int puzzlestate;

  /**
   * Name of the record store holding both best scores.
   */
  String recordStoreName = "BloxRec";
  /**
   * Open record store, or null when it could not be opened or has been closed; every store method
   * checks it first.
   */
  RecordStore rs;
  /**
   * Best scores split into hundreds and the remainder below 100, one byte each, as written by
   * saverms and read by openrms.
   */
  int highest100;
  int highest0;
  int highest20;
  int highest02;

  /**
   * Creates the canvas only; its frame thread is started later from startApp.
   */
  public BloxAway() {
    screen = new GameScreen(this);
  }

  /**
   * Creates the four MIDI players from resources and prefetches each, which in the Mobile Media
   * API acquires its resources ahead of start(). Any exception is only printed and ends the
   * method, so the players after the failing one stay null.
   */
  void loadsounds()
  {
    try {
      gamemusic = Manager.createPlayer(getClass().getResourceAsStream(
          "/game.mid"), "audio/midi");
      // A loop count of 1 plays each clip once per start().
      gamemusic.setLoopCount(1);
      gamemusic.prefetch();
      gamemusic.realize();

      missmus = Manager.createPlayer(getClass().getResourceAsStream(
          "/miss.mid"), "audio/midi");
      missmus.setLoopCount(1);
      missmus.prefetch();
      missmus.realize();

      levelmus = Manager.createPlayer(getClass().getResourceAsStream(
          "/level.mid"), "audio/midi");
      levelmus.setLoopCount(1);
      levelmus.prefetch();
      levelmus.realize();

      getmus = Manager.createPlayer(getClass().getResourceAsStream(
          "/get.mid"), "audio/midi");
      getmus.setLoopCount(1);
      getmus.prefetch();
      getmus.realize();
    } catch (Exception et) {
      System.out.println(et.getMessage());
    }
  }

  /**
   * Puts the frame loop back at the loading stage of scene 1. Because stage is 0, loadentry builds
   * all layers and players again, which is needed after pauseApp has removed and closed them.
   */
  void reset() {
    stopped = false;
    closing = false;
    scene = 1;
    stage = 0;
    tick = 0;
  }

  /**
   * Opens the store, creating it if absent; on failure rs stays null and startApp sets both bests
   * to 0.
   */
  void loadrms() {
    try {
      rs = RecordStore.openRecordStore(recordStoreName, true);
    } catch (RecordStoreException ex) {
    }
  }

  /**
   * rs is cleared only after a successful close; if closing throws, it keeps the old reference.
   */
  void closerms() {
    if (rs != null)
    {
      try {
        rs.closeRecordStore();
        rs = null;
      } catch (RecordStoreException e) {
      }
    }
  }

  /**
   * Stores both best scores as four bytes, each split at 100. Scores are clamped to 9999, so the
   * hundreds part is at most 99 and fits a byte. Does nothing when no store is open.
   */
  void saverms() {
    if (rs != null)
    {
      // Worked example: highest 1234 gives highest100 12 and highest0 34; openrms rebuilds 12 *
      // 100 + 34.
      highest100 = highest / 100;
      highest0 = highest % 100;
      highest20 = highest2 / 100;
      highest02 = highest2 % 100;

      // Byte layout: hundreds and remainder of highest, then hundreds and remainder of highest2.
      byte[] data = new byte[4];
      data[0] = (byte) highest100;
      data[1] = (byte) highest0;
      data[2] = (byte) highest20;
      data[3] = (byte) highest02;

      // every record holds all four bytes; each reader picks its own byte
      try {
        rs.setRecord(1, data, 0, data.length);
        rs.setRecord(2, data, 0, data.length);
        rs.setRecord(3, data, 0, data.length);
        rs.setRecord(4, data, 0, data.length);
      } catch (InvalidRecordIDException ex) {
        // setRecord throws InvalidRecordIDException when record 1 does not exist yet, as on the
        // first save into a new store; four records are then appended, and a new store numbers
        // them 1 to 4, so later saves and openrms find them. Any other store error leaves the
        // scores unsaved.
        try {
          rs.addRecord(data, 0, data.length);
          rs.addRecord(data, 0, data.length);
          rs.addRecord(data, 0, data.length);
          rs.addRecord(data, 0, data.length);
        } catch (RecordStoreException exx) {}
      } catch (RecordStoreException ex) {
      }
    }
  }

  /**
   * Rebuilds each best score from two records: record 1 byte 0 and record 2 byte 1 make highest,
   * records 3 and 4 bytes 2 and 3 make highest2. When a record cannot be read, the exception ends
   * the method and a score not yet assembled keeps its value, 0 on a first start.
   */
  void openrms() {
    if (rs != null)
    {
      try {
        highest100 = rs.getRecord(1)[0];
        highest0 = rs.getRecord(2)[1];
        highest = highest100 * 100 + highest0;
        highest20 = rs.getRecord(3)[2];
        highest02 = rs.getRecord(4)[3];
        highest2 = highest20 * 100 + highest02;
      } catch (RecordStoreException e) {
      }
    }
  }

  /**
   * Shows the canvas and starts the frame thread before the store is opened; the best scores are
   * first drawn by showlevelnumbers or showpuzzlenumbers when a mode is set up, which comes only
   * after the splash stages.
   */
  public void startApp() {
    Display d = Display.getDisplay(this);
    d.setCurrent(screen);

    reset();
    screen.startThread();
    loadrms();
    // A null store means no saved scores, so both bests start at 0.
    if (rs == null)
    {
      highest = 0;
      highest2 = 0;
    }
    else
      openrms();
  }

  /**
   * Removes every layer that exists from the LayerManager, ends the frame loop, saves and closes
   * the store and closes all players. The null checks cover a pause that comes before loading has
   * created them; startApp then resets to stage 0 so the next thread builds everything again.
   */
  public void pauseApp() {
    if (xing != null) layers.remove(xing);
    if (hvd != null) layers.remove(hvd);
    if (promo != null) layers.remove(promo);
    if (menu != null) layers.remove(menu);
    if (onoff != null) layers.remove(onoff);
    if (pointer != null) layers.remove(pointer);
    if (page1 != null) layers.remove(page1);
    if (page2 != null) layers.remove(page2);
    if (page3 != null) layers.remove(page3);
    if (page4 != null) layers.remove(page4);
    if (arrow != null) layers.remove(arrow);
    if (back1 != null) layers.remove(back1);
    if (block != null) layers.remove(block);
    if (pic != null) layers.remove(pic);
    if (sq != null) layers.remove(sq);
    if (green != null) layers.remove(green);
    if (scoredigits != null) layers.remove(scoredigits);
    if (owneddigits != null) layers.remove(owneddigits);
    if (rivaldigits != null) layers.remove(rivaldigits);
    if (leveldigits != null) layers.remove(leveldigits);
    if (next != null) layers.remove(next);
    if (game != null) layers.remove(game);
    if (bestdigits != null) layers.remove(bestdigits);
    if (back2 != null) layers.remove(back2);
    if (block2 != null) layers.remove(block2);
    if (mark2 != null) layers.remove(mark2);
    if (leftdigits != null) layers.remove(leftdigits);
    if (puzzlecountdigits != null) layers.remove(puzzlecountdigits);
    if (puzzlescoredigits != null) layers.remove(puzzlescoredigits);
    if (puzzlebestdigits != null) layers.remove(puzzlebestdigits);
    if (clockdigits != null) layers.remove(clockdigits);
    if (pause != null) layers.remove(pause);
    if (miss != null) layers.remove(miss);
    if (timeup != null) layers.remove(timeup);

    stopped = true;
    saverms();
    closerms();
    if (gamemusic != null) gamemusic.close();
    if (getmus != null) getmus.close();
    if (levelmus != null) levelmus.close();
    if (missmus != null) missmus.close();
  }

  /**
   * Same teardown as pauseApp; mainmode calls it directly before notifyDestroyed when Exit is
   * chosen. pauseApp leaves rs null, so a destroy that follows a pause without a new start saves
   * nothing more.
   */
  public void destroyApp(boolean b) {
    if (xing != null) layers.remove(xing);
    if (hvd != null) layers.remove(hvd);
    if (promo != null) layers.remove(promo);
    if (menu != null) layers.remove(menu);
    if (onoff != null) layers.remove(onoff);
    if (pointer != null) layers.remove(pointer);
    if (page1 != null) layers.remove(page1);
    if (page2 != null) layers.remove(page2);
    if (page3 != null) layers.remove(page3);
    if (page4 != null) layers.remove(page4);
    if (arrow != null) layers.remove(arrow);
    if (back1 != null) layers.remove(back1);
    if (block != null) layers.remove(block);
    if (pic != null) layers.remove(pic);
    if (sq != null) layers.remove(sq);
    if (green != null) layers.remove(green);
    if (scoredigits != null) layers.remove(scoredigits);
    if (owneddigits != null) layers.remove(owneddigits);
    if (rivaldigits != null) layers.remove(rivaldigits);
    if (leveldigits != null) layers.remove(leveldigits);
    if (next != null) layers.remove(next);
    if (game != null) layers.remove(game);
    if (bestdigits != null) layers.remove(bestdigits);
    if (back2 != null) layers.remove(back2);
    if (block2 != null) layers.remove(block2);
    if (mark2 != null) layers.remove(mark2);
    if (leftdigits != null) layers.remove(leftdigits);
    if (puzzlecountdigits != null) layers.remove(puzzlecountdigits);
    if (puzzlescoredigits != null) layers.remove(puzzlescoredigits);
    if (puzzlebestdigits != null) layers.remove(puzzlebestdigits);
    if (clockdigits != null) layers.remove(clockdigits);
    if (pause != null) layers.remove(pause);
    if (miss != null) layers.remove(miss);
    if (timeup != null) layers.remove(timeup);

    stopped = true;
    saverms();
    closerms();
    if (gamemusic != null) gamemusic.close();
    if (getmus != null) getmus.close();
    if (levelmus != null) levelmus.close();
    if (missmus != null) missmus.close();
  }

  /**
   * Canvas that runs the frame loop and every scene; it holds no game state itself and works only
   * on the midlet fields.
   */
  public static class GameScreen extends GameCanvas implements Runnable {

    private final BloxAway midlet;

    public GameScreen(BloxAway midlet) {
      // Passing true suppresses key events for game keys, so movement and fire are polled with
      // getKeyStates in the mode methods rather than taken from keyPressed.
      super(true);
      this.midlet = midlet;
    }

    /**
     * Creates a new LayerManager, replacing any earlier one, and adds the splash, menu and
     * instruction sprites, all hidden. It must run before loadbackimages, which appends to the
     * manager made here. An IOException on any image skips the sprites after it.
     */
    void loadimages(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
          Font.SIZE_SMALL));
      midlet.layers = new LayerManager();

      try {
        midlet.xing = new Sprite(Image.createImage("/xing.gif"));
        // The reference pixel is the image centre, so setRefPixelPosition puts each sprite's
        // centre on the given point, here the screen centre.
        midlet.xing.defineReferencePixel(midlet.xing.getWidth() / 2, midlet.xing.getHeight() / 2);
        midlet.xing.setRefPixelPosition(midlet.centerX, midlet.centerY);
        midlet.xing.setVisible(false);

        midlet.hvd = new Sprite(Image.createImage("/hvd.gif"));
        midlet.hvd.defineReferencePixel(midlet.hvd.getWidth() / 2, midlet.hvd.getHeight() / 2);
        midlet.hvd.setRefPixelPosition(midlet.centerX, midlet.centerY);
        midlet.hvd.setVisible(false);

        midlet.promo = new Sprite(Image.createImage("/promo.gif"));
        midlet.promo.defineReferencePixel(midlet.promo.getWidth() / 2,
            midlet.promo.getHeight() / 2);
        midlet.promo.setRefPixelPosition(midlet.centerX, midlet.centerY);
        midlet.promo.setVisible(false);

        midlet.menu = new Sprite(Image.createImage("/menu.gif"));
        midlet.menu.defineReferencePixel(midlet.menu.getWidth() / 2, midlet.menu.getHeight() / 2);
        midlet.menu.setRefPixelPosition(midlet.centerX, midlet.centerY);
        midlet.menu.setVisible(false);

        // Two frames of 28 by 10 pixels; frame 0 shows sound on and frame 1 off.
        midlet.onoff = new Sprite(Image.createImage("/onoff.gif"), 28, 10);
        midlet.onoff.defineReferencePixel(midlet.onoff.getWidth() / 2, midlet.onoff.getHeight() / 2);
        midlet.onoff.setFrame(0);
        midlet.onoff.setVisible(false);

        midlet.pointer = new Sprite(Image.createImage("/pointer.gif"));
        midlet.pointer.defineReferencePixel(midlet.pointer.getWidth() / 2, midlet.pointer.getHeight() / 2);
        midlet.pointer.setVisible(false);

        midlet.page1 = new Sprite(Image.createImage("/page1.gif"));
        // Instruction pages are placed by their top-left corner, 80 pixels left of and above the
        // centre.
        midlet.page1.setPosition(midlet.centerX - 80, midlet.centerY - 80);
        midlet.page1.setVisible(false);

        midlet.page2 = new Sprite(Image.createImage("/page2.gif"));
        midlet.page2.setPosition(midlet.centerX - 80, midlet.centerY - 80);
        midlet.page2.setVisible(false);

        midlet.page3 = new Sprite(Image.createImage("/page3.gif"));
        midlet.page3.setPosition(midlet.centerX - 80, midlet.centerY - 80);
        midlet.page3.setVisible(false);

        midlet.page4 = new Sprite(Image.createImage("/page4.gif"));
        midlet.page4.setPosition(midlet.centerX - 80, midlet.centerY - 80);
        midlet.page4.setVisible(false);

        midlet.arrow = new Sprite(Image.createImage("/arrow.gif"));
        midlet.arrow.defineReferencePixel(midlet.arrow.getWidth() / 2, midlet.arrow.getHeight() / 2);
        // The page arrow sits 75 pixels below the centre.
        midlet.arrow.setRefPixelPosition(midlet.centerX, midlet.centerY + 75);
        midlet.arrow.setVisible(false);
      } catch (IOException io) {
      }

      // LayerManager paints index 0 on top, so this order fixes the stacking: the pointer and
      // sound switch come before menu and are drawn over it.
      midlet.layers.append(midlet.xing);
      midlet.layers.append(midlet.hvd);
      midlet.layers.append(midlet.pointer);
      midlet.layers.append(midlet.onoff);
      midlet.layers.append(midlet.menu);
      midlet.layers.append(midlet.promo);
      midlet.layers.append(midlet.page1);
      midlet.layers.append(midlet.page2);
      midlet.layers.append(midlet.page3);
      midlet.layers.append(midlet.page4);
      midlet.layers.append(midlet.arrow);

      midlet.layers.setViewWindow(0, 0, getWidth(), getHeight());
    }

    /**
     * Loads the game-mode sprites and builds the digit, board and puzzle layers, then appends them
     * after the menu layers so they lie beneath. The builders throw IOException inside the same
     * try, so a failing image leaves the later sprites and layers null.
     */
    void loadbackimages() {
      try {
        midlet.back1 = new Sprite(Image.createImage("/back1.gif"));
        midlet.back1.defineReferencePixel(midlet.back1.getWidth() / 2,
            midlet.back1.getHeight() / 2);
        midlet.back1.setRefPixelPosition(midlet.centerX, midlet.centerY);
        midlet.back1.setVisible(false);

        midlet.sq = new Sprite(Image.createImage("/sq.gif"));
        midlet.sq.defineReferencePixel(midlet.sq.getWidth() / 2, midlet.sq.getHeight() / 2);
        // sq marks the chosen palette cell; this is the position of item 1, the same one
        // activateslider2 uses.
        midlet.sq.setRefPixelPosition(midlet.centerX - 78, midlet.centerY + 36);
        midlet.sq.setVisible(false);

        midlet.next = new Sprite(Image.createImage("/next.gif"));
        midlet.next.defineReferencePixel(midlet.next.getWidth() / 2,
            midlet.next.getHeight() / 2);
        // next and game share one spot; levelmode and runmode move them again to each mode's
        // message position.
        midlet.next.setRefPixelPosition(midlet.centerX + 15, midlet.centerY);
        midlet.next.setVisible(false);

        midlet.game = new Sprite(Image.createImage("/game.gif"));
        midlet.game.defineReferencePixel(midlet.game.getWidth() / 2, midlet.game.getHeight() / 2);
        midlet.game.setRefPixelPosition(midlet.centerX + 15, midlet.centerY);
        midlet.game.setVisible(false);

        midlet.miss = new Sprite(Image.createImage("/miss.gif"));
        midlet.miss.defineReferencePixel(midlet.miss.getWidth() / 2, midlet.miss.getHeight() / 2);
        // miss and timeup share a spot above the puzzle grid's message area, each shown with the
        // game sprite on a loss.
        midlet.miss.setRefPixelPosition(midlet.centerX + 19, midlet.centerY - 50);
        midlet.miss.setVisible(false);

        midlet.timeup = new Sprite(Image.createImage("/timeup.gif"));
        midlet.timeup.defineReferencePixel(midlet.timeup.getWidth() / 2, midlet.timeup.getHeight() / 2);
        midlet.timeup.setRefPixelPosition(midlet.centerX + 19, midlet.centerY - 50);
        midlet.timeup.setVisible(false);

        midlet.back2 = new Sprite(Image.createImage("/back2.gif"));
        midlet.back2.defineReferencePixel(midlet.back2.getWidth() / 2,
            midlet.back2.getHeight() / 2);
        midlet.back2.setRefPixelPosition(midlet.centerX, midlet.centerY);
        midlet.back2.setVisible(false);

        // Frames of 20 by 20 match the puzzle cells; frame 0 is the free cursor and frame 1 a held
        // block. It starts at the grid origin, the same point as block2.
        midlet.mark2 = new Sprite(Image.createImage("/mark2.png"), 20, 20);
        midlet.mark2.setPosition(midlet.centerX - 41, midlet.centerY - 80);
        midlet.mark2.setFrame(0);
        midlet.mark2.setVisible(false);

        midlet.pause = new Sprite(Image.createImage("/pause.gif"));
        // The pause image is placed by its top-left corner at the puzzle grid's origin.
        midlet.pause.setPosition(midlet.centerX - 41, midlet.centerY - 80);
        midlet.pause.setVisible(false);

        loadlevelnumbers();
        loadboardlayers();
        loadpuzzlelayer();
        loadcountlayers2();
      } catch (IOException io) {
      }
      // Append order sets the stacking: messages and digits over the boards, pic over block, and
      // the two backgrounds last so they are painted beneath everything.
      midlet.layers.append(midlet.sq);
      midlet.layers.append(midlet.pause);
      midlet.layers.append(midlet.miss);
      midlet.layers.append(midlet.timeup);
      midlet.layers.append(midlet.game);
      midlet.layers.append(midlet.next);
      midlet.layers.append(midlet.bestdigits);
      midlet.layers.append(midlet.leveldigits);
      midlet.layers.append(midlet.scoredigits);
      midlet.layers.append(midlet.owneddigits);
      midlet.layers.append(midlet.rivaldigits);
      midlet.layers.append(midlet.green);
      midlet.layers.append(midlet.pic);
      midlet.layers.append(midlet.mark2);
      midlet.layers.append(midlet.leftdigits);
      midlet.layers.append(midlet.puzzlecountdigits);
      midlet.layers.append(midlet.puzzlescoredigits);
      midlet.layers.append(midlet.puzzlebestdigits);
      midlet.layers.append(midlet.clockdigits);
      midlet.layers.append(midlet.block2);
      midlet.layers.append(midlet.block);
      midlet.layers.append(midlet.back2);
      midlet.layers.append(midlet.back1);
    }

    /**
     * Called once per startApp; each call runs a new loop thread until stopped is set.
     */
    public void startThread() {
      Thread t = new Thread(this);
      t.start();
    }

    /**
     * One pass per frame: a pending Close, then each scene's handler. The scene tests are not
     * chained with else, so when a handler changes scene, a later test still runs the new scene's
     * handler in the same pass, as when the promo ends and mainscreen runs at once.
     */
    public void run() {
      // the game goes on
      while (!midlet.stopped) {

        getGraphics();

        // Close runs here on the loop thread, before the scene handlers, so no handler sees
        // half-hidden layers and the promo stage starts drawing in the same pass.
        if (midlet.closing) {
          midlet.closing = false;
          Close();
        }
        if (midlet.scene == 1) {
          loadentry(getGraphics());
        }
        if (midlet.scene == 2) {
          mainscreen(getGraphics());
          mainmode();
        }
        if (midlet.scene == 3) {
          instruction(getGraphics());
          instructionmode();
        }
        if (midlet.scene == 4) {
          levelmode(getGraphics());
          levelmodemode();
        }
        if (midlet.scene == 5) {
          runmode(getGraphics());
          runmodemode();
        }

        // The 1 ms sleep yields between frames; all timing comes from System.currentTimeMillis
        // checks, not from the frame rate.
        try {
          Thread.sleep(1);
        } catch (Exception e) {}
      }
    }

    // hides everything and goes back to the promo screen
    void Close()
    {
      // Needs every sprite and layer to exist, which keyPressed ensures with its stage check.
      // Hides all of them and restarts the promo stage.
      midlet.xing.setVisible(false);
      midlet.hvd.setVisible(false);
      midlet.promo.setVisible(false);
      midlet.menu.setVisible(false);
      midlet.onoff.setVisible(false);
      midlet.pointer.setVisible(false);
      midlet.page1.setVisible(false);
      midlet.page2.setVisible(false);
      midlet.page3.setVisible(false);
      midlet.page4.setVisible(false);
      midlet.arrow.setVisible(false);
      midlet.back1.setVisible(false);
      midlet.block.setVisible(false);
      midlet.pic.setVisible(false);
      midlet.sq.setVisible(false);
      midlet.green.setVisible(false);
      midlet.scoredigits.setVisible(false);
      midlet.owneddigits.setVisible(false);
      midlet.rivaldigits.setVisible(false);
      midlet.leveldigits.setVisible(false);
      midlet.game.setVisible(false);
      midlet.next.setVisible(false);
      midlet.bestdigits.setVisible(false);
      midlet.back2.setVisible(false);
      midlet.block2.setVisible(false);
      midlet.mark2.setVisible(false);
      midlet.leftdigits.setVisible(false);
      midlet.puzzlecountdigits.setVisible(false);
      midlet.puzzlebestdigits.setVisible(false);
      midlet.puzzlescoredigits.setVisible(false);
      midlet.clockdigits.setVisible(false);
      midlet.pause.setVisible(false);
      midlet.miss.setVisible(false);
      midlet.timeup.setVisible(false);
      // Stage 102 with tick 0 shows the promo for loadtime ticks, after which loadentry sets stage
      // 103 and scene 2 and mainscreen rebuilds the menu. Mode fields such as paused or
      // puzzlestate are left as they are; each mode's setup sets them again on entry.
      midlet.stage = 102;
      midlet.tick = 0;
      midlet.scene = 1;
    }

    public void keyPressed(int keycode) {
      midlet.key = getGameAction(keycode);
      // Close touches every sprite and layer. The stage >= 100 check keeps this key from acting
      // before loadimages and loadbackimages have created them. Close is left to the frame loop,
      // so that it does not run in the middle of a frame.
      if (keycode == -8 && midlet.stage >= 100) {
        try {
          // Stops music that was started on entering a mode, since Close returns to the promo.
          midlet.gamemusic.stop();
        } catch (MediaException mi) {}
        midlet.closing = true;
      }
    }

    /**
     * Loading and splash sequence driven by stage: 0 sets up, 1 to 9 show a Loading text, 10 loads
     * all resources, and 100, 101 and 102 each show one image for loadtime ticks before scene 2
     * starts at stage 103.
     */
    private void loadentry(Graphics g) {
      if (midlet.stage == 0) {
        // The full-screen switch can change the canvas size, so the centre is computed again at
        // stage 10 before any sprite is placed.
        setFullScreenMode(true);
        try {
          Thread.sleep(1);
        } catch (Exception e) {}

        midlet.centerX = getWidth() / 2;
        midlet.centerY = getHeight() / 2;

        midlet.stime = System.currentTimeMillis();
        midlet.ltime = System.currentTimeMillis();

        midlet.stage = 1;
      }
      midlet.ctime = System.currentTimeMillis();
      // ltime is not refreshed in this branch, so after the first 100 ms the stage climbs by one
      // on every frame until it reaches 10, while the Loading text is drawn.
      if (midlet.ctime - midlet.ltime >= 100 && midlet.stage < 10) {
        midlet.stage++;
      }

      if (midlet.stage == 10) {
        midlet.centerX = getWidth() / 2;
        midlet.centerY = getHeight() / 2;
        // loadimages must come first because it creates the LayerManager that loadbackimages
        // appends to; the sounds load last.
        loadimages(g);
        loadbackimages();
        midlet.loadsounds();
        midlet.ctime = System.currentTimeMillis();
        midlet.wt = midlet.ctime - midlet.stime;
        midlet.stage = 100;
        midlet.ltime = System.currentTimeMillis();
      }

      // Each splash stage counts tick up once per 100 ms; with loadtime 15 an image shows for
      // about 1.5 s, then tick and ltime restart for the next image.
      if (midlet.stage == 100) {
        midlet.xing.setVisible(true);
        midlet.ctime1 = System.currentTimeMillis();
        if (midlet.ctime1 - midlet.ltime >= 100) {
          midlet.tick++;
          midlet.ltime = System.currentTimeMillis();
        }
        if (midlet.tick == midlet.loadtime) {
          midlet.ltime = System.currentTimeMillis();
          midlet.tick = 0;
          midlet.xing.setVisible(false);
          midlet.stage = 101;
        }
      }

      if (midlet.stage == 101) {
        midlet.hvd.setVisible(true);
        midlet.ctime1 = System.currentTimeMillis();
        if (midlet.ctime1 - midlet.ltime >= 100) {
          midlet.tick++;
          midlet.ltime = System.currentTimeMillis();
        }
        if (midlet.tick == midlet.loadtime) {
          midlet.ltime = System.currentTimeMillis();
          midlet.tick = 0;
          midlet.hvd.setVisible(false);
          midlet.stage = 102;
        }
      }

      if (midlet.stage == 102) {
        midlet.promo.setVisible(true);
        midlet.ctime1 = System.currentTimeMillis();
        if (midlet.ctime1 - midlet.ltime >= 100) {
          midlet.tick++;
          midlet.ltime = System.currentTimeMillis();
        }
        if (midlet.tick == midlet.loadtime) {
          midlet.ltime = System.currentTimeMillis();
          midlet.tick = 0;
          midlet.promo.setVisible(false);
          midlet.stage = 103;
          // Stage 103 is the signal for mainscreen to show the menu on its first frame.
          midlet.scene = 2;
        }
      }

      // Before resources exist only a white screen with text is drawn; afterwards the screen is
      // cleared to black and the layers are painted over it.
      if (midlet.stage < 100) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString("Loading ...", 10, 10, Graphics.TOP | Graphics.LEFT);
      }
      if (midlet.stage >= 100) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        midlet.layers.setViewWindow(0, 0, getWidth(), getHeight());
        midlet.layers.paint(g, 0, 0);
        g.setColor(0xD5DB24);
        midlet.debugline = Long.toString(midlet.wt);
      }

      flushGraphics();
    }

    /**
     * Menu drawing: at stage 103 it shows the menu with the pointer on row 3, then on every frame
     * steps tick toward keyrate once per 100 ms and paints.
     */
    private void mainscreen(Graphics g) {
      if (midlet.stage == 103) {
        midlet.menu.setVisible(true);
        midlet.onoff.setRefPixelPosition(midlet.centerX + 45, midlet.centerY + 9);
        midlet.onoff.setVisible(true);
        midlet.pointer.setRefPixelPosition(midlet.centerX - 47, midlet.centerY + 10);
        midlet.pointer.setVisible(true);

        midlet.stage = 104;
        midlet.tick = 0;
        midlet.ykey = 3;
        midlet.keytime = System.currentTimeMillis();
      }

      midlet.ctime1 = System.currentTimeMillis();
      // tick stops at keyrate and mainmode acts only at that value, resetting it to 0, so presses
      // are taken at most about every 300 ms and a held key repeats at that rate.
      if (midlet.ctime1 - midlet.keytime >= 100) {
        midlet.keytime = System.currentTimeMillis();
        if (midlet.tick < midlet.keyrate) {
          midlet.tick++;
        }
      }

      g.setColor(0x000000);
      g.fillRect(0, 0, getWidth(), getHeight());
      midlet.layers.setViewWindow(0, 0, getWidth(), getHeight());
      midlet.layers.paint(g, 0, 0);
      flushGraphics();
    }

    /**
     * Moves the pointer to menu row ykey, rows 18 pixels apart starting 26 above the centre;
     * mainmode treats the rows as 1 level mode, 2 puzzle mode, 3 sound, 4 instructions, 5 exit.
     * Other values leave it in place.
     */
    void activateslider() {
      switch (midlet.ykey) {
        case (1): midlet.pointer.setRefPixelPosition(midlet.centerX - 47, midlet.centerY - 26);
          break;
        case (2): midlet.pointer.setRefPixelPosition(midlet.centerX - 47, midlet.centerY - 8);
          break;
        case (3): midlet.pointer.setRefPixelPosition(midlet.centerX - 47, midlet.centerY + 10);
          break;
        case (4): midlet.pointer.setRefPixelPosition(midlet.centerX - 47, midlet.centerY + 28);
          break;
        case (5): midlet.pointer.setRefPixelPosition(midlet.centerX - 47, midlet.centerY + 46);
          break;
        default:
          break;
      }
    }

    void activate_onoff() {
      // Every start call checks soundon. Frame 0 shows on, and switching on plays levelmus as a
      // sample.
      if (midlet.soundon) {
        midlet.soundon = false;
        midlet.onoff.setFrame(1);
      } else {
        midlet.soundon = true;
        midlet.onoff.setFrame(0);
        try {
          midlet.levelmus.start();
        } catch (MediaException me) {}
      }
    }

    /**
     * Menu input, taken only when tick equals keyrate. Up and Down move ykey between 1 and 5; Fire
     * acts on the selected row.
     */
    private void mainmode() {
      int keyStates = getKeyStates();
      if (midlet.tick == midlet.keyrate) {
        if ((keyStates & UP_PRESSED) != 0) {
          // At row 1, Up leaves ykey at 1 and the pointer is set to row 1 again.
          if (midlet.ykey > 1) midlet.ykey--;
          if (midlet.ykey < 5) activateslider();
          midlet.tick = 0;
        }
        else if ((keyStates & DOWN_PRESSED) != 0)
        {
          if (midlet.ykey < 5) midlet.ykey++;
          activateslider();
          midlet.tick = 0;
        }
        else if ((keyStates & FIRE_PRESSED) != 0)
        {
          // The Fire tests run in order and are not chained with else. The ykey == 10 test comes
          // before rows 4, 1 and 2, which set ykey to 10, so one press cannot reach both.
          if (midlet.ykey == 3) {
            activate_onoff();
          }
          if (midlet.ykey == 5) {
            // notifyDestroyed does not call destroyApp, and the platform may end the program as
            // soon as it is told. The direct call therefore comes first: it saves the best scores
            // and closes the players.
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
          }
          if (midlet.ykey == 10) {
            midlet.menu.setVisible(true);
            midlet.onoff.setVisible(true);
            midlet.pointer.setVisible(true);
            midlet.ykey = 3;
            activateslider();
          }
          // ykey 10 tells the target scene to run its setup on its first frame; scenes 3, 4 and 5
          // are tested after scene 2 in run, so that frame follows in the same pass.
          if (midlet.ykey == 4) {
            midlet.promo.setVisible(false);
            midlet.menu.setVisible(false);
            midlet.onoff.setVisible(false);
            midlet.pointer.setVisible(false);
            midlet.ykey = 10;
            midlet.scene = 3;
          }
          // Starting a mode plays gamemusic only when sound is on, and hides the menu before scene
          // 4 draws its board.
          if (midlet.ykey == 1)
          {
            if (midlet.soundon) {
              try {
                midlet.gamemusic.start();
              } catch (MediaException me) {}
            }
            midlet.menu.setVisible(false);
            midlet.onoff.setVisible(false);
            midlet.pointer.setVisible(false);
            midlet.ykey = 10;
            midlet.scene = 4;
          }
          if (midlet.ykey == 2)
          {
            if (midlet.soundon) {
              try {
                midlet.gamemusic.start();
              } catch (MediaException me) {}
            }
            midlet.menu.setVisible(false);
            midlet.onoff.setVisible(false);
            midlet.pointer.setVisible(false);
            midlet.ykey = 10;
            midlet.scene = 5;
          }
          midlet.tick = 0;
        }
      }
    }

    /**
     * Shows one instruction page by pageinstruction; 0 hides the pages and the arrow and puts the
     * menu back with the pointer on row 3, matching the ykey 3 set by instructionmode.
     */
    void page() {
      switch (midlet.pageinstruction) {
        case 0:
          midlet.page1.setVisible(false);
          midlet.page2.setVisible(false);
          midlet.page3.setVisible(false);
          midlet.page4.setVisible(false);
          midlet.arrow.setVisible(false);
          midlet.menu.setVisible(true);
          midlet.onoff.setVisible(true);
          midlet.pointer.setRefPixelPosition(midlet.centerX - 47,
              midlet.centerY + 10);
          midlet.pointer.setVisible(true);
          break;
        case 1:
          midlet.page1.setVisible(true);
          midlet.page2.setVisible(false);
          midlet.page3.setVisible(false);
          midlet.page4.setVisible(false);
          break;
        case 2:
          midlet.page1.setVisible(false);
          midlet.page2.setVisible(true);
          midlet.page3.setVisible(false);
          midlet.page4.setVisible(false);
          break;
        case 3:
          midlet.page1.setVisible(false);
          midlet.page2.setVisible(false);
          midlet.page3.setVisible(true);
          midlet.page4.setVisible(false);
          break;
        case 4:
          midlet.page1.setVisible(false);
          midlet.page2.setVisible(false);
          midlet.page3.setVisible(false);
          midlet.page4.setVisible(true);
          break;
        default:
          break;
      }
    }

    /**
     * Fire leaves to the menu; Left and Right page through 1 to 4 with wrap-around, e.g. Left on
     * page 1 gives 0, turned into 4, and Right on page 4 gives 5, turned into 1.
     */
    private void instructionmode() {
      int keyStates = getKeyStates();
      if (midlet.tick == midlet.keyrate) {
        if ((keyStates & FIRE_PRESSED) != 0) {
          midlet.pageinstruction = 0;
          page();
          midlet.ykey = 3;
          midlet.scene = 2;
          midlet.tick = 0;
        }
        if ((keyStates & LEFT_PRESSED) != 0) {
          midlet.pageinstruction -= 1;
          if (midlet.pageinstruction == 0) midlet.pageinstruction = 4;
          page();
          midlet.tick = 0;
        }
        if ((keyStates & RIGHT_PRESSED) != 0)
        {
          midlet.pageinstruction += 1;
          if (midlet.pageinstruction == 5) midlet.pageinstruction = 1;
          page();
          midlet.tick = 0;
        }
      }
    }

    /**
     * On the first frame (ykey 10) shows page 1 and the arrow and sets ykey 11; then steps tick
     * toward keyrate and paints like the menu.
     */
    private void instruction(Graphics g) {
      if (midlet.ykey == 10) {
        midlet.pageinstruction = 1;
        page();
        midlet.arrow.setVisible(true);
        midlet.ykey = 11;
        midlet.tick = 0;
        midlet.keytime = System.currentTimeMillis();
      }

      midlet.ctime1 = System.currentTimeMillis();
      if (midlet.ctime1 - midlet.keytime >= 100) {
        midlet.keytime = System.currentTimeMillis();
        if (midlet.tick < midlet.keyrate) {
          midlet.tick++;
        }
      }

      g.setColor(0x000000);
      g.fillRect(0, 0, getWidth(), getHeight());
      midlet.layers.setViewWindow(0, 0, getWidth(), getHeight());
      midlet.layers.paint(g, 0, 0);
      flushGraphics();
    }

    /**
     * Level-mode input, taken at tick == keyrate. While sq is visible the player picks a colour
     * with the arrows and plays it with Fire; after a cleared board, Fire starts the next level.
     */
    private void levelmodemode() {
      int keyStates = getKeyStates();
      if (midlet.tick == midlet.keyrate) {
        if (midlet.sq.isVisible()) {
          // choosing the colour the target corner already has does nothing
          if ((keyStates & FIRE_PRESSED) != 0 && midlet.item == midlet.bubble2) {
            if (midlet.soundon) {
              try {
                midlet.missmus.start();
              } catch (MediaException me) {}
            }
            midlet.tick = 0;
          }
          // A valid choice hides the picker, which stays hidden during the rival's move until
          // levelmode's shake count shows it again or the next level starts, so no second choice
          // can be made meanwhile.
          if ((keyStates & FIRE_PRESSED) != 0 && midlet.item != midlet.bubble2) {
            if (midlet.soundon) {
              try {
                midlet.getmus.start();
              } catch (MediaException me) {}
            }
            midlet.sq.setVisible(false);
            fillblock2();
            midlet.tick = 0;
          }
          // The palette has two cells per row, so Up and Down move by 2 and Left and Right by 1,
          // each clamped to 1..colors. With six colours, Down from item 5 gives 7, clamped to 6.
          if ((keyStates & UP_PRESSED) != 0) {
            midlet.item -= 2;
            if (midlet.item < 1) midlet.item = 1;
            activateslider2();
            midlet.tick = 0;
          }
          if ((keyStates & DOWN_PRESSED) != 0) {
            midlet.item += 2;
            if (midlet.item > midlet.colors) midlet.item = midlet.colors;
            activateslider2();
            midlet.tick = 0;
          }
          if ((keyStates & LEFT_PRESSED) != 0) {
            midlet.item--;
            if (midlet.item < 1) midlet.item = 1;
            activateslider2();
            midlet.tick = 0;
          }
          if ((keyStates & RIGHT_PRESSED) != 0) {
            midlet.item++;
            if (midlet.item > midlet.colors) midlet.item = midlet.colors;
            activateslider2();
            midlet.tick = 0;
          }
        }
        // levelclear reaches 10 once the cleared board has been shown
        if (midlet.levelclear == 10 && (keyStates & FIRE_PRESSED) != 0) {
          // Next level: basescore gains the cells owned this level, so the score is a sum over
          // levels. E.g. basescore 1 and owned 120 give basescore 121, and fillblock3 later shows
          // 121 - 1 + owned.
          midlet.level++;
          // leveldigits has three digits, so the level is held at 999.
          if (midlet.level > 999) midlet.level = 999;
          midlet.basescore += midlet.owned;
          midlet.shakecount = 0;
          midlet.sc = midlet.basescore;
          if (midlet.sc > 9999) midlet.sc = 9999;
          midlet.owned = 1;
          midlet.rivalowned = 1;
          showlevelnumbers();
          // Colours rise only when level reaches exactly 4 and 8 and are not lowered here;
          // levelmode's setup sets them back to 4.
          if (midlet.level == 4) midlet.colors = 6;
          if (midlet.level == 8) midlet.colors = 8;
          // fillblock reads level and colors, so both are updated first.
          fillblock();
          midlet.item = 1;
          midlet.sq.setRefPixelPosition(midlet.centerX - 78, midlet.centerY + 36);
          midlet.next.setVisible(false);
          midlet.sq.setVisible(true);
          midlet.levelclear = 0;
          midlet.tick = 0;
        }
      }
    }

    /**
     * Moves sq to palette cell item: odd items in the left column, even in the right, 11 pixels
     * apart both ways, rows from 36 below the centre. E.g. item 6 is row 3, right column: centerX
     * - 67, centerY + 58.
     */
    void activateslider2() {
      switch (midlet.item) {
        case (1): midlet.sq.setRefPixelPosition(midlet.centerX - 78, midlet.centerY + 36);
          break;
        case (2): midlet.sq.setRefPixelPosition(midlet.centerX - 67, midlet.centerY + 36);
          break;
        case (3): midlet.sq.setRefPixelPosition(midlet.centerX - 78, midlet.centerY + 47);
          break;
        case (4): midlet.sq.setRefPixelPosition(midlet.centerX - 67, midlet.centerY + 47);
          break;
        case (5): midlet.sq.setRefPixelPosition(midlet.centerX - 78, midlet.centerY + 58);
          break;
        case (6): midlet.sq.setRefPixelPosition(midlet.centerX - 67, midlet.centerY + 58);
          break;
        case (7): midlet.sq.setRefPixelPosition(midlet.centerX - 78, midlet.centerY + 69);
          break;
        case (8): midlet.sq.setRefPixelPosition(midlet.centerX - 67, midlet.centerY + 69);
          break;
        default:
          break;
      }
    }

    /**
     * Level-mode drawing. On the first frame (ykey 10) it starts level 1 with four colours, a
     * fresh board and the counters; each frame then steps tick, runs the shake and level-clear
     * counters, and paints.
     */
    private void levelmode(Graphics g) {
      if (midlet.ykey == 10) {
        midlet.ykey = 11;
        midlet.tick = 0;
        midlet.back1.setVisible(true);
        midlet.block.setVisible(true);
        midlet.item = 1;
        midlet.colors = 4;
        midlet.level = 1;
        fillblock();
        midlet.pic.setVisible(true);
        midlet.sq.setRefPixelPosition(midlet.centerX - 78, midlet.centerY + 36);
        midlet.sq.setVisible(true);
        midlet.shakecount = 0;
        // Each corner starts with one cell, so score, owned and rival counts start at 1, and
        // basescore 1 keeps sc = basescore - 1 + owned.
        midlet.sc = 1;
        midlet.owned = 1;
        midlet.rivalowned = 1;
        midlet.basescore = 1;
        showlevelnumbers();
        midlet.scoredigits.setVisible(true);
        midlet.owneddigits.setVisible(true);
        midlet.rivaldigits.setVisible(true);
        midlet.leveldigits.setVisible(true);
        midlet.bestdigits.setVisible(true);
        midlet.levelclear = 0;
        midlet.keytime = System.currentTimeMillis();
        midlet.mtime1 = System.currentTimeMillis();
      }

      midlet.ctime1 = System.currentTimeMillis();
      if (midlet.ctime1 - midlet.keytime >= 100) {
        midlet.keytime = System.currentTimeMillis();
        if (midlet.tick < midlet.keyrate) {
          midlet.tick++;
        }
      }

      // shakecount runs from 1 to 7 in 100 ms steps, so the picker returns about 600 ms after a
      // move.
      if (midlet.shakecount > 0 && midlet.ctime1 - midlet.mtime1 >= 100) {
        midlet.mtime1 = System.currentTimeMillis();
        midlet.shakecount++;
      }
      if (midlet.shakecount == 7) {
        midlet.shakecount = 0;
        midlet.sq.setVisible(true);
      }

      // After a full board, levelclear climbs once per 100 ms. At 2 the outcome is decided and it
      // moves to 3 so the decision runs once; it keeps climbing to 10, when levelmodemode accepts
      // Fire. The loss value 100 is outside the counted range, so the count stops and Fire never
      // starts a new level.
      if (midlet.levelclear > 0 && midlet.levelclear < 10 && midlet.ctime1 - midlet.mtime1 >= 100) {
        midlet.mtime1 = System.currentTimeMillis();
        midlet.levelclear++;
      }
      if (midlet.levelclear == 2) {
        midlet.levelclear = 3;
        // A tie counts as a win for the player.
        if (midlet.owned >= midlet.rivalowned) {
          if (midlet.soundon) {
            try {
              midlet.levelmus.start();
            } catch (MediaException me) {}
          }
          midlet.next.setRefPixelPosition(midlet.centerX + 15, midlet.centerY);
          midlet.next.setVisible(true);
        } else {
          // the rival corner owns more cells: game over
          midlet.levelclear = 100;
          if (midlet.soundon) {
            try {
              midlet.gamemusic.start();
            } catch (MediaException me) {}
          }
          midlet.game.setRefPixelPosition(midlet.centerX + 15, midlet.centerY);
          midlet.game.setVisible(true);
        }
      }

      // Fixed backdrop colour painted under the layers.
      g.setColor(0x16B0E9);
      g.fillRect(0, 0, getWidth(), getHeight());
      midlet.layers.setViewWindow(0, 0, getWidth(), getHeight());
      midlet.layers.paint(g, 0, 0);
      flushGraphics();
    }

    /**
     * Builds the 14 by 17 board from two layers on the same grid: block holds ownership tiles and
     * pic holds colour tiles. pic is appended above block, and a TiledLayer cell of 0 is empty, so
     * block shows through only where pic is 0.
     */
    void loadboardlayers() throws IOException {
      midlet.block = new TiledLayer(14, 17, Image.createImage("/block.png"), 10, 10);
      midlet.block.setPosition(midlet.centerX - 55, midlet.centerY - 85);
      midlet.block.setVisible(false);
      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          midlet.block.setCell(x, y, 1);
        }
      }
      midlet.block.setCell(0, 0, 2);
      // Player corner at the top-left cell, rival corner at the bottom-right.
      midlet.block.setCell(13, 16, 3);

      midlet.pic = new TiledLayer(14, 17, Image.createImage("/pic.png"), 10, 10);
      midlet.pic.setPosition(midlet.centerX - 55, midlet.centerY - 85);
      midlet.pic.setVisible(false);

      // A 1 by 2 cover of 21 by 11 pixel tiles over the lower two palette rows; fillblock sets its
      // cells to hide colours not in play.
      midlet.green = new TiledLayer(1, 2, Image.createImage("/green.gif"), 21, 11);
      midlet.green.setPosition(midlet.centerX - 83, midlet.centerY + 53);
      midlet.green.setVisible(false);
    }

    // block cells: 1 free, 2 player's corner, 3 rival corner, 4 obstacle
    void fillblock() {
      // Every cell is made free first, which also clears the previous level's ownership.
      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          midlet.block.setCell(x, y, 1);
        }
      }

      // Obstacles start at level 10: 2 up to level 12, 3 up to 15, 4 up to 18, then 5. Positions
      // exclude the border rows and columns, so they never cover a corner; two may land on the
      // same cell, leaving fewer.
      int obstacles = 0;
      if (midlet.level >= 10 && midlet.level <= 12) obstacles = 2;
      if (midlet.level >= 13 && midlet.level <= 15) obstacles = 3;
      if (midlet.level >= 16 && midlet.level <= 18) obstacles = 4;
      if (midlet.level > 18) obstacles = 5;
      if (obstacles > 0) {
        for (int n = 0; n < obstacles; n++) {
          int x = midlet.r.nextInt(12) + 1;
          int y = midlet.r.nextInt(15) + 1;
          midlet.block.setCell(x, y, 4);
        }
      }

      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          // Free cells get a random colour from 1 to colors; obstacle cells get pic 0 so their
          // block tile shows through.
          int color = midlet.r.nextInt(midlet.colors) + 1;
          if (midlet.block.getCell(x, y) == 1) {
            midlet.pic.setCell(x, y, color);
          } else {
            midlet.pic.setCell(x, y, 0);
          }
        }
      }

      // The corners were still free during the colour pass, so they received colours; they are
      // claimed only now.
      midlet.block.setCell(0, 0, 2);
      midlet.block.setCell(13, 16, 3);
      // The rival's colour must differ from the player's: an equal colour is moved up by one and
      // wrapped, e.g. with four colours both 4 gives 5, turned into 1.
      int cell = midlet.pic.getCell(13, 16);
      if (cell == midlet.pic.getCell(0, 0)) cell++;
      if (cell > midlet.colors) cell = 1;
      midlet.pic.setCell(13, 16, cell);
      // bubble and bubble2 track each side's current colour between moves.
      midlet.bubble = midlet.pic.getCell(0, 0);
      midlet.bubble2 = midlet.pic.getCell(13, 16);

      // green hides palette rows not in play: both lower rows with four colours, only the last row
      // with six, none with eight.
      if (midlet.colors == 4) {
        midlet.green.setCell(0, 0, 1);
        midlet.green.setCell(0, 1, 1);
        midlet.green.setVisible(true);
      }
      if (midlet.colors == 6) {
        midlet.green.setCell(0, 0, 0);
        midlet.green.setCell(0, 1, 1);
        midlet.green.setVisible(true);
      }
      if (midlet.colors == 8) {
        midlet.green.setVisible(false);
      }
    }

    // the player's area takes the chosen colour and grows over matching neighbours
    void fillblock2() {
      // Recolours every owned cell to the chosen colour first, so the growth below compares
      // neighbours against the new colour.
      midlet.bubble = midlet.item;
      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          if (midlet.block.getCell(x, y) == 2) {
            midlet.pic.setCell(x, y, midlet.bubble);
          }
        }
      }
      // Each pass claims cells of the chosen colour next to an owned cell; cells claimed earlier
      // in a pass are seen later in it, so chains in scan order spread at once, and four passes
      // bound the spread per move. Rival cells never match because item never equals bubble2, and
      // obstacles with pic 0 match no colour.
      for (int pass = 0; pass < 4; pass++) {
        for (int x = 0; x < 14; x++) {
          for (int y = 0; y < 17; y++) {
            if (midlet.pic.getCell(x, y) == midlet.bubble) {
              if (x - 1 >= 0 && midlet.pic.getCell(x - 1, y) == midlet.bubble
                  && midlet.block.getCell(x - 1, y) == 2)
                midlet.block.setCell(x, y, 2);
              if (x + 1 < 14 && midlet.pic.getCell(x + 1, y) == midlet.bubble
                  && midlet.block.getCell(x + 1, y) == 2)
                midlet.block.setCell(x, y, 2);
              if (y - 1 >= 0 && midlet.pic.getCell(x, y - 1) == midlet.bubble
                  && midlet.block.getCell(x, y - 1) == 2)
                midlet.block.setCell(x, y, 2);
              if (y + 1 < 17 && midlet.pic.getCell(x, y + 1) == midlet.bubble
                  && midlet.block.getCell(x, y + 1) == 2)
                midlet.block.setCell(x, y, 2);
            }
          }
        }
      }
      midlet.totleft = 0;
      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          if (midlet.block.getCell(x, y) == 1) midlet.totleft++;
        }
      }
      // The rival moves right after the player, within the same key press.
      fillblock3();
    }

    // the rival corner picks a new colour and grows the same way
    void fillblock3() {
      int color;
      // Draws until the colour differs from both corners; with at least four colours there are
      // always two or more choices.
      do {
        color = midlet.r.nextInt(midlet.colors) + 1;
      } while (color == midlet.bubble2 || color == midlet.bubble);
      midlet.bubble2 = color;

      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          if (midlet.block.getCell(x, y) == 3)
            midlet.pic.setCell(x, y, midlet.bubble2);
        }
      }
      for (int pass = 0; pass < 4; pass++) {
        for (int x = 0; x < 14; x++) {
          for (int y = 0; y < 17; y++) {
            // Same growth as fillblock2 for tile 3; player cells never match because bubble2 was
            // drawn unlike bubble.
            if (midlet.pic.getCell(x, y) == midlet.bubble2) {
              if (x - 1 >= 0 && midlet.pic.getCell(x - 1, y) == midlet.bubble2
                  && midlet.block.getCell(x - 1, y) == 3)
                midlet.block.setCell(x, y, 3);
              if (x + 1 < 14 && midlet.pic.getCell(x + 1, y) == midlet.bubble2
                  && midlet.block.getCell(x + 1, y) == 3)
                midlet.block.setCell(x, y, 3);
              if (y - 1 >= 0 && midlet.pic.getCell(x, y - 1) == midlet.bubble2
                  && midlet.block.getCell(x, y - 1) == 3)
                midlet.block.setCell(x, y, 3);
              if (y + 1 < 17 && midlet.pic.getCell(x, y + 1) == midlet.bubble2
                  && midlet.block.getCell(x, y + 1) == 3)
                midlet.block.setCell(x, y, 3);
            }
          }
        }
      }

      // Recounts all three kinds after both moves; these counts drive the digits and the end of
      // the level.
      midlet.totleft = 0;
      midlet.owned = 0;
      midlet.rivalowned = 0;
      for (int x = 0; x < 14; x++) {
        for (int y = 0; y < 17; y++) {
          if (midlet.block.getCell(x, y) == 1) midlet.totleft++;
          if (midlet.block.getCell(x, y) == 2) midlet.owned++;
          if (midlet.block.getCell(x, y) == 3) midlet.rivalowned++;
        }
      }

      // Score is the carried base plus this level's owned cells; e.g. basescore 121 and owned 40
      // give 160. highest follows sc at once, so the best score shown rises during play.
      midlet.sc = midlet.basescore - 1 + midlet.owned;
      if (midlet.sc > 9999) midlet.sc = 9999;
      if (midlet.sc > midlet.highest) midlet.highest = midlet.sc;
      showlevelnumbers();
      // A full board starts the level-clear count; otherwise the shake count starts and the picker
      // stays hidden until it ends.
      if (midlet.totleft == 0) {
        midlet.levelclear = 1;
      } else {
        midlet.shakecount = 1;
      }
    }

    /**
     * Creates the level-mode digit rows from 5 by 5 tiles of number.png, all showing zeros: four
     * digits for score, best, owned and rival, three for level.
     */
    void loadlevelnumbers() throws IOException {
      midlet.scoredigits = new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
      midlet.scoredigits.setCell(0, 0, 10);
      midlet.scoredigits.setCell(1, 0, 10);
      midlet.scoredigits.setCell(2, 0, 10);
      midlet.scoredigits.setCell(3, 0, 10);
      midlet.scoredigits.setPosition(midlet.centerX - 82, midlet.centerY - 19);
      midlet.scoredigits.setVisible(false);

      midlet.bestdigits = new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
      midlet.bestdigits.setCell(0, 0, 10);
      midlet.bestdigits.setCell(1, 0, 10);
      midlet.bestdigits.setCell(2, 0, 10);
      midlet.bestdigits.setCell(3, 0, 10);
      midlet.bestdigits.setPosition(midlet.centerX - 82, midlet.centerY - 44);
      midlet.bestdigits.setVisible(false);

      midlet.owneddigits = new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
      midlet.owneddigits.setCell(0, 0, 10);
      midlet.owneddigits.setCell(1, 0, 10);
      midlet.owneddigits.setCell(2, 0, 10);
      midlet.owneddigits.setCell(3, 0, 10);
      midlet.owneddigits.setPosition(midlet.centerX - 82, midlet.centerY - 4);
      midlet.owneddigits.setVisible(false);

      midlet.rivaldigits = new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
      midlet.rivaldigits.setCell(0, 0, 10);
      midlet.rivaldigits.setCell(1, 0, 10);
      midlet.rivaldigits.setCell(2, 0, 10);
      midlet.rivaldigits.setCell(3, 0, 10);
      midlet.rivaldigits.setPosition(midlet.centerX - 82, midlet.centerY + 10);
      midlet.rivaldigits.setVisible(false);

      midlet.leveldigits = new TiledLayer(3, 1, Image.createImage("/number.png"), 5, 5);
      midlet.leveldigits.setCell(0, 0, 10);
      midlet.leveldigits.setCell(1, 0, 10);
      midlet.leveldigits.setCell(2, 0, 10);
      midlet.leveldigits.setPosition(midlet.centerX - 80, midlet.centerY - 69);
      midlet.leveldigits.setVisible(false);
    }

    // digit tiles: 1-9 are the digits, 10 draws a zero
    void showlevelnumbers() {
      // Splits highest into thousands, hundreds, tens and units by division and remainder; each 0
      // digit is stored as tile 10. E.g. 407 gives 0, 4, 0, 7 and tiles 10, 4, 10, 7. sc is
      // clamped to 9999, so the first digit stays within one tile.
      int best1 = midlet.highest / 1000;
      int bestrest = midlet.highest - best1 * 1000;
      int best2 = bestrest / 100;
      int bestrest2 = bestrest - best2 * 100;
      int best3 = bestrest2 / 10;
      int best4 = bestrest2 - best3 * 10;
      if (best1 == 0) best1 = 10;
      midlet.bestdigits.setCell(0, 0, best1);
      if (best2 == 0) best2 = 10;
      midlet.bestdigits.setCell(1, 0, best2);
      if (best3 == 0) best3 = 10;
      midlet.bestdigits.setCell(2, 0, best3);
      if (best4 == 0) best4 = 10;
      midlet.bestdigits.setCell(3, 0, best4);

      int sc1 = midlet.sc / 1000;
      int screst = midlet.sc - sc1 * 1000;
      int sc2 = screst / 100;
      int screst2 = screst - sc2 * 100;
      int sc3 = screst2 / 10;
      int sc4 = screst2 - sc3 * 10;
      if (sc1 == 0) sc1 = 10;
      midlet.scoredigits.setCell(0, 0, sc1);
      if (sc2 == 0) sc2 = 10;
      midlet.scoredigits.setCell(1, 0, sc2);
      if (sc3 == 0) sc3 = 10;
      midlet.scoredigits.setCell(2, 0, sc3);
      if (sc4 == 0) sc4 = 10;
      midlet.scoredigits.setCell(3, 0, sc4);

      // owned can be at most 238, the 14 by 17 cells, so its thousands digit is always 0.
      int own1 = midlet.owned / 1000;
      int ownrest = midlet.owned - own1 * 1000;
      int own2 = ownrest / 100;
      int ownrest2 = ownrest - own2 * 100;
      int own3 = ownrest2 / 10;
      int own4 = ownrest2 - own3 * 10;
      if (own1 == 0) own1 = 10;
      midlet.owneddigits.setCell(0, 0, own1);
      if (own2 == 0) own2 = 10;
      midlet.owneddigits.setCell(1, 0, own2);
      if (own3 == 0) own3 = 10;
      midlet.owneddigits.setCell(2, 0, own3);
      if (own4 == 0) own4 = 10;
      midlet.owneddigits.setCell(3, 0, own4);

      int rival1 = midlet.rivalowned / 1000;
      int rivalrest = midlet.rivalowned - rival1 * 1000;
      int rival2 = rivalrest / 100;
      int rivalrest2 = rivalrest - rival2 * 100;
      int rival3 = rivalrest2 / 10;
      int rival4 = rivalrest2 - rival3 * 10;
      if (rival1 == 0) rival1 = 10;
      midlet.rivaldigits.setCell(0, 0, rival1);
      if (rival2 == 0) rival2 = 10;
      midlet.rivaldigits.setCell(1, 0, rival2);
      if (rival3 == 0) rival3 = 10;
      midlet.rivaldigits.setCell(2, 0, rival3);
      if (rival4 == 0) rival4 = 10;
      midlet.rivaldigits.setCell(3, 0, rival4);

      // Level has three digits: e.g. 25 gives 0, 2, 5 and tiles 10, 2, 5.
      int level1 = midlet.level / 100;
      int levelrest = midlet.level - level1 * 100;
      int level2 = levelrest / 10;
      int level3 = levelrest - level2 * 10;
      if (level1 == 0) level1 = 10;
      midlet.leveldigits.setCell(0, 0, level1);
      if (level2 == 0) level2 = 10;
      midlet.leveldigits.setCell(1, 0, level2);
      if (level3 == 0) level3 = 10;
      midlet.leveldigits.setCell(2, 0, level3);
    }

    /**
     * Puzzle-mode input. GAME_A toggles pause while playing; Fire starts the next puzzle after a
     * solved one; otherwise the arrows and Fire act by mark2's frame. All checks but the
     * next-puzzle one wait for tick == keyrate, and none but the pause toggle act while paused.
     */
    private void runmodemode() {
      int keyStates = getKeyStates();
      if ((keyStates & GAME_A_PRESSED) != 0 && midlet.tick == midlet.keyrate && midlet.puzzlestate == 0) {
        if (midlet.paused == 0) {
          midlet.paused = 1;
          midlet.pause.setVisible(true);
        } else {
          midlet.paused = 0;
          midlet.pause.setVisible(false);
        }
        midlet.tick = 0;
      }

      // puzzlestate reaches 10 once the solved puzzle has been shown
      if (midlet.puzzlestate == 10 && (keyStates & FIRE_PRESSED) != 0 && midlet.paused == 0) {
        // The score so far becomes the base, so clearmatches adds this puzzle's cleared blocks on
        // top of it.
        midlet.puzzlestate = 0;
        midlet.puzzlecount++;
        if (midlet.puzzlecount > 999) midlet.puzzlecount = 999;
        midlet.puzzlebase = midlet.puzzlescore;
        showpuzzlenumbers();
        place_puzzle();
        midlet.next.setVisible(false);
        midlet.mark2.setPosition(midlet.centerX - 41, midlet.centerY - 80);
        midlet.mark2.setFrame(0);
        midlet.mark2.setVisible(true);
        midlet.curx = 0;
        midlet.cury = 0;
      }

      // frame 0: the cursor moves freely
      if (midlet.mark2.getFrame() == 0 && midlet.tick == midlet.keyrate && midlet.paused == 0) {
        if ((keyStates & FIRE_PRESSED) != 0) {
          // Fire picks up only tiles above 1; empty cells (0) and fixed stones (1) cannot be held.
          if (midlet.block2.getCell(midlet.curx, midlet.cury) > 1) midlet.mark2.setFrame(1);
          midlet.tick = 0;
        }
        if ((keyStates & LEFT_PRESSED) != 0) {
          midlet.curx--;
          if (midlet.curx < 0) {
            midlet.curx = 0;
          } else {
            // Grid cell to pixels: 20 pixels per cell from the grid origin, e.g. curx 2 and cury 3
            // give centerX - 1 and centerY - 20. The position is set only when the new value is
            // inside the grid; at an edge the value is clamped and the mark stays.
            midlet.mark2.setPosition(midlet.centerX - 41 + midlet.curx * 20, midlet.centerY - 80 + midlet.cury * 20);
          }
          midlet.tick = 0;
        }
        if ((keyStates & RIGHT_PRESSED) != 0) {
          midlet.curx++;
          if (midlet.curx > 5) {
            midlet.curx = 5;
          } else {
            midlet.mark2.setPosition(midlet.centerX - 41 + midlet.curx * 20, midlet.centerY - 80 + midlet.cury * 20);
          }
          midlet.tick = 0;
        }
        if ((keyStates & UP_PRESSED) != 0) {
          midlet.cury--;
          if (midlet.cury < 0) {
            midlet.cury = 0;
          } else {
            midlet.mark2.setPosition(midlet.centerX - 41 + midlet.curx * 20, midlet.centerY - 80 + midlet.cury * 20);
          }
          midlet.tick = 0;
        }
        if ((keyStates & DOWN_PRESSED) != 0) {
          midlet.cury++;
          if (midlet.cury > 7) {
            midlet.cury = 7;
          } else {
            midlet.mark2.setPosition(midlet.centerX - 41 + midlet.curx * 20, midlet.centerY - 80 + midlet.cury * 20);
          }
          midlet.tick = 0;
        }
      }

      // frame 1: a block is held and can be pushed sideways into an empty cell
      if (midlet.mark2.getFrame() == 1 && midlet.tick == midlet.keyrate && midlet.paused == 0) {
        if ((keyStates & FIRE_PRESSED) != 0) {
          // Fire releases the hold only while the cursor is on a block; when a clear empties that
          // cell, clearmatches has already set frame 0.
          if (midlet.block2.getCell(midlet.curx, midlet.cury) > 1) midlet.mark2.setFrame(0);
          midlet.tick = 0;
        }
        if ((keyStates & LEFT_PRESSED) != 0 && midlet.mark2.isVisible()) {
          // A push moves the held tile into an empty neighbour and the cursor with it, then sets
          // move 1 so runmode drops it. mark2 is hidden while the block falls, so the isVisible
          // test blocks further pushes until the field settles.
          if (midlet.curx - 1 >= 0 && midlet.block2.getCell(midlet.curx - 1, midlet.cury) == 0) {
            midlet.curx--;
            midlet.mark2.setPosition(midlet.centerX - 41 + midlet.curx * 20, midlet.centerY - 80 + midlet.cury * 20);
            int held = midlet.block2.getCell(midlet.curx + 1, midlet.cury);
            midlet.block2.setCell(midlet.curx + 1, midlet.cury, 0);
            midlet.block2.setCell(midlet.curx, midlet.cury, held);
            midlet.move = 1;
          }
          midlet.tick = 0;
        }
        if ((keyStates & RIGHT_PRESSED) != 0 && midlet.mark2.isVisible()) {
          if (midlet.curx + 1 <= 5 && midlet.block2.getCell(midlet.curx + 1, midlet.cury) == 0) {
            midlet.curx++;
            midlet.mark2.setPosition(midlet.centerX - 41 + midlet.curx * 20, midlet.centerY - 80 + midlet.cury * 20);
            int held = midlet.block2.getCell(midlet.curx - 1, midlet.cury);
            midlet.block2.setCell(midlet.curx - 1, midlet.cury, 0);
            midlet.block2.setCell(midlet.curx, midlet.cury, held);
            midlet.move = 1;
          }
          midlet.tick = 0;
        }
      }
    }

    /**
     * Puzzle-mode drawing. On the first frame (ykey 10) it starts puzzle 1 with score 0 and shows
     * the puzzle counters; each frame then steps tick, runs the fall, solve and clock timers
     * unless paused, and paints.
     */
    private void runmode(Graphics g) {
      if (midlet.ykey == 10) {
        midlet.ykey = 11;
        midlet.tick = 0;
        midlet.back2.setVisible(true);
        midlet.block2.setVisible(true);
        midlet.mark2.setPosition(midlet.centerX - 41, midlet.centerY - 80);
        midlet.mark2.setFrame(0);
        midlet.mark2.setVisible(true);
        midlet.curx = 0;
        midlet.cury = 0;
        midlet.puzzlecount = 1;
        // place_puzzle sets timecount and the block counts, so it runs before the digits are
        // drawn.
        place_puzzle();
        midlet.leftdigits.setVisible(true);
        midlet.paused = 0;
        midlet.puzzlestate = 0;
        midlet.puzzlebase = 0;
        midlet.puzzlescore = 0;
        showpuzzlenumbers();
        midlet.puzzlecountdigits.setVisible(true);
        midlet.puzzlescoredigits.setVisible(true);
        midlet.puzzlebestdigits.setVisible(true);
        midlet.clockdigits.setVisible(true);
        midlet.keytime = System.currentTimeMillis();
        midlet.mtime1 = System.currentTimeMillis();
        midlet.clocktime = System.currentTimeMillis();
      }

      midlet.ctime1 = System.currentTimeMillis();
      if (midlet.ctime1 - midlet.keytime >= 100) {
        midlet.keytime = System.currentTimeMillis();
        if (midlet.tick < midlet.keyrate) {
          midlet.tick++;
        }
      }

      if (midlet.paused == 0) {
        // move 1: the pushed block falls, move 2: the whole field settles
        if (midlet.move > 0 && midlet.ctime1 - midlet.mtime1 >= 300) {
          // One animation step every 300 ms; fallstep hands over to settle by setting move to 2,
          // and clearmatches ends with move 0.
          midlet.mtime1 = System.currentTimeMillis();
          if (midlet.move == 1) fallstep();
          if (midlet.move == 2) settle();
        }
        // After a solve, puzzlestate climbs once per 100 ms; at 2 it shows next and moves to 3 so
        // the sound plays once, then climbs to 10, when runmodemode accepts Fire.
        if (midlet.puzzlestate > 0 && midlet.puzzlestate < 10 && midlet.ctime1 - midlet.mtime1 >= 100) {
          midlet.mtime1 = System.currentTimeMillis();
          midlet.puzzlestate++;
        }
        if (midlet.puzzlestate == 2) {
          midlet.puzzlestate = 3;
          if (midlet.soundon) {
            try {
              midlet.levelmus.start();
            } catch (MediaException me) {}
          }
          midlet.next.setRefPixelPosition(midlet.centerX + 19, midlet.centerY - 20);
          midlet.next.setVisible(true);
        }
        // The clock loses one second per 1000 ms only while playing, unpaused and with no block
        // moving; e.g. a limit of 60 reaches 0 after a minute of such time.
        if (midlet.puzzlestate == 0 && midlet.move == 0 && midlet.ctime1 - midlet.clocktime >= 1000) {
          midlet.clocktime = System.currentTimeMillis();
          midlet.timecount--;
          if (midlet.timecount < 0) midlet.timecount = 0;
          showpuzzlenumbers();
        }
        // Time up is tested every unpaused frame; 100 stops the clock and keeps puzzlestate
        // outside the solve count.
        if (midlet.timecount == 0 && midlet.puzzlestate == 0) {
          midlet.puzzlestate = 100;
          midlet.mark2.setVisible(false);
          if (midlet.soundon) {
            try {
              midlet.gamemusic.start();
            } catch (MediaException me) {}
          }
          midlet.game.setRefPixelPosition(midlet.centerX + 19, midlet.centerY - 20);
          midlet.next.setVisible(false);
          midlet.pause.setVisible(false);
          midlet.timeup.setVisible(true);
          midlet.game.setVisible(true);
        }
      }

      g.setColor(0x16B0E9);
      g.fillRect(0, 0, getWidth(), getHeight());
      midlet.layers.setViewWindow(0, 0, getWidth(), getHeight());
      midlet.layers.paint(g, 0, 0);
      flushGraphics();
    }

    /**
     * Moves the pushed block at the cursor down one row per call. When the cell below is taken or
     * the block reaches row 7, move becomes 2 and settle takes over. E.g. a block in row 5 over
     * two empty cells moves to row 6 on the first call and to row 7 on the second, which also sets
     * move 2.
     */
    void fallstep() {
      if (midlet.cury + 1 < 8 && midlet.block2.getCell(midlet.curx, midlet.cury + 1) > 0) {
        midlet.move = 2;
      }
      if (midlet.cury + 1 < 8 && midlet.block2.getCell(midlet.curx, midlet.cury + 1) == 0) {
        midlet.mark2.setVisible(false);
        midlet.cury++;
        midlet.mark2.setPosition(midlet.centerX - 41 + midlet.curx * 20, midlet.centerY - 80 + midlet.cury * 20);
        int held = midlet.block2.getCell(midlet.curx, midlet.cury - 1);
        midlet.block2.setCell(midlet.curx, midlet.cury - 1, 0);
        midlet.block2.setCell(midlet.curx, midlet.cury, held);
      }
      if (midlet.cury == 7) {
        midlet.move = 2;
      }
    }

    // drops every loose block one row; clears matches once nothing moves
    void settle() {
      // Rows are scanned downwards, so a block moved into row y+1 is met again when that row is
      // scanned and keeps dropping in the same call until it rests. settled stays 1 only when
      // nothing moved, and only then are matches cleared, one 300 ms step after the last drop.
      int settled = 1;
      for (int y = 0; y < 8; y++) {
        for (int x = 0; x < 6; x++) {
          if (midlet.block2.getCell(x, y) > 1 && y + 1 < 8 && midlet.block2.getCell(x, y + 1) == 0) {
            settled = 0;
            int cell = midlet.block2.getCell(x, y);
            midlet.block2.setCell(x, y, 0);
            midlet.block2.setCell(x, y + 1, cell);
          }
        }
      }
      if (settled != 0) {
        clearmatches();
      }
    }

    // cells above 1 are movable blocks; touching blocks of one colour vanish
    void clearmatches() {
      int left2 = 0;
      int left3 = 0;
      int left4 = 0;
      // Clearing ends the animation, so the cursor, clock and pushes resume.
      midlet.move = 0;
      // Two rounds of clear-then-drop let a match formed by the first drop clear as well. Each
      // round scans from the bottom-right; a block matching its left neighbour clears both and a
      // third to the left, and a block matching the one above clears both, plus the upper block's
      // two side neighbours and the block two above when they share the colour.
      for (int pass = 0; pass < 2; pass++) {
        for (int y = 7; y >= 0; y--) {
          for (int x = 5; x >= 0; x--) {
            if (midlet.block2.getCell(x, y) > 1) {
              int cell = midlet.block2.getCell(x, y);
              // cell is read before clearing, so the same block can clear a vertical partner after
              // a horizontal one. E.g. colour 2 at x 3, 4 and 5 in row 7: at x 5 the left match
              // clears 5 and 4, and the x - 2 test clears 3.
              if (x - 1 >= 0 && midlet.block2.getCell(x - 1, y) == cell) {
                midlet.block2.setCell(x, y, 0);
                midlet.block2.setCell(x - 1, y, 0);
                if (x - 2 >= 0 && midlet.block2.getCell(x - 2, y) == cell) {
                  midlet.block2.setCell(x - 2, y, 0);
                }
              }
              if (y - 1 >= 0 && midlet.block2.getCell(x, y - 1) == cell) {
                midlet.block2.setCell(x, y, 0);
                midlet.block2.setCell(x, y - 1, 0);
                if (x - 1 >= 0 && midlet.block2.getCell(x - 1, y - 1) == cell) {
                  midlet.block2.setCell(x - 1, y - 1, 0);
                }
                if (x + 1 <= 5 && midlet.block2.getCell(x + 1, y - 1) == cell) {
                  midlet.block2.setCell(x + 1, y - 1, 0);
                }
                if (y - 2 >= 0 && midlet.block2.getCell(x, y - 2) == cell) {
                  midlet.block2.setCell(x, y - 2, 0);
                }
              }
            }
          }
        }
        // Same full drop as settle, so the second round sees the field after the first round's
        // clears.
        for (int y = 0; y < 8; y++) {
          for (int x = 0; x < 6; x++) {
            if (midlet.block2.getCell(x, y) > 1 && y + 1 < 8 && midlet.block2.getCell(x, y + 1) == 0) {
              int cell = midlet.block2.getCell(x, y);
              midlet.block2.setCell(x, y, 0);
              midlet.block2.setCell(x, y + 1, cell);
            }
          }
        }
      }
      for (int x = 5; x >= 0; x--) {
        for (int y = 7; y >= 0; y--) {
          if (midlet.block2.getCell(x, y) == 2) left2++;
          if (midlet.block2.getCell(x, y) == 3) left3++;
          if (midlet.block2.getCell(x, y) == 4) left4++;
        }
      }
      // A held block that was cleared returns mark2 to frame 0, so the cursor moves freely again.
      if (midlet.block2.getCell(midlet.curx, midlet.cury) == 0) {
        midlet.mark2.setFrame(0);
      }
      int remaining = left2 + left3 + left4;
      // getmus plays only when this settle removed blocks, compared with the counts from before.
      if (remaining < midlet.count2 + midlet.count3 + midlet.count4 && midlet.soundon) {
        try {
          midlet.getmus.start();
        } catch (MediaException me) {}
      }
      midlet.count2 = left2;
      midlet.count3 = left3;
      midlet.count4 = left4;
      // With no blocks left the puzzle is solved and the solve count starts.
      if (remaining > 0) {
        midlet.mark2.setVisible(true);
      } else {
        midlet.mark2.setVisible(false);
        midlet.puzzlestate = 1;
      }
      showcounts();
      // Score adds the blocks cleared in this puzzle to the base; e.g. startcount 8 with 3 left
      // gives puzzlebase + 5.
      midlet.puzzlescore = midlet.puzzlebase + midlet.startcount - remaining;
      if (midlet.puzzlescore > 9999) midlet.puzzlescore = 9999;
      if (midlet.puzzlescore > midlet.highest2) midlet.highest2 = midlet.puzzlescore;
      showpuzzlenumbers();

      // a single block left of a colour can never be cleared: the puzzle is lost
      if (midlet.count2 == 1) {
        // Each colour is checked on its own and all lead to the same loss display, with miss shown
        // instead of timeup.
        midlet.puzzlestate = 100;
        midlet.mark2.setVisible(false);
        if (midlet.soundon) {
          try {
            midlet.gamemusic.start();
          } catch (MediaException me) {}
        }
        midlet.game.setRefPixelPosition(midlet.centerX + 19, midlet.centerY - 20);
        midlet.pause.setVisible(false);
        midlet.miss.setVisible(true);
        midlet.game.setVisible(true);
      }
      if (midlet.count3 == 1) {
        midlet.puzzlestate = 100;
        midlet.mark2.setVisible(false);
        if (midlet.soundon) {
          try {
            midlet.gamemusic.start();
          } catch (MediaException me) {}
        }
        midlet.game.setRefPixelPosition(midlet.centerX + 19, midlet.centerY - 20);
        midlet.pause.setVisible(false);
        midlet.miss.setVisible(true);
        midlet.game.setVisible(true);
      }
      if (midlet.count4 == 1) {
        midlet.puzzlestate = 100;
        midlet.mark2.setVisible(false);
        if (midlet.soundon) {
          try {
            midlet.gamemusic.start();
          } catch (MediaException me) {}
        }
        midlet.game.setRefPixelPosition(midlet.centerX + 19, midlet.centerY - 20);
        midlet.pause.setVisible(false);
        midlet.miss.setVisible(true);
        midlet.game.setVisible(true);
      }
    }

    /**
     * Builds the 6 by 8 puzzle grid of 20 pixel tiles at the same origin as mark2, all cells
     * empty.
     */
    void loadpuzzlelayer() throws IOException {
      midlet.block2 = new TiledLayer(6, 8, Image.createImage("/block2.png"), 20, 20);
      midlet.block2.setPosition(midlet.centerX - 41, midlet.centerY - 80);
      midlet.block2.setVisible(false);
      for (int x = 0; x < 6; x++) {
        for (int y = 0; y < 8; y++) {
          midlet.block2.setCell(x, y, 0);
        }
      }
    }

    /**
     * The locals count2 and count3 shadow the fields of the same names; here they hold digits of
     * puzzlecount, not block counts. Digits are stored as in showlevelnumbers, with 0 as tile 10.
     */
    void showpuzzlenumbers() {
      int count1 = midlet.puzzlecount / 100;
      int countrest = midlet.puzzlecount - count1 * 100;
      int count2 = countrest / 10;
      int count3 = countrest - count2 * 10;
      if (count1 == 0) count1 = 10;
      midlet.puzzlecountdigits.setCell(0, 0, count1);
      if (count2 == 0) count2 = 10;
      midlet.puzzlecountdigits.setCell(1, 0, count2);
      if (count3 == 0) count3 = 10;
      midlet.puzzlecountdigits.setCell(2, 0, count3);

      int best1 = midlet.highest2 / 1000;
      int bestrest = midlet.highest2 - best1 * 1000;
      int best2 = bestrest / 100;
      int bestrest2 = bestrest - best2 * 100;
      int best3 = bestrest2 / 10;
      int best4 = bestrest2 - best3 * 10;
      if (best1 == 0) best1 = 10;
      midlet.puzzlebestdigits.setCell(0, 0, best1);
      if (best2 == 0) best2 = 10;
      midlet.puzzlebestdigits.setCell(1, 0, best2);
      if (best3 == 0) best3 = 10;
      midlet.puzzlebestdigits.setCell(2, 0, best3);
      if (best4 == 0) best4 = 10;
      midlet.puzzlebestdigits.setCell(3, 0, best4);

      int sc1 = midlet.puzzlescore / 1000;
      int screst = midlet.puzzlescore - sc1 * 1000;
      int sc2 = screst / 100;
      int screst2 = screst - sc2 * 100;
      int sc3 = screst2 / 10;
      int sc4 = screst2 - sc3 * 10;
      if (sc1 == 0) sc1 = 10;
      midlet.puzzlescoredigits.setCell(0, 0, sc1);
      if (sc2 == 0) sc2 = 10;
      midlet.puzzlescoredigits.setCell(1, 0, sc2);
      if (sc3 == 0) sc3 = 10;
      midlet.puzzlescoredigits.setCell(2, 0, sc3);
      if (sc4 == 0) sc4 = 10;
      midlet.puzzlescoredigits.setCell(3, 0, sc4);

      // The clock has two digits; e.g. 40 gives tiles 4 and 10. timecount starts at 60 or 40, so
      // two digits suffice.
      int timecount1 = midlet.timecount / 10;
      int timecount2 = midlet.timecount % 10;
      if (timecount1 == 0) timecount1 = 10;
      midlet.clockdigits.setCell(0, 0, timecount1);
      if (timecount2 == 0) timecount2 = 10;
      midlet.clockdigits.setCell(1, 0, timecount2);
    }

    /**
     * leftdigits is one column of nine cells; rows 0, 4 and 8 show the counts of colours 2, 3 and
     * 4 as single digits, and the empty rows between space them out. Layouts place at most three
     * of a colour, so one digit suffices.
     */
    void showcounts() {
      int left2 = midlet.count2;
      if (left2 == 0) left2 = 10;
      midlet.leftdigits.setCell(0, 0, left2);
      int left3 = midlet.count3;
      if (left3 == 0) left3 = 10;
      midlet.leftdigits.setCell(0, 4, left3);
      int left4 = midlet.count4;
      if (left4 == 0) left4 = 10;
      midlet.leftdigits.setCell(0, 8, left4);
    }

    /**
     * Builds the puzzle-mode counters like loadlevelnumbers, with every shown digit starting as
     * zero and the gap rows of leftdigits left empty (tile 0).
     */
    void loadcountlayers2() throws IOException {
      midlet.leftdigits = new TiledLayer(1, 9, Image.createImage("/number.png"), 5, 5);
      midlet.leftdigits.setCell(0, 0, 10);
      midlet.leftdigits.setCell(0, 1, 0);
      midlet.leftdigits.setCell(0, 2, 0);
      midlet.leftdigits.setCell(0, 3, 0);
      midlet.leftdigits.setCell(0, 4, 10);
      midlet.leftdigits.setCell(0, 5, 0);
      midlet.leftdigits.setCell(0, 6, 0);
      midlet.leftdigits.setCell(0, 7, 0);
      midlet.leftdigits.setCell(0, 8, 10);
      midlet.leftdigits.setPosition(midlet.centerX - 58, midlet.centerY + 28);
      midlet.leftdigits.setVisible(false);

      midlet.puzzlecountdigits = new TiledLayer(3, 1, Image.createImage("/number.png"), 5, 5);
      midlet.puzzlecountdigits.setCell(0, 0, 10);
      midlet.puzzlecountdigits.setCell(1, 0, 10);
      midlet.puzzlecountdigits.setCell(2, 0, 10);
      midlet.puzzlecountdigits.setPosition(midlet.centerX - 73, midlet.centerY - 69);
      midlet.puzzlecountdigits.setVisible(false);

      midlet.puzzlebestdigits = new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
      midlet.puzzlebestdigits.setCell(0, 0, 10);
      midlet.puzzlebestdigits.setCell(1, 0, 10);
      midlet.puzzlebestdigits.setCell(2, 0, 10);
      midlet.puzzlebestdigits.setCell(3, 0, 10);
      midlet.puzzlebestdigits.setPosition(midlet.centerX - 75, midlet.centerY - 44);
      midlet.puzzlebestdigits.setVisible(false);

      midlet.puzzlescoredigits = new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
      midlet.puzzlescoredigits.setCell(0, 0, 10);
      midlet.puzzlescoredigits.setCell(1, 0, 10);
      midlet.puzzlescoredigits.setCell(2, 0, 10);
      midlet.puzzlescoredigits.setCell(3, 0, 10);
      midlet.puzzlescoredigits.setPosition(midlet.centerX - 75, midlet.centerY - 19);
      midlet.puzzlescoredigits.setVisible(false);

      midlet.clockdigits = new TiledLayer(2, 1, Image.createImage("/number.png"), 5, 5);
      midlet.clockdigits.setCell(0, 0, 10);
      midlet.clockdigits.setCell(1, 0, 10);
      midlet.clockdigits.setPosition(midlet.centerX - 70, midlet.centerY + 6);
      midlet.clockdigits.setVisible(false);
    }

    // tile 1 is a fixed stone, tiles 2-4 are the coloured blocks
    void place_puzzle() {
      // Puzzles after the twelfth get 40 seconds instead of 60.
      midlet.timecount = 60;
      if (midlet.puzzlecount > 12) midlet.timecount = 40;
      for (int x = 0; x < 6; x++) {
        for (int y = 0; y < 8; y++) {
          midlet.block2.setCell(x, y, 0);
        }
      }
      // Layouts repeat every 13 puzzles, with remainder 0 taken as layout 1; e.g. puzzles 13 and
      // 14 both use layout 1 and puzzle 15 uses layout 2.
      int layout = midlet.puzzlecount % 13;
      if (layout == 0) layout = 1;
      switch (layout) {
        // Each layout places blocks on empty cells and must set count2 to count4 to the number of
        // tiles 2, 3 and 4 it placed; startcount is their sum and the score counts cleared blocks
        // from it.
        case 1:
          midlet.block2.setCell(0, 5, 3);
          midlet.block2.setCell(0, 6, 1);
          midlet.block2.setCell(2, 7, 2);
          midlet.block2.setCell(3, 7, 3);
          midlet.block2.setCell(5, 5, 2);
          midlet.block2.setCell(5, 6, 1);
          midlet.count2 = 2;
          midlet.count3 = 2;
          midlet.count4 = 0;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 2:
          midlet.block2.setCell(0, 4, 3);
          midlet.block2.setCell(0, 5, 1);
          midlet.block2.setCell(2, 7, 3);
          midlet.block2.setCell(3, 6, 3);
          midlet.block2.setCell(3, 7, 2);
          midlet.block2.setCell(5, 4, 2);
          midlet.block2.setCell(5, 5, 1);
          midlet.count2 = 2;
          midlet.count3 = 3;
          midlet.count4 = 0;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 3:
          midlet.block2.setCell(0, 2, 2);
          midlet.block2.setCell(0, 3, 4);
          midlet.block2.setCell(0, 4, 1);
          midlet.block2.setCell(2, 4, 2);
          midlet.block2.setCell(2, 5, 3);
          midlet.block2.setCell(2, 6, 2);
          midlet.block2.setCell(2, 7, 3);
          midlet.block2.setCell(4, 2, 3);
          midlet.block2.setCell(4, 3, 4);
          midlet.block2.setCell(4, 4, 1);
          midlet.block2.setCell(5, 4, 1);
          midlet.count2 = 3;
          midlet.count3 = 3;
          midlet.count4 = 2;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 4:
          midlet.block2.setCell(0, 4, 2);
          midlet.block2.setCell(0, 5, 1);
          midlet.block2.setCell(2, 6, 3);
          midlet.block2.setCell(2, 7, 2);
          midlet.block2.setCell(3, 6, 2);
          midlet.block2.setCell(3, 7, 3);
          midlet.block2.setCell(4, 4, 1);
          midlet.block2.setCell(5, 3, 3);
          midlet.block2.setCell(5, 4, 1);
          midlet.count2 = 3;
          midlet.count3 = 3;
          midlet.count4 = 0;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 5:
          midlet.block2.setCell(0, 5, 4);
          midlet.block2.setCell(0, 6, 2);
          midlet.block2.setCell(0, 7, 3);
          midlet.block2.setCell(1, 6, 3);
          midlet.block2.setCell(1, 7, 2);
          midlet.block2.setCell(2, 7, 4);
          midlet.block2.setCell(5, 2, 3);
          midlet.block2.setCell(5, 3, 4);
          midlet.block2.setCell(5, 4, 1);
          midlet.count2 = 2;
          midlet.count3 = 3;
          midlet.count4 = 3;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 6:
          midlet.block2.setCell(0, 4, 4);
          midlet.block2.setCell(0, 5, 1);
          midlet.block2.setCell(1, 6, 4);
          midlet.block2.setCell(1, 7, 3);
          midlet.block2.setCell(2, 7, 4);
          midlet.block2.setCell(4, 7, 2);
          midlet.block2.setCell(5, 3, 2);
          midlet.block2.setCell(5, 4, 3);
          midlet.block2.setCell(5, 5, 1);
          midlet.count2 = 2;
          midlet.count3 = 2;
          midlet.count4 = 3;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 7:
          midlet.block2.setCell(0, 3, 4);
          midlet.block2.setCell(0, 4, 2);
          midlet.block2.setCell(0, 5, 1);
          midlet.block2.setCell(2, 7, 3);
          midlet.block2.setCell(3, 6, 4);
          midlet.block2.setCell(3, 7, 2);
          midlet.block2.setCell(5, 3, 3);
          midlet.block2.setCell(5, 4, 1);
          midlet.block2.setCell(5, 7, 4);
          midlet.count2 = 2;
          midlet.count3 = 2;
          midlet.count4 = 3;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 8:
          midlet.block2.setCell(0, 5, 3);
          midlet.block2.setCell(0, 6, 1);
          midlet.block2.setCell(3, 5, 4);
          midlet.block2.setCell(3, 6, 2);
          midlet.block2.setCell(3, 7, 3);
          midlet.block2.setCell(4, 3, 1);
          midlet.block2.setCell(5, 1, 4);
          midlet.block2.setCell(5, 2, 2);
          midlet.block2.setCell(5, 3, 1);
          midlet.block2.setCell(5, 4, 4);
          midlet.block2.setCell(5, 5, 2);
          midlet.block2.setCell(5, 6, 3);
          midlet.block2.setCell(5, 7, 1);
          midlet.count2 = 3;
          midlet.count3 = 3;
          midlet.count4 = 3;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 9:
          midlet.block2.setCell(0, 7, 1);
          midlet.block2.setCell(1, 7, 4);
          midlet.block2.setCell(2, 5, 3);
          midlet.block2.setCell(2, 6, 2);
          midlet.block2.setCell(2, 7, 3);
          midlet.block2.setCell(3, 5, 2);
          midlet.block2.setCell(3, 6, 4);
          midlet.block2.setCell(3, 7, 2);
          midlet.block2.setCell(4, 4, 3);
          midlet.block2.setCell(4, 5, 1);
          midlet.block2.setCell(5, 5, 1);
          midlet.count2 = 3;
          midlet.count3 = 3;
          midlet.count4 = 2;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 10:
          midlet.block2.setCell(0, 7, 1);
          midlet.block2.setCell(1, 5, 4);
          midlet.block2.setCell(1, 6, 2);
          midlet.block2.setCell(1, 7, 3);
          midlet.block2.setCell(2, 7, 2);
          midlet.block2.setCell(4, 3, 3);
          midlet.block2.setCell(4, 4, 2);
          midlet.block2.setCell(4, 5, 4);
          midlet.block2.setCell(4, 6, 1);
          midlet.block2.setCell(5, 6, 1);
          midlet.count2 = 3;
          midlet.count3 = 2;
          midlet.count4 = 2;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 11:
          midlet.block2.setCell(0, 6, 1);
          midlet.block2.setCell(1, 4, 4);
          midlet.block2.setCell(1, 5, 2);
          midlet.block2.setCell(1, 6, 1);
          midlet.block2.setCell(2, 6, 2);
          midlet.block2.setCell(2, 7, 3);
          midlet.block2.setCell(3, 7, 2);
          midlet.block2.setCell(4, 7, 4);
          midlet.block2.setCell(5, 4, 3);
          midlet.block2.setCell(5, 5, 1);
          midlet.block2.setCell(5, 6, 4);
          midlet.block2.setCell(5, 7, 3);
          midlet.count2 = 3;
          midlet.count3 = 3;
          midlet.count4 = 3;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        case 12:
          midlet.block2.setCell(0, 5, 1);
          midlet.block2.setCell(1, 4, 3);
          midlet.block2.setCell(1, 5, 1);
          midlet.block2.setCell(2, 6, 4);
          midlet.block2.setCell(2, 7, 3);
          midlet.block2.setCell(3, 6, 3);
          midlet.block2.setCell(3, 7, 2);
          midlet.block2.setCell(4, 5, 1);
          midlet.block2.setCell(4, 6, 2);
          midlet.block2.setCell(4, 7, 4);
          midlet.block2.setCell(5, 3, 2);
          midlet.block2.setCell(5, 4, 4);
          midlet.block2.setCell(5, 5, 1);
          midlet.count2 = 3;
          midlet.count3 = 3;
          midlet.count4 = 3;
          midlet.startcount = midlet.count2 + midlet.count3 + midlet.count4;
          showcounts();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Random subclass whose nextInt draws from the inherited next(31) generator.
   */
  public static class random extends Random {
    private final BloxAway midlet;

    public random(BloxAway midlet) {
      this.midlet = midlet;
    }

    // uniform value in [0, n) without modulo bias
    public int nextInt(int n) {
      // n must be positive; 0 or less throws.
      if (n <= 0) {
        throw new IllegalArgumentException("n must be positive");
      }
      // n & -n keeps the lowest set bit, which equals n only for powers of two. Then n * next(31)
      // >> 31 takes the top bits of the 31 random bits: e.g. n 8 gives 0 to 7 from the highest
      // three bits, and n 1 always gives 0.
      if ((n & -n) == n) {
        return (int) ((long) n * next(31) >> 31);
      }
      int bits;
      int val;
      // bits - val is the multiple of n at or below bits; adding n - 1 passes the int maximum and
      // turns negative only when that multiple starts an incomplete final block, so such draws are
      // repeated and every remainder stays equally likely.
      do {
        bits = next(31);
        val = bits % n;
      } while (bits - val + (n - 1) < 0);
      return val;
    }
  }
}
