/*
 * Exercises the daemon with headless off. A splash image is found in a Resources folder beside the
 * class location, start() hides the SplashWindow, and a file dialog asks for a project when -f has
 * no path. The dialog cases run the real AWT dialog: a second thread finds the dialog and clicks
 * one of its buttons with a Robot while the test thread is inside daemon().
 */
package com.fensabex.oncore.daemon;

import com.fensabex.oncore.daemon.DaemonHelper.Run;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.List;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fensabex.oncore.daemon.DaemonHelper.daemon;
import static com.fensabex.oncore.daemon.DaemonHelper.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Desktop mode: needs a display (Xvfb in .ci/run). */
public class DesktopTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a blank 120 x 80 PNG, creating the folder first. The splash window test expects
     * exactly this size.
     */
    private File png(File dir) throws Exception {
        File file = new File(dir, "splash.png");
        dir.mkdirs();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    @Test
    public void splashFromResourcesBesideTheJarThenTheLicenceCheck() throws Exception {
        // Builds app/Java/classes with app/Resources beside Java. These copied classes come first
        // on the child's classpath, so jarlocation resolves to them and the splash name is looked
        // up in that Resources folder.
        File dir = tmp.newFolder("app");
        File java = new File(dir, "Java");
        java.mkdirs();
        File classes = new File(java, "classes");
        FileUtils.copyDirectory(((Path) DaemonHelper.get(null, "jarlocation")).toFile(), classes);
        png(new File(dir, "Resources"));
        String project = project(tmp.getRoot(), "p.ocp", "workflow.w.input.x=1").getPath();
        // Only missing.png must log that the splash file does not exist. Both runs still end at
        // the licence check with exit code 1.
        for (String name : new String[] {"missing.png", "splash.png"}) {
            Run run = DaemonHelper.finish(tmp.getRoot(), DaemonHelper.start(tmp.getRoot(),
                "-cp", classes + File.pathSeparator + System.getProperty("java.class.path"),
                "-Dcom.fensabex.oncore.daemon.headless=false", "-Dcom.fensabex.oncore.splash=" + name,
                OCDaemon.class.getName(), "-stdout", "-f", project));
            assertEquals(run.out, 1, run.code);
            assertTrue(run.out, run.out.contains("no valid license found"));
            assertEquals(run.out, name.equals("missing.png"), run.out.contains("splash file does not exist: " + name));
        }
    }

    @Test
    public void splashWindowShowsTheImageAndStartHidesIt() throws Exception {
        String image = png(tmp.getRoot()).getPath();
        SplashWindow[] window = new SplashWindow[1];
        // The window is created on the event dispatch thread, and the one-element array hands it
        // back out of the lambda.
        SwingUtilities.invokeAndWait(() -> {
            try {
                window[0] = SplashWindow.create(image);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(window[0].isVisible());
        // The window takes the image's size, 120 x 80.
        assertEquals(120, window[0].getWidth());
        assertEquals(80, window[0].getHeight());

        OCDaemon d = daemon(false, project(tmp.getRoot(), "p.ocp", "workflow.w.input.x=1").getPath());
        // splashWindow is static, so it is set after daemon() builds the instance and before
        // start(). start() then hides the window and sets the field back to null.
        DaemonHelper.set(null, "splashWindow", window[0]);
        d.start();
        assertFalse(window[0].isVisible());
        assertNull(DaemonHelper.get(null, "splashWindow"));
    }

    @Test
    public void fileDialogChoosesAProjectOrCancels() throws Exception {
        // The AWT dialog rather than GTK's: its parts are components that a Robot can click
        // without a window manager.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        StringWriter log = DaemonHelper.captureLog();
        File project = project(tmp.getRoot(), "p.ocp", "workflow.w.input.x=1");
        tmp.newFile("p.txt");
        // The helper thread starts before daemon() shows the dialog, and it polls until the dialog
        // appears.
        answerDialog(dialog -> {
            dialog.setDirectory(tmp.getRoot().getPath());
            // Gives the dialog time to list the chosen directory before its file list is read.
            Thread.sleep(500);
            List files = (List) dialog.getComponent(7); // folders, then files
            assertEquals("the dialog shows .ocp files only", Arrays.asList("p.ocp"), Arrays.asList(files.getItems()));
            dialog.setFile(project.getPath()); // typed in whole, as a user may
            return "OK";
        });
        // -f with no path is what makes the daemon ask through the dialog.
        daemon(false, "-f").start();
        assertTrue(log.toString(), log.toString().contains("successfully loaded: " + project.getAbsolutePath()));

        // Cancelling leaves no project file, so daemon() throws NoProjectFileException before any
        // engine is built.
        answerDialog(dialog -> "Cancel");
        try {
            daemon(false, "-f");
            fail();
        } catch (NoProjectFileException e) {
            // cancelled
        }
    }

    /**
     * Callback run on the helper thread with the showing dialog. It may adjust the dialog, and it
     * returns the label of the button to press.
     */
    interface Answer {
        /** The label of the button to click. */
        String buttonFor(FileDialog dialog) throws Exception;
    }

    /** Waits on a thread of its own for the file dialog, then clicks the answer's button. */
    private static void answerDialog(Answer answer) {
        new Thread(() -> {
            FileDialog dialog = null;
            try {
                // Checks every 100 ms, up to 100 times, for a FileDialog that is showing.
                for (int i = 0; i < 100 && dialog == null; i++) {
                    Thread.sleep(100);
                    for (Window w : Window.getWindows()) {
                        if (w instanceof FileDialog && w.isShowing()) {
                            dialog = (FileDialog) w;
                        }
                    }
                }
                String label = answer.buttonFor(dialog);
                // The buttons are the children of the dialog's last component, and each child is
                // cast to Button.
                for (Component c : ((Container) dialog.getComponent(dialog.getComponentCount() - 1)).getComponents()) {
                    if (((Button) c).getLabel().equals(label)) {
                        Point p = c.getLocationOnScreen();
                        Robot robot = new Robot();
                        // Clicks the centre of the button in screen coordinates.
                        robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
                        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                dialog.setVisible(false); // the test fails instead of waiting
            }
        }).start();
    }
}
