/*
 * Drives the launcher end to end in one JVM. launch() clears leftovers from the working folder,
 * installs version 1.0.3 and a promo image 4 pixels wide, starts main on its own thread and polls
 * until the progress label exists. The tests run in @Order order, and each one relies on the state
 * the previous one left: test 1 sees the check fail with no portal running, test 2 starts the
 * portal process and installs 1.1.0, and the later tests reuse that server and install. UI calls
 * go through fx(), which runs them on the JavaFX thread, and every wait polls every 100 ms for up
 * to 20 s.
 */
package com.melretia.aluncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.LabelWrapper;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Launches the launcher once (JavaFX starts once per JVM) in its working folder, target/work, and reads what it shows.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {
    /**
     * The working folder, where the launcher keeps client_info.esl, release_pic.png, client.zip
     * and melretia_client.
     */
    static final Path app = Path.of(System.getProperty("user.dir"));
    /**
     * A portal folder beside the working folder. The test writes version.txt, images and downloads
     * into it, and the portal process serves it.
     */
    static final Path served = app.resolveSibling("portal");
    /**
     * The two final texts of _txtprogress that the tests wait for: a failed check and a good one.
     */
    static final String failed = "Download failed. Please reopen the launcher to retry.";
    static final String upToDate = "Melretia is up to date. Click PLAY to start the game!";

    @BeforeAll
    static void launch() throws Exception {
        // Deleting these gives the first check a known installed version. Removing opened.txt
        // means waitForOpened sees only requests from this run.
        for (String name : new String[] { "client_info.esl", "release_pic.png", "client.zip", "opened.txt" }) {
            Files.deleteIfExists(app.resolve(name));
        }
        Files.writeString(app.resolve("client_info.esl"), "1.0.3\n");
        png(app.resolve("release_pic.png"), 4);
        // main.main runs on a separate thread so this method can return and poll for the window.
        new Thread(() -> main.main(new String[0])).start();
        long deadline = System.currentTimeMillis() + 20000;
        // Waits until the layout has put a label into _txtprogress, and fails after 20 s.
        while (main._txtprogress == null || main._txtprogress.getObject() == null) {
            assertTrue(System.currentTimeMillis() < deadline, "the window did not open");
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void exit() {
        Platform.exit();
    }

    /**
     * Writes a black image with the given width and a height of 2. The tests tell images apart by
     * their width.
     */
    static void png(Path file, int width) throws Exception {
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
    }

    // Starts the portal's stand-in on target/portal, as the README does.
    static void servePortal() throws Exception {
        Files.createDirectories(served.resolve("images"));
        Files.createDirectories(served.resolve("downloads"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the single-file source program with the running JVM's own java launcher. It starts
        // in the basedir so the relative stubs path resolves, and the served folder is passed as
        // its argument.
        Process portal = new ProcessBuilder(java, "stubs/portal/PortalServer.java", served.toString())
                .directory(new File(System.getProperty("basedir"))).redirectErrorStream(true).start();
        // No test stops the server, so a shutdown hook destroys it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(portal::destroy));
        String line = new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
        // readLine blocks until the server prints its first line. A line starting with Serving is
        // taken to mean the server is ready.
        assertTrue(line.startsWith("Serving"), line);
    }

    // Serves that version and runs main's update check again, as a new start would, until it shows its last text.
    static void check(String version, String expected) throws Exception {
        // version.txt holds the version the portal offers, followed by a newline.
        Files.writeString(served.resolve("version.txt"), version + "\n");
        fx(() -> {
            // Play is reset to disabled before the check, so a later assertion that Play is
            // enabled reflects this check alone.
            main._btnplay.setEnabled(false);
            main._checkversion();
            return null;
        });
        waitForText(main._txtprogress, expected);
    }

    /**
     * Runs the call on the JavaFX thread and returns its result. get rethrows a failure wrapped in
     * an ExecutionException, and throws a TimeoutException after 10 s.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static String text(LabelWrapper label) throws Exception {
        return fx(() -> label.getObject().getText());
    }

    /**
     * After the polling loop ends, the label is read once more, so a timeout fails with the last
     * text actually shown.
     */
    static void waitForText(LabelWrapper label, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!expected.equals(text(label)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(expected, text(label));
    }

    // Waits until the stand-in opener (stubs/opener) has been asked to open that address or file.
    static void waitForOpened(String expected) throws Exception {
        Path opened = app.resolve("opened.txt");
        long deadline = System.currentTimeMillis() + 20000;
        while (!(Files.exists(opened) && Files.readString(opened).contains(expected)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(opened).contains(expected), expected);
    }

    // A mouse event at (x, y) in the window, with no button, so that a button it reaches isn't clicked.
    static MouseEvent mouse(EventType<MouseEvent> type, double x, double y) throws Exception {
        Stage stage = main._mainform.stage;
        // x and y are scene coordinates, and the screen coordinates add the window's position, so
        // (100, 50) in a window at (200, 300) is (300, 350) on screen. The click count is 0 and
        // every modifier and button flag is false.
        return new MouseEvent(type, x, y, stage.getX() + x, stage.getY() + y, MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null);
    }

    @Test
    @Order(1)
    void startShowsTheInstalledClientAndEndsTheCheckWithoutAPortal() throws Exception {
        // No portal is running yet, so the check started at launch ends in the failure text.
        waitForText(main._txtprogress, failed);
        Stage stage = main._mainform.stage;
        assertTrue(fx(stage::isShowing));
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertFalse(fx(stage::isResizable));
        assertEquals(712.0, fx(() -> stage.getScene().getWidth()));
        assertEquals("Melretia Launcher v1.2", text(main._txtlauncherver));
        assertEquals("v1.0.3", text(main._txtversion));
        // This image comes from the release_pic.png written in launch.
        assertNotNull(fx(() -> main._imgpromo.getObject().getImage()));
        // A failed check leaves Play disabled.
        assertTrue(fx(() -> main._btnplay.getObject().isDisabled()));

        // With client_info.esl gone, reloading the version falls back to v1.0.0. Test 2 then
        // starts from that version.
        Files.delete(app.resolve("client_info.esl"));
        fx(main::_loadversion);
        assertEquals("v1.0.0", text(main._txtversion));
    }

    @Test
    @Order(2)
    void aNewVersionIsDownloadedUnzippedAndShown() throws Exception {
        // The portal process started here keeps running for all later tests.
        servePortal();
        // A 6-pixel-wide image, so it can be told apart from the 4-pixel one installed at launch.
        png(served.resolve("images/launcher_pic.png"), 6);
        // nanoTime makes the content unique to this run, so an exe left over from an earlier run
        // cannot pass the final check.
        String game = "game " + System.nanoTime();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve("downloads/Melretia.zip")))) {
            // The archive's single entry is expected to be unpacked under melretia_client, keeping
            // its Melretia folder.
            zip.putNextEntry(new ZipEntry("Melretia/melretia.exe"));
            zip.write(game.getBytes());
        }
        // Deleting the local image proves that the image shown afterwards was downloaded.
        Files.deleteIfExists(app.resolve("release_pic.png"));
        // 1.1.0 differs from the 1.0.0 left by test 1, so the check must download the client.
        check("1.1.0", upToDate);
        assertTrue(Files.exists(app.resolve("release_pic.png")));
        assertEquals(6.0, fx(() -> main._imgpromo.getObject().getImage().getWidth()));
        assertEquals(game, Files.readString(app.resolve("melretia_client/Melretia/melretia.exe")));
        // The installed version is written without the newline that version.txt carries.
        assertEquals("1.1.0", Files.readString(app.resolve("client_info.esl")));
        assertEquals("v1.1.0", text(main._txtversion));
        assertEquals("100%", text(main._txtpercent));
        assertFalse(fx(() -> main._btnplay.getObject().isDisabled()));
    }

    @Test
    @Order(3)
    void theSameVersionOrNoVersionFetchesNoClient() throws Exception {
        // Deleting the client.zip left by test 2 means its absence afterwards shows that nothing
        // new was fetched.
        Files.delete(app.resolve("client.zip"));
        check("1.1.0", upToDate);
        assertFalse(Files.exists(app.resolve("client.zip")));
        assertFalse(fx(() -> main._btnplay.getObject().isDisabled()));

        // Without version.txt the portal offers no version. The check fails, and the install must
        // stay at 1.1.0.
        Files.delete(served.resolve("version.txt"));
        fx(() -> {
            main._checkversion();
            return null;
        });
        waitForText(main._txtprogress, failed);
        assertFalse(Files.exists(app.resolve("client.zip")));
        assertEquals("1.1.0", Files.readString(app.resolve("client_info.esl")));
    }

    @Test
    @Order(4)
    void aClientMissingOnThePortalFailsTheUpdate() throws Exception {
        // Version 1.2.0 is now offered but its archive is gone. The download fails, Play stays
        // disabled and the installed version stays 1.1.0.
        Files.delete(served.resolve("downloads/Melretia.zip"));
        check("1.2.0", failed);
        assertTrue(fx(() -> main._btnplay.getObject().isDisabled()));
        assertEquals("1.1.0", Files.readString(app.resolve("client_info.esl")));
    }

    @Test
    @Order(5)
    void theLinksReachTheOpenerWithAHandCursor() throws Exception {
        ButtonWrapper[] links = { main._btnsupport, main._btndiscord, main._btnwebsite };
        // These addresses are in the same order as the links above.
        String[] addresses = { "https://www.patreon.com/gameportal?fan_landing=true", "https://discord.gg/INVITE_CODE", "https://game-portal.example" };
        for (int i = 0; i < links.length; i++) {
            Button link = links[i].getObject();
            assertEquals(Cursor.HAND, fx(() -> link.getCursor()));
            fx(() -> {
                link.fire();
                return null;
            });
            // The opener writes one request per line, so the trailing newline keeps a request from
            // matching as a prefix of a longer line.
            waitForOpened(addresses[i] + "\n");
        }
    }

    @Test
    @Order(6)
    void draggingMovesTheWindowAndMinimizeIconifiesIt() throws Exception {
        Stage stage = main._mainform.stage;
        double x = fx(stage::getX);
        double y = fx(stage::getY);
        fx(() -> {
            Node root = (Node) main._mainform.getRootPane().getObject();
            // Pressing at (100, 50) and dragging to (130, 70) should move the window by the
            // difference, 30 across and 20 down.
            Event.fireEvent(root, mouse(MouseEvent.MOUSE_PRESSED, 100, 50));
            Event.fireEvent(root, mouse(MouseEvent.MOUSE_DRAGGED, 130, 70));
            return null;
        });
        assertEquals(x + 30, fx(stage::getX));
        assertEquals(y + 20, fx(stage::getY));

        fx(() -> {
            ((Button) stage.getScene().lookup("#btnMinimize")).fire();
            return null;
        });
        assertTrue(fx(stage::isIconified));
    }

    @Test
    @Order(7)
    void playsArtFollowsTheMouse() throws Exception {
        Button play = main._btnplay.getObject();
        fx(() -> {
            // This brings Play back to the state a good check leaves it in before its art is
            // tested.
            main._uptodate();
            return null;
        });
        // Each event paired with the image that Play's style must name afterwards. Entering gives
        // BtnStart3, pressing gives BtnStart2, and releasing or leaving gives BtnStart.
        Object[][] moves = { { MouseEvent.MOUSE_ENTERED, "BtnStart3" }, { MouseEvent.MOUSE_PRESSED, "BtnStart2" },
                { MouseEvent.MOUSE_RELEASED, "BtnStart" }, { MouseEvent.MOUSE_EXITED, "BtnStart" } };
        for (Object[] move : moves) {
            @SuppressWarnings("unchecked")
            EventType<MouseEvent> type = (EventType<MouseEvent>) move[0];
            String style = fx(() -> {
                Event.fireEvent(play, mouse(type, 600, 480));
                return play.getStyle();
            });
            assertTrue(style.contains("/Files/" + move[1] + ".png'"), type + ": " + style);
        }
    }

    // Last: Play closes the launcher 15 s later, and the suite ends, and JavaFX with it, before that.
    @Test
    @Order(8)
    void playStartsTheInstalledClient() throws Exception {
        Button play = main._btnplay.getObject();
        // isDisabled is read in the same JavaFX task as fire, so the click handler must disable
        // Play before fire returns.
        assertTrue(fx(() -> {
            play.fire();
            return play.isDisabled();
        }));
        waitForText(main._txtprogress, "Starting Melretia...");
        // The opener is asked for the executable unpacked in test 2.
        waitForOpened("/melretia_client/Melretia/melretia.exe\n");
        // While the game starts, Play shows the BtnStart4 art.
        assertTrue(fx(play::getStyle).contains("/Files/BtnStart4.png'"));
    }
}
