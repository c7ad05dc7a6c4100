package fntd.access;

import fntd.Commons;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.Arrays;

/**
 * Static image helpers; the arithmetic ones work on a duplicate or a newly created image, so input
 * pixels stay as they were.
 */
public class AccessImage {

    /**
     * Scale an image.
     *
     * @param imp The image to scale.
     * @param factor Factor to scale.
     * @return Scaled image.
     */
    public static ImagePlus scale(ImagePlus imp, double factor) {

        // Both sizes are rounded: a factor of 0.5 on 101 x 60 gives 51 x 30.
        int newWidth = (int) Math.round(imp.getWidth() * factor);
        int newHeight = (int) Math.round(imp.getHeight() * factor);
        ImageStack stack = new ImageStack(newWidth, newHeight);
        for (int i = 0; i < imp.getStackSize(); i++) {
            // setSlice is 1-based and moves the input's current position as a side effect.
            imp.setSlice(i + 1);
            // resize with only a width scales the height in proportion.
            ImageProcessor ip = imp.getProcessor().resize(newWidth);
            stack.addSlice(ip);
        }
        ImagePlus resImp = new ImagePlus(imp.getTitle() + "_scaled", stack);
        // Restores the channel, slice and frame layout, which fits because every input plane was
        // copied.
        resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
        return resImp;
    }

    /**
     * Get all the relevant dimensions of an image in an int array.
     *
     * @param imp The image to analyse
     * @return Array with all dimensions in the order of width, height, slices, frames, channels.
     */
    public static int[] getSizes(ImagePlus imp) {

        // This order differs from ImagePlus.getDimensions, which puts channels before slices and
        // frames.
        int[] size = new int[5];
        size[0] = imp.getWidth();
        size[1] = imp.getHeight();
        size[2] = imp.getNSlices();
        size[3] = imp.getNFrames();
        size[4] = imp.getNChannels();
        return size;

    }

    /**
     * Get the pixels of an image with all subscripts
     *
     * @param imp Input image
     * @param slices Index(es) of slices to read out (0 == all).
     * @param frames Index(es) of frames to read out (0 == all).
     * @param channels Index(es) of channels to read out (0 == all).
     * @return All pixel values as long double array
     */
    public static double[] getPixels(ImagePlus imp, int[] slices, int[] frames, int[] channels) {

        ImagePlus subImp = getSubHyperStack(imp, slices, frames, channels);
        ImageStack imageStack = subImp.getImageStack();
        // Flat index = plane * width * height + y * width + x, planes in stack order; in a 10 x 4
        // image pixel (3,2) of the third plane sits at 2*40 + 2*10 + 3 = 103.
        double[] pixels = new double[subImp.getWidth() * subImp.getHeight() * imageStack.getSize()];

        for (int i = 0; i < imageStack.getSize(); i++) {
            // A type not listed here leaves its values at 0.
            switch (subImp.getType()) {
                case ImagePlus.GRAY8:
                    ByteProcessor byteProcessor = (ByteProcessor) imageStack.getProcessor(i + 1);
                    for (int iX = 0; iX < subImp.getWidth(); iX++) {
                        for (int iY = 0; iY < subImp.getHeight(); iY++) {
                            pixels[i * subImp.getWidth() * subImp.getHeight() + iY * subImp.getWidth() + iX] = byteProcessor.getPixelValue(iX, iY);
                        }
                    }
                    break;
                case ImagePlus.GRAY16:
                    ShortProcessor shortProcessor = (ShortProcessor) imageStack.getProcessor(i + 1);
                    for (int iX = 0; iX < subImp.getWidth(); iX++) {
                        for (int iY = 0; iY < subImp.getHeight(); iY++) {
                            pixels[i * subImp.getWidth() * subImp.getHeight() + iY * subImp.getWidth() + iX] = shortProcessor.getPixelValue(iX, iY);
                        }
                    }
                    break;
                case ImagePlus.GRAY32:
                    FloatProcessor floatProcessor = (FloatProcessor) imageStack.getProcessor(i + 1);
                    for (int iX = 0; iX < subImp.getWidth(); iX++) {
                        for (int iY = 0; iY < subImp.getHeight(); iY++) {
                            pixels[i * subImp.getWidth() * subImp.getHeight() + iY * subImp.getWidth() + iX] = floatProcessor.getPixelValue(iX, iY);
                        }
                    }
                    break;
                case ImagePlus.COLOR_RGB:
                    ColorProcessor colorProcessor = (ColorProcessor) imageStack.getProcessor(i + 1);
                    int nX = subImp.getWidth();
                    int nY = subImp.getHeight();
                    byte[] red = new byte[nX * nY];
                    byte[] green = new byte[nX * nY];
                    byte[] blue = new byte[nX * nY];
                    colorProcessor.getRGB(red, green, blue);
                    for (int j = 0; j < nX * nY; j++) {
                        // RGB is packed as 0xRRGGBB, so pure red (255,0,0) becomes 16711680.
                        int r = ((red[j] & 0xff) << 16);
                        int g = ((green[j] & 0xff) << 8);
                        int b = ((blue[j] & 0xff) << 0);
                        pixels[i * nX * nY + j] = r + g + b;
                    }
                    break;
            }
        }
        return pixels;

    }

