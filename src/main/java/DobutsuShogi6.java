/*
 * Runs a two-player animal shogi server as a Processing sketch, taking text commands over TCP and
 * drawing a 4x3 board, two captured-piece stocks and a move history. The PApplet forwards frames,
 * network events, keys and clicks to one DobutsuShogi object, which keeps all game state: a Table
 * of piece ids, the stock lists stockD and stockE, the turn, and two client slots. Keys set the
 * port and the starting pieces, and ENTER opens the server. After that, each frame reads at most
 * one LF-terminated command per client, and a valid "mv" updates the board, starts a 20-frame
 * slide animation and flips the turn. A local two-click mouse move goes through the same movePiece
 * path as the current turn's player.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.data.IntList;
import processing.data.StringList;
import processing.data.Table;
import processing.data.TableRow;
import processing.net.Client;
import processing.net.Server;

/**
 * Sketch entry point; each Processing callback is handed straight to the single game object built
 * in setup.
 */
public class DobutsuShogi6 extends PApplet {

  DobutsuShogi ds;

  public void setup() {
    // At 30 frames per second the 20-frame move animation set in movePiece lasts about two thirds
    // of a second.
    frameRate(30);
    // Built in setup rather than as a field initializer so that loadImage, loadFont and Minim run
    // after the sketch is ready.
    ds = new DobutsuShogi(this);
  }

  public void draw() {
    ds.update();
  }

  public void serverEvent(Server s, Client c) {
    // Called by processing.net for each accepted connection; the game assigns or refuses the
    // client.
    ds.checkNewConnect(s, c);
  }

  public void keyPressed() {
    // Port editing works only before the server starts.
    if (keyCode == BACKSPACE) ds.deletePort();
    else if (key == '\n') ds.serverStart();
    else if (key >= '0' && key <= '9') ds.inputPort(str(key));
    else if (key == ' ') ds.switchSound();
    else if (key >= 'A' && key <= 'z') ds.changePiece(key);
    else if (key == '!') ds.dummyConnection();
    else if (key == '$') {
      // Resetting first clears the clients and the server reference, so serverStart passes its
      // null check and reopens on the same port text.
      ds.resetServer(); 
      ds.serverStart();
    }
  }

  public void mousePressed() {
    // Only the left button takes part in the two-click move.
    if (mouseButton == LEFT) ds.checkClick();
  }

  public void mouseMoved() {
    // Redraws the dragged piece only while a piece is picked up; otherwise the call returns at
    // once.
    ds.drawMousePieceMove();
  }

  /**
   * Holds every piece of game, network and drawing state; the methods share these fields and are
   * called only from the sketch's single thread.
   */
  class DobutsuShogi {

    //************************ヽ(#^▽^)ノ****************************
    int port;
    /**
     * Port text edited by the keys; it is parsed only when the server starts.
     */
    String portStr = "4444";
    String serverStatus = "stopping";
    /**
     * Snapshot of the board taken at server start and sent unchanged for each "initboard" command.
     */
    String initialBoardStr = ""; 

    Server server;
    /**
     * Slot 0 is Player1 and slot 1 is Player2; a slot is reused once its client is null or
     * inactive.
     */
    Client[] player = new Client[2];

    PImage board, blinkImg;
    /**
     * Index is the piece id stored in the table: 0 empty, 1 to 5 Player1's lion, elephant,
     * giraffe, chick, chicken, and 6 to 10 the same for Player2.
     */
    PImage[] pieces = new PImage[11];
    PImage[] speaker = new PImage[2];
    Table table;
    IntList stockD, stockE;
    String[] pieceNames = new String[11];
    String[] pieceNamesJa = new String[11];
    int gameTurn; // 0:player1, 1:player2
    int bwidth = 500; 
    int iwidth = 200; 
    int bheight = 720; 
    /**
     * Pixel position of the top-left cell (column A, row 0); every cell is istep pixels further
     * right or down.
     */
    int sx = 76; 
    int sy = 136; 
    int istep = 123;
    int pw = 103; 
    int ph = 103; 
    /**
     * Captured pieces are drawn at half size, 51 by 51 pixels.
     */
    int stw = pw/2; 
    int sth = ph/2; 
    int stockDx = stw;                // for stockD1
    /**
     * Player1's stock row sits near the bottom: 720 - parseInt(76.5) = 644.
     */
    int stockDy = bheight - parseInt(sth*1.5f); 
    /**
     * Player2's stock starts at x = 500 - 51 - 51 = 398 and grows leftwards.
     */
    int stockEx = bwidth - stockDx - stw;   // for stockE1
    int stockEy = parseInt(sth*0.6f);        // for stockE1
    /**
     * Stock slot pitch: 51 + 5 = 56 pixels.
     */
    int stStep = stw + stw/10;
    int telopHeight = 30;

    PFont fontJ, fontE;
    String telop;
    String version = "Ver.1.81010";

