/*
 * Checks AccessImage's arithmetic, inversion, pixel reading, sub-hyperstacks, scaling and binary
 * test on tiny synthetic images whose planes hold known constants. The helper stack builds planes
 * that hold their own slice number, and firstPixels reads one pixel per plane, so each assertion
 * compares one value per plane. Some tests end by reading the input again to show it kept its
 * values. As the assertions show, the three position arrays select slices, frames and channels in
 * that order, counted from 1, with {0} meaning every position.
 */
package fntd.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.Test;

public class AccessImageTest {

    /** 2x2 32-bit stack whose slice s holds the value s everywhere */
    static ImagePlus stack(int nSlices) {
        ImageStack stack = new ImageStack(2, 2);
        for (int s = 1; s <= nSlices; s++) {
            FloatProcessor fp = new FloatProcessor(2, 2);
            fp.set(s);
            stack.addSlice(fp);
        }
        return new ImagePlus("stack", stack);
    }

    static double[] firstPixels(ImagePlus imp) {
        // One entry per plane in stack order; pixel (1, 1) stands for the whole plane because
        // every plane is constant.
        double[] values = new double[imp.getStackSize()];
        for (int s = 0; s < values.length; s++) {
            values[s] = imp.getStack().getProcessor(s + 1).getPixelValue(1, 1);
        }
        return values;
    }

    @Test
    public void arithmeticChangesEverySlice() {
        ImagePlus imp = stack(3);
        assertArrayEquals(new double[] {3, 4, 5}, firstPixels(AccessImage.add(imp, 2)), 1e-6);
        assertArrayEquals(new double[] {-1, 0, 1}, firstPixels(AccessImage.subtract(imp, 2)), 1e-6);
        assertArrayEquals(new double[] {3, 6, 9}, firstPixels(AccessImage.multiply(imp, 3)), 1e-6);
        assertArrayEquals(new double[] {0.5, 1, 1.5}, firstPixels(AccessImage.divide(imp, 2)), 1e-6);
        // Each factor goes with the slice at the same index: 1 * 2, 2 * 3 and 3 * 4.
        assertArrayEquals(new double[] {2, 6, 12}, firstPixels(AccessImage.multiply(imp, new double[] {2, 3, 4})), 1e-6);
        // The input must still read 1, 2, 3 after every call above.
        assertArrayEquals(new double[] {1, 2, 3}, firstPixels(imp), 0);

        // other holds 2, 3, 4, so the image-by-image results are 1 + 2, 2 + 3, 3 + 4 and 1 / 2, 2
        // / 3, 3 / 4.
        ImagePlus other = AccessImage.add(imp, 1);
        assertArrayEquals(new double[] {3, 5, 7}, firstPixels(AccessImage.add(imp, other)), 1e-6);
        assertArrayEquals(new double[] {-1, -1, -1}, firstPixels(AccessImage.subtract(imp, other)), 1e-6);
        assertArrayEquals(new double[] {2, 6, 12}, firstPixels(AccessImage.multiply(imp, other)), 1e-6);
        assertArrayEquals(new double[] {0.5, 2 / 3., 0.75}, firstPixels(AccessImage.divide(imp, other)), 1e-6);
    }

    @Test
    public void divideChangesOnlyTheChosenPlanes() {
        ImagePlus imp = stack(3);
        int[] all = {0};
        // Only slice 2 is halved, 2 / 2 = 1, while slices 1 and 3 keep 1 and 3.
        assertArrayEquals(new double[] {1, 1, 3}, firstPixels(AccessImage.divide(imp, 2, new int[] {2}, all, all)), 1e-6);
        assertArrayEquals(new double[] {0.5, 1, 1.5}, firstPixels(AccessImage.divide(imp, 2, all, all, all)), 1e-6);
        // Dividing by zero is expected to give 0, not infinity.
        assertArrayEquals(new double[] {1, 0, 3}, firstPixels(AccessImage.divide(imp, 0, new int[] {2}, all, all)), 0);
        // A slice of 4 in a 3-slice stack, a frame of 2 in a 1-frame stack, and 0 mixed with
        // another position are all expected to throw.
        assertThrows(IllegalArgumentException.class, () -> AccessImage.divide(imp, 2, new int[] {4}, all, all));
        assertThrows(IllegalArgumentException.class, () -> AccessImage.divide(imp, 2, all, new int[] {2}, all));
        assertThrows(IllegalArgumentException.class, () -> AccessImage.divide(imp, 2, all, all, new int[] {0, 1}));
        assertArrayEquals(new double[] {1, 2, 3}, firstPixels(imp), 0);

        // 16-bit planes are divided without rounding
        ShortProcessor sp = new ShortProcessor(2, 2);
        sp.set(3);
        // 3 / 2 must read back as 1.5, not 1 or 2.
        assertArrayEquals(new double[] {1.5}, firstPixels(AccessImage.divide(new ImagePlus("short", sp), 2, all, all, all)), 1e-6);
    }

