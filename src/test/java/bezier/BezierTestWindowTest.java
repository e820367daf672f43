/*
 * Opens the BezierTest frame on the Swing event thread, takes its first content component as the
 * GL panel, and feeds it synthetic mouse and key events through dispatchEvent, also on the event
 * thread. Results are checked by capturing the panel's screen area with a Robot and matching
 * pixels against fixed colours within a small tolerance. After each input, waitFor polls these
 * captures until the repaint shows the expected state or ten seconds pass. Each test starts from a
 * fresh frame holding the default curve and block, so expected points are worked out from those
 * fixed control points.
 */
package bezier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;

import javax.media.opengl.awt.GLJPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the editor window as a user does, with AWT events sent to its GL panel, and reads back
 * what the panel shows. World y is up; panel row = 600 - y.
 */
public class BezierTestWindowTest {
    /**
     * CLEAR is the background; the other colours are the ones the tests look for in the rendering:
     * curve, handle markers, shadow, block and the meta-drag line.
     */
    private static final Color CLEAR = new Color(204, 204, 128), RED = Color.RED, CYAN = Color.CYAN,
        BLACK = Color.BLACK, BLUE = Color.BLUE, GREEN = new Color(0, 128, 0);
    /**
     * Button 1 held, passed on presses and drags; releases pass modifiers without it because the
     * button is already up.
     */
    private static final int B1 = InputEvent.BUTTON1_DOWN_MASK;

    private BezierTest frame;
    private GLJPanel panel;
    private Robot robot;

    @Before
    public void open() throws Exception {
        // A failed assumption marks the test as skipped, not failed; frame then stays null, which
        // close checks for.
        Assume.assumeFalse("JOGL 2.0.2 has no natives for aarch64",
            System.getProperty("os.arch").contains("aarch64"));
        // invokeAndWait returns only after the frame exists and is shown, so the panel lookup
        // below can rely on it.
        SwingUtilities.invokeAndWait(() -> {
            frame = new BezierTest();
            frame.setVisible(true);
        });
        // The cast fails unless the content pane's first component is the GL panel.
        panel = (GLJPanel) frame.getContentPane().getComponent(0);
        robot = new Robot();
        // Waits for the first rendered frame, seen as background at (110,60), before any test
        // reads pixels.
        waitFor(img -> is(img, 110, 60, CLEAR));
    }