    String animSrcX, animDstX; // A, B, C, D, E
    int animSrcY, animDstY; // 0, 1, 2, 3
    int animXstep, animYstep;
    int animPxX, animPxY;     // pixels
    int animDstPieceID;
    int animCounter;

    int clientID = 0;         // 0 or 1 for player1 or player2
    /**
     * Piece id picked up by the first click; movingSrc holds its 1-based square, e.g. "B4".
     */
    int movingPid = 0;
    String movingSrc = "";
    boolean flg_moving = false;

    PApplet that;
    StringList boardHistory;
    /**
     * The screen is repainted only when this is set, because Processing keeps the last frame when
     * draw paints nothing.
     */
    boolean flg_drawScreen;

    Minim minim;
    AudioPlayer[] sndFile;
    /**
     * Sound starts off; space toggles it.
     */
    boolean flg_soundOn = false;

    String serverIP;


    /**
     * Loads fonts, images and sounds and sets up the starting board; the server is not opened
     * until ENTER is pressed.
     */
    DobutsuShogi(PApplet applet) {
      that = applet;
      fontJ = loadFont("MS-PGothic-20.vlw");
      fontE = loadFont("ArialMT-32.vlw");
      serverIP = Server.ip();

      telop = "Press ENTER to start.";
      println("Press ENTER to start the server.");

      board = loadImage("board.png");
      blinkImg = loadImage("blink.png");

      // Slot 0 stays null because id 0 marks an empty cell, and drawBoard skips those before
      // indexing this array.
      pieces[0] = null;
      pieces[1] = loadImage("lion1.png");
      pieces[2] = loadImage("elephant1.png");
      pieces[3] = loadImage("giraffe1.png");
      pieces[4] = loadImage("chick1.png");
      pieces[5] = loadImage("chicken1.png");
      pieces[6] = loadImage("lion2.png");
      pieces[7] = loadImage("elephant2.png");
      pieces[8] = loadImage("giraffe2.png");
      pieces[9] = loadImage("chick2.png");
      pieces[10] = loadImage("chicken2.png");

      // Short protocol names sent to clients; the digit is the owner.
      pieceNames[0] = "--"; 
      pieceNames[1] = "l1";
      pieceNames[2] = "e1";
      pieceNames[3] = "g1";
      pieceNames[4] = "c1";
      pieceNames[5] = "h1";
      pieceNames[6] = "l2"; 
      pieceNames[7] = "e2";
      pieceNames[8] = "g2";
      pieceNames[9] = "c2";
      pieceNames[10] = "h2";

      pieceNamesJa[0] = "--"; 
      pieceNamesJa[1] = "らいおん";
      pieceNamesJa[2] = "ぞう";
      pieceNamesJa[3] = "きりん";
      pieceNamesJa[4] = "ひよこ";
      pieceNamesJa[5] = "にわとり";
      pieceNamesJa[6] = "ライオン";
      pieceNamesJa[7] = "ゾウ";
      pieceNamesJa[8] = "キリン";
      pieceNamesJa[9] = "ヒヨコ";
      pieceNamesJa[10] = "ニワトリ";

      // Fills the table with the default layout, so the stocks and history start empty.
      initTable();
      stockD = new IntList();
      stockE = new IntList();
      boardHistory = new StringList();
      minim = new Minim(that);

      sndFile = new AudioPlayer[5];
      sndFile[0] = minim.loadFile("lion.mp3", 1024);
      sndFile[1] = minim.loadFile("elephant.mp3", 1024);
      sndFile[2] = minim.loadFile("giraffe.mp3", 1024);
      sndFile[3] = minim.loadFile("chick.mp3", 1024);
      sndFile[4] = minim.loadFile("chicken.mp3", 1024);

      speaker[0] = loadImage("speakerOn.png");
      speaker[1] = loadImage("speakerOff.png");

      gameTurn = 0;
      animCounter = 0;
      flg_drawScreen = true;
    } // DobutsuShogi(PApplet applet)


    //************************ヽ(#^▽^)ノ****************************
    public void update() {
      // While an animation runs, each frame repaints everything; when its counter reaches zero it
      // sets flg_drawScreen, so the static screen is drawn in that same frame.
      if (animCounter > 0) animateBoard();
      if (flg_drawScreen) {
        drawScreen();
        flg_drawScreen = false;
      }
      // Messages are read only once a server exists, one line per client per frame.
      if (server != null) checkMessage();
    }

    /**
     * The panel draws go after drawBoard because drawBoard clears the whole window.
     */
    public void drawScreen() {
      drawBoard();
      drawMessage();
      drawPort();
      drawHistory();
      drawSpeaker();
    }

