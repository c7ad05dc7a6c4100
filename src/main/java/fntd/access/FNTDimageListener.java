package fntd.access;

import fntd.Commons;
import fntd.FNTDexception;
import fntd.tracking.FNTDtracks;

import ij.ImageListener;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.EventQueue;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Custom ImageListener implementation
 */
public class FNTDimageListener implements ImageListener {

    /**
     * One Overlay per slice, 0-based; entries stay null when no tracks were given.
     */
    private final Overlay[] overlays;
    private final int trackOverlayRadius;
    private final ImagePlus imp;
    public FNTDtracks fntdTracks;

    public FNTDimageListener(ImagePlus ip, FNTDtracks tr, int trackOverlayRadius) {

        this.trackOverlayRadius = trackOverlayRadius;
        this.fntdTracks = tr;
        this.imp = ip;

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
        // The listener is registered for all images, so events for other images are ignored.
        if (ip != imp) {
            return;
        }
        ip.setOverlay(overlays[0]);
        ip.repaintWindow();
    }

    @Override
    public void imageClosed(ImagePlus ip) {
        if (ip == imp) {
            //removed once the other listeners have heard of the close
            EventQueue.invokeLater(() -> ImagePlus.removeImageListener(this));
        }
    }

    @Override
    public void imageUpdated(ImagePlus ip) {
        if (ip != imp) {
            return;
        }
        int curSlice = ip.getSlice();
        // getSlice is 1-based, overlays 0-based.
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
        // An index past the end yields an empty overlay.
        if (overlays != null && i < overlays.length) {
            return overlays[i];
        } else {
            return new Overlay();
        }
    }

    /**
     * Add a track spot to the slice on show, with the next free track spot number and track number 0
     *
     * @param x Image x position
     * @param y Image y position
     */
    public void addTrackSpot(double x, double y) {
        if (fntdTracks == null) {
            return;
        }
        // Edits apply to the slice on show.
        int i = imp.getSlice() - 1;
        // The new spot number is one above the largest in any slice: with maxima 7 and 12 it gets
        // 13.
        int next = 0;
        for (int j = 0; j < fntdTracks.getNSlices(); j++) {
            next = Math.max(next, Commons.getMax(fntdTracks.getTrackSpotNo(j, 0, 0)));
        }
        setTrackSpots(i, ArrayUtils.add(fntdTracks.getTrackSpotNo(i, 0, 0), next + 1), ArrayUtils.add(fntdTracks.getTrackNo(i, 0, 0), 0),
                ArrayUtils.add(fntdTracks.getX(i, 0, 0), x), ArrayUtils.add(fntdTracks.getY(i, 0, 0), y));
    }

    /**
     * Remove the track spot of the slice on show that is nearest to a position, within the overlay radius
     *
     * @param x Image x position
     * @param y Image y position
     */
    public void removeTrackSpot(double x, double y) {
        if (fntdTracks == null) {
            return;
        }
        int i = imp.getSlice() - 1;
        double[] xs = fntdTracks.getX(i, 0, 0);
        double[] ys = fntdTracks.getY(i, 0, 0);
        int nearest = -1;
        // Starting at the overlay size ignores spots farther away; with <= a tie goes to the later
        // spot.
        double nearestDistance = trackOverlayRadius;
        for (int j = 0; j < xs.length; j++) {
            double distance = Math.hypot(xs[j] - x, ys[j] - y);
            if (distance <= nearestDistance) {
                nearest = j;
                nearestDistance = distance;
            }
        }
        if (nearest >= 0) {
            setTrackSpots(i, ArrayUtils.remove(fntdTracks.getTrackSpotNo(i, 0, 0), nearest), ArrayUtils.remove(fntdTracks.getTrackNo(i, 0, 0), nearest),
                    ArrayUtils.remove(xs, nearest), ArrayUtils.remove(ys, nearest));
        }
    }

    /**
     * Replace the track spots of slice i and show its rebuilt overlay
     */
    private void setTrackSpots(int i, int[] trackSpotNo, int[] trackNo, double[] x, double[] y) {
        try {
            // If the tracks reject the arrays, the message is printed and the overlay left as it
            // was.
            fntdTracks.setTrackSpots(i, 0, 0, trackSpotNo, trackNo, x, y);
        } catch (FNTDexception ex) {
            System.out.println(ex.getMessage());
            return;
        }
        updateOverlay(i);
        imp.setOverlay(overlays[i]);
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

        //TODO: set as many attributes in the roi as possible
        for (int j = 0; j < x.length; j++) {
            // trackOverlayRadius serves as the circle's width and height; halving it centres the
            // circle, so 8 spans x - 4 to x + 4.
            Roi curRoi = new OvalRoi(x[j] - trackOverlayRadius / 2, y[j] - trackOverlayRadius / 2, trackOverlayRadius, trackOverlayRadius);
            curRoi.setStrokeWidth(2);
            curRoi.setStrokeColor(Color.red);
            overlays[i].add(curRoi);
        }
    }
}
