/*
 * Holds detected spots as parallel arrays, one entry per spot: a spot number, a track number, x
 * and y, five moment values and a score. Spots come in either from arrays, whose lengths are
 * checked and which are copied, or from a Vector of mosaic Particle objects. They go out as a new
 * Particle vector or as a four-row numeric array. Per-index setters change single entries later,
 * and the array getters return the internal arrays.
 */
package fntd.tracking;

import fntd.Commons;
import fntd.FNTDexception;

import java.util.Arrays;
import java.util.Vector;

import mosaic.core.detection.Particle;

//
// Wrapper data structure for spots that are read and created for tracking
//

public class FNTDtrackSpots{
	/**
	 * The ten arrays share one length, and every per-index setter checks bounds against
	 * trackSpotNo alone.
	 */
	private int[] trackSpotNo, trackNo;
	private double[] x,y, m0, m1, m2, m3, m4, score;

	/**
	 * With every array null, getNtrackSpots reports 0 and getMosaicParticles returns null, but the
	 * per-index setters need arrays to exist, so set must be called first.
	 */
	public FNTDtrackSpots(){
		trackSpotNo = null;
		trackNo = null;
		x = null;
		y = null;
		m0 = null;
		m1 = null;
		m2 = null;
		m3 = null;
		m4 = null;
		score = null;
	}

	public FNTDtrackSpots(int nElements){
		trackSpotNo = new int[nElements];
		trackNo = new int[nElements];
		x = new double[nElements];
		y = new double[nElements];
		m0 = new double[nElements];
		m1 = new double[nElements];
		m2 = new double[nElements];
		m3 = new double[nElements];
		m4 = new double[nElements];
		score = new double[nElements];
	}

	/**
	 * Throws FNTDexception when the four arrays differ in length; moments and score are filled
	 * with zeros.
	 */
	public FNTDtrackSpots(int[] trackSpotNo_in, int[] trackNo_in, double[] x_in, double[] y_in)
			throws FNTDexception{

		set(trackSpotNo_in,trackNo_in, x_in, y_in);

	}

	public FNTDtrackSpots(int[] trackSpotNo_in, int[] trackNo_in, double[] x_in, double[] y_in,
			double[] m0, double[] m1, double[] m2, double[] m3, double[] m4,
			double[] score) throws FNTDexception{

		set(trackSpotNo_in,trackNo_in, x_in, y_in, m0, m1, m2, m3, m4, score);
	}

	/**
	 * Copies position, moments and score from each particle and numbers the spots consecutively
	 * after firstTrackSpotNo: with firstTrackSpotNo 10 the spots get 11, 12, 13 and so on. Every
	 * track number starts at 0.
	 */
	public FNTDtrackSpots(Vector<Particle> particles, int firstTrackSpotNo) {
		final int n = particles.size();
		
		trackSpotNo = new int[n];
		trackNo = new int[n];
		x = new double[n];
		y = new double[n];
		m0 = new double[n];
		m1 = new double[n];
		m2 = new double[n];
		m3 = new double[n];
		m4 = new double[n];
		score = new double[n];
		
		for(int i=0;i<n;++i){
			trackSpotNo[i] = i+1+firstTrackSpotNo;
			trackNo[i] = 0;
			x[i] = particles.elementAt(i).x;
			y[i] = particles.elementAt(i).y;
			m0[i] = particles.elementAt(i).m0;
			m1[i] = particles.elementAt(i).m1;
			m2[i] = particles.elementAt(i).m2;
			m3[i] = particles.elementAt(i).m3;
			m4[i] = particles.elementAt(i).m4;
			score[i] = particles.elementAt(i).score;
			
		}
	}

	/**
	 * All lengths are checked against trackSpotNo_in before anything is stored, so a mismatch
	 * leaves the object unchanged.
	 */
	public final void set(int[] trackSpotNo_in, int[] trackNo_in, double[] x_in, double[] y_in)
			throws FNTDexception{
		int n = trackSpotNo_in.length;
		if(n != trackNo_in.length || n != x_in.length || n != y_in.length)
			throw new FNTDexception("Input to FNTDtrackSpots constructor do not match in size...");
		setTrackSpotNo(trackSpotNo_in);
		setTrackNo(trackNo_in);
		setX(x_in);
		setY(y_in);
		// One zero array serves all six remaining fields; each private setter copies it, so the
		// fields do not share storage.
		double[] dummy = new double[n];
		Arrays.fill(dummy, 0.);
		setM0(dummy);
		setM1(dummy);
		setM2(dummy);
		setM3(dummy);
		setM4(dummy);
		setScore(dummy);
	}

	/**
	 * The same check runs over all ten arrays, and each input is copied, so later changes to the
	 * caller's arrays do not reach this object.
	 */
	public final void set(int[] trackSpotNo_in, int[] trackNo_in, double[] x_in, double[] y_in,
			double[] m0_in, double[] m1_in, double[] m2_in, double[] m3_in, double[] m4_in,
			double[] score_in) throws FNTDexception{
		int n = trackSpotNo_in.length;
		if(n != trackNo_in.length || n != x_in.length || n != y_in.length
				|| n != m0_in.length || n != m1_in.length || n != m2_in.length
				|| n != m3_in.length || n != m4_in.length || n != score_in.length)
			throw new FNTDexception("Input to FNTDtrackSpots constructor do not match in size...");
		setTrackSpotNo(trackSpotNo_in);
		setTrackNo(trackNo_in);
		setX(x_in);
		setY(y_in);
		setM0(m0_in);
		setM1(m1_in);
		setM2(m2_in);
		setM3(m3_in);
		setM4(m4_in);
		setScore(score_in);
	}

