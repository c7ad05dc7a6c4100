package fntd.access;

import fntd.tracking.FNTDtracks;

import ij.ImageListener;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;

/**
 * Custom ImageListener implementation
 */
public class FNTDimageListener implements ImageListener {

    private final Overlay[] overlays;
    private final int trackOverlayRadius;
    public FNTDtracks fntdTracks;

    public FNTDimageListener(ImagePlus ip, FNTDtracks tr, int trackOverlayRadius) {

        this.trackOverlayRadius = trackOverlayRadius;
        this.fntdTracks = tr;

        overlays = new Overlay[ip.getNSlices()];
        if (tr == null) {
            return;
        }
        for (int i = 0; i < overlays.length; i++) {
            overlays[i] = new Overlay();
            fillOverlayWithTrackSpots(i, tr);
        }
    }

    @Override
    public void imageOpened(ImagePlus ip) {
        ip.setOverlay(overlays[0]);
        ip.repaintWindow();
    }

    @Override
    public void imageClosed(ImagePlus ip) {
        //nothing should happen
    }

    @Override
    public void imageUpdated(ImagePlus ip) {
        int curSlice = ip.getSlice();
        ip.setOverlay(overlays[curSlice - 1]);
        ip.repaintWindow();
    }

    /**
     * Request FNTDoverlays
     *
     * @param i Slice for which the overlay is to be returned
     * @return Returns an Overlay object for the current Image
     */
    public Overlay getOverlay(int i) {
        if (overlays != null && i < overlays.length) {
            return overlays[i];
        } else {
            return new Overlay();
        }
    }

    public void addTrackSpot(double x, double y) {

    }

    /**
     * Update overlay when tracks have been changed
     *
     * @param i Slice whose overlay is rebuilt
     */
    public void updateOverlay(int i) {
        overlays[i] = new Overlay();
        fillOverlayWithTrackSpots(i, this.fntdTracks);
    }

    /**
     * Fill overlay i with track spots
     *
     * @param i Overlay number
     * @param tr Tracks to draw
     */
    private void fillOverlayWithTrackSpots(int i, FNTDtracks tr) {
        double[] x = tr.getX(i, 0, 0);
        double[] y = tr.getY(i, 0, 0);
        tr.getTrackNo(i, 0, 0);

        //TODO: set as many attributes in the roi as possible
        for (int j = 0; j < x.length; j++) {
            Roi curRoi = new OvalRoi(x[j] - trackOverlayRadius / 2, y[j] - trackOverlayRadius / 2, trackOverlayRadius, trackOverlayRadius);
            curRoi.setStrokeWidth(2);
            curRoi.setStrokeColor(Color.red);
            overlays[i].add(curRoi);
        }
    }
}
