package mosaic.core.utils;

import ij.ImageStack;

/**
 * Stand-in for MOSAIC ToolSuite's MosaicUtils (not served by any registry here).
 */
public class MosaicUtils {

	/** A new stack of the slices from..to (1-based, inclusive) as 32-bit. */
	public static ImageStack GetSubStackInFloat(ImageStack stack, int from, int to) {
		ImageStack result = new ImageStack(stack.getWidth(), stack.getHeight());
		for (int i = from; i <= to; i++) {
			result.addSlice(stack.getSliceLabel(i), stack.getProcessor(i).convertToFloat());
		}
		return result;
	}
}