    /**
     * Builds a fresh 4-row by 3-column table of piece ids, all zero at first. Row 0 is Player2's
     * back row, shown at the top and named row 1 in commands.
     */
    public void initTable() {
      table = new Table();
      table.addColumn("A", Table.INT);
      table.addColumn("B", Table.INT);
      table.addColumn("C", Table.INT);

      table.addRow();
      table.addRow();
      table.addRow();
      table.addRow();

      // Default layout: Player2 has giraffe, lion and elephant in row 0 and a chick at B in row 1;
      // Player1 mirrors this in rows 3 and 2.
      table.setInt(0, "A", 8);
      table.setInt(0, "B", 6);
      table.setInt(0, "C", 7);
      table.setInt(1, "B", 9);
      table.setInt(2, "B", 4);
      table.setInt(3, "A", 2);
      table.setInt(3, "B", 1);
      table.setInt(3, "C", 3);
    } // initTable()

    /**
     * Paints the background, the board image, every occupied cell and both stocks from the current
     * state.
     */
    public void drawBoard() {
      background(254, 250, 207);
      image(board, 0, 0, bwidth, bheight);

      String[] alph = {"A", "B", "C"};
      int x, y, id;

      x = sx; 
      y = sy;
      // Rows run top to bottom and columns A to C, so cell (row r, column c) lands at sx + c*123,
      // sy + r*123.
      for (TableRow row : table.rows()) {
        x = sx;
        for (String s1 : alph) {
          id = row.getInt(s1);
          if (id == 0) x += istep;
          else {
            image(pieces[id], x, y, pw, ph);
            x += istep;
          }
        } 
        y += istep;
      } // for each TableRow

      x = stockDx; 
      y = stockDy;
      // Player1's captures run rightwards from the bottom-left corner.
      for (int sid : stockD) {
        image(pieces[sid], x, y, stw, sth);
        x += stStep;
      } // for stockD

      x = stockEx; 
      y = stockEy;
      // Player2's captures run leftwards from the top-right area, mirroring stockD.
      for (int sid : stockE) {
        image(pieces[sid], x, y, stw, sth);
        x -= stStep;
      } //for stockE
    } // drawBoard()

    /**
     * Polls both client slots and dispatches each complete line as a command; replies go only to
     * the sender, except reset, which broadcasts.
     */
    public void checkMessage() {
      byte endmark = 10; // LF
      String msg = null;

      for (int id=0; id<2; id++) {
        if (player[id] == null) continue;
        // Returns null until a full LF-terminated line has arrived, so partial input waits for a
        // later frame.
        msg = player[id].readStringUntil(endmark);

        if (msg != null) {
          // Moves and turn queries are refused until both slots hold active clients; other
          // commands work for a lone player.
          if ((match(msg, "mv") != null) || (match(msg, "turn") != null)) {
            if (player[0] == null || player[1] == null || !player[0].active() || !player[1].active()) {
              player[id].write("Sorry, I'm waiting for a player.\n");
              continue;
            }
          }

          // Any exception thrown while handling a command is logged and answered with "Error."
          // instead of stopping the sketch.
          try {
            msg = msg.trim();
            int h = hour();
            int m = minute();
            int s = second();
            String logMsg = nf(h, 2) + ":" + nf(m, 2) + ":" + nf(s, 2) + " | " + player[id].ip() + " | Player" + (id+1) + " | " + msg;
            println(logMsg);

            // match finds the keyword anywhere in the line, so order matters: "initboard" is
            // tested before "board", which it contains.
            if (match(msg, "mv") != null) movePiece(msg, id);
            else if (match(msg, "initboard") != null) initialBoardInfo(id);
            else if (match(msg, "board") != null) boardInfo(id);
            else if (match(msg, "turn") != null) provideGameTurn(id);
            else if (match(msg, "whoami") != null) whoami(id);
            else if (match(msg, "reset") != null) resetBoard(id);
            else if (match(msg, "help") != null) showHelp(id);
            else {
              player[id].write("Error: No such command.\n");
            }
          } 
          catch (Exception e) {
            println(e); 
            player[id].write("Error.\n");
          }
        } // if msg != null
      } // for 0 ~ 1
    } // checkMessage()

    /**
     * Puts the new client in the first empty or inactive slot and tells it which player it is. If
     * neither slot is free, it refuses the client and disconnects it.
     */
    public void checkNewConnect(Server s, Client c) {
      boolean isFull = true;
      for (int id=0; id<2; id++) {
        // An inactive slot counts as free, so a player who dropped can be replaced without a
        // reset.
        if (player[id] == null || !player[id].active()) {
          c.write("You are Player" + (id+1) + ".\n");
          println("Player" + (id+1) + " is connected.");
          player[id] = c;
          isFull = false;
          break;
        }
      }
      // The status line is refreshed here because the screen is otherwise redrawn only on change.
      if (player[0] != null && player[1] == null) {
        telop = "waiting Player2..."; 
        flg_drawScreen = true;
      }
      if (player[0] != null && player[1] != null && player[0].active() && player[1].active())  {
        telop = "turn: Player" + (gameTurn+1);
        flg_drawScreen = true;
      }
      // isFull stays true only if the loop found no free slot.
      if (isFull) {
        c.write("Player is full.\n"); 
        s.disconnect(c);
      }
    }


