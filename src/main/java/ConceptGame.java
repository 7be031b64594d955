/*
 * Runs a Swing concept-linking game in two frames that share state through the enclosing
 * ConceptGame instance. The menu frame steps through title, name, code and menu cards using modal
 * dialogs. The game frame then shows a main thesis and the theses listed in its answer, spread
 * over six cells above a toolbar. start() fixes the order of the opening steps. dispatch() routes
 * each menu choice, and startGame and returnToMenu swap the two frames, calling dispatch again so
 * the menu keeps coming back. Per-player progress lives in GameData, loaded from six files named
 * after the player and saved on return to the menu, while the list of known players is kept in
 * parties.jx. GameFrame rebuilds pages, credits a thesis as solved once its page has stayed open
 * long enough, and raises the level from the solved count; cells and toolbar send clicks back into
 * refresh and onToolbarAction.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Holds the menu frame for the whole run plus the current game's frame and data; inner classes
 * reach these through ConceptGame.this, and GameData.save reads gameFrame directly, so a game
 * frame must exist before any save.
 */
class ConceptGame {
  
  /**
   * Built as a field initialiser, so the menu frame exists before start() runs.
   */
  MenuFrame menuFrame = new MenuFrame();
  GameFrame gameFrame;
  GameData gameData;
  
  /**
   * Player name chosen in start(); it is also the GameData id, so it determines the save file
   * names.
   */
  String currentGame;
  /**
   * Names of known players, one per line in partiesFile; membership is tested with contains, so
   * names must match exactly.
   */
  ArrayList savedGames;

  File partiesFile = new File("parties.jx");

  ConceptGame() {
    savedGames = new ArrayList();
  }

  /**
   * Every step blocks: the pauses, and each modal dialog until the user answers, so the menu
   * appears only after the name and, for a new player, the code have been accepted.
   */
  public void start() {
    menuFrame.showCard ("titre");
    menuFrame.setVisible(true);
    // With false, toggleIntro only builds the intro dialog and leaves it hidden; the later call
    // with true shows it modally and waits for Entrer before the name card appears.
    menuFrame.toggleIntro (false);
    Jeux.pause (3_000);
    menuFrame.toggleIntro (true);
    Jeux.pause (2_000);
    menuFrame.showCard ("nom");
    // When the file is absent the list stays empty, so any name entered counts as new and must
    // pass the code check.
    if (partiesFile.exists()) savedGames = Jeux.readLines (partiesFile,false);
    Jeux.pause (2_000);
    currentGame = menuFrame.askName (savedGames);
    // Only new names face the code check; a wrong code ends the program.
    if (!savedGames.contains(currentGame)) {
      menuFrame.showCard ("chiffre");
      if (!menuFrame.verifyCode()) Jeux.exitApp();
    }
    Jeux.pause (2_000);
    menuFrame.showCard("menu");
    Jeux.pause (1_000);
    dispatch(menuFrame.awaitMenuChoice());
  }
  
  /**
   * Each string is one of the command words produced by the mode-4 InputDialog; anything else,
   * such as the empty result of closing that dialog, matches no branch and the call simply
   * returns.
   */
  void dispatch(String choice) {
    if (choice.equals("lire")) startGame();
    if (choice.equals("interrompre")) exit();
    if (choice.equals("supprimer")) eraseGame();
    if (choice.equals("effacer")) eraseAllGames();
  }
 
  /**
   * The name is added and the list written before GameData reads the player's files; resume() must
   * follow construction because the GameFrame constructor starts at thesis 1 and only resume
   * applies the stored position.
   */
  public void startGame() {
    if (!savedGames.contains(currentGame)) savedGames.add(currentGame);
    Jeux.writeLines(savedGames, partiesFile, false);
    gameData = new GameData(currentGame);
    gameFrame = new GameFrame(gameData);
    gameFrame.setVisible(true);
    menuFrame.setVisible(false);
    gameFrame.resume();
  }
  
  /**
   * save() runs before dispose because GameData.save reads gameFrame.pairedLayout; calling
   * dispatch again here keeps the menu going, one call deeper for each game session.
   */
  void returnToMenu() {
    gameData.save();
    menuFrame.showCard("menu");
    menuFrame.setVisible(true);
    gameFrame.dispose();
    dispatch (menuFrame.awaitMenuChoice());
  }

  void exit() {
    Jeux.exitApp();
  }

  /**
   * When no game was opened in this run, a GameData is built for the current name, which reads its
   * files, so the prompt can show its id.
   */
  void eraseGame() {
    if (gameData == null) gameData = new GameData (currentGame);
    ConfirmDialog confirm = new ConfirmDialog(menuFrame, 4, gameData.gameId);
    String answer = confirm.awaitResult();
    // A confirmed erase deletes the six files, drops the name, rewrites the player list and ends
    // the program after one second; any other answer returns to the menu.
    if (answer.equals("Oui")) {
      gameData.deleteFiles();
      savedGames.remove(currentGame);
      Jeux.writeLines(savedGames, partiesFile, false);
      confirm.dispose();
      Jeux.pause (1_000);
      exit();
    }
    else
      dispatch(menuFrame.awaitMenuChoice());
  }

  void eraseAllGames() {
    // Asks once per saved name; after a removal, i-- makes the next pass look at the name that
    // slid into the same slot. Example: list a, b, c with a erased at i = 0 sets i to -1, the loop
    // raises it to 0, and b is asked next.
    for (int i = 0; i < savedGames.size(); i++) {
      currentGame = "" + savedGames.get(i);
      gameData = new GameData (currentGame);
      ConfirmDialog confirm = new ConfirmDialog(menuFrame, 4, gameData.gameId);
      String answer = confirm.awaitResult();
      if (answer.equals("Oui")) {
        gameData.deleteFiles();
        savedGames.remove(i--);
      }
      confirm.dispose();
    }
    // The list is written once after all prompts, and the program ends whatever the answers were.
    Jeux.writeLines(savedGames, partiesFile, false);
    Jeux.pause (1_000);
    exit();
  }

  /**
   * Common window setup for both frames: title, an icon when its file exists, the full screen
   * width and screen height less 20 pixels, and window closing routed to onClose.
   */
  class BaseFrame extends JFrame {
    ThesisCell[] cells;
    ToolbarPanel toolbar;
    int width;
    int height;
    Image iconImage;
    
