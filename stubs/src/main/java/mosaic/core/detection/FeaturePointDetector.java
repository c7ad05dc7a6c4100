package mosaic.core.detection;

import ij.process.ImageProcessor;

import java.util.Vector;

/**
 * Stand-in for MOSAIC ToolSuite's FeaturePointDetector (not served by any registry here):
 * finds bright spots in the first slice of a frame. Candidates are local maxima within the
 * radius that lie in the brightest percentile of the pixels (or at or above an absolute
 * threshold); each is refined to the intensity-weighted centroid above the local background
 * and kept when its peak lies at least cutoff above that background.
 * Pixel (i, j) is centred at (i + 0.5, j + 0.5); x is the column, y the row.
 */
public class FeaturePointDetector {
	private static final int BINS = 1000;
	private final float globalMax, globalMin;
	private float cutoff, percentile, intThreshold;
	private int radius;
	private boolean absolute;

	/** globalMax, globalMin: the intensity range of the whole stack */
	public FeaturePointDetector(float globalMax, float globalMin) {
		this.globalMax = globalMax;
		this.globalMin = globalMin;
	}

	public void setUserDefinedParameters(float cutoff, float percentile, int radius, float intThreshold, boolean absolute) {
		this.cutoff = cutoff;
		this.percentile = percentile;
		this.radius = radius;
		this.intThreshold = intThreshold;
		this.absolute = absolute;
	}

	public void featurePointDetection(MyFrame frame) {
		ImageProcessor ip = frame.stack.getProcessor(1);
		float threshold = absolute ? intThreshold : percentileThreshold(ip);
		Vector<Particle> particles = new Vector<Particle>();
		for (int j = 0; j < ip.getHeight(); j++) {
			for (int i = 0; i < ip.getWidth(); i++) {
				if (ip.getf(i, j) >= threshold && isLocalMaximum(ip, i, j)) {
					Particle p = refine(ip, i, j, frame);
					if (p != null && !isDouble(p, particles)) {
						particles.add(p);
					}
				}
			}
		}
		frame.setParticles(particles);
	}

	/** Candidates (equal neighbouring pixels) that refine to within a pixel of each other are one spot. */
	private static boolean isDouble(Particle p, Vector<Particle> particles) {
		for (Particle q : particles) {
			if (Math.hypot(p.x - q.x, p.y - q.y) < 1) {
				return true;
			}
		}
		return false;
	}

	/** Lower edge of the histogram bin (over the stack's range) that holds the brightest percentile of the pixels. */
	private float percentileThreshold(ImageProcessor ip) {
		int[] hist = new int[BINS + 1];
		float range = globalMax - globalMin;
		int n = ip.getPixelCount();
		for (int k = 0; k < n; k++) {
			int bin = range > 0 ? (int) ((ip.getf(k) - globalMin) / range * BINS) : 0;
			hist[Math.max(0, Math.min(BINS, bin))]++;
		}
		int bin = BINS;
		int count = hist[BINS];
		while (bin > 0 && count < percentile * n) {
			count += hist[--bin];
		}
		return globalMin + bin * range / BINS;
	}

	private boolean isLocalMaximum(ImageProcessor ip, int ci, int cj) {
		for (int j = cj - radius; j <= cj + radius; j++) {
			for (int i = ci - radius; i <= ci + radius; i++) {
				if (inDisk(ip, i, j, ci, cj, radius) && ip.getf(i, j) > ip.getf(ci, cj)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean inDisk(ImageProcessor ip, int i, int j, int ci, int cj, int r) {
		return (i - ci) * (i - ci) + (j - cj) * (j - cj) <= r * r && i >= 0 && j >= 0 && i < ip.getWidth() && j < ip.getHeight();
	}

	/** Centroid, moments and score of the spot around pixel (ci, cj); null below the cutoff. */
	private Particle refine(ImageProcessor ip, int ci, int cj, MyFrame frame) {
		double background = 0, peak = 0, m0 = 0, x = 0, y = 0;
		for (int iteration = 0; iteration < 10; iteration++) {
			// background: mean of the ring just outside the disk
			double ring = 0;
			int nRing = 0;
			for (int j = cj - radius - 1; j <= cj + radius + 1; j++) {
				for (int i = ci - radius - 1; i <= ci + radius + 1; i++) {
					if (inDisk(ip, i, j, ci, cj, radius + 1) && !inDisk(ip, i, j, ci, cj, radius)) {
						ring += ip.getf(i, j);
						nRing++;
					}
				}
			}
			background = nRing > 0 ? ring / nRing : 0;
			peak = -Double.MAX_VALUE;
			m0 = x = y = 0;
			for (int j = cj - radius; j <= cj + radius; j++) {
				for (int i = ci - radius; i <= ci + radius; i++) {
					if (inDisk(ip, i, j, ci, cj, radius)) {
						double w = Math.max(ip.getf(i, j) - background, 0);
						m0 += w;
						x += (i + 0.5) * w;
						y += (j + 0.5) * w;
						peak = Math.max(peak, ip.getf(i, j));
					}
				}
			}
			if (m0 == 0) {
				return null;
			}
			x /= m0;
			y /= m0;
			// move the disk until its centre pixel holds the centroid
			if (((int) x == ci && (int) y == cj) || iteration == 9) {
				break;
			}
			ci = (int) x;
			cj = (int) y;
		}
		if (peak - background < cutoff) {
			return null;
		}
		Particle p = new Particle((float) x, (float) y, 0, frame.frame, frame.linkrange);
		p.m0 = (float) m0;
		p.score = (float) (peak - background);
		double[] moments = new double[5];
		for (int j = cj - radius; j <= cj + radius; j++) {
			for (int i = ci - radius; i <= ci + radius; i++) {
				if (inDisk(ip, i, j, ci, cj, radius)) {
					double w = Math.max(ip.getf(i, j) - background, 0);
					double d = Math.hypot(i + 0.5 - x, j + 0.5 - y);
					for (int k = 1; k < moments.length; k++) {
						moments[k] += Math.pow(d, k) * w / m0;
					}
				}
			}
		}
		p.m1 = (float) moments[1];
		p.m2 = (float) moments[2];
		p.m3 = (float) moments[3];
		p.m4 = (float) moments[4];
		return p;
	}
}
