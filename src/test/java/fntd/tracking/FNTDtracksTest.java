/*
 * Checks FNTDtracks from both ways of building it: from spots detected in synthetic images, and
 * from plain arrays of slice, spot number, track number, x and y. Then it checks linking spots
 * into tracks, copying and exporting to arrays and trajectories, marking spots closer than a
 * critical distance, measuring spot properties and drawing a mask. Getters take slice indices
 * counted from 0.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fntd.FNTDexception;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.Vector;

import org.junit.Test;

public class FNTDtracksTest {

	/** A stack of 64x64 slices on a background of 10, with Gaussian spots of height 100 at spots[slice] = {x, y, x, y, ...}. */
	static ImagePlus spotStack(double[][] spots, double sigma) {
		ImageStack stack = new ImageStack(64, 64);
		for (double[] slice : spots) {
			FloatProcessor fp = new FloatProcessor(64, 64);
			for (int j = 0; j < 64; j++) {
				for (int i = 0; i < 64; i++) {
					double v = 10;
					for (int s = 0; s < slice.length; s += 2) {
						// Each spot is a Gaussian of height 100 and width sigma, centred on the
						// given point and sampled at pixel centres (i + 0.5, j + 0.5), on a
						// background of 10.
						v += 100 * Math.exp(-(Math.pow(i + 0.5 - slice[s], 2) + Math.pow(j + 0.5 - slice[s + 1], 2)) / (2 * sigma * sigma));
					}
					fp.setf(i, j, (float) v);
				}
			}
			stack.addSlice(fp);
		}
		return new ImagePlus("spots", stack);
	}

	@Test
	public void detectsEachSpotAtItsPosition() throws FNTDexception {
		// a spot centred on a pixel corner has four equal brightest pixels
		double[][] spots = {{20.3, 15.7, 45.6, 40.2, 40, 50}, {21.1, 16.4}};
		FNTDtracks ft = new FNTDtracks(spotStack(spots, 1.2), 3, 20, 1);

		assertEquals(2, ft.getNSlices());
		for (int i = 0; i < spots.length; i++) {
			double[] x = ft.getX(i, 0, 0);
			double[] y = ft.getY(i, 0, 0);
			assertEquals(spots[i].length / 2, x.length);
			for (int s = 0; s < spots[i].length; s += 2) {
				boolean found = false;
				for (int l = 0; l < x.length; l++) {
					// A spot counts as found when a detection lies within half a pixel of it in
					// both x and y.
					found |= Math.abs(x[l] - spots[i][s]) < 0.5 && Math.abs(y[l] - spots[i][s + 1]) < 0.5;
				}
				assertTrue("spot " + s / 2 + " of slice " + (i + 1), found);
			}
		}
		// scores: peak above background, track spot numbers count on over the slices
		assertEquals(100, ft.getScore(1, 0, 0)[0], 15);
		// Slice 1 used spot numbers 1 to 3, so slice 2's spot is number 4.
		assertArrayEquals(new int[] {4}, ft.getTrackSpotNo(1, 0, 0));
	}

	@Test
	public void linkingGivesEachChainOneTrack() throws FNTDexception {
		// chain A moves right in slices 1-3, chain B skips slice 2, a lone spot far away in slice 2
		int[] slice = {1, 1, 2, 2, 3, 3};
		double[] x = {10, 40, 12, 60, 14, 41};
		double[] y = {10, 40, 11, 5, 12, 39};
		// Every spot starts with track number 0.
		FNTDtracks ft = new FNTDtracks(slice, new int[] {1, 2, 3, 4, 5, 6}, new int[6], x, y);

		// A link range of 2 lets chain B jump from (40, 40) in slice 1 to (41, 39) in slice 3,
		// skipping slice 2.
		FNTDtracks linked = FNTDtracks.linkParticles(ft, 2, 5, "brownian", 0, 0);

		int a = linked.getTrackNo(0, 0, 0)[0], b = linked.getTrackNo(0, 0, 0)[1];
		assertTrue(a > 0 && b > 0 && a != b);
		// Slice 2 keeps its order, and the lone spot at (60, 5) keeps track number 0.
		assertArrayEquals(new double[] {12, 60}, linked.getX(1, 0, 0), 1e-6);
		assertArrayEquals(new int[] {a, 0}, linked.getTrackNo(1, 0, 0));
		// The order of slice 3 is not fixed, so the track is looked up by its x value.
		assertEquals(a, linked.getTrackNo(2, 0, 0)[linked.getX(2, 0, 0)[0] == 14 ? 0 : 1]);
		assertEquals(b, linked.getTrackNo(2, 0, 0)[linked.getX(2, 0, 0)[0] == 41 ? 0 : 1]);

		Vector<FNTDtracks.Trajectory> trajectories = linked.toTrajectories();
		assertEquals(2, trajectories.size());
		// Trajectory n - 1 belongs to track n; chain A has three particles and chain B two.
		assertEquals(3, trajectories.elementAt(a - 1).existing_particles.length);
		assertEquals(2, trajectories.elementAt(b - 1).existing_particles.length);
		// Frames count from 0, so B's second particle, from slice 3, is in frame 2.
		assertEquals(2, trajectories.elementAt(b - 1).existing_particles[1].getFrame());

		// without a link range nothing is linked
		assertFalse(ft.linkParticles(0, 5, "b", 0, 0));
	}

	@Test
	public void fromArraysWithAnEmptySlice() throws FNTDexception {
		int[] slice = {1, 3, 1};
		// No spot is in slice 2, yet the slice count still reaches 3.
		FNTDtracks ft = new FNTDtracks(slice, new int[] {1, 2, 3}, new int[] {7, 8, 9}, new double[] {1, 2, 3}, new double[] {4, 5, 6});

		assertEquals(3, ft.getNSlices());
		assertEquals(0, ft.getNumberOfTrackSpots(1, 0, 0));
		assertEquals(3, ft.getTotalNumberOfTrackSpots());
		double[][] array = FNTDtracks.toArray(FNTDtracks.duplicate(ft));
		assertEquals(13, array.length);
		// Rows come sorted by slice, so spot 3 from slice 1 moves ahead of spot 2 from slice 3,
		// and every row follows that order.
		assertArrayEquals(new double[] {1, 1, 3}, array[0], 0);
		assertArrayEquals(new double[] {1, 3, 2}, array[3], 0);
		assertArrayEquals(new double[] {7, 9, 8}, array[4], 0);
		assertArrayEquals(new double[] {1, 3, 2}, array[5], 0);
		assertArrayEquals(new double[] {4, 6, 5}, array[6], 0);
		// a trajectory for each of the track numbers 7, 8 and 9
		assertEquals(3, ft.toTrajectories().size());
	}

	@Test(expected = FNTDexception.class)
	public void fromArraysOfDifferentLengthsThrows() throws FNTDexception {
		// The spot-number array has one entry where the others have two, which must throw.
		new FNTDtracks(new int[] {1, 1}, new int[] {1}, new int[] {0, 0}, new double[2], new double[2]);
	}

	@Test
	public void propertiesAndMaskSkipSpotsBelowTheCriticalDistance() throws FNTDexception {
		// one lone spot, and two spots 3 pixels apart
		ImagePlus imp = spotStack(new double[][] {{10.5, 10.5, 40.5, 40.5, 40.5, 43.5}}, 1.5);
		FNTDtracks ft = new FNTDtracks(new int[] {1, 1, 1}, new int[] {1, 2, 3}, new int[] {1, 2, 3},
				new double[] {10.5, 40.5, 40.5}, new double[] {10.5, 40.5, 43.5});

		boolean[] below = ft.belowCriticalDistance(5)[0][0][0];
		// Spots 2 and 3 are 3 pixels apart, below the distance of 5, while the lone spot is far
		// from both.
		assertArrayEquals(new boolean[] {false, true, true}, below);

		double[][] plain = FNTDtracks.getProperties(imp, ft, 3, 5, false);
		// The plain measurement gives 11 rows of one value per spot, with the spot numbers in row
		// 3.
		assertEquals(11, plain.length);
		assertArrayEquals(new double[] {1, 2, 3}, plain[3], 0);
		assertTrue(plain[7][0] > 25 && plain[7][0] < 33);
		// Row 10 matches the lone spot's peak, 10 + 100, and is 0 for the two close spots, which
		// are not measured.
		assertEquals(110, plain[10][0], 0.5);
		assertTrue(plain[9][0] > 10 && plain[8][0] > plain[9][0] && plain[8][0] < plain[10][0]);
		assertArrayEquals(new double[] {0, 0}, new double[] {plain[10][1], plain[10][2]}, 0);

		double[][] fitted = FNTDtracks.getProperties(imp, ft, 3, 5, true);
		// Fitting adds three rows: about 100 for the height, about 1.5 for the width, and about 2
		// * pi * 1.5 * 1.5 * 100, roughly 1414, for the volume.
		assertEquals(14, fitted.length);
		assertEquals(100, fitted[11][0], 5);
		assertEquals(1.5, fitted[13][0], 0.15);
		assertEquals(2 * Math.PI * 1.5 * 1.5 * 100, fitted[12][0], 0.1 * 2 * Math.PI * 1.5 * 1.5 * 100);
		assertEquals(0, fitted[13][1], 0);

		ImagePlus mask = FNTDtracks.toMask(imp, ft, 3, 5);
		assertEquals(255, mask.getProcessor().get(10, 10));
		// (12, 10) has its centre 2 pixels from the lone spot and is set, while (15, 10), 4.5
		// pixels away, is not.
		assertEquals(255, mask.getProcessor().get(12, 10));
		assertEquals(0, mask.getProcessor().get(15, 10));
		// The pixel between the two close spots stays 0, since spots below the critical distance
		// are left out of the mask.
		assertEquals(0, mask.getProcessor().get(40, 41));
	}
}