    /**
     * Add two images.
     *
     * @param imp First image.
     * @param other Second image.
     * @return Sum image.
     */
    public static ImagePlus add(ImagePlus imp, ImagePlus other) {

        // The "create 32-bit" options yield a new float image, so sums are not clipped; "stack"
        // pairs the two images plane by plane.
        return new ImageCalculator().run("Add create 32-bit stack", imp, other);

    }

    /**
     * Add a value to an image.
     *
     * @param imp Image.
     * @param value Value to add.
     * @return Resulting image.
     */
    public static ImagePlus add(ImagePlus imp, double value) {

        Duplicator dp = new Duplicator();
        ImagePlus result = dp.run(imp);
        // Converting the copy to 32-bit keeps results out of the integer range: an 8-bit 200 plus
        // 100 gives 300, not 255. "stack" applies the value to every plane.
        IJ.run(result, "32-bit", "");
        IJ.run(result, "Add...", "value=" + Double.toString(value) + " stack");
        return result;

    }

    /**
     * Subtract two images.
     *
     * @param imp First image.
     * @param other Second image.
     * @return Image difference.
     */
    public static ImagePlus subtract(ImagePlus imp, ImagePlus other) {

        return new ImageCalculator().run("Subtract create 32-bit stack", imp, other);

    }

    /**
     * Subtract a value from an image.
     *
     * @param imp Image.
     * @param value Value to subtract.
     * @return Resulting image.
     */
    public static ImagePlus subtract(ImagePlus imp, double value) {

        Duplicator dp = new Duplicator();
        ImagePlus result = dp.run(imp);
        // The same 32-bit conversion lets results drop below zero.
        IJ.run(result, "32-bit", "");
        IJ.run(result, "Subtract...", "value=" + Double.toString(value) + " stack");
        return result;

    }

    /**
     * Multiply two images.
     *
     * @param imp First image.
     * @param other Second image.
     * @return Product image.
     */
    public static ImagePlus multiply(ImagePlus imp, ImagePlus other) {

        return new ImageCalculator().run("Multiply create 32-bit stack", imp, other);

    }

    /**
     * Multiply an image with a value.
     *
     * @param imp Image.
     * @param value Multiplication factor.
     * @return Resulting image.
     */
    public static ImagePlus multiply(ImagePlus imp, double value) {

        Duplicator dp = new Duplicator();
        ImagePlus result = dp.run(imp);
        IJ.run(result, "32-bit", "");
        IJ.run(result, "Multiply...", "value=" + Double.toString(value) + " stack");
        return result;

    }

    /**
     * Multiply different slices within a stack with different numbers.
     *
     * @param imp Image stack.
     * @param factors Array of numbers that should match the number of slices.
     * @return Resulting image.
     */
    public static ImagePlus multiply(ImagePlus imp, double[] factors) {

        // factors needs at least getNSlices() entries; factor i scales stack plane i + 1.
        Duplicator dp = new Duplicator();
        ImagePlus result = dp.run(imp);
        IJ.run(result, "32-bit", "");
        ImageStack ims = result.getStack();
        for (int i = 0; i < result.getNSlices(); i++) {
            // Each plane is wrapped on its own so Multiply acts on just that plane.
            ImagePlus tmpImp = new ImagePlus("tmp", ims.getProcessor(i + 1));
            IJ.run(tmpImp, "Multiply...", "value=" + Double.toString(factors[i]));
            ims.setProcessor(tmpImp.getProcessor(), i + 1);
        }
        // The result is rebuilt from the scaled stack under the input's title plus "_mult".
        result = new ImagePlus(imp.getTitle() + "_mult", ims);

        return result;

    }

