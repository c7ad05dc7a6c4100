package fntd.access;

import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.gui.Roi;

/**
 * Class to handle image display
 *
 */
public class DisplayImage {

    /**
     * Shows with no tracks and the default overlay size of 8.
     */
    public static void showImage(ImagePlus imp) {

        showImage(imp, null, 0);

    }

    /**
     * Display an Imageplus after setting up the event listeners.
     * @param imp Image to display
     * @param ft Track overlay
     * @param trackOverlayRadius Track overlay circle size
     */
    public static void showImage(ImagePlus imp, FNTDtracks ft, int trackOverlayRadius) {

        // Non-positive sizes fall back to 8 pixels.
        if (trackOverlayRadius <= 0) {
            trackOverlayRadius = 8;
        }

        FNTDimageListener fl = new FNTDimageListener(imp, ft, trackOverlayRadius);
        // Registered before show so that imageOpened puts the first slice's overlay on the new
        // window.
        ImagePlus.addImageListener(fl);

        imp.show();
        ImageWindow iw = imp.getWindow();
        // The canvas is taken as the window's first component.
        ImageCanvas ic = (ImageCanvas) iw.getComponents()[0];

        //remove standard key listener
        iw.removeKeyListener(IJ.getInstance());
        ic.removeKeyListener(IJ.getInstance());
        //set key listener
        FNTDkeyListener kl = new FNTDkeyListener();
        iw.addKeyListener(kl);
        ic.addKeyListener(kl);

        //remove standard mouse listener
        ic.removeMouseListener(ic);
        // With these removed, clicks and drags on the canvas reach only FNTDmouseListener.
        ic.removeMouseMotionListener(ic);
        //set mouse listener
        FNTDmouseListener ml = new FNTDmouseListener(ic, fl);
        ic.addMouseListener(ml);

    }

    /**
     * Burns the track circles of every slice into a copy; the input keeps the new overlay, and no
     * listener is registered.
     */
    public static ImagePlus flattenImage(ImagePlus imp, FNTDtracks ft, int trackOverlayRadius) {

        if (trackOverlayRadius <= 0) {
            trackOverlayRadius = 8;
        }

        FNTDimageListener fl = new FNTDimageListener(imp, ft, trackOverlayRadius);

        Overlay overlay = new Overlay();
        for (int i = 0; i < imp.getNSlices(); i++) {
            for (Roi roi : fl.getOverlay(i).toArray()) {
                // Roi positions are 1-based.
                roi.setPosition(i + 1);
                overlay.add(roi);
            }
        }
        imp.setOverlay(overlay);

        ImagePlus resImp = imp.duplicate();
        resImp.flattenStack();
        return resImp;
    }
}