    //************************ヽ(#^▽^)ノ****************************
    public void movePiece(String msg, int id) {
      // Checks that the move belongs to the sender, then moves or drops a piece, handles a capture
      // and promotion, records history and sound, sets up the animation and passes the turn. For
      // example, "mv B3 B2" by Player1 in the opening position moves the chick 4 from row 2 onto
      // Player2's chick 9, sending a chick to stockD.
      if (gameTurn != id) {
        player[id].write("Error: Not your turn.\n");
        return;
      }

      // Groups 1 to 4 are source column, source number, destination column and destination number;
      // group 0 is the whole match, hence length 5.
      String param[] = match(msg, "\\s+(\\w)(\\d)\\s+(\\w)(\\d)");
      if (param == null || param.length != 5) {
        player[id].write("Format error.\n"); 
        return;
      }

      String srcX = param[1]; 
      int srcY = parseInt(param[2]); 
      String dstX = param[3]; 
      int dstY = parseInt(param[4]);
      // Commands number rows and stock slots from 1; the table and the stock lists are 0-based.
      srcY--; 
      dstY--;
      int dstPiece = getPieceIndex(dstY, dstX);
      int srcPiece = getPieceIndex(srcY, srcX);

      if (dstPiece == -1 || srcPiece == -1) {
        player[id].write("Error: Wrong Index.\n"); 
        return;
      }
      // Player1 may move only ids 1 to 5 and may not drop from stockE. Player2 may move only ids 6
      // to 10 and may not drop from stockD, so an empty source cell is refused here for Player2.
      if (id == 0) {
        if (srcPiece>5 || match(srcX, "^E") != null) {
          player[id].write("Error: NOT your piece.\n");
          return;
        }
      } else {
        if (srcPiece<6|| match(srcX, "^D") != null) {
          player[id].write("Error: NOT your piece.\n");
          return;
        }
      }
      // A move may never end in a stock; stocks fill only through captures.
      if (match(dstX, "^E") != null || match(dstX, "^D") != null) {
        player[id].write("Error: Wrong dst.\n"); 
        return;
      }

      if (match(srcX, "^E") == null && match(srcX, "^D") == null) {
        // from a to b
        if (srcPiece == 0) {
          player[id].write("Error: no src piece.\n"); 
          return;
        }
        // An empty destination is a plain move; an opponent piece is captured, and an own piece is
        // refused.
        if (dstPiece == 0) {
        } else if (srcPiece >= 6 && dstPiece < 6) {
          // capture a piece of p1
          dstPiece += 5;
          // The captured piece changes owner by 5. A captured chicken falls back to a chick:
          // Player2's chicken 10 becomes 5 and then 4.
          if (dstPiece == 5 || dstPiece == 10 ) dstPiece--; 
          stockE.append(dstPiece);
        } else if (srcPiece <= 5 && dstPiece > 5) {
          // capture a piece of p2
          dstPiece -= 5;
          // The same rule for Player2's captures: chick 4 becomes 9, and chicken 5 becomes 10 and
          // then 9.
          if (dstPiece == 5 || dstPiece == 10 ) dstPiece--; 
          stockD.append(dstPiece);
        } else {
          player[id].write("Error: self piece.\n"); 
          return;
        }

        // chick to chicken
        if ((srcPiece == 4 && dstY == 0) || (srcPiece == 9 && dstY == 3)) srcPiece++;
        // The source is cleared before the destination is written, and both precede updateHistory
        // and playSound, which read the moved piece back from the destination, promoted if it was
        // promoted.
        table.setInt(srcY, srcX, 0);
        table.setInt(dstY, dstX, srcPiece);
        updateHistory(dstY, dstX);
        playSound(dstY, dstX);
      } else {
        // from Ex-th to b / from Dx-th to b
        if (dstPiece != 0) {
          // Drops may only land on an empty cell, and a dropped chick is not promoted.
          player[id].write("Error: dst exists.\n"); 
          return;
        }

        int val = 0;
        // Removing from the stock shifts later pieces down one slot, so stock numbers given by
        // clients refer to the current order.
        if (match(srcX, "^E") != null) val = stockE.remove(srcY);
        else if (match(srcX, "^D") != null) val = stockD.remove(srcY);

        table.setInt(dstY, dstX, val);
        updateHistory(dstY, dstX);
        playSound(dstY, dstX);
      } // else

      animSrcX = srcX; 
      animSrcY = srcY;
      animDstX = dstX; 
      animDstY = dstY;
      // Steps use integer division. Moving up one row, for example from py 505 to py 382, gives
      // 123/20 = 6 pixels per frame, so the slide ends 3 pixels short and the final full redraw
      // corrects it.
      animCounter = 20;
      int pxsrc[] = getPixels(animSrcY, animSrcX);
      int pxdst[] = getPixels(animDstY, animDstX);
      animXstep = (pxsrc[0] - pxdst[0])/animCounter;
      animYstep = (pxsrc[1] - pxdst[1])/animCounter;
      animPxX = pxsrc[0]; 
      animPxY = pxsrc[1];
      // Read after the table update, so the sprite shows the piece as it now stands.
      animDstPieceID = getPieceIndex(animDstY, animDstX);

      player[id].write("moved.\n");
      // Must follow updateHistory, which labels the entry with the player whose turn it still is.
      updateGameTurn();
    } // movePiece()

