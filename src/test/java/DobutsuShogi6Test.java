/*
 * Runs the real sketch in this JVM and tests it as a user and as network players would. Keys and
 * clicks are queued with postEvent, and settle waits for frames to pass so that they have been
 * handled. Players are loopback TCP clients on a port that startServer types into the sketch. Each
 * test reads the replies and the sketch's DobutsuShogi fields and screen pixels. startSketch and
 * stopSketch give every test a fresh sketch, a free port and a closed set of sockets. main runs
 * the same setup in a child process for the window-closing test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives the real sketch: keys and clicks go through its own event queue, as a window's input does,
 * and players are TCP clients on loopback, on a port typed through the key handler.
 */
class DobutsuShogi6Test {
  /**
   * The twelve board squares in row order, each as "square piece, " with "--" for an empty square
   * and a trailing separator; as the capture test shows, occupied stock squares D and E follow the
   * board.
   */
  static final String INITIAL = "A1 g2, B1 l2, C1 e2, A2 --, B2 c2, C2 --, A3 --, B3 c1, C3 --, "
      + "A4 e1, B4 l1, C4 g1, ";

  DobutsuShogi6 sketch;
  DobutsuShogi6.DobutsuShogi ds;
  int port;
  /**
   * Each socket a Player opens, in connection order, so index 0 is the first client's socket.
   */
  final List<Socket> sockets = new ArrayList<>();

  @BeforeEach
  void startSketch() throws IOException {
    sketch = new DobutsuShogi6();
    PApplet.runSketch(new String[] {"DobutsuShogi6"}, sketch);
    // Reading ds and screen pixels is only meaningful once setup has built ds and frames have been
    // drawn.
    waitFor(() -> sketch.ds != null && sketch.frameCount > 1);
    ds = sketch.ds;
    // Binding port 0 asks the system for a free port; closing it at once leaves the number for the
    // sketch's server to bind.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
  }

  @AfterEach
  void stopSketch() throws IOException {
    // Client sockets are closed, then the sketch, then every AWT frame, so the next test's sketch
    // starts without this one's window.
    for (Socket s : sockets) s.close();
    sketch.dispose();
    for (Frame f : Frame.getFrames()) f.dispose();
  }