    /**
     * Divide two images.
     *
     * @param imp First image.
     * @param other Second image.
     * @return Quotient image.
     */
    public static ImagePlus divide(ImagePlus imp, ImagePlus other) {

        return new ImageCalculator().run("Divide create 32-bit stack", imp, other);

    }

    /**
     * Divide image by value.
     *
     * @param imp Image.
     * @param value Division factor.
     * @return Resulting image.
     */
    public static ImagePlus divide(ImagePlus imp, double value) {

        Duplicator dp = new Duplicator();
        ImagePlus result = dp.run(imp);
        // 32-bit keeps fractions: 7 divided by 2 gives 3.5.
        IJ.run(result, "32-bit", "");
        IJ.run(result, "Divide...", "value=" + Double.toString(value) + " stack");
        return result;

    }

    /**
     * Divide a subset of an image by a value.
     *
     * @param imp Image.
     * @param value Division factor.
     * @param slices Index(es) of slices to divide (0 == all).
     * @param frames Index(es) of frames to divide (0 == all).
     * @param channels Index(es) of channels to divide (0 == all).
     * @return Resulting image.
     */
    public static ImagePlus divide(ImagePlus imp, double value, int[] slices, int[] frames, int[] channels) {

        // read image dimension
        int[] sizes = imp.getDimensions();
        // getDimensions returns width, height, channels, slices, frames, hence indices 3, 4 and 2.
        int nSlices = sizes[3];
        int nFrames = sizes[4];
        int nChannels = sizes[2];

        // convert 0 input in full stack
        if (slices.length == 1 && slices[0] == 0) {
            // A lone 0 stands for every index along that axis; all other indices are 1-based.
            slices = Commons.getSequence(1, nSlices);
        }
        if (frames.length == 1 && frames[0] == 0) {
            frames = Commons.getSequence(1, nFrames);
        }
        if (channels.length == 1 && channels[0] == 0) {
            channels = Commons.getSequence(1, nChannels);
        }
        // Bounds are checked slices first, then frames, then channels; the first failing axis
        // names the exception.
        if (Commons.getMin(slices) >= 1 && Commons.getMax(slices) <= nSlices) {
            if (Commons.getMin(frames) >= 1 && Commons.getMax(frames) <= nFrames) {
                if (Commons.getMin(channels) >= 1 && Commons.getMax(channels) <= nChannels) {
                    // divide the selected planes of a copy
                    Duplicator dp = new Duplicator();
                    ImagePlus result = dp.run(imp);
                    // Unselected planes are copied too and also become 32-bit.
                    IJ.run(result, "32-bit", "");
                    for (int i = 0; i < slices.length; i++) {
                        for (int j = 0; j < frames.length; j++) {
                            for (int k = 0; k < channels.length; k++) {
                                // setPosition takes channel, slice, frame in that order.
                                result.setPosition(channels[k], slices[i], frames[j]);
                                ImageProcessor ip = result.getProcessor();
                                if (value != 0) {
                                    // Dividing by 0.008 this way multiplies by 125.
                                    ip.multiply(1.0 / value);
                                } else {
                                    // A zero value replaces the plane with a zero-filled float
                                    // plane instead of dividing.
                                    ip = new FloatProcessor(result.getWidth(), result.getHeight());
                                    result.setProcessor(ip);
                                }
                            }
                        }
                    }
                    return result;
                } else {
                    throw new IllegalArgumentException("Subscripts for channels out of bounds.");
                }
            } else {
                throw new IllegalArgumentException("Subscripts for frames out of bounds.");
            }
        } else {
            throw new IllegalArgumentException("Subscripts for slices out of bounds.");
        }

    }

    /**
     * Invert an image. White <-> Black.
     *
     * @param imp Image to invert.
     * @return Inverted image.
     */
    public static ImagePlus invert(ImagePlus imp) {

        Duplicator dp = new Duplicator();
        ImagePlus result = dp.run(imp);
        // The copy is inverted on every plane; the input is left as it was.
        IJ.run(result, "Invert", "stack");
        return result;

    }

