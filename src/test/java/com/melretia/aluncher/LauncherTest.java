package com.melretia.aluncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4j.objects.LabelWrapper;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Launches the launcher once (JavaFX starts once per JVM) in its working folder, target/work, and reads what it shows.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {
    static final Path app = Path.of(System.getProperty("user.dir"));
    static final String failed = "Download failed. Please reopen the launcher to retry.";

    @BeforeAll
    static void launch() throws Exception {
        for (String name : new String[] { "client_info.esl", "release_pic.png", "client.zip" }) {
            Files.deleteIfExists(app.resolve(name));
        }
        Files.writeString(app.resolve("client_info.esl"), "1.0.3\n");
        png(app.resolve("release_pic.png"));
        new Thread(() -> main.main(new String[0])).start();
        long deadline = System.currentTimeMillis() + 20000;
        while (main._txtprogress == null || main._txtprogress.getObject() == null) {
            assertTrue(System.currentTimeMillis() < deadline, "the window did not open");
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void exit() {
        Platform.exit();
    }

    static void png(Path file) throws Exception {
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
    }

    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static String text(LabelWrapper label) throws Exception {
        return fx(() -> label.getObject().getText());
    }

    static void waitForText(LabelWrapper label, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!expected.equals(text(label)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(expected, text(label));
    }

    @Test
    @Order(1)
    void startShowsTheInstalledClientAndEndsTheCheckWithoutAPortal() throws Exception {
        waitForText(main._txtprogress, failed);
        assertTrue(fx(() -> main._mainform.stage.isShowing()));
        assertEquals("Melretia Launcher v1.2", text(main._txtlauncherver));
        assertEquals("v1.0.3", text(main._txtversion));
        assertNotNull(fx(() -> main._imgpromo.getObject().getImage()));
        assertTrue(fx(() -> main._btnplay.getObject().isDisabled()));

        Files.delete(app.resolve("client_info.esl"));
        fx(main::_loadversion);
        assertEquals("v1.0.0", text(main._txtversion));
    }
}