    @Test
    public void invertChangesEverySlice() {
        ImageStack stack = new ImageStack(2, 2);
        stack.addSlice(new ByteProcessor(2, 2));
        stack.addSlice(new ByteProcessor(2, 2));
        stack.getProcessor(2).set(55);
        ImagePlus inverted = AccessImage.invert(new ImagePlus("bytes", stack));
        // 8-bit inversion maps v to 255 - v: 0 becomes 255 and 55 becomes 200.
        assertArrayEquals(new double[] {255, 200}, firstPixels(inverted), 0);
    }

    @Test
    public void getPixelsOfEachType() {
        ImageProcessor[] ips = {new ByteProcessor(3, 2), new ShortProcessor(3, 2), new FloatProcessor(3, 2), new ColorProcessor(3, 2)};
        int[] all = {0};
        for (ImageProcessor ip : ips) {
            // A colour pixel is expected back as its packed RGB int, so putPixel writes that
            // packed value after putPixelValue.
            int value = ip instanceof ColorProcessor ? 0x010203 : 250;
            ip.putPixelValue(2, 1, value);
            if (ip instanceof ColorProcessor) {
                ip.putPixel(2, 1, value);
            }
            // Pixels come row by row, so pixel (2, 1) of a 3x2 image is index 1 * 3 + 2 = 5, the
            // last one.
            double[] expected = {0, 0, 0, 0, 0, value};
            assertArrayEquals(ip.getClass().getName(), expected, AccessImage.getPixels(new ImagePlus("t", ip), all, all, all), 1e-6);
        }
    }

    @Test
    public void subHyperStackPicksThePlane() {
        // 2 channels, 2 slices, 1 frame of 2x1 pixels; plane p holds p and p + 0.5
        double[] data = {0, 0.5, 1, 1.5, 2, 2.5, 3, 3.5};
        ImagePlus imp = AccessImage.asImagePlus("hyper", data, 2, 1, 2, 1, 2);
        // getDimensions lists width, height, channels, slices and frames.
        assertArrayEquals(new int[] {2, 1, 2, 2, 1}, imp.getDimensions());

        ImagePlus sub = AccessImage.getSubHyperStack(imp, new int[] {2}, new int[] {0}, new int[] {1});
        assertEquals(1, sub.getStackSize());
        // Slice 2, frame 1, channel 1 is the third plane, since channels change fastest: it holds
        // 2 and 2.5.
        assertArrayEquals(new double[] {2, 2.5}, AccessImage.getPixels(imp, new int[] {2}, new int[] {1}, new int[] {1}), 0);
        // Every slice of channel 2 gives the second and fourth planes, 1, 1.5, 3 and 3.5, in stack
        // order.
        assertArrayEquals(new double[] {1, 1.5, 3, 3.5}, AccessImage.getPixels(imp, new int[] {0}, new int[] {0}, new int[] {2}), 0);
        // Slice 3 does not exist in this 2-slice image.
        assertThrows(IllegalArgumentException.class, () -> AccessImage.getPixels(imp, new int[] {3}, new int[] {0}, new int[] {0}));
    }

    @Test
    public void scaleResizesEverySlice() {
        ImagePlus scaled = AccessImage.scale(stack(2), 2);
        // getSizes lists width, height, slices, frames and channels, so the 2 slices come third
        // here.
        assertArrayEquals(new int[] {4, 4, 2, 1, 1}, AccessImage.getSizes(scaled));
        // A constant plane stays constant when scaled, so each slice still reads its own number.
        assertArrayEquals(new double[] {1, 2}, firstPixels(scaled), 1e-6);

        // every plane of a hyperstack, in its place
        ImagePlus hyper = stack(8);
        // 2 channels, 2 slices and 2 frames share the 8 planes.
        hyper.setDimensions(2, 2, 2);
        ImagePlus scaledHyper = AccessImage.scale(hyper, 2);
        assertArrayEquals(new int[] {4, 4, 2, 2, 2}, scaledHyper.getDimensions());
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8}, firstPixels(scaledHyper), 1e-6);
    }

    @Test
    public void isBinaryChecksThePixelValues() {
        ByteProcessor bp = new ByteProcessor(3, 1);
        bp.set(1, 0, 255);
        // Only the values 0 and 255 occur, so the image counts as binary.
        assertTrue(AccessImage.isBinary(new ImagePlus("binary", bp)));
        // One pixel of 100 makes the image grey.
        bp.set(2, 0, 100);
        assertFalse(AccessImage.isBinary(new ImagePlus("grey", bp)));
    }
}
