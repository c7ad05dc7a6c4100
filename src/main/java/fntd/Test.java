/*
 * Manual check that opens a TIFF from a fixed path, divides slices 1 to 5 of a 32-bit copy by
 * 0.008, and shows the result with the plugin's display handlers.
 */
package fntd;

import fntd.access.AccessImage;
import fntd.access.DisplayImage;
import fntd.io.OpenImage;

import ij.ImagePlus;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Test {
    public static String message() {
        return "Connection to FNTD java package established.";
    }
    
    public static void main(String[] args) throws FileNotFoundException,IOException,FNTDexception {
        System.out.println("Hallo, test run!");
        ImagePlus img = OpenImage.open("/media/sf_Shared/323.tif");
        int[] slices = {1,2,3,4,5};
        // A lone 0 selects every frame, and likewise every channel below.
        int[] frames = {0};
        int[] channels = {0};
        ImagePlus img2 = AccessImage.divide(img,0.008,slices,frames,channels);
        DisplayImage.showImage(img2);
    }
}