	/**
	 * Rows are spot numbers, track numbers, x and y; the two integer rows pass through
	 * Commons.arrayCastToDouble, while x and y are the stored arrays themselves.
	 */
	public final double[][] get(){
		double[][] result = new double[4][];

		result[0] =	Commons.arrayCastToDouble(getTrackSpotNo());
		result[1] =	Commons.arrayCastToDouble(getTrackNo());
		result[2] = getX();
		result[3] = getY();

		return result;
	}

	public final int getNtrackSpots(){
		if (trackSpotNo != null)
			return trackSpotNo.length;
		else
			return 0;
	} 
	
	/**
	 * Builds one Particle per spot from x and y, then sets its moments and score, narrowing each
	 * value from double to float. Returns null rather than an empty vector when there are no
	 * spots, and spot and track numbers are not carried over.
	 */
	public final Vector<Particle> getMosaicParticles(){
		if (trackSpotNo == null || trackSpotNo.length == 0) return null;
		
		Vector<Particle> particles = new Vector<Particle>();    
		
		for(int i=0;i<trackSpotNo.length;++i){
			particles.add(new Particle((float)x[i], (float)y[i], 0.f, 0, 0));
			particles.elementAt(i).m0 = (float) m0[i];
			particles.elementAt(i).m1 = (float) m1[i];
			particles.elementAt(i).m2 = (float) m2[i];
			particles.elementAt(i).m3 = (float) m3[i];
			particles.elementAt(i).m4 = (float) m4[i];
			particles.elementAt(i).score = (float) score[i];
		}
		return particles;	
	}


	/**
	 * Replaces the stored array with a fresh copy; the other private array setters work the same
	 * way and are only called from set after its length check.
	 */
	private void setTrackSpotNo(int[] trackSpotNo_in) {
		trackSpotNo = new int[trackSpotNo_in.length];
		System.arraycopy(trackSpotNo_in, 0, trackSpotNo, 0, trackSpotNo.length);
	}

	/**
	 * For an index outside 0 to length-1 this prints a message and returns false instead of
	 * throwing; the other per-index setters behave the same.
	 */
	public boolean setTrackSpotNo(int index, int trackSpotNo_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting trackSpotNo.");
			return false;
		}
		trackSpotNo[index] = trackSpotNo_in;
		return true;
	}

	private void setTrackNo(int[] trackNo_in) {
		trackNo = new int[trackNo_in.length];
		System.arraycopy(trackNo_in, 0, trackNo, 0, trackNo.length);
	}

	public boolean setTrackNo(int index, int trackNo_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting trackNo.");
			return false;
		}
		trackNo[index] = trackNo_in;
		return true;
	}

	private void setX(double[] x_in) {
		x = new double[x_in.length];
		System.arraycopy(x_in, 0, x, 0, x.length);
	}

	public boolean setX(int index, double x_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting x.");
			return false;
		}
		x[index] = x_in;
		return true;
	}

	private void setY(double[] y_in) {
		y = new double[y_in.length];
		System.arraycopy(y_in, 0, y, 0, y.length);
	}

	public boolean setY(int index, double y_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting y.");
			return false;
		}
		y[index] = y_in;
		return true;
	}


	private void setM0(double[] m0_in) {
		m0 = new double[m0_in.length];
		System.arraycopy(m0_in, 0, m0, 0, m0.length);
	}

	public boolean setM0(int index, double m0_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting m0.");
			return false;
		}
		m0[index] = m0_in;
		return true;
	}

	private void setM1(double[] m1_in) {
		m1 = new double[m1_in.length];
		System.arraycopy(m1_in, 0, m1, 0, m1.length);
	}

	public boolean setM1(int index, double m1_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting m1.");
			return false;
		}
		m1[index] = m1_in;
		return true;
	}

	private void setM2(double[] m2_in) {
		m2 = new double[m2_in.length];
		System.arraycopy(m2_in, 0, m2, 0, m2.length);
	}

	public boolean setM2(int index, double m2_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting m2.");
			return false;
		}
		m2[index] = m2_in;
		return true;
	}

	private void setM3(double[] m3_in) {
		m3 = new double[m3_in.length];
		System.arraycopy(m3_in, 0, m3, 0, m3.length);
	}

	public boolean setM3(int index, double m3_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting m3.");
			return false;
		}
		m3[index] = m3_in;
		return true;
	}

	private void setM4(double[] m4_in) {
		m4 = new double[m4_in.length];
		System.arraycopy(m4_in, 0, m4, 0, m4.length);
	}

	public boolean setM4(int index, double m4_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting m4.");
			return false;
		}
		m4[index] = m4_in;
		return true;
	}

	private void setScore(double[] score_in) {
		score = new double[score_in.length];
		System.arraycopy(score_in, 0, score, 0, score.length);
	}

	public boolean setScore(int index, double score_in) {
		if(index < 0 || index >= trackSpotNo.length){
			System.out.print("Index out of bounds while setting score.");
			return false;
		}
		score[index] = score_in;
		return true;
	}

	/**
	 * These getters return the stored arrays, not copies, so writing into a returned array changes
	 * this object.
	 */
	public int[] getTrackSpotNo() {
		return trackSpotNo;
	}

	public int[] getTrackNo() {
		return trackNo;
	}

	public double[] getX() {
		return x;
	}

	public double[] getY() {
		return y;
	}

	public double[] getM0() {
		return m0;
	}

	public double[] getM1() {
		return m1;
	}

	public double[] getM2() {
		return m2;
	}

	public double[] getM3() {
		return m3;
	}

	public double[] getM4() {
		return m4;
	}

	public double[] getScore() {
		return score;
	}
}