    /**
     * Returns the piece id at a table cell, or at a 0-based stock slot when the column is D or E.
     * Any lookup failure, such as slot 2 of a two-piece stock, is caught and gives -1.
     */
    public int getPieceIndex(int y, String x) {
      int p = -1;
      try {
        if (match(x, "^E") != null) p = stockE.get(y);
        else if (match(x, "^D") != null) p = stockD.get(y);
        else p = table.getInt(y, x);
      } 
      catch (Exception e) {
        println("index error.\n");
      }
      return p;
    }

    /**
     * Returns the top-left pixel of a cell or stock slot; board rows step by 123 pixels and stock
     * slots by 56. An unknown column gives (-1, -1).
     */
    public int[] getPixels(int y, String x) {
      int px=0, py=0;
      switch(x) {
      case "A":
        px = sx; 
        py = sy+istep*y; 
        break;
      case "B":
        px = sx+istep; 
        py = sy+istep*y; 
        break;
      case "C":
        px = sx+istep*2; 
        py = sy+istep*y; 
        break;
      case "D":
        px = stockDx+stStep*y; 
        py = stockDy; 
        break;
      case "E":
        px = stockEx-stStep*y; 
        py = stockEy; 
        break;
      default : 
        px=-1; 
        py=-1; 
        println("error.");
      }
      int[] xy = {
        px, py
      };
      return xy;
    }

    public String[] getBoardXY(int x, int y) { // column(A, B, C, D, E), row(0, 1, 2, 3)
      String[] bxy = new String[2];
      // Stock D slots are stStep (56) px apart from stockDx (51): x = 51 gives index 0, x = 107
      // gives 1. Stock E mirrors it from the right edge of its first slot (stockEx + stw = 449).
      if (x >= stockDx && x <= stockDx + stStep*6 && y >= stockDy && y <= stockDy + stStep) {
        bxy[0] = "D";
        bxy[1] = str((x - stockDx)/stStep);
      } else if (x <= stockEx+stStep && x >= stockEx - stStep*5 && y >= stockEy && y <= stockEy + stStep) {
        bxy[0] = "E";
        bxy[1] = str((stockEx + stw - x)/stStep);
      } else if (x-sx >= 0 && y-sy >= 0 && x <= sx + istep*3 && y <= sy + istep*4) {
        String[] colNames = {
          "A", "B", "C"
        };
        int bx = (x-sx)/istep;  // 0, 1, 2
        int by = (y-sy)/istep;  // 0, 1, 2, 3
        // The outer test includes the far edges, so x = 445 gives bx = 3; this check maps such
        // edge pixels to "-1".
        if (bx <= 2 && by <= 3 && bx >= 0 && by >= 0) {
          bxy[0] = colNames[bx]; 
          bxy[1] = str(by);
        } else {
          bxy[0] = "-1"; 
          bxy[1] = "-1";
        }
      } else {
        bxy[0] = "-1"; 
        bxy[1] = "-1";
      }
      return bxy;
    } // getBoardXY(int, int)

    /**
     * Sends the whole position on one line, for example "A1 g2, B1 l2, ...", with board rows
     * numbered from the top and stock slots from 1.
     */
    public void boardInfo(int id) {
      String info = "";
      String pname = "";
      String[] colNames = {
        "A", "B", "C"
      };
      int i = 0; 
      int val = 0;
      for (TableRow row : table.rows()) {
        i++;
        for (String n : colNames) {
          val = row.getInt(n);
          pname = pieceNames[val];
          info += n + i + " " + pname + ", ";
        }
      }
      i=1; 
      for (int sid : stockD) {
        info += "D" + i + " " + pieceNames[sid] + ", ";
        i++;
      }
      i=1; 
      for (int sid : stockE) {
        info += "E" + i + " " + pieceNames[sid] + ", ";
        i++;
      }
      player[id].write(info + "\n");
    }

    /**
     * Sends the snapshot taken at server start, not the current position.
     */
    public void initialBoardInfo(int id) {
      player[id].write(initialBoardStr + "\n");
    }

