package mosaic.core.particleLinking;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for MOSAIC ToolSuite's ParticleLinkerBestOnePerm (not served by any registry here):
 * links the particles of each frame one to one to those of the next linkrange frames,
 * the cheapest pairs first. A particle's next[k] is set to the index of its successor
 * in frame t + k + 1.
 */
public class ParticleLinkerBestOnePerm {

	public boolean linkParticles(MyFrame[] frames, int n, linkerOptions lo) {
		if (frames == null || n < 1 || lo.linkrange < 1) {
			return false;
		}
		for (int t = 0; t < n; t++) {
			for (Particle p : frames[t].getParticles()) {
				p.next = new int[lo.linkrange];
				Arrays.fill(p.next, -1);
				p.special = false;
			}
		}
		// move per frame of each particle that has a predecessor
		IdentityHashMap<Particle, float[]> velocity = new IdentityHashMap<Particle, float[]>();
		for (int t = 0; t < n; t++) {
			Vector<Particle> from = frames[t].getParticles();
			for (int k = 0; k < lo.linkrange && t + k + 1 < n; k++) {
				Vector<Particle> to = frames[t + k + 1].getParticles();
				List<double[]> pairs = new ArrayList<double[]>();
				for (int a = 0; a < from.size(); a++) {
					for (int b = 0; b < to.size(); b++) {
						Particle p = from.get(a), q = to.get(b);
						double d2 = sq(q.x - p.x) + sq(q.y - p.y);
						if (d2 > sq(lo.displacement * (k + 1))) {
							continue;
						}
						double cost = lo.l_s * d2 + lo.l_f * (sq(q.m0 - p.m0) + sq(q.m2 - p.m2));
						float[] v = velocity.get(p);
						if (lo.straight_line && v != null) {
							int s = (lo.force ? -1 : 1) * (k + 1);
							cost += lo.l_d * (sq(q.x - p.x - s * v[0]) + sq(q.y - p.y - s * v[1]));
						}
						pairs.add(new double[] {cost, a, b});
					}
				}
				Collections.sort(pairs, new Comparator<double[]>() {
					@Override
					public int compare(double[] u, double[] v) {
						return Double.compare(u[0], v[0]);
					}
				});
				for (double[] pair : pairs) {
					Particle p = from.get((int) pair[1]), q = to.get((int) pair[2]);
					if (!hasSuccessor(p) && !velocity.containsKey(q)) {
						p.next[k] = (int) pair[2];
						velocity.put(q, new float[] {(q.x - p.x) / (k + 1), (q.y - p.y) / (k + 1)});
					}
				}
			}
		}
		return true;
	}

	private static boolean hasSuccessor(Particle p) {
		for (int next : p.next) {
			if (next != -1) {
				return true;
			}
		}
		return false;
	}

	private static double sq(double d) {
		return d * d;
	}
}