    @After
    public void close() throws Exception {
        if (frame != null) {
            // Disposing on the event thread releases the window before the next test opens a new
            // one.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    public void windowDrawsCurveHandlesBlockShadowAndPenumbra() {
        BufferedImage img = shot();
        // The default segment 0 runs (10,10),(10,70),(50,110),(110,110); at t = 0.5, x =
        // (10+30+150+110)/8 = 37.5 and y = (10+210+330+110)/8 = 82.5. A radius of 3 allows for
        // rasterisation.
        assertTrue(near(img, 37.5f, 82.5f, 3, RED));
        assertTrue(is(img, 110, 107, CYAN));
        assertTrue(is(img, 30, 10, BLUE));
        assertTrue(is(img, 110, 60, CLEAR));
        assertTrue(is(img, 110, 300, BLACK));
        assertTrue(is(img, 400, 5, CYAN));
    }

    @Test
    public void draggingAnAnchorThenAHandleReshapesTheCurve() throws Exception {
        // Before the drag this point lies in the shadow.
        assertTrue(is(shot(), 110, 150, BLACK));
        drag(110, 110, 110, 200);
        // Segment 0 at t = 0.5, with its incoming handle moved along with the anchor to (50,200).
        BufferedImage img = waitFor(i -> is(i, 110, 150, CLEAR) && is(i, 110, 197, CYAN));
        assertTrue(near(img, 37.5f, 127.5f, 3, RED));
        assertTrue(is(img, 37.5f, 190, BLACK));
        drag(10, 70, 10, 300);
        img = waitFor(i -> is(i, 37.5f, 190, CLEAR));
        // With the handle moved to (10,300), y at t = 0.5 is (10+3·300+3·200+200)/8 = 213.75,
        // while x stays 37.5.
        assertTrue(near(img, 37.5f, 213.75f, 3, RED));
    }

    @Test
    public void altClickInsertsAnAnchorOnTheCurveKeepingItsShape() throws Exception {
        // A second default curve predicts where the new anchor lands: the curve point at the
        // projection of the click.
        GLBezier same = new GLBezier();
        float[] p = new float[2];
        same.getPoint(same.getProjection(45, 75), p, 0);
        BufferedImage before = shot();
        // Checked first, so the wait below can only pass once the inserted anchor's marker is
        // drawn.
        assertFalse(near(before, p[0], p[1], 3, CYAN));
        mouse(MouseEvent.MOUSE_PRESSED, 45, 75, B1 | InputEvent.ALT_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 45, 75, InputEvent.ALT_DOWN_MASK);
        BufferedImage after = waitFor(i -> near(i, p[0], p[1], 3, CYAN));
        // Counts pixels whose redness changed, ignoring those now covered by the new cyan marker;
        // fewer than 30 means the curve kept its shape.
        int changed = 0;
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 600; y++) {
                boolean wasRed = same(before.getRGB(x, y), RED), isRed = same(after.getRGB(x, y), RED);
                if (wasRed != isRed && !same(after.getRGB(x, y), CYAN)) {
                    changed++;
                }
            }
        }
        assertTrue("curve pixels changed: " + changed, changed < 30);
    }

    @Test
    public void metaDragShowsALineToTheCurveUntilRelease() throws Exception {
        // No green anywhere before the meta press.
        assertEquals(0, count(shot(), GREEN));
        mouse(MouseEvent.MOUSE_PRESSED, 110, 60, B1 | InputEvent.META_DOWN_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 110, 70, B1 | InputEvent.META_DOWN_MASK);
        // From the top of the dome at (110,110) down to the cursor, which has left (110,60).
        waitFor(i -> near(i, 110, 75, 2, GREEN) && near(i, 110, 100, 2, GREEN) && !near(i, 110, 63, 2, GREEN));
        mouse(MouseEvent.MOUSE_RELEASED, 110, 70, InputEvent.META_DOWN_MASK);
        // The line vanishes once the button is released.
        waitFor(i -> count(i, GREEN) == 0);
    }

    @Test
    public void heldArrowKeyMovesTheBlockAndItsShadow() throws Exception {
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
        // The block's top edge starts at row 580 and is seen only at steps of 4.
        waitFor(i -> {
            // Every sampled frame must be a multiple of 4 rows from 580; if column 30 shows no
            // blue, blueTop gives -1, the remainder is 1 and the test fails at once.
            assertEquals("moves in steps of 4", 0, (580 - blueTop(i)) % 4);
            // Done once the top row is 380 or above, that is, the block's top edge has reached
            // world y 220.
            return blueTop(i) <= 600 - 220;
        });
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_UP);
        // Two captures taken 200 ms apart must show the same top row, so the block has stopped.
        Thread.sleep(200);
        BufferedImage img = shot();
        int top = blueTop(img);
        Thread.sleep(200);
        assertEquals("stops on release", top, blueTop(shot()));
        // Lit from above now: the dome's inside is in shadow, the outside is clear.
        assertTrue(is(img, 110, 60, BLACK));
        assertTrue(is(img, 110, 300, CLEAR));
    }

    private void drag(float x0, float y0, float x1, float y1) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, B1);
        // One drag event at the midpoint, then one at the end, so the handler sees the motion in
        // two steps.
        mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2, B1);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, B1);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, 0);
    }

    private void mouse(int id, float x, float y, int modifiersEx) throws Exception {
        // Converts world y to a panel row, e.g. y = 110 gives row 490; held buttons, Alt and Meta
        // come only from modifiersEx.
        MouseEvent e = new MouseEvent(panel, id, System.currentTimeMillis(), modifiersEx,
            Math.round(x), 600 - Math.round(y), 1, false, MouseEvent.BUTTON1);
        // invokeAndWait makes each event fully handled before the next call sends another.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(e));
    }

    private void key(int id, int code) throws Exception {
        // Only the key code is set: no modifiers and no character.
        KeyEvent e = new KeyEvent(panel, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(e));
    }

    private BufferedImage shot() {
        // The image is panel-sized, with pixel (0,0) at the panel's top-left corner.
        return robot.createScreenCapture(new Rectangle(panel.getLocationOnScreen(), panel.getSize()));
    }

    private BufferedImage waitFor(Predicate<BufferedImage> shown) throws InterruptedException {
        // Polls every 50 ms and returns the first capture that passes; an assertion thrown by the
        // predicate ends the wait early.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            BufferedImage img = shot();
            if (shown.test(img)) {
                return img;
            }
            Thread.sleep(50);
        }
        fail("the panel never showed it");
        // Never reached, since fail throws; the return satisfies the compiler.
        return null;
    }

    private static boolean same(int rgb, Color c) {
        Color p = new Color(rgb);
        // Each RGB channel may differ by up to 2; alpha is ignored.
        return Math.abs(p.getRed() - c.getRed()) <= 2 && Math.abs(p.getGreen() - c.getGreen()) <= 2
            && Math.abs(p.getBlue() - c.getBlue()) <= 2;
    }

    private static boolean is(BufferedImage img, float x, float y, Color c) {
        // Truncates both coordinates, so y = 82.5 reads row (int) 517.5 = 517.
        return same(img.getRGB((int) x, (int) (600 - y)), c);
    }

    private static boolean near(BufferedImage img, float x, float y, int r, Color c) {
        // Tests a square of 2r+1 pixels per side, 49 pixels for r = 3.
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                if (is(img, x + dx, y + dy, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int count(BufferedImage img, Color c) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                n += same(img.getRGB(x, y), c) ? 1 : 0;
            }
        }
        return n;
    }

    /** The panel row of the block's top edge. */
    private static int blueTop(BufferedImage img) {
        // Scans column 30 from the top and returns the first blue row, or -1 if none.
        for (int row = 0; row < img.getHeight(); row++) {
            if (same(img.getRGB(30, row), BLUE)) {
                return row;
            }
        }
        return -1;
    }
}
