/*
 * Drives DisplayImage's window through synthetic AWT events sent straight to its ImageCanvas and
 * checks what they change. Overlays must follow the shown slice. Shift-clicks with the left and
 * right button add and remove spots in the FNTDtracks passed in, a plain click zooms, dragging
 * pans without making a selection, and typing c opens the "B&C" window. Each test closes its
 * windows in finally. The last test checks the RGB stack that flattenImage draws without a window.
 */
package fntd.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fntd.FNTDexception;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.process.ByteProcessor;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class DisplayImageTest {

    /** 64x64 grey stack of 3 slices */
    static ImagePlus stack() {
        ImageStack stack = new ImageStack(64, 64);
        for (int s = 0; s < 3; s++) {
            ByteProcessor bp = new ByteProcessor(64, 64);
            bp.set(100);
            stack.addSlice(bp);
        }
        return new ImagePlus("display", stack);
    }

    /** 1, 2 and 3 spots in slices 1, 2 and 3 */
    static FNTDtracks tracks() throws FNTDexception {
        // Arguments are slice, spot number, track number, x and y: track 1 sits at (16.5, 16.5) in
        // all three slices, track 2 at (40.5, 40.5) in slices 2 and 3, and track 3 at (50.5, 20.5)
        // in slice 3 only.
        return new FNTDtracks(new int[] {1, 2, 2, 3, 3, 3}, new int[] {1, 2, 3, 4, 5, 6}, new int[] {1, 1, 2, 1, 2, 3},
                new double[] {16.5, 16.5, 40.5, 16.5, 40.5, 50.5}, new double[] {16.5, 16.5, 40.5, 16.5, 40.5, 20.5});
    }

    static void click(ImageCanvas ic, double x, double y, int modifiers, int button) {
        // screenXD and screenYD turn image coordinates into canvas pixels, so the click lands on
        // the same image point at any zoom.
        ic.dispatchEvent(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers,
                ic.screenXD(x), ic.screenYD(y), 1, false, button));
    }

    @Test
    public void showImageFollowsSlicesAndEditsTrackSpots() throws Exception {
        ImagePlus imp = stack();
        FNTDtracks ft = tracks();
        DisplayImage.showImage(imp, ft, 8);
        ImageCanvas ic = imp.getCanvas();
        try {
            for (int s = 3; s >= 1; s--) {
                imp.setSlice(s);
                // invokeAndWait on an empty task returns only after the event queue has handled
                // the earlier events, including the slice change, so the overlay is up to date
                // before it is counted.
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                    }
                });
                // The overlay holds one mark per spot of the shown slice: 3, 2, then 1.
                assertEquals(s, imp.getOverlay().size());
            }

            // After the loop slice 1 is shown; a shift left click adds spot number 7, one past the
            // highest, with track number 0 at the clicked point.
            click(ic, 50.5, 20.5, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
            // The getters count slices from 0, so index 0 is slice 1.
            assertArrayEquals(new int[] {1, 7}, ft.getTrackSpotNo(0, 0, 0));
            assertArrayEquals(new int[] {1, 0}, ft.getTrackNo(0, 0, 0));
            assertEquals(50.5, ft.getX(0, 0, 0)[1], 1);
            assertEquals(20.5, ft.getY(0, 0, 0)[1], 1);
            assertEquals(2, imp.getOverlay().size());
            // Index 2 is slice 3, which still has its three spots: the click changed only the
            // shown slice.
            assertEquals(3, ft.getNumberOfTrackSpots(2, 0, 0));

            // nothing within the radius, then the nearest spot
            click(ic, 35, 35, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON3);
            // (35, 35) is about 21 pixels from (50.5, 20.5) and 26 from (16.5, 16.5), so no spot
            // is near enough to remove.
            assertEquals(2, ft.getNumberOfTrackSpots(0, 0, 0));
            // (48, 22) is about 2.9 pixels from the spot added above, which is removed.
            click(ic, 48, 22, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON3);
            assertArrayEquals(new int[] {1}, ft.getTrackSpotNo(0, 0, 0));
            assertEquals(1, imp.getOverlay().size());

            double magnification = ic.getMagnification();
            // A click without shift is expected to zoom in.
            click(ic, 30, 30, 0, MouseEvent.BUTTON1);
            assertTrue(ic.getMagnification() > magnification);

            // a drag draws no selection
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED}) {
                // The press comes at canvas point (40, 40) and the drag and release at (60, 60).
                int d = id == MouseEvent.MOUSE_PRESSED ? 0 : 20;
                ic.dispatchEvent(new MouseEvent(ic, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        40 + d, 40 + d, 1, false, MouseEvent.BUTTON1));
            }
            assertNull(imp.getRoi());

            // Typing c is expected to open the brightness and contrast window titled "B&C".
            ic.dispatchEvent(new KeyEvent(ic, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'c'));
            assertNotNull(WindowManager.getWindow("B&C"));
        } finally {
            // The window and the image are closed even after a failed assertion, so they do not
            // carry over into the next tests.
            if (WindowManager.getWindow("B&C") != null) {
                WindowManager.getWindow("B&C").dispose();
            }
            imp.close();
        }
    }

    @Test
    public void dragPansAZoomedImageToItsEdge() {
        // The image is much larger than the canvas, so after zooming only part of it shows and
        // dragging has room to pan.
        ImagePlus imp = new ImagePlus("large", new ByteProcessor(2000, 1500));
        DisplayImage.showImage(imp);
        ImageCanvas ic = imp.getCanvas();
        try {
            click(ic, 100, 100, 0, MouseEvent.BUTTON1);
            // drags from the bottom right corner of the canvas to its top left
            for (int i = 0; i < 6; i++) {
                // p alternates 1 and 0: each drag presses at the canvas's bottom right corner and
                // releases at its top left corner, three times over.
                int p = i % 2 == 0 ? 1 : 0;
                ic.dispatchEvent(new MouseEvent(ic, p == 1 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, p * (ic.getWidth() - 1), p * (ic.getHeight() - 1), 1, false, MouseEvent.BUTTON1));
            }
            assertTrue(ic.getSrcRect().width < 2000);
            // Three drags move the view past the right and bottom edges, so the visible rectangle
            // must stop at them: x + width = 2000 and y + height = 1500.
            assertEquals(2000, ic.getSrcRect().x + ic.getSrcRect().width);
            assertEquals(1500, ic.getSrcRect().y + ic.getSrcRect().height);
        } finally {
            imp.close();
        }
    }

    @Test
    public void shiftClickWithoutTracksChangesNothing() {
        ImagePlus imp = stack();
        DisplayImage.showImage(imp);
        try {
            click(imp.getCanvas(), 20, 20, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
            click(imp.getCanvas(), 20, 20, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON3);
            // Without tracks the shift clicks must leave the image with no overlay at all.
            assertNull(imp.getOverlay());
        } finally {
            imp.close();
        }
    }

    @Test
    public void flattenImageDrawsTheSpotsOfEachSlice() throws FNTDexception {
        ImagePlus flat = DisplayImage.flattenImage(stack(), tracks(), 8);
        // Flattening turns the grey stack into RGB with one plane per slice.
        assertEquals(ImagePlus.COLOR_RGB, flat.getType());
        assertEquals(3, flat.getStackSize());
        // circle of diameter 8 around (40.5, 40.5): drawn in slices 2 and 3, not 1
        for (int s = 1; s <= 3; s++) {
            // Pixel (44, 40) has its centre 4 pixels right of (40.5, 40.5), on the circle of
            // diameter 8, which slice 1 lacks; off the circles the grey value 100 shows in all
            // three channels, and the mask drops the alpha byte.
            assertEquals(s == 1 ? 0x646464 : 0xff0000, flat.getStack().getProcessor(s).get(44, 40) & 0xffffff);
            // (20, 16) lies on the circle around (16.5, 16.5), which every slice has.
            assertEquals(0xff0000, flat.getStack().getProcessor(s).get(20, 16) & 0xffffff);
            assertEquals(0x646464, flat.getStack().getProcessor(s).get(2, 2) & 0xffffff);
        }
    }
}
