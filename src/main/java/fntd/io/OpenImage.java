package fntd.io;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class to open image files
 *
 */
public class OpenImage {

    /**
     * Open an image file (e.g. a TIFF stack) with ImageJ.
     *
     * @param path Path of the image file.
     * @return The image.
     * @throws FileNotFoundException if there is no file at path.
     * @throws IOException if ImageJ cannot read the file.
     */
    public static ImagePlus open(String path) throws FileNotFoundException, IOException {
        // A missing path or a directory gives FileNotFoundException.
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        ImagePlus imp = new Opener().openImage(path);
        // Opener gives null for a file it cannot read, which becomes an IOException.
        if (imp == null) {
            throw new IOException("Could not read image " + path);
        }
        return imp;
    }
}
