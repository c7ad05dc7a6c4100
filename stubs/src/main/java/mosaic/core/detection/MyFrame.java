package mosaic.core.detection;

import ij.ImageStack;

import java.util.Vector;

/**
 * Stand-in for MOSAIC ToolSuite's MyFrame (not served by any registry here):
 * the particles of one frame, and the image they are detected in.
 */
public class MyFrame {
	public int real_particles_number;
	final ImageStack stack;
	final int frame;
	final int linkrange;
	private Vector<Particle> particles;

	/** A frame to detect particles in. */
	public MyFrame(ImageStack stack, int frame, int linkrange) {
		this.stack = stack;
		this.frame = frame;
		this.linkrange = linkrange;
		setParticles(new Vector<Particle>());
	}

	/** A frame of given particles; null means none. */
	public MyFrame(Vector<Particle> particles, int frame, int linkrange) {
		this.stack = null;
		this.frame = frame;
		this.linkrange = linkrange;
		setParticles(particles == null ? new Vector<Particle>() : particles);
	}

	public Vector<Particle> getParticles() {
		return particles;
	}

	void setParticles(Vector<Particle> particles) {
		this.particles = particles;
		real_particles_number = particles.size();
	}

	/** Drops each particle that stands at the same position as an earlier one. */
	public void removeDoubleParticles() {
		Vector<Particle> kept = new Vector<Particle>();
		for (Particle p : particles) {
			boolean twice = false;
			for (Particle q : kept) {
				twice |= p.x == q.x && p.y == q.y && p.z == q.z;
			}
			if (!twice) {
				kept.add(p);
			}
		}
		setParticles(kept);
	}
}