    BaseFrame() {
      setTitle(Jeux.TITRE);
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      final File jeuxIcon = new File(Jeux.ICONE);
      if (jeuxIcon.exists()) {
        iconImage = toolkit.getImage(Jeux.ICONE);
        this.setIconImage(iconImage);
      }
      Dimension screenSize = toolkit.getScreenSize();
      int screenWidth = screenSize.width;
      int screenHeight = screenSize.height - 20;
      this.setSize(screenWidth, screenHeight);
      // The base onClose does nothing, leaving the frame's default close operation in effect;
      // subclasses override it or add their own listener.
      this.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing (WindowEvent event) {
          onClose();
        }
      });
    }
    void onClose() {}
  }
  
  /**
   * A single CardLayout holding four named image cards; showCard switches between them, and the
   * dialogs owned by this frame ask for the name, the code and the menu choice.
   */
  class MenuFrame extends BaseFrame {
  JPanel cardPanel;
  ImagePanel spareImage;
  ImagePanel titleImage;
  ImagePanel nameImage;
  ImagePanel checkImage;
  ImagePanel menuImage;

  String titleImageFile = "acrobate.jpg";
  String nameImageFile = "archer.jpg";
  String checkImageFile = "jeuxcarres.jpg";
  String menuImageFile = "acrobate-lion.jpg";

  CardLayout cardLayout;
  ConfirmDialog introDialog;

  MenuFrame () {
    cardPanel = new JPanel();
    this.setSize (this.getWidth(), this.getHeight ());
    this.getContentPane().add(cardPanel);
    cardLayout = new CardLayout();
    cardPanel.setLayout(cardLayout);

    // The width and height arguments are the image's proportions, used by ImagePanel to fit it,
    // not the size of the panel.
    titleImage = new ImagePanel (titleImageFile,632,498);
    nameImage = new ImagePanel (nameImageFile,702,449);
    checkImage = new ImagePanel (checkImageFile,100,100);
    menuImage = new ImagePanel (menuImageFile,605,300);
    // These names are the strings that showCard and flashCard accept; CardLayout.show leaves the
    // current card visible for a name it does not know.
    cardPanel.add(titleImage, "titre");
    cardPanel.add(nameImage, "nom");
    cardPanel.add(checkImage, "chiffre");
    cardPanel.add(menuImage, "menu");
  }

  void showCard (String cardName) {
    cardLayout.show(cardPanel, cardName);
  }

  /**
   * Closing the menu window ends the whole program.
   */
  @Override
  void onClose() {
    Jeux.exitApp();
  }
  
  /**
   * The dialog is created on the first call. true shows it modally and blocks until it is hidden,
   * then disposes it; false only hides it.
   */
  public void toggleIntro(boolean show) {
    if (introDialog == null) introDialog = new ConfirmDialog(this, 1, "");
    if (show) {
      introDialog.awaitResult();
      introDialog.dispose();
    }
    else {
      introDialog.setVisible (false);
    }
  }

  /**
   * One name dialog is reused, so asking again reopens it with its previous result. A known name
   * is accepted without confirmation. For a new name, a "Non" answer, including a confirmation
   * window closed with its default result, asks again; the program exits unless the final answer
   * is "Oui" with a non-empty name.
   */
  public String askName (ArrayList names) {
    String name = "";
    InputDialog nameDialog = new InputDialog (this,2);
    name = nameDialog.awaitResult();
    if (!names.contains(name)) {
      ConfirmDialog confirm = new ConfirmDialog(this, 2, name);
      String answer = confirm.awaitResult();
      while (answer.equals("Non")) {
        name = nameDialog.awaitResult();
        confirm = new ConfirmDialog(this, 2, name);
        answer = confirm.awaitResult();
        confirm.dispose();
      }
      if (!answer.equals("Oui") || name.equals("") || name == null) Jeux.exitApp();
    }
    nameDialog.dispose();
    return name;
  }
  
  /**
   * A wrong entry opens the mode-3 notice, which blocks inside its own constructor until Fin is
   * pressed or it is closed; only an exact match of the expected string returns true.
   */
  public boolean verifyCode() {
    InputDialog codeDialog = new InputDialog (this,3);
    String code = codeDialog.awaitResult();
    codeDialog.dispose();
    if (code == null ) code = "0";
    if (!code.equals("30")) new ConfirmDialog (this,3,"");
    return code.equals("30");
  }

  /**
   * A fresh mode-4 dialog each time; it blocks and returns "lire", "interrompre", "supprimer",
   * "effacer", or an empty string if closed without a choice.
   */
  String awaitMenuChoice () {
    InputDialog choiceDialog = new InputDialog (this,4);
    return choiceDialog.awaitResult();
  }

  }
  
  /**
   * Paints one image on white, scaled to fill the panel in one direction while keeping the
   * proportions given to the constructor.
   */
  class ImagePanel extends JPanel {

  ImageIcon icon;

  int offsetX = 0;
  int offsetY = 0;
  int panelWidth;
  int panelHeight;
  int imageWidth;
  int imageHeight;

  String imagePath;
  Graphics graphics;

  ImagePanel (String path, int width, int height) {
    imagePath = path;
    imageHeight = height;
    imageWidth = width;
    icon = new ImageIcon (imagePath);
    setBackground (Color.white);
  }
  
  @Override
  public void paintComponent (Graphics graphics) {
    super.paintComponent (graphics);
    if (imagePath != "") {
      Dimension size = getSize ();
      panelWidth = size.width;
      panelHeight = size.height;
      // aspect ratios in hundredths
      int ratioImage = 100 * imageWidth / imageHeight;
      int ratioPanel = 100 * panelWidth / panelHeight;
      int drawHeight;
      int drawWidth;
      // Example: a 632 x 498 image gives ratioImage 126 (integer division); a 1000 x 700 panel
      // gives 142. The image is relatively narrower, so it takes the full height of 700 and a
      // width of 126 * 700 / 100 = 882, centred with offsetX (1000 - 882) / 2 = 59.
      if (ratioImage < ratioPanel) {
        drawHeight = panelHeight;
        drawWidth = ratioImage * drawHeight / 100;
        offsetX = (panelWidth - drawWidth) / 2;
        offsetY = 0;
      }
      else {
        drawWidth = panelWidth;
        drawHeight = 100 * drawWidth / ratioImage;
        offsetX = 0;
        // When the image fills the width, three quarters of the spare height goes above it, so it
        // sits low rather than centred.
        offsetY = (panelHeight - drawHeight) * 3 / 4;
      }
      graphics.drawImage (icon.getImage(), offsetX, offsetY, drawWidth, drawHeight, null);
    }
  }

  }

  /**
   * Transparent panel that draws four centred lines at successive fifths of its height, each in a
   * bold font five points smaller than the one before.
   */
  class TitlePanel extends  JPanel {
    int textX;
    int textY;
    Graphics graphics;
    boolean initialized;
    String lines[]; // lines 1 to 4 are used
    FontMetrics metrics;
    
    TitlePanel () {
      setOpaque (false);
      lines = new String [5];
      lines[1] = Jeux.TITRE;
      lines[2] = "par Paul Martin";
      lines[3] = Jeux.VERSION;
      lines[4] = "© Maison Exemple, Zurich, Québec, 1998-2025";
    }
    
    @Override
    public void paintComponent (Graphics graphics) {
      super.paintComponent (graphics);
      String fontName = "SansSerif";
      // Prefers Arial if it is listed, otherwise Helvetica, otherwise the logical SansSerif
      // family.
      String fonts[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
      for (int i=1; i < fonts.length; i++) {
        if (fonts[i].equals("Arial")) fontName = "Arial";
        if (fonts[i].equals("Helvetica") && fontName.equals("SansSerif"))
          fontName = "Helvetica";
      }
      int i = 1;
      int size = 30;
      // Line i has its baseline at i fifths of the height with font sizes 30, 25, 20 and 15; for a
      // 250-pixel-high panel the baselines fall at 50, 100, 150 and 200.
      while (i < lines.length) {
        graphics.setFont (new Font (fontName,Font.BOLD,size));
        metrics = getFontMetrics (graphics.getFont());
        textY = i * getHeight() / 5;
        textX = (getWidth() - metrics.stringWidth(lines[i])) / 2;
        graphics.drawString (lines[i],textX,textY);
        i++;
        size -= 5;
      }
    }
    
  }

  /**
   * Modal input dialog whose contents and result format depend on mode: 2 asks for a name, 3 for
   * the code, 4 offers the four menu commands, 5 asks for a search word and where to search.
   */
  class InputDialog extends JDialog implements ActionListener {

    String result;
    String message;
    BaseFrame owner;
    JButton[] buttons;
    JButton okButton;
    JTextField inputField;
    int mode;
    int dialogWidth;
    int lineHeight;
    
    InputDialog (BaseFrame parentFrame, int dialogMode) {
      super (parentFrame,true);
      owner = parentFrame;
      mode = dialogMode;
      setSize (400,200);
      // result is not reset between showings, so a reused dialog closed from its window returns
      // whatever it held last.
      result = "";
      okButton = new JButton ("Continuer");
      final Container contentPane = getContentPane();
      contentPane.setLayout (new FlowLayout());
      FontMetrics met = getFontMetrics(getFont());
      lineHeight = met.getHeight();
      // Starting width is the width of the button label; modes 2 to 4 replace it, and mode 5
      // multiplies it by eight.
      dialogWidth = met.stringWidth(okButton.getText());
      switch (mode) {
        case 2:  // name
          message = "Veuiller donner votre nom ou un pseudonyme";
          dialogWidth = met.stringWidth(message) * 6 / 5;
          setSize (dialogWidth,5*lineHeight);
          // Placed at a tenth of the spare width from the left and at three quarters of the
          // owner's height.
          setLocation ((owner.getWidth() - dialogWidth) / 10,owner.getHeight() * 3 / 4);
          setUndecorated (true);
          contentPane.add (new JLabel(message));
          inputField = new JTextField (20);
          inputField.addActionListener(this);
          contentPane.add (inputField);
          contentPane.add (okButton);
          okButton.addActionListener(this);
          break;
        case 3: // code
          message = "Pour pénétrer dans le labyrinthe il faut donner le chiffre";
          dialogWidth = met.stringWidth(message) * 6 / 5;
          setSize (dialogWidth, 7*lineHeight);
          contentPane.add (new JLabel (message));
          contentPane.add (new JLabel ("correspondant au nombre de carrés dans l'image"));
          contentPane.add (new JLabel ("Chiffre-clé : "));
          inputField = new JTextField (10);
          inputField.addActionListener(this);
          contentPane.add (inputField);
          contentPane.add (okButton);
          okButton.addActionListener(this);
          break;
        case 4: // user chooses a game
          final int buttonCount = 4;
          message = "Effacer toutes les parties";
          // Four buttons share one row, each given about four thirds of the width of the longest
          // label.
          dialogWidth = met.stringWidth(message) * buttonCount * 4 / 3;
          setSize (dialogWidth,4 * lineHeight);
          setLocation (20,20);
          contentPane.setLayout (new GridLayout(1,buttonCount,0,0));
          buttons = new JButton[buttonCount];
          buttons[0] = new JButton("Lire");
          buttons[1] = new JButton("Interrompre la lecture");
          buttons[2] = new JButton("Supprimer la partie");
          buttons[3] = new JButton("Effacer toutes les parties");
          for (int i = 0; i < buttonCount; i++) {
            contentPane.add(buttons[i]);
            buttons[i].addActionListener(this);
          }
          buttons[0].setMnemonic(KeyEvent.VK_L);
          buttons[1].setMnemonic(KeyEvent.VK_I);
          buttons[2].setMnemonic(KeyEvent.VK_S);
          buttons[3].setMnemonic(KeyEvent.VK_E);
          // Enter starts the game, Escape quits
          buttons[0].getInputMap().put(KeyStroke.getKeyStroke("ENTER"),"enter");
          buttons[0].getActionMap().put("enter", new AbstractAction () {
            @Override
            public void actionPerformed(ActionEvent e) {
              result = "lire";
              setVisible(false);
            }
          });
          buttons[0].getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"escape");
          buttons[0].getActionMap().put("escape", new AbstractAction () {
            @Override
            public void actionPerformed(ActionEvent e) {
              result = "interrompre";
              setVisible(false);
            }
          });
          break;
        case 5: // search in notes or theses
          // Both dimensions become eight times their base values, and the dialog is centred on the
          // parent frame.
          dialogWidth = dialogWidth * 8;
          lineHeight = lineHeight * 8;
          setSize (dialogWidth,lineHeight);
          setLocation ((parentFrame.getWidth() - dialogWidth)/2,(parentFrame.getHeight() - lineHeight) / 2);
          contentPane.add (new JLabel("Mot à rechercher"));
          inputField = new JTextField (30);
          inputField.addActionListener(this);
          contentPane.add (inputField);
          contentPane.add (new JLabel("Rechercher dans "));
          final int nbBoutons = 3;
          buttons = new JButton[nbBoutons];
          buttons[0] = new JButton("Notes");
          buttons[1] = new JButton("Thèses");
          buttons[2] = new JButton("Annuler");
          for (int i = 0; i < nbBoutons; i++) {
            contentPane.add(buttons[i]);
            buttons[i].addActionListener(this);
          }
          buttons[0].setMnemonic(KeyEvent.VK_N);
          buttons[1].setMnemonic(KeyEvent.VK_T);
          break;
        default:
          break;
      }
    }

    /**
     * setVisible blocks for a modal dialog until actionPerformed or a key action hides it, so
     * result is read only after the user has acted or closed the window.
     */
    String awaitResult() {
      setVisible (true);
      requestFocus();
      return result;
    }
    
    @Override
    public void actionPerformed (ActionEvent event) {
      // Modes 2 and 3 take the field text from the button or from Enter in the field; mode 4 maps
      // a button's position to a command word; mode 5 prefixes the button index. The dialog is
      // hidden after the event in every mode.
      if (mode > 1 && mode < 4) {
        if (event.getSource() == okButton || event.getSource() == inputField)
          result = inputField.getText();
      }
      else {
        if (mode < 5) {
          for (int i = 0; i < buttons.length; i++) {
            if (event.getSource() == buttons[i]) {
              switch (i) {
                case 0:
                  result = "lire";
                  break;
                case 1:
                  result = "interrompre";
                  break;
                case 2:
                  result = "supprimer";
                  break;
                case 3:
                  result = "effacer";
              }
            }
          }
        }
        else {
          // Example: typing "loup" and pressing Thèses gives "1loup"; Annuler gives "2" followed
          // by whatever was typed.
          if (mode == 5) {
            for (int i = 0; i < buttons.length; i++) {
              if (event.getSource() == buttons[i]) {
                // first character is the index of the chosen button
                result = "" + i + inputField.getText();
                break;
              }
            }
          }
        }
      }
      setVisible (false);
    }
  }

  /**
   * Modal dialog whose result starts as "Non" and becomes "Oui" only through the yes button or its
   * Enter binding, so closing the window counts as no. Mode 1 shows the title panel, 2 confirms a
   * name, 3 reports a wrong code, 4 confirms an erase.
   */
  class ConfirmDialog extends JDialog implements ActionListener {

  String result;
  String message;
  BaseFrame owner;
  JButton yesButton;
  JButton noButton;
  JTextField spareField;

  int mode;
  int dialogWidth;
  int lineHeight;

  ConfirmDialog (BaseFrame parentFrame, int dialogMode, String dialogMessage) {
    super (parentFrame,true);
    mode = dialogMode;
    owner = parentFrame;
    message = dialogMessage;
    setSize (400,200);
    result = "Non";
    yesButton = new JButton("Oui");
    noButton = new JButton("Non");
    yesButton.setMnemonic(KeyEvent.VK_O);
    noButton.setMnemonic(KeyEvent.VK_N);
    Container contentPane = getContentPane();
    contentPane.setLayout (new FlowLayout());
    FontMetrics met = getFontMetrics(getFont());
    lineHeight = met.getHeight();
    switch (mode) {
      case 1:
        setSize (400,250);
        // Sits in the owner's bottom-right corner, 10 pixels from the right edge and 20 from the
        // bottom.
        setLocation (owner.getWidth() - getWidth() - 10,owner.getHeight() - getHeight() - 20);
        setUndecorated (true);
        contentPane.setLayout(new BorderLayout());
        TitlePanel titlePanel = new TitlePanel();
        contentPane.add(titlePanel);
        // Reassigning yesButton makes the source test in actionPerformed match this button, which
        // is the one added to the dialog.
        yesButton = new JButton("Entrer");
        yesButton.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),"enter");
        yesButton.getActionMap().put("enter", new AbstractAction () {
          @Override
          public void actionPerformed(ActionEvent e) {
            setVisible(false);
          }
        });
        yesButton.setMnemonic(KeyEvent.VK_O);
        contentPane.add(yesButton,BorderLayout.SOUTH);
        yesButton.addActionListener(this);
        break;
      case 2:
        message = "Est-ce le nom juste ? " + message;
        dialogWidth = met.stringWidth (message) * 5 / 4;
        setSize (dialogWidth,4 * lineHeight);
        setLocation ((owner.getWidth() - dialogWidth) / 10,owner.getHeight() * 3 / 4);
        setUndecorated (true);
        contentPane.add (new JLabel(message));
        contentPane.add(yesButton);
        yesButton.addActionListener(this);
        yesButton.setMnemonic(KeyEvent.VK_O);
        contentPane.add (noButton);
        noButton.addActionListener(this);
        noButton.setMnemonic(KeyEvent.VK_N);
        // Enter on the focused Oui button confirms directly.
        yesButton.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),"Oui");
        yesButton.getActionMap().put("Oui", new AbstractAction () {
          @Override
          public void actionPerformed(ActionEvent e) {
            result = "Oui";
            setVisible(false);
          }
        });
        break;
       case 3:
        message = "Vous n'avez pas donné le bon chiffre";
        dialogWidth = met.stringWidth(message) * 6 / 5;
        setSize (dialogWidth,7 * lineHeight);
        setLocation ((owner.getWidth() - getWidth()) / 2,(owner.getHeight() - getHeight()) / 2);
        contentPane.add (new JLabel(message));
        contentPane.add (new JLabel("Le labyrinthe vous reste fermé"));
        yesButton = new JButton("Fin");
        contentPane.add (yesButton);
        yesButton.addActionListener (this);
        yesButton.setMnemonic (KeyEvent.VK_F);
        // Shown from inside the constructor, so creating a mode-3 dialog blocks the caller until
        // it is dismissed.
        awaitResult();
        break;
      case 4:
        message = "Effacer cette partie ? " + message;
        dialogWidth = met.stringWidth(message) * 7 / 5;
        setSize (dialogWidth,7 * lineHeight);
        // Centred horizontally, 20 pixels below the top of the owner.
        setLocation ((owner.getWidth() - getWidth()) / 2,20);
        contentPane.add (new JLabel(message));
        contentPane.add (yesButton);
        yesButton.setMnemonic(KeyEvent.VK_O);
        yesButton.addActionListener(this);
        contentPane.add (noButton);
        noButton.addActionListener(this);
        noButton.setMnemonic(KeyEvent.VK_N);
        break;
      default:
        break;
    }
  }

  String awaitResult() {
    setVisible (true);
    return result;
  }
  
  @Override
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == yesButton)
      result = "Oui";
    else
      result = "Non";
    setVisible (false);
  }
  
  }

  /**
   * Per-player state and the six files that store it; notes are held as a TreeMap keyed by Integer
   * thesis numbers and written as alternating key and text lines.
   */
  class GameData {
  public ArrayList readThesisIds;
  public ArrayList noteEntries;
  public ArrayList colorEntries;
  TreeMap notes;

  public int level;
  public int currentThesis;
  /**
   * Slots 1 to 6 hold, in order: solved thesis ids, current thesis, level, notes, text colours and
   * view mode.
   */
  File[] files;     // index 0 is not used
  String gameId;
  String noteText;
  int noteIndex;
  int fileCount;
  int viewMode;

  Color[] textColors;

    GameData (String gameId) {
    this.gameId = gameId;
    // An empty id builds nothing and skips init, leaving the lists, map and file array null.
    if (!gameId.equals("")) {
      fileCount = 6;
      readThesisIds = new ArrayList();
      notes = new TreeMap();
      files = new File[fileCount+1];
      for (int i = 1; i <= fileCount; i++)
        files[i] = new File ("j" + this.gameId + i + ".jx");
      init();
    }
  }
  
    void init() {
      readThesisIds = Jeux.readLines (files[1],true);
      currentThesis = Jeux.readInt (files[2]);
      level = Jeux.readInt (files[3]);
      noteEntries = Jeux.readLines (files[4],true);
      // If the first line read with the flag set equals a fixed marker string, the file is read
      // again with the flag cleared; the notes file gets the same treatment.
      if (readThesisIds.size() > 0 && ("" + readThesisIds.get(0)).equals("\ufffd\ufffd\ufffd\ufffd\ufffd"))
        readThesisIds = Jeux.readLines(files[1], false);
      if (noteEntries.size() > 0 && ("" + noteEntries.get(0)).equals("\ufffd\ufffd\ufffd\ufffd\ufffd")) {
        noteEntries = Jeux.readLines(files[4], false);
        }
      colorEntries = Jeux.readLines(files[5], false);
      textColors = new Color[TTh.nt];
      // With fewer stored lines than TTh.nt, for example when the file is missing, every slot is
      // black; a blank line or the text "null" also gives black.
      if (colorEntries.size() >= TTh.nt)
        for (int i = 0; i < TTh.nt; i++) {
          final String colorEntry = "" + colorEntries.get(i);
          if (colorEntry == null || colorEntry.trim().equals("") || (colorEntry.equals("null")))
            textColors[i] = Color.black;
          else {
          // stored as "red,green,blue"
          String[] parts = colorEntry.split(",",-1);
          textColors[i] = new Color(Integer.parseInt(parts[0]),
          Integer.parseInt(parts[1]),Integer.parseInt(parts[2]));
          }
        }
      else
        for (int i = 0; i < textColors.length; i++)
          textColors[i] = Color.black;
      notes = toMap (noteEntries);
      // drops zero ids and duplicates
      for (int i = 0; i < readThesisIds.size();i++) {
        final int n1 = U.integ("" + readThesisIds.get(i));
        for (int j = i+1; j < readThesisIds.size();j++) {
          final int n2 = U.integ("" + readThesisIds.get(j));
          // j-- after a removal re-tests the entry that moved into slot j; only entries after
          // position i are compared and removed.
          if (n2 == 0 || (j != i) && (n1 == n2))
            readThesisIds.remove(j--);
        }
      }
      // viewMode 2 selects the paired layout in GameFrame.resume; any other value keeps the single
      // layout.
      viewMode = Jeux.readInt(files[6]);
    }

  /**
   * Changes memory only; save() writes the values to files 2 and 3.
   */
  void setPosition(int newLevel, int newThesis) {
    currentThesis = newThesis;
    level = newLevel;
  }

  /**
   * Colours are written forward, then again from the last slot down to slot 1; init reads back
   * only the first TTh.nt lines, which are the forward ones. A null colour is stored as 0,0,0.
   */
  public void save() {
    if (!gameId.equals("")) {
      Jeux.writeLines(readThesisIds,files[1], true);
      Jeux.writeInt(currentThesis,files[2]);
      Jeux.writeInt(level, files[3]);
      noteEntries = toList(notes);
      Jeux.writeLines(noteEntries,files[4],true);
      colorEntries = new ArrayList();
      for (int i = 0; i < textColors.length; i++) {
        Color color = (textColors[i] == null) ? new Color(0,0,0) : textColors[i];
        colorEntries.add (color.getRed() + "," + color.getGreen()+ "," + color.getBlue());
      }
      for (int i = textColors.length - 1; i > 0; i--) {
        Color color = (textColors[i] == null) ? new Color(0,0,0) : textColors[i];
        colorEntries.add(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
        }
      Jeux.writeLines(colorEntries,files[5], false);
      }
      // Reads the outer gameFrame, so it needs a game frame to have been built.
      viewMode = (gameFrame.pairedLayout) ? 2 : 1;
      Jeux.writeInt(viewMode, files[6]);
    }

  /**
   * Returns an empty string when the thesis has no entry or an empty one; the noteIndex and
   * noteText fields are overwritten as a side effect.
   */
  String getNote(int thesis) {
    noteIndex = thesis;
    Integer key = new Integer(noteIndex);
    if (notes.size() > 0 && notes.containsKey(key)) {
      Object value = notes.get(key);
      noteText = (value != null && !("" + value).equals("")) ? "" + value : "";
    } else {
      noteText = "";
    }
    return noteText;
  }

  void setNote (int thesis, String str) {
    noteIndex = thesis;
    noteText = str;
    Integer key = new Integer(noteIndex);
    // An empty note is stored only over an existing key, so clearing a note keeps the key with
    // empty text, and hasNote then reports false.
    if (!noteText.equals("") || notes.containsKey(key))
      notes.put(key, noteText);
  }

  /**
   * True only when the stored text is non-empty; an absent key gives null and false.
   */
  boolean hasNote(int thesis) {
    Integer key = new Integer(thesis);
    final Object value = notes.get(key);
    if(notes.size() > 0 && (value != null && !("" + value).equals("")))
      return true;
    else
      return false;
  }

  // flattens the notes into alternating key and text entries
      ArrayList toList(TreeMap map) {
    // Reassigns the notes and noteEntries fields as well as returning the list. Example: notes {3:
    // "a", 7: "b"} give "3", "a", "7", "b", scanning keys 3 to 7 and skipping the numbers that
    // have no note.
    notes = map;
    noteEntries = new ArrayList();
    if (notes.size() > 0) {
    int first = Integer.parseInt("" + notes.firstKey());
    int last = Integer.parseInt("" + notes.lastKey());
      for (int i = first; i <= last; i++) {
        if (notes.containsKey(new Integer(i))) {
          noteEntries.add("" + i);
          noteEntries.add(notes.get(new Integer(i)));
        }
      }
    }
    return noteEntries;
  }

  /**
   * Reads entries in pairs; an odd trailing entry is ignored because j stops at the size. A key
   * that is not an integer makes parseInt throw NumberFormatException. Also replaces the notes and
   * noteEntries fields.
   */
  TreeMap toMap (ArrayList entries) {
    noteEntries = entries;
    notes = new TreeMap();
    if (!noteEntries.isEmpty()) {
      for (int i = 0, j = 1;i < noteEntries.size() && j < noteEntries.size(); i += 2, j += 2) {
        int key = Integer.parseInt("" + noteEntries.get(i));
        notes.put(new Integer(key), noteEntries.get(j));
      }
    }
    return notes;
  }

  /**
   * The result of delete is not checked, so missing files do not stop the loop.
   */
  public void deleteFiles () {
    for (int i = 1; i <= fileCount; i++)
      files[i].delete();
    }

  }

  /**
   * Six ThesisCells and the toolbar fill a seven-row grid. pageTheses[1] is the main thesis and
   * the later slots are its linked theses; page picks which linked theses the cells show, and
   * pairedLayout keeps the main thesis pinned in the first cell.
   */
  class GameFrame extends BaseFrame {

    ThesisCell[] cellPanels;
    ToolbarPanel toolbar;
    These[] theses;
    These pageTheses[];
    NoteDialog noteDialog;
    /**
     * currentIndex indexes the full theses array; pageCount is pageTheses.length - 1, the number
     * of theses on the current page including the main one.
     */
    int currentIndex;
    int page;
    int pageCount;
    int currentDifficulty;
    int level;
    int solvedCount;
    int lastIndex;
    int lastPage;
    int unusedCounter;
    /**
     * Time of the last recordVisit or construction; a thesis counts as solved only if more than a
     * threshold has passed since then.
     */
    long lastActivityTime;
    boolean pairedLayout = false;
    GameData data;
    ArrayList solvedIds;
    Container contentPane;

    GameFrame (GameData gameData) {
    super();
      data = gameData;
      level = 1;
      page = 1;
      currentIndex = 1;
      solvedCount = 0;
      lastPage = 0;
      lastIndex = 0;
      unusedCounter = 0;
      // Set to now so the recordVisit inside the first buildPage sees almost no elapsed time and
      // credits nothing.
      lastActivityTime = System.currentTimeMillis();
      setTitle ("JEUX DE CONCEPTS " + level + "," + solvedCount);
      this.addWindowListener (new WindowAdapter() {
        @Override
        public void windowClosing (WindowEvent event) {
          quitToMenu();
        }
      });
      theses = new These[TTh.nt / 2];
      theses = TTh.initialise(theses);
      pageTheses = new These[2];
      // A placeholder page gives recordVisit a length to read during the first buildPage.
      pageTheses[1] = new These("", "", 0, 0);
      pageTheses = buildPage(theses, currentIndex);
      contentPane = getContentPane();
      final JPanel panel = new JPanel(new GridLayout(7,1,0,0));
      contentPane.add (panel);
      final SeparatorPanel separator = new SeparatorPanel();
      contentPane.add (separator, BorderLayout.NORTH);
      cellPanels = new ThesisCell[7]; // cells 1 to 6 are used

      pageCount = pageTheses.length - 1;
      currentDifficulty = pageTheses[1].level;
      for (int i = 1; i <= 6; i++) {
        // Cell i shows page position page + i - 1, wrapping past pageCount; cells at or beyond
        // pageTheses.length get index 0 and stay blank. Example: with 3 theses, cells 1 to 3 show
        // them and cells 4 to 6 are blank.
        int j = (page + i - 1) <= pageCount ? (page + i - 1) : ((page + i - 1) - pageCount);
        cellPanels[i] = (i < pageTheses.length ) ? new ThesisCell(j, pageTheses, this) : new ThesisCell(0, pageTheses, this);
        panel.add(cellPanels[i]);
      }

      toolbar = new ToolbarPanel(page, pageCount, this);
      panel.add(toolbar);
      // Scrolling, colour and the note marker stay off here; refresh sets them once the main
      // thesis changes.
      toolbar.initialise(pageCount, currentDifficulty, false, false);
      requestFocus();
      addKeyListener (new KeyAdapter() {
        @Override
        public void keyPressed (KeyEvent event) {
        }
      });
    }
    
    /**
     * The stored level is read but immediately replaced by one computed from the solved count;
     * refresh then rebuilds the page when the stored thesis differs from the one shown.
     */
    public void resume() {
      level = data.level;
      currentIndex = data.currentThesis;
      solvedIds = data.readThesisIds;
      solvedCount = solvedIds.size();
      level = updateLevel (solvedCount);
      if (data.viewMode == 2) pairedLayout = true;
      setTitle ("JEUX DE CONCEPTS " + level + "," + solvedCount);
      repaint();
      refresh (currentIndex,page);
    }
    
    void quitToMenu() {
      ConceptGame.this.returnToMenu();
    }
    
    /**
     * A positive page refreshes when the index changed since the last call; page 0 or less only
     * records a visit. Returns whether the page was positive.
     */
    boolean updateSelection(int index, int newPage) {
      currentIndex = index;
      page = newPage;
      boolean updateNeeded = false;
      if (page > 0) {
        updateNeeded = true;
        if (updateNeeded && currentIndex != lastIndex)
          refresh(currentIndex, page);
      } else {
        recordVisit();
      }
      lastIndex = currentIndex;
      lastPage = page;
      return updateNeeded;
    }

    // shows a card of the menu frame for the given delay in milliseconds
    void flashCard (String cardName, int delay) {
        ConceptGame.this.menuFrame.showCard (cardName);
        ConceptGame.this.menuFrame.setVisible(true);
        Action disable = new AbstractAction () {
        @Override
        public void actionPerformed (ActionEvent event) {
          ConceptGame.this.menuFrame.setVisible(false);
         }
      };
      // The non-repeating timer fires once on the event thread, so this returns at once and the
      // game stays usable while the card is shown.
      Timer timer = new Timer (delay,disable);
      timer.setRepeats(false);
      timer.start();
    }
    
    /**
     * Action codes match the toolbar button positions; codes 1 to 6 end with refresh(-1, page),
     * which keeps the same main thesis and redraws it at the new page.
     */
    void onToolbarAction(int action) {
      switch (action) {
        case 0:  // notes
          showNote();
          break;
        case 1:  // color
          // Going back to page 1 makes refresh take its page-1 branch, which copies the newly
          // chosen colour onto the main thesis.
          page = 1;
          chooseTextColor();
          break;
        case 2:  // search
          InputDialog searchDialog = new InputDialog (ConceptGame.this.menuFrame,5);
          String searchValue = searchDialog.awaitResult();
          Random random = new Random();
          // The search runs only when the random draw from 0 to 9 is at most 7, the result is not
          // a bare Annuler, and the result is at least five characters long, meaning a typed word
          // of four or more characters.
          if (random.nextInt(10) <= 7 && !searchValue.equals("2") && searchValue.length() >= 5) {
            String subTitle = searchValue.substring(1);
            char category = searchValue.charAt(0);
            ArrayList foundThesesIds = new ArrayList();
            // Starts at 1, so it always equals the hit count plus one. Example: three hits give 4,
            // and nextInt(3) picks one of them.
            int foundThesesQty = 1 ;
            if (category == '0') {
              for (int i = 1; i < theses.length; i++)
               if (data.getNote(i).indexOf(subTitle) > -1) {
                foundThesesIds.add("" + i);
                foundThesesQty++;
              }
            }
            else if (category == '1') {
              for (int i = 0; i < theses.length; i++) {
                if ((toolbar.dec(theses[i].title)).indexOf(subTitle) > -1) {
                  foundThesesIds.add("" + i);
                  foundThesesQty++;
                }
              }
            }
            // No hit breaks out of the switch to the final refresh, which redraws the current
            // page.
            if (foundThesesQty == 1) break;
            currentIndex = U.integ("" + foundThesesIds.get(random.nextInt(foundThesesQty - 1)));
            refresh(currentIndex, 1);
            // Returning skips the final refresh(-1, page), which would otherwise draw the page
            // again.
            return;
          }
          break;
        case 3:
          page = 1;
          pairedLayout = !pairedLayout;
          break;
        case 4:
          page = 1;
          break;
        case 5:
          if (pairedLayout) {
            // Steps back one block of five. Example with pageCount 12: page 7 goes to 2, and page
            // 1 goes to 13 - (11 % 5) = 12, the start of the last block.
            page = page - 5;
            if (page < 1) page = (pageCount + 1) - ((pageCount -1) % 5);
            if (page > pageCount) page = page - 5;
          } else {
            page = page - 6;
            if (page < 1) page = page + pageCount;
          }
        break;
        case 6:
          if (pairedLayout) {
            // From page 1 the next block starts at 7, because page 1 already shows positions 2 to
            // 6; later blocks advance by 5, and past pageCount it wraps to 1.
            page = (page == 1) ? page + 6 : page + 5;
            if (page > pageCount) page = 1;
          } else {
            // Single layout moves by six and wraps. Example with pageCount 8: page 7 becomes 13
            // and then 5.
            page = page + 6;
            if (page > pageCount) page = page - pageCount;
          }
          break;
        case 7:
          quitToMenu();
      }
      if (action > 0 && action < 7) refresh(-1, page);
    }
    
    /**
     * index -1 keeps the current main thesis; a thesis above the player's level falls back to
     * thesis 1. The page is rebuilt only when the main thesis changes; otherwise page 1 refreshes
     * the main thesis colour.
     */
    void refresh(int index, int page) {
      currentIndex = index;
      this.page = page;
      if (currentIndex == -1) currentIndex = pageTheses[1].number;
      // The difficulty is taken before the level check, so a locked thesis still sets it even
      // though thesis 1 is then shown.
      currentDifficulty = theses[currentIndex].level ;
      if (theses[currentIndex].level > level) currentIndex = 1;
      if (currentIndex != pageTheses[1].number) {
        data.setPosition(level, currentIndex);
        pageTheses = buildPage(theses, currentIndex);
        pageCount = pageTheses.length - 1;
        toolbar.initialise(pageCount, currentDifficulty, data.hasNote(currentIndex), (level > 3));
      }
      else if (page == 1)
        pageTheses[1].color = data.textColors[currentIndex];
      if (pairedLayout) {
        cellPanels[1].initialise(1, pageTheses, pageTheses[1].color, pairedLayout);
        for (int i = 2; i <= 6; i++) {
          // On page 1, cells 2 to 6 show positions 2 to 6; on a later page p they show p to p + 4,
          // and positions past the end are blank.
          int j = (page == 1) ? i : page + i - 2;
          if (j < pageTheses.length)
            cellPanels[i].initialise(j, pageTheses, pageTheses[j].color, pairedLayout);
          else
            cellPanels[i].initialise(0, pageTheses, Color.white, pairedLayout);
        }
      } else {
        for (int i = 1; i <= 6; i++) {
          // Wraps around the page. Example with 8 theses (length 9) and page 7: cells 1 and 2 show
          // 7 and 8, then cells 3 to 6 show 1 to 4.
          int j = (page + i) <= pageTheses.length ? (page + i) - 1 : (page + i) - pageTheses.length;
          if (i < pageTheses.length)
            cellPanels[i].initialise(j, pageTheses, pageTheses[j].color, pairedLayout);
          else
            cellPanels[i].initialise(0, pageTheses, Color.white, pairedLayout);
        }
      }
      repaint();
    }
    
    // builds the page of the thesis and of the theses listed in its comma-separated answer
    These[] buildPage (These[] allTheses , int index) {
      theses = allTheses;
      currentIndex = index;
      // Called before the page is replaced, so it credits the thesis that is being left.
      recordVisit();
      String answer = theses[currentIndex].answer;
      // An empty answer flashes the title card and picks a random thesis with a non-empty answer,
      // a non-zero index and a level the player has reached.
      if (answer.equals("")) {
        flashCard("titre",1_000);
        do {
          Random random = new Random();
          // nextInt gives 0 to length - 2; the loop condition rejects 0, so the last array slot is
          // never drawn.
          currentIndex = random.nextInt(theses.length - 1);
          answer = theses[currentIndex].answer;
        } while (answer.equals("") || currentIndex == 0 || theses[currentIndex].level > level);
      }
      if (answer.charAt(0) == '0') {
        // a leading '0' redirects to the thesis numbered by the next three digits
        flashCard ("menu",1_000);
        // Example: an answer "0123" moves to thesis 123, and that thesis's answer is used instead.
        currentIndex = Integer.parseInt(answer.substring(1, 4));
        answer = theses[currentIndex].answer;
      }
      // A trailing comma makes the loop flush the last number. Example: "5,9" becomes "5,9,",
      // commaCount is 2, and selected has room for 4 entries.
      if (answer.lastIndexOf(',') < answer.length() - 1) answer = answer + ",";
      int commaCount = countChar(answer, ',');
      These[] selected = new These[commaCount + 2];
      selected[0] = new These("", "", 0, 0);
      selected[1] = theses[currentIndex];
      String token = "";
      int count = 1;
      for (int i = 0; i < answer.length(); i++) {
        if (answer.charAt(i) != ',')
          token += answer.charAt(i);
        else {
          int tokenIndex = Integer.parseInt(token);
          // Linked theses above the player's level are skipped, and each kept one takes its colour
          // from the saved colours.
          if (token.length() > 0 && theses[tokenIndex].level <= level) {
            count++;
            selected[count] = theses[tokenIndex];
            selected[count].color = data.textColors[tokenIndex];
          }
          token = "";
        }
      }
      // Trimmed to the entries actually filled, so pageTheses.length - 1 counts the main thesis
      // plus the linked theses kept.
      pageTheses = new These[count + 1];
      for (int i = 0; i <= pageTheses.length - 1; i++)
        pageTheses[i] = selected[i];
      return pageTheses;
    }

    // counts the main thesis as solved when the page stayed open long enough
    int recordVisit() {

      long now = System.currentTimeMillis();
      // The threshold grows with the page. Example: a main thesis with 4 linked theses has length
      // 6, so more than 6000 ms must pass since the last activity.
      if (lastActivityTime > 0 && ((now - lastActivityTime) > 1000 * (pageTheses.length))) {
        // Ids are stored as strings, matching the lines read from the save file.
        if (solvedIds.isEmpty() || !solvedIds.contains("" + pageTheses[1].number)) {
          solvedIds.add("" + pageTheses[1].number);
          solvedCount = solvedIds.size();
          updateLevel(solvedCount);
          setTitle ("JEUX DE CONCEPTS " + level + "," + solvedCount);
          repaint();
        }
      }
      // Reset on every call, whether or not a thesis was credited.
      lastActivityTime = System.currentTimeMillis();
      return solvedCount;
    }

    /**
     * Levels are tested from 6 down, and the first threshold strictly exceeded wins; a rise
     * flashes the name card for one second.
     */
    int updateLevel(int count){
      solvedCount = count;
      int previousLevel = level;
      if (solvedCount > Jeux.PASNIV6)
        level = 6;
      else if (solvedCount > Jeux.PASNIV5)
        level = 5;
      else if (solvedCount > Jeux.PASNIV4)
        level = 4;
      else if (solvedCount > Jeux.PASNIV3)
        level = 3;
      else if (solvedCount > Jeux.PASNIV2)
        level = 2;
      else
        level = 1;
      if (level > previousLevel) flashCard("nom",1_000);
      return level;
    }
    
    int countChar (String someText,char someCh) {
      int qty = 0;
      for (int i = 0; i < someText.length(); i++)
        if (someText.charAt(i) == someCh)
          qty++;
      return qty;
    }
    
    /**
     * The note dialog is modal, so retNote runs only after it closes; the text reaches the files
     * only when GameData.save runs.
     */
    void showNote () {
      String noteText = data.getNote(currentIndex);
      final Dimension size = new Dimension (getWidth() * 2 / 3, getHeight() * 2 / 3);
      noteDialog = new NoteDialog (this,size,currentIndex,noteText);
      noteDialog.setVisible(true);
      noteText = noteDialog.retNote();
      noteDialog.dispose();
      data.setNote(currentIndex, noteText);
    }
    
    void chooseTextColor() {
      // A cancelled chooser returns null and leaves the colour unchanged.
      final Color color = JColorChooser.showDialog(this,"Choisir la couleur pour le texte de la thèse principale", Color.white);
      if (color != null) data.textColors[currentIndex] = color;
    }

  }
  
  /**
   * One grid cell: it paints the decoded title of pageTheses[index] with its position number and,
   * when clicked, makes that thesis the main one.
   */
  class ThesisCell extends JPanel implements MouseListener {

  String text;

  int textWidth;
  int textAreaHeight;
  int number;
  int index;

  These[] theses;

  GameFrame frame;

  Graphics graphics;

  Color textColor;
  Color highlightColor = new Color (243,243,243);
  
  public ThesisCell (int index,These[] theses,GameFrame frame) {
    this.index = index;
    this.theses = theses;
    this.frame = frame;
    if (text != "") addMouseListener(this);
  }
  
    @Override
    public void mouseClicked (MouseEvent event) {
    // Index 0 marks a blank cell, so clicks on it do nothing.
    if (index > 0)
      frame.refresh(theses[index].number, 1);
  }
  @Override
  public void mousePressed (MouseEvent event) {}
  @Override
  public void mouseReleased (MouseEvent event) {}
  @Override
  public void mouseEntered (MouseEvent event) {}
  @Override
  public void mouseExited (MouseEvent event) {}
  
    /**
     * Sets state only; GameFrame.refresh repaints the frame afterwards. The main cell gets the
     * light grey background only in the paired layout.
     */
    public void initialise(int index, These[] theses, Color color, boolean pairedLayout) {
    this.index = index;
    this.theses = theses;
    textColor = color;
    if (index == 1) {
      setBackground(pairedLayout ? highlightColor : Color.white);
    }
    else
      setBackground(Color.white);
  }
  
  // draws the header, then the decoded text wrapped at spaces when it is too wide
  public void drawWrappedText (String encodedText,String header,int x,int y,Graphics graphics) {
    graphics.setColor(textColor);
    text = dec(encodedText);
    FontMetrics metrics = graphics.getFontMetrics();
    int width = metrics.stringWidth(text);
    int height = metrics.getHeight();
    int breakPoint = 0;
    int start = 0;
    int end = 10;
    int lineCount = 0;
    String str = text;
    int strWidth = 0;
    y += height;
    graphics.drawString(header, x, y);
    // The header column is as wide as "1000" plus 5 pixels, and the text starts after it.
    final int newX = 5 + metrics.stringWidth("1000");  // room for the header
    x += newX;
    // textWidth is recomputed by paintComponent before every call, so this subtraction does not
    // build up across paints.
    textWidth -= newX;
    // Longer text grows a candidate line word by word, ending each candidate at the next space,
    // and measures it; once it reaches textWidth, the line is drawn up to where the last word
    // tried began. The final remainder is taken whole if it fits.
    if (width >= textWidth) {
      while (end < text.length() - 1) {
        while (strWidth < textWidth) {
          end++;
          if (end >= text.length()) break;
          breakPoint = end;
          while (end < text.length() - 1 && text.charAt(end) != ' ')
            end++;
          str = text.substring(start, end);
          strWidth = metrics.stringWidth(str);
          if (end < (text.length() - 1)) continue;
          if (strWidth < textWidth) {
            breakPoint = text.length();
          } else {
            // The remainder did not fit, so end drops back to the last break and the line is drawn
            // only that far.
            end = breakPoint;
          }
        }
        str = text.substring(start, breakPoint);
        graphics.drawString(str, x, y);
        y += height;
        start = breakPoint;
        strWidth = 0;
        lineCount++;
      }
    }
    else graphics.drawString(text, x, y);
  }

    // decodes '-'-separated numeric codes into characters
    String dec(String encoded) {
    text = encoded;
    String str = "";
    String code = "";
    if (text.length() < 1) return "";
    // A trailing '-' makes the last code flush like the others.
    text = (text.charAt(text.length() - 1) == '-') ? text : text + "-";
    char ch;
    for (int i = 0; i < text.length(); i++) {
      ch = text.charAt(i);
      // After each conversion the '-' becomes the first character of the next code, so codes after
      // a dash parse as negative, and length > 1 requires at least one digit.
      if (ch == '-' && code.length() > 1) {
        // For a code parsed as -n this equals (n - 53) / 3 with integer division, cast to a char.
        int value = (~(Integer.parseInt(code) + 50) - 2) / 3;
        ch = (char) value;
        str += ch;
        ch = '-';
        code = "";
      }
      code += ch;
    }
    return str;
  }

    // italic for the main thesis (titles == 1), plain otherwise;
    // the size shrinks until a hundred 's' fit in the text width
    Font pickFont(int titles, Graphics graphics) {
    String fontName = "SansSerif";
    final String fonts[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    for (int i=1; i < fonts.length; i++) {
    if (fonts[i].equals("Arial")) fontName = "Arial";
    if (fonts[i].equals("Helvetica") && fontName.equals("SansSerif"))
      fontName = "Helvetica";
    }
    Font font;
    int j = 1;
    int size = 30;
    int k;
    // The font is set at the decremented size before each measurement, and the final test
    // decrements once more, so the returned size is one below the last size tried, between 28 and
    // 8. Example: if j first reaches 0 or less at size 22, the font returned is 21.
    while (size-- >= 10 &j >0) {
      if (titles == 1)
        graphics.setFont (new Font(fontName,Font.ITALIC,size));
      else
        graphics.setFont(new Font(fontName,Font.PLAIN,size));
      final FontMetrics metrics = graphics.getFontMetrics();
      k = metrics.charWidth ('s');
      j = 100 * k - textWidth;
    }
    if (titles == 1)
      font = new Font(fontName, Font.ITALIC, size);
    else
      font = new Font(fontName, Font.PLAIN, size);
    return font;
  }

  @Override
  public void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    final Dimension size = getSize();
    final int width = size.width;
    final int height = size.height;
    setPreferredSize(new Dimension(width, height));
    int startX = 50;
    // 50-pixel side margins, with the text starting a fifth of the way down.
    int startY = height / 5;
    this.textWidth = width - 2 * startX;
    this.textAreaHeight = height - 2 * startY;
    Font font = (index == 1) ? pickFont(1, graphics) : pickFont(2, graphics);
    graphics.setFont(font);
    // The header is the cell's position on the page, not the thesis number; index 0, as used by
    // the toolbar with its null array, takes the else branch and draws nothing.
    if (index > 0 && index < theses.length)
      drawWrappedText(theses[index].title,index + "", startX, startY, graphics);
    else
      drawWrappedText("", "", 0, 0, graphics);
  }
    
  }
  
  /**
   * Extends ThesisCell, so it inherits a paint that draws nothing at index 0, plus the dec method
   * that GameFrame's title search calls.
   */
  class ToolbarPanel extends ThesisCell implements ActionListener {

  JButton[] buttons;
  JLabel countLabel;
  Box box;
  Box buttonPanel;
  Box labelPanel;
  GameFrame frame;

    public ToolbarPanel(int index, int pageSize, GameFrame frame) {
    // Index 0 makes the inherited click handler ignore clicks on the toolbar.
    super(0,null, null);
    this.frame = frame;
    setLayout(new BorderLayout());
    box = Box.createVerticalBox();
    buttonPanel = Box.createHorizontalBox();
    labelPanel = Box.createHorizontalBox();
    createButtons();
    countLabel = new JLabel("");
    labelPanel.add(countLabel);
    box.add(buttonPanel);
    box.add(Box.createVerticalStrut(10));
    box.add(labelPanel);
    this.add(box);
  }
  
  /**
   * A button's array position is the action code passed to onToolbarAction, so the order here must
   * match GameFrame's switch.
   */
  public void createButtons() {
    buttons = new JButton[8];
    int i = 0;
    final String notesLabel = "Notes";
    buttons[i++] = new JButton(notesLabel);
    buttons[i++] = new JButton("couleur");
    buttons[i++] = new JButton("recherche");
    buttons[i++] = new JButton("mode");
    buttons[i++] = new JButton("|<");
    buttons[i++] = new JButton("<");
    buttons[i++] = new JButton(">");
    buttons[i++] = new JButton(">>");
    for (i = 0; i < buttons.length; i++) {
      buttonPanel.add(buttons[i]);
      buttons[i].addActionListener(this);
    }
    i = 0;
    buttons[i++].setMnemonic(KeyEvent.VK_N);
    buttons[i++].setMnemonic(KeyEvent.VK_C);
    buttons[i++].setMnemonic(KeyEvent.VK_R);
    buttons[i++].setMnemonic(KeyEvent.VK_M);
    buttons[i++].setMnemonic(KeyEvent.VK_HOME);
    buttons[i++].setMnemonic(KeyEvent.VK_PAGE_UP);
    buttons[i++].setMnemonic(KeyEvent.VK_PAGE_DOWN);
    buttons[i++].setMnemonic(KeyEvent.VK_ESCAPE);
    // These are when-focused bindings on the panel; actionPerformed calls requestFocus afterwards
    // so Home, Page Up, Page Down and Escape keep working after a button click.
    this.getInputMap().put(KeyStroke.getKeyStroke("HOME"),"home");
    this.getActionMap().put("home", new AbstractAction() {
      @Override
      public void actionPerformed (ActionEvent e) {
        frame.onToolbarAction (4);
      }
    });
    this.getInputMap().put(KeyStroke.getKeyStroke("PAGE_UP"),"pageUp");
    this.getActionMap().put("pageUp", new AbstractAction() {
      @Override
      public void actionPerformed (ActionEvent e) {
        frame.onToolbarAction (5);
      }
    });
    this.getInputMap().put(KeyStroke.getKeyStroke("PAGE_DOWN"),"pageDown");
    this.getActionMap().put("pageDown", new AbstractAction() {
      @Override
      public void actionPerformed (ActionEvent e) {
        frame.onToolbarAction (6);
      }
    });
    this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"escape");
    this.getActionMap().put("escape", new AbstractAction() {
      @Override
      public void actionPerformed (ActionEvent e) {
        frame.onToolbarAction (7);
      }
    });
  }
  
  @Override
  public void actionPerformed (ActionEvent event) {
    for (int i = 0; i < buttons.length; i++) {
      if (event.getSource() == buttons[i]) {
        switch (i) {
          case 0:
            frame.onToolbarAction(0);
            break;
          case 1:
            frame.onToolbarAction(1);
            break;
          case 2:
            frame.onToolbarAction(2);
            break;
          case 3:
            frame.onToolbarAction(3);
            break;
          case 4:
            frame.onToolbarAction(4);
            break;
          case 5:
            frame.onToolbarAction(5);
            break;
          case 6:
            frame.onToolbarAction(6);
            break;
          case 7:
            frame.onToolbarAction(7);
        }
      }
    }
    requestFocus();
  }
  
  public void initialise(int pageCount, int currentLevel, boolean hasNote,
        boolean allowColor) {
    // Scrolling buttons 4 to 6 and the count label are enabled only for pages with more than six
    // theses; button 7, which quits, is not touched and stays enabled.
    boolean mostScroll = pageCount > 6;
    for (int i = 4; i < 7; i++)
      buttons[i].setEnabled(mostScroll);
    buttons[1].setEnabled(allowColor);
    // Search is enabled only once the player is above level 5, and only for a main thesis below
    // difficulty 5.
    buttons[2].setEnabled(frame.level > 5 && currentLevel < 5);
    String notesLabel = hasNote ? "NOTES" : "Notes";
    buttons[0].setText(notesLabel);
    final String countText = mostScroll ? ("Nombre de thèses :  " + pageCount) : "";
    countLabel.setText(countText);
    setBackground(Color.white);
  }
  }
  
  /**
   * White strip added at the top of the game frame, with an 80-pixel size limit and a line drawn
   * from its top-left corner.
   */
  class SeparatorPanel extends JPanel {
  int height = 80;

  SeparatorPanel() {
    // getWidth() is still 0 before layout, so only the height here is meaningful.
    Dimension size = new Dimension(getWidth(),height);
    setMaximumSize(size);
    setMinimumSize(size);
    setBackground(Color.white);
  }
  
  @Override
  public void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    setBackground(Color.white);
    setForeground(Color.white);
    graphics.drawLine (0,0,100,height);
  }
  
  }
  
  /**
   * Modal editor for one thesis note; it wraps words and scrolls.
   */
  class NoteDialog extends JDialog {

    JScrollPane scrollPane;
    JTextArea noteArea;
    String note;
    int id;
    
    public NoteDialog(GameFrame parent,Dimension size,int id,String text) {
      super(parent,"",true);  // modal
      setSize(size);

      this.id = id;
      this.note = text;

      setTitle ("JEUX DE CONCEPTS Notes (pour sortir, fermer la fenêtre-->)");

      noteArea = new JTextArea(text);
      noteArea.setFont(new Font("Serif",Font.PLAIN,14));
      noteArea.setLineWrap(true);
      noteArea.setWrapStyleWord(true);
      scrollPane = new JScrollPane(noteArea);
      getContentPane().add(scrollPane);

      // The edited text is captured only when the user closes the window; until then note keeps
      // the text passed in.
      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent event) {
          note = noteArea.getText();
        }
      });
    }
    
    /**
     * Returns the captured text, or the original text if the window-closing event never fired.
     */
    String retNote() {
      return note;
   }
  }

}