    /**
     * Builds the same text as boardInfo but returns it. serverStart calls it, so setups made with
     * changePiece before start are captured.
     */
    public String makeInitialBoardInfo() {
      String info = "";
      String pname = "";
      String[] colNames = {
        "A", "B", "C"
      };
      int i = 0;
      int val = 0;
      for (TableRow row : table.rows()) {
        i++;
        for (String n : colNames) {
          val = row.getInt(n);
          pname = pieceNames[val];
          info += n + i + " " + pname + ", ";
        }
      }
      i=1; 
      for (int sid : stockD) {
        info += "D" + i + " " + pieceNames[sid] + ", ";
        i++;
      }
      i=1; 
      for (int sid : stockE) {
        info += "E" + i + " " + pieceNames[sid] + ", ";
        i++;
      }
      return info;
    }

    /**
     * Only flips the turn and sets the status text; the animation that follows movePiece repaints
     * it.
     */
    public void updateGameTurn() {
      if (gameTurn == 0) gameTurn = 1;
      else gameTurn = 0;
      telop = "turn: Player" + (gameTurn+1);
    }

    public void provideGameTurn(int id) {
      try {
        player[id].write("Player" + (gameTurn+1) + "\n");
      } 
      catch (Exception e) {
        player[id].write("Command error.\n");
      }
    }

    public void whoami(int id) {
      try {
        player[id].write("You are Player" + (id+1) + "\n");
      } 
      catch (Exception e) {
        player[id].write("Command error.\n");
      }
    }

    /**
     * Broadcasts to every client, then restores the default layout, empties both stocks and the
     * history, and gives the turn back to Player1. Starting edits made with changePiece are not
     * restored.
     */
    public void resetBoard(int id) {
      try {
        server.write("Reset by player" + (id+1) + ".\n");
        initTable(); 
        stockD = new IntList(); 
        stockE = new IntList();
        gameTurn = 0;
        boardHistory.clear();
        telop = "turn: Player" + (gameTurn+1); 
        flg_drawScreen = true;
      } 
      catch (Exception e) {
        player[id].write("Command error.\n");
      }
    } // resetBoard();

    /**
     * Lists the command keywords one per line; "reset" is accepted by checkMessage but is not
     * listed.
     */
    public void showHelp(int id) {
      try {
        player[id].write(" mv (ex. mv A1 A2)\n");
        player[id].write(" board\n"); 
        player[id].write(" initboard\n"); 
        player[id].write(" turn\n"); 
        player[id].write(" whoami\n"); 
        player[id].write(" help\n");
      } 
      catch (Exception e) {
        player[id].write("Command error.\n");
      }
    }

    /**
     * Expects a started server with both players set.
     */
    public void stop() {
      server.disconnect(player[0]);
      server.disconnect(player[1]);
      server.stop();
    } 


    //************************ヽ(#^▽^)ノ****************************
    public void drawPort() {
      fill(150, 140, 100);
      textFont(fontE, 20);
      text("port:", bwidth+10, 40);
      textFont(fontE, 32);
      text(portStr, bwidth+50, 40);
      textFont(fontE, 20);
      text("ip: " + serverIP, bwidth+10, 65);
      textFont(fontE, 20);
      text("server is " + serverStatus, bwidth+10, 90);
    }

    public void drawMessage() { 
      fill(150, 140, 100);
      textFont(fontE, 20);
      text(telop, bwidth+10, 130);
      text(version, bwidth+20, bheight-20);
    } 

    /**
     * Shows up to 25 entries, one per 20 pixels from y = 170; Player1's moves are green.
     */
    public void drawHistory() {
      int y = 170;
      for (String str : boardHistory) {
        textFont(fontJ, 20);
        if (match(str, "P1") != null) {
          fill(150, 190, 100);
          text(str, bwidth+10, y);
        } else {
          fill(150, 120, 100);
          text(str, bwidth+10, y);
        }
        y += 20;
      }
    } // drawHistory

    /**
     * The speaker icon sits 45 pixels in from the bottom-right corner and shows whether sound is
     * on.
     */
    public void drawSpeaker() {
      if (flg_soundOn) image(speaker[0], width-45, height-45);
      else image(speaker[1], width-45, height-45);
    }

    /**
     * Reads the piece at the destination, so it must run after the table is updated; the turn
     * number still names the mover.
     */
    public void updateHistory(int dy, String dx) {
      int srcPidx = getPieceIndex(dy, dx);
      String hms = nf(hour(), 2) + ":" + nf(minute(), 2) + ":" + nf(second(), 2);
      String str = hms + " | P" + (gameTurn+1) + " | " + dx + (dy+1) + " " + pieceNamesJa[srcPidx];
      boardHistory.append(str);
      // Keeps only the 25 newest entries so the list fits in the panel.
      if (boardHistory.size() > 25) boardHistory.remove(0);
    } // updateHistory()

