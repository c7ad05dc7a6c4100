package fntd.access;

import ij.gui.ImageCanvas;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

//MouseListener to use to scroll through image and zooming

public class FNTDmouseListener implements MouseListener {

    /**
     * x and y hold the press position so a release can compute the drag.
     */
    ImageCanvas ic;
    FNTDkeyListener kl;
    FNTDimageListener il;
    //position of mouse click
    int x, y;

    /*
     Constructor
     */
    public FNTDmouseListener(ImageCanvas ic, FNTDimageListener il) {
        this.ic = ic;
        this.il = il;
    }

    @Override
    public void mouseClicked(final MouseEvent me) {
        //mouse position
        int xC = me.getX();
        int yC = me.getY();

        if (me.isShiftDown()) {
            if (me.getButton() == MouseEvent.BUTTON1) {
                System.out.println("Track dazu");
                // offScreenXD and offScreenYD turn window coordinates into image coordinates.
                // Shift with left click adds a spot, shift with any other button removes one.
                il.addTrackSpot(ic.offScreenXD(xC), ic.offScreenYD(yC));
            } else {
                System.out.println("Track weg");
                il.removeTrackSpot(ic.offScreenXD(xC), ic.offScreenYD(yC));
            }
        }
        else {
            //zoom in, left click
            if (me.getButton() == MouseEvent.BUTTON1) {
                ic.zoomIn(xC, yC);
            } //zoom out, right click
            else {
                ic.zoomOut(xC, yC);
            }
        }
    }

    @Override
    public void mousePressed(final MouseEvent me) {
        x = me.getX();
        y = me.getY();
    }

    @Override
    public void mouseReleased(final MouseEvent me) {
        //calculation of movement of view window
        int dx = x - me.getX();
        // Press minus release, so dragging right moves the source rectangle left and the content
        // follows the mouse.
        int dy = y - me.getY();
        // A release where the press happened leaves the view alone.
        if (dx == 0 && dy == 0) {
            return;
        }

        //magnification = level of zoom-in
        double magnification = ic.getMagnification();

        //number of pixels the picture is moved when dragging, rounded to full numbers
        dx = (int) Math.round(dx / magnification);
        // At 4x zoom a 10-pixel drag moves the view round(2.5) = 3 image pixels.
        dy = (int) Math.round(dy / magnification);

        //setting boundaries in which view-window of image is allowed to move
        Rectangle r = ic.getSrcRect();

        // The source rectangle is clamped to the image so the view never shows past its edges.
        if (dx < 0) {
            if (r.x + dx < 0) {
                r.x = 0;
            } else {
                r.x += dx;
            }
        } else {
            if (r.x + r.width + dx > ic.getImage().getWidth()) {
                r.x = ic.getImage().getWidth() - r.width;
            } else {
                r.x += dx;
            }
        }

        if (dy < 0) {
            if (r.y + dy < 0) {
                r.y = 0;
            } else {
                r.y += dy;
            }
        } else {
            if (r.y + r.height + dy > ic.getImage().getHeight()) {
                r.y = ic.getImage().getHeight() - r.height;
            } else {
                r.y += dy;
            }
        }

        ic.setSourceRect(r);
        //repainting the image
        ic.repaint();
    }

    @Override
    public void mouseEntered(final MouseEvent me) {
        //nothing to do
    }

    @Override
    public void mouseExited(final MouseEvent me) {
        //nothing to do
    }
}
