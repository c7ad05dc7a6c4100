package mosaic.core.particleLinking;

/**
 * Stand-in for MOSAIC ToolSuite's linkerOptions (not served by any registry here):
 * the settings of ParticleLinkerBestOnePerm.
 */
public class linkerOptions {
	/** number of following frames a particle may be linked to */
	public int linkrange;
	/** largest move per frame */
	public float displacement;
	/** weights of distance, features (m0, m2) and dynamics in the cost */
	public float l_s, l_f, l_d;
	/** predict a move back instead of onward */
	public boolean force;
	/** predict the position from the particle's previous link */
	public boolean straight_line;
}
