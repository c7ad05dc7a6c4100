/*
 * Writes a 3-slice 16-bit TIFF into a temporary folder and reads it back with OpenImage.open,
 * checking the slice count and one pixel. The other two tests cover a missing file and one that
 * exists but holds no image.
 */
package fntd.io;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenImageTest {

    /**
     * The rule makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensATiffStack() throws Exception {
        ImageStack stack = new ImageStack(5, 4);
        for (int i = 1; i <= 3; i++) {
            ShortProcessor sp = new ShortProcessor(5, 4);
            // Each slice gets a different value, so reading 300 from slice 3 shows the slices kept
            // their order.
            sp.set(2, 1, 100 * i);
            stack.addSlice(sp);
        }
        String path = new File(folder.getRoot(), "stack.tif").getPath();
        IJ.saveAsTiff(new ImagePlus("stack", stack), path);

        ImagePlus imp = OpenImage.open(path);
        assertEquals(3, imp.getStackSize());
        assertEquals(300, imp.getStack().getProcessor(3).get(2, 1));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingPathThrows() throws Exception {
        // The file is never created, so the isFile check throws before ImageJ is called.
        OpenImage.open(new File(folder.getRoot(), "missing.tif").getPath());
    }

    @Test(expected = IOException.class)
    public void unreadableFileThrows() throws Exception {
        File file = folder.newFile("notes.xyz");
        // The file exists but holds no image, so it passes the isFile check and reaches the null
        // check, which throws IOException.
        Files.write(file.toPath(), "no image".getBytes("UTF-8"));
        OpenImage.open(file.getPath());
    }
}