    public void playSound(int dy, String dx) {
      if (!flg_soundOn) return;
      int srcPidx = getPieceIndex(dy, dx);
      // Maps ids 1 to 10 onto the five sounds: chick 9 becomes 8, then 3, the chick sound.
      srcPidx--;
      if (srcPidx > 4) srcPidx -= 5;
      sndFile[srcPidx].rewind();
      sndFile[srcPidx].play();
    } // playSound()

    /**
     * Draws one animation frame: the static scene without the piece on the destination cell, then
     * that piece at the current sliding position under a rotating blink image.
     */
    public void animateBoard() {
      background(254, 250, 207);
      image(board, 0, 0, bwidth, bheight);
      drawMessage();
      drawPort();
      drawHistory();
      drawSpeaker();

      int id=0;
      String[] alph = {
        "A", "B", "C"
      };
      int x, y, ypos;

      x = sx; 
      y = sy; 
      ypos=0;
      for (TableRow row : table.rows()) {
        x = sx;
        for (String s1 : alph) {
          id = row.getInt(s1);
          if (id == 0) x += istep;
          else {
            // Hides the destination cell's piece so that only the moving sprite shows it.
            if (match(animDstX, s1) == null || animDstY != ypos) image(pieces[id], x, y, pw, ph);
            x += istep;
          }
        } 
        y += istep; 
        ypos++;
      } // for each row

      x = stockDx; 
      y = stockDy;
      for (int sid : stockD) {
        if (match(animDstX, "D") == null || sid != animDstY) {
          image(pieces[sid], x, y, stw, sth);
        }
        x += stStep;
      } 

      x = stockEx; 
      y = stockEy;
      for (int sid : stockE) {
        if (match(animDstX, "E") == null || sid == animDstY) image(pieces[sid], x, y, stw, sth);
        x -= stStep;
      }

      image(pieces[animDstPieceID], animPxX, animPxY, pw, ph);
      // A new off-screen buffer is made each frame and rotated by animCounter radians, which spins
      // the blink image as the counter falls.
      PGraphics g = createGraphics(blinkImg.width, blinkImg.height);
      g.beginDraw();
      g.smooth();
      g.translate(blinkImg.width/2, blinkImg.height/2);
      g.imageMode(CENTER);
      g.rotate(animCounter);
      g.image(blinkImg, 0, 0);
      g.endDraw();
      image(g, animPxX - 10, animPxY - 10, pw+20, ph+20);

      // Steps were computed as source minus destination, so subtracting them moves the sprite
      // toward the destination.
      animPxX -= animXstep;
      animPxY -= animYstep;
      animCounter--;
      // Hands back to the normal redraw once the slide is finished.
      if (animCounter == 0) flg_drawScreen = true;
    } // animateBoard()


    //************************ヽ(#^▽^)ノ****************************
    public void deletePort() {
      // The port can only be edited while no server exists.
      if (server != null) return;
      if (portStr.length() > 0) {
        portStr = portStr.substring(0, portStr.length() - 1);
        flg_drawScreen = true;
      }
    }

    public void inputPort(String n) {
      if (server != null) return;
      // Port text is limited to 5 digits and to ports the server can open (at most 65535).
      if (portStr.length() < 5 && parseInt(portStr + n) <= 65535) {
        portStr += n;
        flg_drawScreen = true;
      }
    }

    public void serverStart() {
      if (server != null) return;
      if (portStr.length() > 0) {
        port = parseInt(portStr);
        try {
          server = new Server(that, port);
        } catch (RuntimeException e) { // the port is in use; the server stays stopped
          println("Server could not start: " + e.getMessage());
          return;
        }
        serverStatus = "working";
        telop = "waiting Player1... ";
        println("Server is working.");
        println("waiting Player1...");
        // Taken after the port is open, so it records any layout set up before start.
        initialBoardStr = makeInitialBoardInfo();
        flg_drawScreen = true;
      }
    } // serverStart()

    /**
     * Clears the game, drops both clients and closes the server so a new one can be started.
     */
    public void resetServer() {
      if (server == null) return;
      // Clears the board, stocks, turn and history and broadcasts the reset before the clients are
      // disconnected.
      resetBoard(2);

      if (player[0] != null) server.disconnect(player[0]);
      if (player[1] != null) server.disconnect(player[1]);
      server.stop();
      // The port is only released once the server's accept thread has woken, so the restart waits.
      delay(100);
      // Setting the server to null lets serverStart and the pre-start key edits work again.
      server = null;

      player[0] = null; 
      player[1] = null;
      telop = "Press ENTER to start.";
      println("Press ENTER to start the server.");
    } // resetServer()

    public void switchSound() {
      if (flg_soundOn) flg_soundOn = false;
      else flg_soundOn = true;
      flg_drawScreen = true;
    } // switchSound()

