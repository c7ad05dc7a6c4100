/*
 * Checks tiling, untiling, joining and normalizing on 2x2 float stacks where slice s holds s
 * everywhere except s * 10 at pixel (1, 1). The helper tiles reads each tile's top left pixel, so
 * each tile is identified by the number of the slice it came from.
 */
package fntd.stacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import org.junit.Test;

public class StackOperationsTest {

	/** 2x2 stack whose slice s holds s, and s * 10 in its pixel (1, 1) */
	static ImagePlus stack(int nSlices) {
		ImageStack stack = new ImageStack(2, 2);
		for (int s = 1; s <= nSlices; s++) {
			FloatProcessor fp = new FloatProcessor(2, 2);
			fp.setValue(s);
			fp.fill();
			fp.putPixelValue(1, 1, s * 10);
			stack.addSlice(fp);
		}
		return new ImagePlus("stack", stack);
	}

	/** values at the top left pixel of each 2x2 tile: tiles[slice][tileY * nX + tileX] */
	static double[][] tiles(ImagePlus imp, int nX, int nY) {
		double[][] tiles = new double[imp.getStackSize()][nX * nY];
		for (int s = 0; s < tiles.length; s++) {
			for (int t = 0; t < nX * nY; t++) {
				// Tile t lies at column t % nX and row t / nX, each 2 pixels wide: with nX = 2,
				// tile 3 starts at (2, 2).
				tiles[s][t] = imp.getStack().getProcessor(s + 1).getPixelValue(2 * (t % nX), 2 * (t / nX));
			}
		}
		return tiles;
	}

	@Test
	public void tileXYZPutsEachGroupOfSlicesInOneImage() {
		// Eight slices in tiles of 2 by 2 give two 4x4 slices, holding input slices 1 to 4 and 5
		// to 8 row by row.
		ImagePlus tiled = StackOperations.tileXYZ(2, 2, stack(8));
		assertEquals(4, tiled.getWidth());
		assertArrayEquals(new double[][] {{1, 2, 3, 4}, {5, 6, 7, 8}}, tiles(tiled, 2, 2));
		// Pixel (3, 3) of slice 2 is pixel (1, 1) of its last tile, input slice 8, so it holds 80.
		assertEquals(80, tiled.getStack().getProcessor(2).getPixelValue(3, 3), 0);

		ImagePlus hyper = stack(8);
		hyper.setDimensions(2, 4, 1);
		hyper.setOpenAsHyperStack(true);
		ImagePlus tiledHyper = StackOperations.tileXYZ(2, 2, hyper);
		assertArrayEquals(new int[] {4, 4, 2, 1, 1}, tiledHyper.getDimensions());
		// Channels change fastest in the stack, so channel 1 is input slices 1, 3, 5, 7 and
		// channel 2 is slices 2, 4, 6, 8, each tiled into one plane.
		assertArrayEquals(new double[][] {{1, 3, 5, 7}, {2, 4, 6, 8}}, tiles(tiledHyper, 2, 2));
	}

	@Test
	public void tileZXYTCTilesAlongTheStack() {
		ImagePlus tiled = StackOperations.tileZXYTC(2, 1, 2, 1, 1, stack(4));
		// Tiling along the stack puts slices 1 and 3 in the first image and 2 and 4 in the second.
		assertArrayEquals(new double[][] {{1, 3}, {2, 4}}, tiles(tiled, 2, 1));
		// Asking for 2 by 2 tiles with the other values unchanged is expected to give null for 4
		// slices.
		assertNull(StackOperations.tileZXYTC(2, 2, 2, 1, 1, stack(4)));
	}

	@Test
	public void untileUndoesTiling() {
		// Untiling the 4x4 result into 2x2 tiles must give back all four slices with both their
		// values.
		ImagePlus untiled = StackOperations.untile(2, 2, 2, 2, StackOperations.tileXYZ(2, 2, stack(4)));
		assertEquals(4, untiled.getStackSize());
		for (int s = 1; s <= 4; s++) {
			assertEquals(s, untiled.getStack().getProcessor(s).getPixelValue(0, 0), 0);
			assertEquals(s * 10, untiled.getStack().getProcessor(s).getPixelValue(1, 1), 0);
		}
	}

	@Test
	public void imagesToStackJoinsImagesOfOneSize() {
		ImagePlus joined = StackOperations.imagesToStack(new ImagePlus[] {stack(2), stack(1)});
		// The slices are joined in order: 1, 2 from the first image and 1 from the second.
		assertArrayEquals(new double[][] {{1}, {2}, {1}}, tiles(joined, 1, 1));
		ImagePlus wide = new ImagePlus("wide", new FloatProcessor(3, 2));
		// A 3x2 image cannot join 2x2 ones, and the result is null.
		assertNull(StackOperations.imagesToStack(new ImagePlus[] {stack(1), wide}));
	}

	@Test
	public void normalizations() {
		// slice means: (3 * s + 10 * s) / 4 = 3.25 * s
		double[][][] means = StackOperations.sliceWiseMean(stack(3));
		assertEquals(3, means.length);
		// Slice 2 has mean 3.25 * 2 = 6.5.
		assertEquals(6.5, means[1][0][0], 1e-6);

		ImagePlus imp = stack(3);
		ImagePlus sliceWise = StackOperations.sliceWiseNormalization(imp);
		// Slice 3 is divided by its mean 9.75, so pixel (1, 1) becomes 30 / 9.75 = 10 / 3.25 and
		// the slice mean becomes 1.
		assertEquals(10 / 3.25, sliceWise.getStack().getProcessor(3).getPixelValue(1, 1), 1e-5);
		assertEquals(1, sliceWise.getStack().getProcessor(3).getStatistics().mean, 1e-6);
		// The input stack keeps its 30.
		assertEquals(30, imp.getStack().getProcessor(3).getPixelValue(1, 1), 0);

		// mean over all slices: 6.5; reference slice 3: 9.75
		ImagePlus stackWise = StackOperations.stackWiseNormalization(stack(3), 0);
		ImagePlus reference = StackOperations.stackWiseNormalization(stack(3), 3);
		for (int s = 1; s <= 3; s++) {
			// Each slice's mean is brought to the target, so every slice ends with mean 6.5 or
			// 9.75 whatever its own mean was.
			assertEquals(6.5, stackWise.getStack().getProcessor(s).getStatistics().mean, 1e-5);
			assertEquals(9.75, reference.getStack().getProcessor(s).getStatistics().mean, 1e-5);
		}
	}
}
