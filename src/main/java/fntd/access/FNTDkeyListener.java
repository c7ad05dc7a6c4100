/*
 * Key listener that replaces ImageJ's own on image windows; typing 'c' opens the
 * Brightness/Contrast dialog and all other keys are ignored.
 */
package fntd.access;

import ij.IJ;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class FNTDkeyListener implements KeyListener {

    @Override
    public void keyTyped(final KeyEvent ke) {
        if (ke.getKeyChar() == 'c') {
            IJ.run("Brightness/Contrast...");
        }
    }

    @Override
    public void keyPressed(final KeyEvent ke) {
    }

    @Override
    public void keyReleased(final KeyEvent ke) {
    }

}