    /**
     * Before start only: each letter toggles one starting piece in its default cell, lowercase for
     * Player1 and uppercase for Player2. For example, 'l' adds or removes Player1's lion at B4.
     */
    public void changePiece(char c) {
      if (server != null) return;
      switch(c) {
      case 'l':
        if (table.getInt(3, "B") == 0) table.setInt(3, "B", 1);
        else table.setInt(3, "B", 0); 
        break;
      case 'e':
        if (table.getInt(3, "A") == 0) table.setInt(3, "A", 2);
        else table.setInt(3, "A", 0); 
        break;
      case 'g':
        if (table.getInt(3, "C") == 0) table.setInt(3, "C", 3);
        else table.setInt(3, "C", 0); 
        break;
      case 'c':
        if (table.getInt(2, "B") == 0) table.setInt(2, "B", 4);
        else table.setInt(2, "B", 0); 
        break;
      // Restores the full default layout and empties both stocks.
      case 'r':
        initTable(); 
        stockD = new IntList(); 
        stockE = new IntList();
        break;
      case 'E':
        if (table.getInt(0, "C") == 0) table.setInt(0, "C", 7);
        else table.setInt(0, "C", 0); 
        break;
      case 'G':
        if (table.getInt(0, "A") == 0) table.setInt(0, "A", 8);
        else table.setInt(0, "A", 0); 
        break;
      case 'C':
        if (table.getInt(1, "B") == 0) table.setInt(1, "B", 9);
        else table.setInt(1, "B", 0); 
        break;
      case 'L':
        if (table.getInt(0, "B") == 0) table.setInt(0, "B", 6);
        else table.setInt(0, "B", 0); 
        break;
      default:
        return;
      } 
      flg_drawScreen = true;
    } // changePiece(char)

    /**
     * First click picks up a piece from a board cell or stock slot; the second click sends a "mv"
     * command for whoever's turn it is. Both slots must hold a client, because movePiece replies
     * to the mover.
     */
    public void checkClick() {
      if (player[0] == null || player[1] == null) return;

      String[] bxy = getBoardXY(mouseX, mouseY);
      if (bxy[0] == "-1") return;

      if (flg_moving) {
        // getBoardXY gives 0-based rows, so one is added to build the 1-based command text. The
        // selection is cleared even if the move is refused.
        movePiece("mv " + movingSrc + " " + bxy[0] + (parseInt(bxy[1])+1), gameTurn);
        flg_moving = false; 
        movingPid = -1;
        drawScreen();
      } else {
        // Only a non-empty square, id greater than 0, starts a pick-up; empty squares and -1
        // lookups are ignored.
        movingPid = getPieceIndex(parseInt(bxy[1]), bxy[0]);
        if (movingPid > 0) {
          flg_moving = true;
          movingSrc = bxy[0] + (parseInt(bxy[1])+1);
          drawMousePieceMove();
        }
      }
    } // checkClick()

    /**
     * While a piece is held, redraws the screen with a faint mark on the board cell under the
     * mouse, a stronger mark on the source and the piece centred on the pointer.
     */
    public void drawMousePieceMove() {
      if (!flg_moving || player[0] == null || player[1] == null) return;
      String[] bxy = getBoardXY(mouseX, mouseY);
      if (bxy[0] == "-1") return;
      int[] pxy = getPixels(parseInt(bxy[1]), bxy[0]);
      drawScreen();

      // draw a destination
      if (mouseX >= sx && mouseY >= sy && mouseX <= sx + istep*3 && mouseY <= sy + istep*4) {
        fill(200, 80, 80, 60);
        noStroke();
        rect(pxy[0], pxy[1], pw, ph);
      }

      // draw a source
      String[] src_bxy = match(movingSrc, "(\\w)(\\d)");
      // movingSrc is 1-based text, so the row is converted back to 0-based for getPixels.
      int[] src_xy = getPixels(parseInt(src_bxy[2])-1, src_bxy[1]);
      fill(200, 80, 80, 180);
      // A source pixel inside the board area means a board cell; otherwise the mark uses the
      // smaller stock size.
      if (src_xy[0] >= sx && src_xy[1] >= sy && src_xy[0] <= sx + istep*3 && src_xy[1] <= sy + istep*4) { // inside board
        rect(src_xy[0], src_xy[1], pw, ph);
      } else { // stockD or stockE
        rect(src_xy[0], src_xy[1], stw, sth);
      }

      // draw a moving piece
      image(pieces[movingPid], mouseX-pw/2, mouseY-ph/2, pw, ph);
    } // drawMousePieceMove()

    /**
     * Opens a local client to the running server, which then arrives through serverEvent like any
     * other player.
     */
    public void dummyConnection() {
      if (serverStatus == "working") {
        new Client(that, "127.0.0.1", port);
      }
    } // dummyConnection(); for test function. 
  } // class DobutsuShogi


  /**
   * The height equals bheight; the extra width right of the 500-pixel board holds the text panel.
   */
  public void settings() {
    size(750, 720);
  }


  /**
   * Launches the sketch by class name, passing through any command-line arguments.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] {
      "DobutsuShogi6"
    };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
} // class DobutsuShogi6