  /**
   * Polls every 20 ms and fails the test after 10 s; a condition that is already true returns at
   * once.
   */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Posts key presses and waits until the sketch's thread has handled them. */
  void keys(String typed) {
    for (char c : typed.toCharArray()) {
      // The character serves as both key and keyCode, so '\b' and '\n' arrive as backspace and
      // enter.
      sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, c));
    }
    settle();
  }

  void mouse(int action, int x, int y) {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
    settle();
  }

  /**
   * A frame already under way when the events were posted may have taken its events before they
   * arrived, so two more frames are awaited, not one.
   */
  void settle() {
    int frame = sketch.frameCount;
    waitFor(() -> sketch.frameCount > frame + 1);
  }

  void startServer() {
    // Five backspaces clear the port field, which holds at most five characters: "4444" with
    // "\b\b1234" becomes "44", then "441", "4412" and "44123", and the final "4" is dropped.
    keys("\b\b\b\b\b" + port + "\n");
    // The status is checked right after the keys are handled, so the server must start within the
    // enter-key handling.
    assertEquals("working", ds.serverStatus);
  }

  /**
   * One loopback client; its constructor blocks until the server sends the first line, kept as the
   * greeting.
   */
  class Player {
    final BufferedReader in;
    final PrintWriter out;
    final String greeting;

    Player() throws IOException {
      Socket socket = new Socket("localhost", port);
      sockets.add(socket);
      // readLine throws after 10 s instead of hanging the test on a missing reply.
      socket.setSoTimeout(10000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      out = new PrintWriter(socket.getOutputStream(), true);
      greeting = in.readLine();
    }

    String say(String command) throws IOException {
      // print with "\n" sends exactly one LF whatever the platform separator is, and autoflush
      // does not cover print, so the flush is needed.
      out.print(command + "\n");
      out.flush();
      // Only the first reply line is returned; any further lines stay in `in` for later reads.
      return in.readLine();
    }
  }

  @Test
  void startShowsTheBoardAndThePanelWithTheResourcesLoaded() {
    assertEquals(750, sketch.width);
    assertEquals(720, sketch.height);
    assertEquals(INITIAL, ds.makeInitialBoardInfo());
    assertEquals("4444", ds.portStr);
    assertEquals("stopping", ds.serverStatus);
    assertEquals("Press ENTER to start.", ds.telop);
    assertNotNull(ds.fontJ);
    assertNotNull(ds.fontE);
    assertNotNull(ds.board);
    assertNotNull(ds.blinkImg);
    for (int id = 1; id <= 10; id++) assertNotNull(ds.pieces[id]);
    for (int i = 0; i < 5; i++) assertNotNull(ds.sndFile[i]);
    // The lion of player2 on B1 and the speaker icon off are on the screen.
    assertEquals(ds.pieces[6].get(0, 0), sketch.get(ds.sx + ds.istep + 50, ds.sy + 50));
    // The speaker icon starts as the off image, compared by its top-left pixel.
    assertEquals(ds.speaker[1].get(0, 0), sketch.get(sketch.width - 25, sketch.height - 25));
  }

  @Test
  void portDigitsAndBackspaceOnlyBeforeTheServerRuns() {
    keys("\b\b1234");
    assertEquals("44123", ds.portStr);
    keys("\b");
    assertEquals("4412", ds.portStr);
    startServer();
    // Once the server runs, digits and backspace leave the port field unchanged.
    keys("9\b");
    assertEquals(String.valueOf(port), ds.portStr);
  }

  @Test
  void enterStartsTheServerOnTheTypedPort() throws IOException {
    // The held port makes the start fail, so the status stays "stopping"; the try closes it before
    // the real start.
    try (ServerSocket taken = new ServerSocket(0)) {
      keys("\b\b\b\b\b" + taken.getLocalPort() + "\n");
      assertEquals("stopping", ds.serverStatus);
    }
    startServer();
    assertEquals("waiting Player1... ", ds.telop);
    Player p1 = new Player();
    assertEquals("You are Player1.", p1.greeting);
    assertEquals(INITIAL, p1.say("initboard"));
  }

  @Test
  void setupKeysToggleHomeSquaresAndRRestores() throws IOException {
    // By the edited board, e clears player1's elephant on A4 and G clears player2's giraffe on A1,
    // while r undoes the l and C toggles typed before it.
    keys("lCr");
    keys("eG");
    startServer();
    // Typed after the server starts, c leaves player1's chick on B3.
    keys("c");
    String edited = "A1 --, B1 l2, C1 e2, A2 --, B2 c2, C2 --, A3 --, B3 c1, C3 --, A4 --, B4 l1, C4 g1, ";
    Player p1 = new Player();
    assertEquals(edited, p1.say("initboard"));
    assertEquals(edited, p1.say("board"));
  }

  @Test
  void connectingFillsTwoSlotsRefusesAThirdAndReusesAFreedSlot() throws IOException {
    startServer();
    Player p1 = new Player();
    assertEquals("You are Player1.", p1.greeting);
    waitFor(() -> ds.telop.equals("waiting Player2..."));
    assertEquals("You are Player2.", new Player().greeting);
    waitFor(() -> ds.telop.equals("turn: Player1"));
    Player third = new Player();
    assertEquals("Player is full.", third.greeting);
    // The refused client gets one line, then end of stream.
    assertNull(third.in.readLine());
    sockets.get(0).close();
    waitFor(() -> !ds.player[0].active());
    assertEquals("You are Player1.", new Player().greeting);
  }

  @Test
  void commandsAnswerAndMovesWaitForASecondPlayer() throws IOException {
    startServer();
    Player p1 = new Player();
    // With one player connected, moves and turn are refused.
    assertEquals("Sorry, I'm waiting for a player.", p1.say("mv B3 B2"));
    assertEquals("Sorry, I'm waiting for a player.", p1.say("turn"));
    assertEquals(" mv (ex. mv A1 A2)", p1.say("help"));
    // The help reply spans six lines, so the five after the first are read directly.
    for (String line : new String[] {" board", " initboard", " turn", " whoami", " help"}) {
      assertEquals(line, p1.in.readLine());
    }
    assertEquals("You are Player1", p1.say("whoami"));
    assertEquals(INITIAL, p1.say("board"));
    assertEquals(INITIAL, p1.say("initboard"));
    assertEquals("Error: No such command.", p1.say("hello"));
    new Player();
    assertEquals("Player1", p1.say("turn"));
  }

  @Test
  void movesCaptureIntoTheStockPromoteAndDrop() throws IOException {
    startServer();
    Player p1 = new Player();
    Player p2 = new Player();
    // p1's chick takes the chick on B2, which enters p1's stock on D1. At 211 it takes the lion on
    // B1 and promotes (history records にわとり), and the lion joins the stock on D2. At 212 p2's
    // elephant takes the hen, which enters p2's stock as c2 on E1. At 213 the D1 chick is dropped
    // on B3, and the lion moves up to D1.
    assertEquals("moved.", p1.say("mv B3 B2"));
    assertEquals("Player2", p2.say("turn"));
    assertEquals("moved.", p2.say("mv A1 A2"));
    assertEquals("moved.", p1.say("mv B2 B1"));
    assertEquals("moved.", p2.say("mv C1 B1"));
    assertEquals("moved.", p1.say("mv D1 B3"));
    assertEquals("A1 --, B1 e2, C1 --, A2 g2, B2 --, C2 --, A3 --, B3 c1, C3 --, A4 e1, B4 l1, C4 g1, "
        + "D1 l1, E1 c2, ", p2.say("board"));
    // One history entry per accepted move.
    assertEquals(5, ds.boardHistory.size());
    assertTrue(ds.boardHistory.get(2).endsWith(" | P1 | B1 にわとり"), ds.boardHistory.get(2));
    assertTrue(ds.boardHistory.get(4).endsWith(" | P1 | B3 ひよこ"), ds.boardHistory.get(4));
  }

  @Test
  void movesAreRefusedWithTheReason() throws IOException {
    startServer();
    Player p1 = new Player();
    Player p2 = new Player();
    assertEquals("Error: Not your turn.", p2.say("mv B2 B3"));
    assertEquals("Format error.", p1.say("mv B3"));
    assertEquals("Error: Wrong Index.", p1.say("mv B3 Z9"));
    assertEquals("Error: NOT your piece.", p1.say("mv B2 B3"));
    assertEquals("Error: no src piece.", p1.say("mv A3 A2"));
    assertEquals("Error: self piece.", p1.say("mv A4 B4"));
    assertEquals("moved.", p1.say("mv B3 B2"));
    assertEquals("moved.", p2.say("mv A1 A2"));
    // A board piece cannot move into a stock square.
    assertEquals("Error: Wrong dst.", p1.say("mv A4 D1"));
    // Dropping onto a square that is taken gives "dst exists", unlike "self piece" for a board
    // move onto one's own piece.
    assertEquals("Error: dst exists.", p1.say("mv D1 A4"));
  }

  @Test
  void resetIsToldToEveryoneAndStartsTheGameAgain() throws IOException {
    startServer();
    Player p1 = new Player();
    Player p2 = new Player();
    assertEquals("moved.", p1.say("mv B3 B2"));
    // The sender gets the reset notice as its reply, and the other player receives it unasked.
    assertEquals("Reset by player2.", p2.say("reset"));
    assertEquals("Reset by player2.", p1.in.readLine());
    assertEquals(INITIAL, p1.say("board"));
    assertEquals("Player1", p1.say("turn"));
    assertEquals(0, ds.boardHistory.size());
  }

  @Test
  void spaceTogglesTheSoundAndAMovePlaysItsAnimal() throws IOException {
    keys(" ");
    assertEquals(ds.speaker[0].get(0, 0), sketch.get(sketch.width - 25, sketch.height - 25));
    startServer();
    Player p1 = new Player();
    new Player();
    assertEquals("moved.", p1.say("mv B3 B2"));
    // The chick's move plays sndFile[3], and sndFile[0] stays unplayed.
    waitFor(() -> ds.sndFile[3].position() > 0);
    assertEquals(0, ds.sndFile[0].position());
    keys(" ");
    assertFalse(ds.flg_soundOn);
  }

  @Test
  void twoClicksMoveForThePlayerWhoseTurnItIs() throws IOException {
    startServer();
    Player p1 = new Player();
    Player p2 = new Player();
    // Column B is one square (istep) right of sx and row 3 two squares down, with 50 added to
    // press inside the square.
    int b3x = ds.sx + ds.istep + 50, b3y = ds.sy + ds.istep * 2 + 50;
    int chick = ds.pieces[4].get(0, 0);
    mouse(MouseEvent.PRESS, b3x, b3y);
    // After the first press, the picked chick follows the cursor: it is drawn one square up and no
    // longer at its home square.
    mouse(MouseEvent.MOVE, b3x, b3y - ds.istep);
    assertEquals(chick, sketch.get(b3x, b3y - ds.istep));
    assertNotEquals(chick, sketch.get(b3x, b3y + 40));
    // The second press sends the move for the player to move, so the reply arrives on p1's socket
    // unasked.
    mouse(MouseEvent.PRESS, b3x, b3y - ds.istep);
    assertEquals("moved.", p1.in.readLine());
    assertEquals("moved.", p2.say("mv A1 A2"));
    // Clicks on p1's first stock slot and then on A3 drop the chick captured on B2.
    mouse(MouseEvent.PRESS, ds.stockDx + 25, ds.stockDy + 25);
    mouse(MouseEvent.PRESS, ds.sx + 50, b3y);
    assertEquals("moved.", p1.in.readLine());
    assertEquals("A1 --, B1 l2, C1 e2, A2 g2, B2 c1, C2 --, A3 c1, B3 --, C3 --, A4 e1, B4 l1, C4 g1, ",
        p2.say("board"));
    assertEquals("moved.", p2.say("mv A2 A3"));
    assertEquals("moved.", p1.say("mv A4 B3"));
    // The rightmost pixels of player2's first stock slot pick that slot's piece.
    mouse(MouseEvent.PRESS, ds.stockEx + ds.stw - 2, ds.stockEy + 25);
    // The drop targets C2 (column C, row 2).
    mouse(MouseEvent.PRESS, ds.sx + ds.istep * 2 + 50, ds.sy + ds.istep + 50);
    assertEquals("moved.", p2.in.readLine());
    assertEquals("A1 --, B1 l2, C1 e2, A2 --, B2 c1, C2 c2, A3 g2, B3 e1, C3 --, A4 --, B4 l1, C4 g1, ",
        p1.say("board"));
  }

  @Test
  void exclamationConnectsALocalClientAsAPlayer() throws IOException {
    startServer();
    keys("!");
    // The local client takes slot 0, so the next client is Player2.
    waitFor(() -> ds.player[0] != null);
    assertEquals("You are Player2.", new Player().greeting);
  }

  @Test
  void dollarDropsBothPlayersClearsTheBoardAndServesAgain() throws IOException {
    startServer();
    Player p1 = new Player();
    Player p2 = new Player();
    assertEquals("moved.", p1.say("mv B3 B2"));
    keys("$");
    for (Player p : new Player[] {p1, p2}) {
      // The "$" key announces the reset as player3 to both players, then closes their connections.
      assertEquals("Reset by player3.", p.in.readLine());
      assertNull(p.in.readLine());
    }
    Player next = new Player();
    assertEquals("You are Player1.", next.greeting);
    assertEquals(INITIAL, next.say("board"));
  }

  @Test
  void closingTheWindowEndsTheProgramAndTheServer() throws Exception {
    // Starts this class's main in a child JVM with the same java executable and class path; stdin
    // is piped so the test can end it.
    String java = ProcessHandle.current().info().command().orElse("java");
    Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "DobutsuShogi6Test", String.valueOf(port)).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
    Player p1 = null;
    // Connections are retried every 100 ms for up to 20 s while the child starts its sketch and
    // server.
    for (long end = System.currentTimeMillis() + 20000; p1 == null; Thread.sleep(100)) {
      try {
        p1 = new Player();
      } catch (ConnectException e) {
        assertTrue(System.currentTimeMillis() < end, "the program never served");
      }
    }
    // Closing the child's stdin ends main's read loop, which then sends window-closing events.
    program.getOutputStream().close();
    assertTrue(program.waitFor(10, TimeUnit.SECONDS));
    assertEquals(0, program.exitValue());
    // The child's exit has closed p1's connection, and the port no longer accepts.
    assertNull(p1.in.readLine());
    assertThrows(ConnectException.class, () -> new Socket("localhost", port));
  }

  /** The program of the last test: starts the server on the given port, and closes the window at end of input. */
  public static void main(String[] args) throws IOException {
    DobutsuShogi6Test t = new DobutsuShogi6Test();
    t.startSketch();
    // Replaces the port chosen in startSketch with the one the parent process connects to.
    t.port = Integer.parseInt(args[0]);
    t.startServer();
    // Blocks until the parent closes the pipe.
    while (System.in.read() != -1) { }
    for (Frame f : Frame.getFrames()) {
      f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
    }
  }
}
