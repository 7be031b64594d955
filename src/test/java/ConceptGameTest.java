/*
 * Drives the concept game end to end through its windows and modal dialogs, one JUnit test per
 * behaviour: first sign-in, resuming a saved game, page linking, reading and level progress,
 * notes, colours, search, paging and erasing. Each test builds a game whose exit() only sets a
 * flag, then starts a Player thread to answer the dialogs that the call under test opens. setUp
 * saves parties.jx and tearDown restores it, deletes the per-game files and disposes every window,
 * so tests do not see each other's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ConceptGameTest {

  static final String NAME = "Essai";

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  /**
   * Shared with the game. The tests check that the player's name is added to it or removed from
   * it.
   */
  File parties = new File("parties.jx");
  byte[] partiesBefore;
  boolean exited;
  ConceptGame game;
  ConceptGame.GameFrame frame;

  @Before
  public void setUp() throws Exception {
    // null records that the file did not exist, so tearDown deletes it instead of writing it back.
    partiesBefore = parties.exists() ? Files.readAllBytes(parties.toPath()) : null;
    // the game as the program joins it, up to the step before Jeux.exitApp()
    game = new ConceptGame() {
      @Override
      void exit() {
        exited = true;
      }
    };
    game.currentGame = NAME;
    game.menuFrame.setVisible(true);  // as start() shows it before any dialog
  }

  @After
  public void tearDown() throws Exception {
    // The game keeps six files per player, numbered 1 to 6 after the name.
    for (int i = 1; i <= 6; i++) new File("j" + NAME + i + ".jx").delete();
    if (partiesBefore == null) parties.delete();
    else Files.write(parties.toPath(), partiesBefore);
    // Leftover frames or dialogs would otherwise be found by the next test's Player.
    for (Window window : Window.getWindows()) window.dispose();
  }

  /**
   * gameFrame is only set by startGame(), so frame must be read after it. returnToMenu() replaces
   * it, which is why a test reads it again later.
   */
  void startGame() {
    game.startGame();
    frame = game.gameFrame;
  }

  /**
   * If the thread is still alive after 10 s, it is still waiting for a dialog that never appeared.
   */
  void finish(Player player) throws Exception {
    player.join(10_000);
    assertFalse("dialogs left unanswered", player.isAlive());
  }

  /**
   * Index 1 of pageTheses holds the page's main thesis.
   */
  int main() {
    return frame.pageTheses[1].number;
  }

  /**
   * The key press is sent straight to the toolbar, so no real keyboard focus is needed.
   */
  void key(int code) {
    frame.toolbar.dispatchEvent(new KeyEvent(frame.toolbar, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  @Test
  public void newPlayerPassesTitleNameAndNumberGateToTheMenu() throws Exception {
    // Five dialogs are expected in this order: the title, the name, the name confirmation, the
    // number gate ("30" passes) and a final one. Clearing currentGame makes start() take the
    // new-player path.
    Player player = new Player(null, "Entrer", NAME, "Continuer", null, "Oui",
        "30", "Continuer", null, "Interrompre la lecture");
    game.currentGame = null;
    game.start();
    finish(player);
    assertEquals(NAME, game.currentGame);
    assertTrue(player.seen.contains("Est-ce le nom juste ? " + NAME));
    assertTrue(exited);
  }

  @Test
  public void refusedNameIsAskedAgainAndWrongNumberIsRefused() throws Exception {
    // The first name is refused with "Non", so askName must ask again and return the second name.
    // Then "29" must make verifyCode() return false.
    Player player = new Player(NAME + "x", "Continuer", null, "Non", NAME, "Continuer", null, "Oui");
    assertEquals(NAME, game.menuFrame.askName(new java.util.ArrayList()));
    finish(player);
    player = new Player("29", "Continuer", null, "Fin");
    assertFalse(game.menuFrame.verifyCode());
    finish(player);
    assertTrue(player.seen.contains("Vous n'avez pas donné le bon chiffre"));
  }

  @Test
  public void returningPlayerResumesWhereTheGameWasSaved() throws Exception {
    startGame();
    assertTrue(Jeux.readLines(parties, false).contains(NAME));
    // Moving the last activity back 60 s makes the page being left count as read, so page 1
    // becomes solved.
    frame.lastActivityTime -= 60_000;
    frame.refresh(3, 1);
    game.gameData.setNote(3, "une note");
    game.gameData.textColors[3] = Color.red;
    // Action 3 turns on the paired layout, which must also come back after resuming.
    frame.onToolbarAction(3);
    Player player = new Player(null, "Lire");
    game.returnToMenu();
    finish(player);
    // The note must not be found in the fourth save file.
    assertFalse(new String(Files.readAllBytes(new File("j" + NAME + "4.jx").toPath())).contains("une note"));
    frame = game.gameFrame;
    assertEquals(3, main());
    assertEquals("[1]", frame.solvedIds.toString());
    assertEquals(1, frame.level);
    assertEquals("une note", game.gameData.getNote(3));
    assertEquals(Color.red, game.gameData.textColors[3]);
    assertTrue(frame.pairedLayout);
  }

  @Test
  public void pageShowsLinkedThesesOfThePlayersLevel() {
    startGame();
    frame.refresh(4, 1);
    assertEquals(4, frame.pageTheses.length);  // 4, 1 and 14; 17 is of level 2
    assertEquals(14, frame.pageTheses[3].number);
    frame.refresh(17, 1);
    assertEquals(1, main());
    // Thesis 15 leads to 18 as its main thesis, while 16 does not stay the main one.
    frame.refresh(15, 1);  // answer 0018
    assertEquals(18, main());
    frame.refresh(16, 1);  // empty answer
    assertNotEquals(16, main());
  }

  @Test
  public void clickOnLinkedThesisMakesItTheMainOne() {
    startGame();
    ConceptGame.ThesisCell cell = frame.cellPanels[3];
    // A single click at (5, 5) on cell 3 makes its thesis the main one. The tests then expect that
    // thesis to show in cell 1.
    cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    assertEquals(3, main());
    assertEquals(3, frame.cellPanels[1].theses[1].number);
  }

  @Test
  public void pageLeftOpenLongEnoughIsReadOnceAndLevelRises() {
    startGame();
    // Trace: page 1 is left at once, so it is not read (title "1,0"). Page 2 is read, then page 1,
    // then page 2 again. The repeat does not count twice, so the solved list is [2, 1] and the
    // title is "1,2".
    frame.refresh(2, 1);  // left at once: not read
    assertEquals("JEUX DE CONCEPTS 1,0", frame.getTitle());
    frame.lastActivityTime -= 60_000;
    frame.refresh(1, 1);
    frame.lastActivityTime -= 60_000;
    frame.refresh(2, 1);
    frame.lastActivityTime -= 60_000;
    frame.refresh(1, 1);
    assertEquals("[2, 1]", frame.solvedIds.toString());
    assertEquals("JEUX DE CONCEPTS 1,2", frame.getTitle());
    // Each value is the last one of a level: 60 gives 1 and 61 gives 2, up to 1500 giving 5 and
    // 1501 giving 6.
    int[] steps = {60, 250, 750, 1000, 1500};
    for (int i = 0; i < steps.length; i++) {
      assertEquals(i + 1, frame.updateLevel(steps[i]));
      assertEquals(i + 2, frame.updateLevel(steps[i] + 1));
    }
  }

  @Test
  public void noteIsKeptShownAndSaved() throws Exception {
    startGame();
    frame.refresh(2, 1);
    // The text is typed, then the note window is closed instead of pressing a button. The button
    // reads "NOTES" only on a page that has a note.
    Player player = new Player("une idée à suivre", null);
    frame.onToolbarAction(0);
    finish(player);
    assertEquals("une idée à suivre", game.gameData.getNote(2));
    frame.refresh(1, 1);
    assertEquals("Notes", frame.toolbar.buttons[0].getText());
    frame.refresh(2, 1);
    assertEquals("NOTES", frame.toolbar.buttons[0].getText());
    game.gameData.save();
    // A new GameData for the same name reads back what save() wrote.
    assertEquals("une idée à suivre", game.new GameData(NAME).getNote(2));
  }

  @Test
  public void colourOfTheMainThesisIsKeptAndSaved() throws Exception {
    startGame();
    frame.refresh(2, 1);
    // The colour button is off at level 1 and on once level is set to 4.
    assertFalse(frame.toolbar.buttons[1].isEnabled());
    frame.level = 4;
    frame.refresh(3, 1);
    assertTrue(frame.toolbar.buttons[1].isEnabled());
    Player player = new Player("#ff0000", "OK");
    frame.onToolbarAction(1);
    finish(player);
    assertEquals(Color.red, frame.pageTheses[1].color);
    game.gameData.save();
    assertEquals(Color.red, game.new GameData(NAME).textColors[3]);
  }

  void search(String word, String where, int expected) throws Exception {
    // the search itself answers only eight times in ten
    int tries = 0;
    // With tries pre-incremented, at most 30 searches run before the final assertion.
    do {
      Player player = new Player(word, where);
      frame.onToolbarAction(2);
      finish(player);
    } while (main() != expected && ++tries < 30);
    assertEquals(expected, main());
  }

  @Test
  public void searchLeadsToTheThesisOfTheWordFound() throws Exception {
    startGame();
    assertFalse(frame.toolbar.buttons[2].isEnabled());
    frame.level = 6;
    frame.refresh(2, 1);
    assertTrue(frame.toolbar.buttons[2].isEnabled());
    game.gameData.setNote(5, "un mot rare");
    search("rare", "Notes", 5);
    search("imagination", "Thèses", 9);
    // A word that is not found leaves the main thesis at 9, from the previous search.
    search("introuvable", "Thèses", 9);
  }

  @Test
  public void modeSwitchesTheLayoutAndPagingWrapsAround() {
    startGame();
    assertTrue(frame.toolbar.buttons[6].isEnabled());
    assertEquals("Nombre de thèses :  9", frame.toolbar.countLabel.getText());
    // Action 6 pages forward and action 5 pages back. 7 wraps round to 4, and HOME goes to 1.
    frame.onToolbarAction(6);
    assertEquals(7, frame.cellPanels[1].index);
    assertEquals(1, frame.cellPanels[4].index);
    frame.onToolbarAction(6);
    assertEquals(4, frame.cellPanels[1].index);
    frame.onToolbarAction(5);
    assertEquals(7, frame.cellPanels[1].index);
    key(KeyEvent.VK_HOME);
    assertEquals(1, frame.cellPanels[1].index);
    key(KeyEvent.VK_PAGE_DOWN);
    assertEquals(7, frame.cellPanels[1].index);
    key(KeyEvent.VK_PAGE_UP);
    assertEquals(1, frame.cellPanels[1].index);
    frame.onToolbarAction(3);
    assertTrue(frame.pairedLayout);
    assertEquals(new Color(243, 243, 243), frame.cellPanels[1].getBackground());
    // In the paired layout the cells are indexed differently: cell 2 follows cell 1, and cell 5
    // holds index 0.
    frame.onToolbarAction(6);
    assertEquals(1, frame.cellPanels[1].index);
    assertEquals(7, frame.cellPanels[2].index);
    assertEquals(0, frame.cellPanels[5].index);
    frame.onToolbarAction(6);
    assertEquals(2, frame.cellPanels[2].index);
    frame.onToolbarAction(5);
    assertEquals(7, frame.cellPanels[2].index);
    frame.onToolbarAction(3);
    assertFalse(frame.pairedLayout);
  }

  @Test
  public void eraseDeletesTheFilesAndTheName() throws Exception {
    startGame();
    game.gameData.save();
    // Answering "Non" keeps the files. Answering "Oui" deletes all six, removes the name from
    // parties.jx and calls exit().
    Player player = new Player(null, "Non", null, "Interrompre la lecture");
    game.eraseGame();
    finish(player);
    assertTrue(new File("j" + NAME + "1.jx").exists());
    player = new Player(null, "Oui");
    game.eraseGame();
    finish(player);
    for (int i = 1; i <= 6; i++) assertFalse(new File("j" + NAME + i + ".jx").exists());
    assertFalse(Jeux.readLines(parties, false).contains(NAME));
    assertTrue(exited);
  }
}
