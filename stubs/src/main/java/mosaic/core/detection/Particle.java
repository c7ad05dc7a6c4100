package mosaic.core.detection;

/**
 * Stand-in for MOSAIC ToolSuite's Particle (not served by any registry here):
 * a detected spot with its position, intensity moments, score and links.
 */
public class Particle {
	public float x, y, z;
	public float m0, m1, m2, m3, m4;
	public float score;
	/** set once the particle belongs to a trajectory */
	public boolean special;
	/** next[k]: index of the linked particle in frame + k + 1, -1 = no link */
	public int[] next;
	private int frame;

	public Particle(float x, float y, float z, int frame, int linkrange) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.frame = frame;
		next = new int[linkrange];
		java.util.Arrays.fill(next, -1);
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}
}