    /**
     * Check if an image is binary or not
     *
     * @param imp Image to check.
     * @return true if it is binary (8-bit, with only the values 0 and 255).
     */
    public static boolean isBinary(ImagePlus imp) {
        // Every plane must pass, and the image must also be 8-bit.
        for (int i = 0; i < imp.getStackSize(); i++) {
            if (!imp.getStack().getProcessor(i + 1).isBinary()) {
                return false;
            }
        }
        return imp.getType() == ImagePlus.GRAY8;
    }

    /**
     * Transform a flat array to an image with all subscripts.
     *
     * @param title Intended title
     * @param data Input image data as double array.
     * @param width Image width.
     * @param height Image height.
     * @param nSlices Number of slices in image.
     * @param nFrames Number of frames in image.
     * @param nChannels Number of channels in image.
     * @return Resulting image.
     */
    public static ImagePlus asImagePlus(String title, double[] data, int width, int height, int nSlices, int nFrames, int nChannels) {

        // FIXME: Not general enough. What if only an image is to be transformed?
        ImageStack imageStack = new ImageStack(width, height);
        FloatProcessor ip = null;
        // data uses the getPixels layout and needs at least width * height * nSlices * nFrames *
        // nChannels values, planes ordered channel fastest, then slice, then frame, as
        // setDimensions reads them.
        for (int i = 0; i < nSlices * nFrames * nChannels; i++) {
            ip = new FloatProcessor(width, height);
            for (int iX = 0; iX < width; iX++) {
                for (int iY = 0; iY < height; iY++) {
                    ip.putPixelValue(iX, iY, data[i * height * width + iY * width + iX]);
                }
            }
            imageStack.addSlice(ip);
        }
        ImagePlus resImp = new ImagePlus(title, imageStack);
        resImp.setOpenAsHyperStack(true);
        resImp.setDimensions(nChannels, nSlices, nFrames);
        return resImp;

    }

    /**
     * Builds an image from the chosen planes, with the same 0 and bounds rules as the subset
     * divide.
     */
    public static ImagePlus getSubHyperStack(ImagePlus imp, int[] slices, int[] frames, int[] channels) {

        int[] sizes = imp.getDimensions();
        int nSlices = sizes[3];
        int nFrames = sizes[4];
        int nChannels = sizes[2];

        // convert 0 input in full stack
        if (slices.length == 1 && slices[0] == 0) {
            slices = Commons.getSequence(1, nSlices);
        }
        if (frames.length == 1 && frames[0] == 0) {
            frames = Commons.getSequence(1, nFrames);
        }
        if (channels.length == 1 && channels[0] == 0) {
            channels = Commons.getSequence(1, nChannels);
        }
        if (Commons.getMin(slices) >= 1 && Commons.getMax(slices) <= nSlices) {
            if (Commons.getMin(frames) >= 1 && Commons.getMax(frames) <= nFrames) {
                if (Commons.getMin(channels) >= 1 && Commons.getMax(channels) <= nChannels) {

                    ImageStack ims = imp.getImageStack();
                    boolean[] keep = new boolean[ims.getSize()];
                    Arrays.fill(keep, false);
                    for (int i = 0; i < slices.length; i++) {
                        for (int j = 0; j < frames.length; j++) {
                            for (int k = 0; k < channels.length; k++) {
                                // getStackIndex is 1-based, keep is 0-based.
                                keep[imp.getStackIndex(channels[k], slices[i], frames[j]) - 1] = true;
                            }
                        }
                    }

                    ImageStack resIms = new ImageStack(imp.getWidth(), imp.getHeight());

                    // Planes come out in stack order, not in the order of the index arrays.
                    for (int i = 0; i < ims.getSize(); i++) {
                        if (keep[i]) {
                            resIms.addSlice(ims.getProcessor(i + 1));
                        }
                    }
                    ImagePlus resImp = new ImagePlus("SubHyperStack of " + imp.getTitle(), resIms);
                    resImp.setOpenAsHyperStack(true);
                    resImp.setDimensions(channels.length, slices.length, frames.length);
                    return resImp;

                } else {
                    throw new IllegalArgumentException("Subscripts for channels out of bounds.");
                }
            } else {
                throw new IllegalArgumentException("Subscripts for frames out of bounds.");
            }
        } else {
            throw new IllegalArgumentException("Subscripts for slices out of bounds.");
        }
    }

}
