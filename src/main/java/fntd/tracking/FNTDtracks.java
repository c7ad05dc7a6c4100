package fntd.tracking;

import fntd.Commons;
import fntd.FNTDexception;
import fntd.access.AccessImage;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.plugin.Duplicator;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.StackStatistics;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;
import mosaic.core.particleLinking.ParticleLinkerBestOnePerm;
import mosaic.core.particleLinking.linkerOptions;
import mosaic.core.utils.MosaicUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class for tracking of FNTD spots.
 */
public final class FNTDtracks {
	/** the 3D array (z,t,c) of FNTDtrackSpots objects that holds track spot information  **/
	private FNTDtrackSpots[][][] fntdTracks;
	
	/** Create a new, empty FNTDtracks instance. */
	public FNTDtracks() {
		
		// Every getter dereferences fntdTracks, so an instance from this constructor must be
		// filled before use.
		fntdTracks = null; 
		
	} // FNTDtracks()
	
	
	/** 
	 * Creates a new FNTDtracks instance for a given ImagePlus. This will create a FNTDspots objects for each input image, but 
	 * leave it empty (i.e. null).
	 * @param imp a FNTD track image as ImgPlus instance
	 */
	public FNTDtracks(ImagePlus imp) {
		
		// The cells stay null here. Getters and counts throw NullPointerException until
		// setTrackSpots has filled each cell.
		int [] sizes = AccessImage.getSizes(imp);
		int nSlices = sizes[2];
		int nFrames = sizes[3];
		int nChannels = sizes[4];
		
		fntdTracks = new FNTDtrackSpots[nSlices][nFrames][nChannels];
		
	} // FNTDtracks(ImgPlus imp)
	
	
	/** 
	 * Creates a new FNTDtracks instance for a given ImagePlus. This will be sliced according to the dimensions of the ImagePlus and the 
	 * track spot finder will be applied. Currently, no other dimensions but z can have a size other than 1.
	 * @param imp a FNTD track image as ImgPlus instance
	 * @param rad radius of track spot in pixels (1.5 to 5)
	 * @param cut cutoff for intensity above background, in absolut grey values (5 to 20)
	 * @param per percentile (0 to 100)
	 * @throws FNTDexception exception in ROI handling
	 */
	public FNTDtracks(ImagePlus imp, int rad, double cut, double per) throws FNTDexception {
		
		// Get image sizes
		int [] sizes = AccessImage.getSizes(imp);
		// Only the z size is used. All spots go to frame 0 and channel 0.
		int nSlices = sizes[2];

		// Calculate minimum and maximum intensities for feature point detector
		StackStatistics stack_stats = new StackStatistics(imp);
		
		// Do spot finding for each stack slice
		final FeaturePointDetector fpd = new mosaic.core.detection.FeaturePointDetector((float) stack_stats.max, (float) stack_stats.min);
		// perF is a fraction (per 30 gives 0.3), while intThreshold multiplies it back to the
		// value of per, here 30.
		final float perF = (float) per / 100.0f;
		final float intThreshold = perF * 100;
		fpd.setUserDefinedParameters((float) cut, perF, rad, intThreshold, false);
		MyFrame[] myFrames = new MyFrame[nSlices];
		for (int i=0; i<myFrames.length; i++) {
			// Stack slices are 1-based, so slice i+1 is taken as a one-slice float substack and
			// its frame is numbered i+1.
			myFrames[i] = new MyFrame(MosaicUtils.GetSubStackInFloat(imp.getImageStack(), i+1, i+1) , i+1 , 0);
			fpd.featurePointDetection(myFrames[i]);
			System.out.println("Found " + myFrames[i].real_particles_number + " track spots in slice " + (i + 1));
		} // for i slices
		
		// Convert MyFrames to Fntdtracks
		fromMyFrames(myFrames, 0);
		
	} // FNTDtracks(ImgPlus imp, int rad, double cut, double per)
	
	
	/**
	 * Creates a new FNTDtracks instance from an array of MyFrames objects.
	 * @param myFrames an array of MyFrames objects
	 * @param linkrange current linkrange, needed to format trajectories correctly
 	 */
	public FNTDtracks(MyFrame[] myFrames, final int linkrange) {
		
		fromMyFrames(myFrames, linkrange);
		
	} // FNTDtracks(MyFrames[] myFrames, int linkrange)


	/**
	 * Helper routine for creating a new FNTDtracks instance from an array of MyFrames objects using the private
	 * trajectoy routine.
	 * @param myFrames an array of MyFrames objects
	 * @param linkrange current linkrange, needed to format trajectories correctly
	 */
	private void fromMyFrames(MyFrame[] myFrames, final int linkrange) {
		
		// Get image sizes
		int nSlices = myFrames.length;
		int nFrames = 1;
		int nChannels = 1;
		
		// Allocate memory for 3D array
		fntdTracks = new FNTDtrackSpots[nSlices][nFrames][nChannels];
		int firstTrackSpotNo = 0;             // a FNTDtrackSpot object will always begin at zero
		
		// extractTrajectories changes the particles in myFrames (special flag and frame index). An
		// empty result takes the plain branch below.
		final Vector<Trajectory> trajectories = extractTrajectories(myFrames, linkrange);
		if (trajectories != null && trajectories.size() > 0) {
			// We need to reorder MyFrames
			final Vector< Vector<Particle> > pp = new Vector< Vector<Particle> >();
			final Vector< Vector<Integer> > tIndex = new Vector<Vector<Integer>>();
			for (int i=0; i<myFrames.length; i++) {
				pp.add(new Vector<Particle>());
				tIndex.add(new Vector<Integer>());
			}

			for (int i=0; i<trajectories.size(); i++) {
				final Particle[] p = trajectories.elementAt(i).existing_particles;
				for (int j=0; j<p.length; j++) {
					// getFrame() is the zero-based slice index set by extractTrajectories, so it
					// addresses pp and tIndex directly.
					final int fIndex = p[j].getFrame();
					pp.elementAt(fIndex).add(p[j]);
					// Track numbers are the trajectory position plus one, which leaves 0 for
					// unlinked spots.
					tIndex.elementAt(p[j].getFrame()).add(i + 1);
				}
			}
			
			// Create FNTDtrackSpots instances, spots without a link follow with track number 0
			for (int i=0; i<myFrames.length; i++) {
				// Linked spots come first, in the same order as tIndex, and unlinked spots are
				// appended after them. The setTrackNo loop below relies on this order, so entry j
				// of tIndex belongs to spot j.
				for (Particle p : myFrames[i].getParticles()) {
					if (!pp.elementAt(i).contains(p))
						pp.elementAt(i).add(p);
				}
				fntdTracks[i][0][0] = new FNTDtrackSpots(pp.elementAt(i), firstTrackSpotNo);
				// A running total keeps spot numbers continuous across slices: slices with 3 and 5
				// spots start at 0 and 3.
				firstTrackSpotNo += pp.elementAt(i).size();
				
				// Only the first tIndex-size spots get a track number here. The appended unlinked
				// spots keep whatever FNTDtrackSpots assigned.
				for (int j=0; j<tIndex.elementAt(i).size(); j++) {
					fntdTracks[i][0][0].setTrackNo(j, tIndex.elementAt(i).elementAt(j));
				}
			}

		} else {
			// Input array does not contain trajectory information, simply deal with MyFrames.
			for (int i=0; i<myFrames.length; i++) {
				fntdTracks[i][0][0] = new FNTDtrackSpots(myFrames[i].getParticles(), firstTrackSpotNo);
				firstTrackSpotNo += getNumberOfTrackSpots(i,0,0);
			} // for frames
			
		} // if array

	} // fromMyFrames(MyFrames[] myFrames, int linkrange)
	
	/** Creates a new FNTDtracks instance from a set of input parameters
	 * @param slice an integer array with slice numbers
	 * @param trackSpotNo an integer array with track spot numbers
	 * @param trackNo an integer array with track numbers
	 * @param x a double array with track spot x positions
	 * @param y a double array with track spot y positions
	 * @throws FNTDexception exception in input array handling
	 */
	public FNTDtracks(int[] slice, int[] trackSpotNo, int[] trackNo, double[] x, double[] y) throws FNTDexception {

		// One zero-filled array is passed for all six moment and score arguments. fromData only
		// reads from them.
		double dummy [] = new double [trackSpotNo.length];
		Arrays.fill(dummy, 0);
		
		fromData(slice, trackSpotNo, trackNo, x, y, dummy, dummy, dummy, dummy, dummy, dummy);
		
	} // FNTDtracks (minimal version)
	
	
	/** Creates a new FNTDtracks instance from a set of input arrays.
	 * @param slice an integer array with slice numbers
	 * @param trackSpotNo an integer array with track spot numbers
	 * @param trackNo an integer array with track numbers
	 * @param x a double array with track spot x positions
	 * @param y a double array with track spot y positions
	 * @param m0 a double array with 0th order moments
	 * @param m1 a double array with 1st order moments
	 * @param m2 a double array with 2nd order moments
	 * @param m3 a double array with 3rd order moments
	 * @param m4 a double array with 4th order moments
	 * @param score a double array with track spot scores
	 * @throws FNTDexception exception in input array handling
	 */
	public FNTDtracks(int[] slice, int[] trackSpotNo, int[] trackNo, double[] x, double[] y, double[] m0, double[] m1, double[] m2, double[] m3, 
				 double[] m4, double[] score) throws FNTDexception {
		
		fromData(slice, trackSpotNo, trackNo, x, y, m0, m1, m2, m3, m4, score);
		
	} // FNTDtracks (maximal version)

	/** Helper routine for creating a new FNTDtracks instance from a set of input arrays.
	 * @param slice an integer array with slice numbers
	 * @param trackSpotNo an integer array with track spot numbers
	 * @param trackNo an integer array with track numbers
	 * @param x a double array with track spot x positions
	 * @param y a double array with track spot y positions
	 * @param m0 a double array with 0th order moments
	 * @param m1 a double array with 1st order moments
	 * @param m2 a double array with 2nd order moments
	 * @param m3 a double array with 3rd order moments
	 * @param m4 a double array with 4th order moments
	 * @param score a double array with track spot scores
	 * @throws FNTDexception exception in input array handling
	 */
	private void fromData(int[] slice, int[] trackSpotNo, int[] trackNo, double[] x, double[] y, double[] m0, double[] m1, double[] m2, double[] m3, 
			 double[] m4, double[] score) throws FNTDexception {

		// Get image sizes
		int nFrames = 1;
		int nChannels = 1;
		int nSlices = 0;
		
		int n = slice.length;
		// m0 to score are indexed by l without a length check, so each must hold at least n
		// elements.
		if (n != trackSpotNo.length || n != trackNo.length || n != x.length || n != y.length)
			throw new FNTDexception("Input array length mismatch in FNTDtracks constructor routine...");
		
		for (int i = 0; i < n; i++) {
			// Slice numbers are 1-based and the largest one sets the slice count. For example
			// {1,3,3} gives 3 slices, with slice 2 empty. Rows with slice values below 1 are never
			// copied, and input with no rows gives zero slices.
			nSlices = Math.max(slice[i], nSlices);
		} // for all array elements

		// Allocate for a 3D array of FNTDspots objects
		fntdTracks = new FNTDtrackSpots [nSlices][nFrames][nChannels];

		// Write data to appropriate FNTDspots instance
		for (int i = 0; i < nSlices; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nChannels; k++) {

					// Find out how many spots belong to this slice
					int nTrackSpotsInSlice = 0;
					// Counting first lets the per-slice arrays be allocated exactly. This means
					// two passes over all n rows for every slice.
					for (int l = 0; l < n; l++) {
						if (slice[l] == i+1)
							nTrackSpotsInSlice++;
					}

					// Allocate data arrays & copy relevant data
					if (nTrackSpotsInSlice > 0) {

						int [] trackSpotNo_slice = new int [nTrackSpotsInSlice];
						int [] trackNo_slice = new int [nTrackSpotsInSlice];
						double [] x_slice = new double [nTrackSpotsInSlice];
						double [] y_slice = new double [nTrackSpotsInSlice];
						double [] m0_slice = new double [nTrackSpotsInSlice];
						double [] m1_slice = new double [nTrackSpotsInSlice];
						double [] m2_slice = new double [nTrackSpotsInSlice];
						double [] m3_slice = new double [nTrackSpotsInSlice];
						double [] m4_slice = new double [nTrackSpotsInSlice];
						double [] score_slice = new double [nTrackSpotsInSlice];
						
						int m = 0;
						for (int l = 0; l < n; l++) {
							if (slice[l] == i+1) {
								trackSpotNo_slice[m] = trackSpotNo[l];
								trackNo_slice[m] = trackNo[l];
								x_slice[m] = x[l];
								y_slice[m] = y[l];
								m0_slice[m] = m0[l];
								m1_slice[m] = m1[l];
								m2_slice[m] = m2[l];
								m3_slice[m] = m3[l];
								m4_slice[m] = m4[l];
								score_slice[m] = score[l];
								m++;
							}
						} // for elements
						
						// Create corresponding FNTDtrackspots instance
						fntdTracks[i][j][k] = new FNTDtrackSpots(trackSpotNo_slice, trackNo_slice, x_slice, y_slice, m0_slice, m1_slice, m2_slice, m3_slice, m4_slice, score_slice);

					} else {
						// An empty slice gets a zero-spot object rather than null, so loops over
						// all cells keep working.
						fntdTracks[i][j][k] = new FNTDtrackSpots(0);
					} // if there are track spots in slice

				} // for channels k
			} // for frames j
		} // for slices i
		
	} // fromData (maximal version)
	

	/**
	 * Duplicates a given FNTDtracks object.
	 * @param ft a FNTDtracks object
	 * @return a new FNTDtracks object with same content as ft
	 * @throws FNTDexception exception in input array handling
	 */
	public static FNTDtracks duplicate(FNTDtracks ft) throws FNTDexception {
		
		// Get data arrays
		double data[][] = ft.toArray();
		
		// Create new object
		FNTDtracks newFt = new FNTDtracks( Commons.arrayCastToInt(data[0]), Commons.arrayCastToInt(data[3]), Commons.arrayCastToInt(data[4]), 
				data[5], data [6], data[7], data[8], data[9], data[10], data[11], data[12]);

		// newFt is built from toArray columns 0 and 3–12. Frame and channel (columns 1 and 2) are
		// not passed, so the copy always has one frame and one channel.
		return newFt;
		
	} // duplicate(FNTDtracks ft)
	


	/**
	 * Getter for track spot data.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot positions, moments, and scores for iSlice, jFrame, kChannel [columns x,y,m0,m1,m2,m3,m4,score]
	 */
	public double[][] getTracks(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].get();
	}
	
	/**
	 * Getter for track spot numbers.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return an integer array containing track spot numbers for iSlice, jFrame, kChannel
	 */
	public int[] getTrackSpotNo(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getTrackSpotNo();
	}
	
	/**
	 * Getter for track numbers.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return an integer array containing track numbers for iSlice, jFrame, kChannel
	 */
	public int[] getTrackNo(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getTrackNo();
	}
	
	/**
	 * Getter for track spot x positions in pixels.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot x positions for iSlice, jFrame, kChannel
	 */
	public double[] getX(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getX();
	}

	/**
	 * Getter for track spot y positions in pixels.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot y positions for iSlice, jFrame, kChannel
	 */
	public double[] getY(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getY();
	}

	/**
	 * Getter for track spot 0th order moments.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot moments for iSlice, jFrame, kChannel
	 */
	public double[] getM0(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getM0();
	}
	
	/**
	 * Getter for track spot 1st order moments.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot moments for iSlice, jFrame, kChannel
	 */
	public double[] getM1(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getM1();
	}


	/**
	 * Getter for track spot 2nd order moments.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot moments for iSlice, jFrame, kChannel
	 */
	public double[] getM2(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getM2();
	}
	
	/**
	 * Getter for track spot 3rd order moments.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot moments for iSlice, jFrame, kChannel
	 */
	public double[] getM3(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getM3();
	}


	/**
	 * Getter for track spot 4th order moments
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot moments for iSlice, jFrame, kChannel
	 */
	public double[] getM4(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getM4();
	}

	
	/**
	 * Getter for track spot scores.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return a double array containing track spot scores for iSlice, jFrame, kChannel
	 */
	public double[] getScore(int iSlice, int jFrame, int kChannel) {
		return fntdTracks[iSlice][jFrame][kChannel].getScore();
	}

	
	/**
	 * Returns the number of slices.
	 * @return the number of slices
	 */
	public int getNSlices() { return fntdTracks.length; }

	/**
	 * Returns the number of frames.
	 * @return the number of frames
	 */
	public int getNFrames() { return fntdTracks[0].length; }
	
	/**
	 * Returns the number of channels.
	 * @return the number of channels
	 */
	public int getNChannels() { return fntdTracks[0][0].length; }
	
	/**
	 * Returns the number of track spots for a given slice, frame, and channel.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @return the number of track spots for iSlice, jFrame, kChannel
	 */
	public int getNumberOfTrackSpots(int iSlice, int jFrame, int kChannel) { return fntdTracks[iSlice][jFrame][kChannel].getNtrackSpots(); } 

	/**
	 * Returns the total number of track spots for all slices, channels, and frames.
	 * @return the total number of track spots
	 */
	public int getTotalNumberOfTrackSpots() { 

		int totalNumberOfTracks = 0;
		// Every cell must be non-null, or this throws.
		for (int i = 0; i < getNSlices(); i++) {
			for (int j = 0; j < getNFrames(); j++) {
				for (int k = 0; k < getNChannels(); k++) {
					totalNumberOfTracks += fntdTracks[i][j][k].getNtrackSpots(); 
				} // for channels k
			} // for frames j
		} // for slices i
		
		return totalNumberOfTracks;
		
	} // getTotalNumberOfTrackSpots() 
	
	
	/**
	 * Setter for track spots for a given slice, channel, and frame.
	 * @param iSlice the slice
	 * @param jFrame the frame
	 * @param kChannel the channel
	 * @param trackSpotNo an integer array with track spot numbers
	 * @param trackNo an integer array with track numbers
	 * @param x a double array with track spot x positions
	 * @param y a double array with track spot y positions
	 */
	public void setTrackSpots(int iSlice, int jFrame, int kChannel, int[]trackSpotNo, int[] trackNo, double[] x, double[] y) throws FNTDexception {
		
		fntdTracks[iSlice][jFrame][kChannel] = new FNTDtrackSpots(trackSpotNo, trackNo, x, y);

	} // setTrackSpots(int iSlice, int jFrame, int kChannel, int[] trackSpotNo, int[] trackNo, double[] x, double[] y)

	
	/**
	 * In case there are track spots which touch each other lying closer than a specified critical distance, this routine is 
	 * used to figure out which ones exactly those are.
	 * @param criticalDistance in pixels
	 * @return a 4D array for iSlice, jFrame, kChannel, spotNumber indicating whether a given track spot touches another one but not farther away than criticalDistance
	 */
	public boolean [][][][] belowCriticalDistance(double criticalDistance) {
		
		boolean[][][][] belowCriticalDistance = new boolean [getNSlices()][getNFrames()][getNChannels()][];

		for (int i = 0; i < getNSlices(); i++) {
			for (int j = 0; j < getNFrames(); j++) {
				for (int k = 0; k < getNChannels(); k++) {
					belowCriticalDistance[i][j][k] = new boolean [getNumberOfTrackSpots(i, j, k)];
					Arrays.fill(belowCriticalDistance[i][j][k], false);

					double [] x = getX(i, j, k);
					double [] y = getY(i, j, k);
					
					// A cell with fewer than two spots stays all false. Each pair is tested once,
					// O(n²) per cell.
					for (int l = 0; l < x.length - 1; l++) {
						for (int m = l + 1; m < x.length; m++) {
							// The test is inclusive, and both spots of a close pair are flagged.
							// Spots at (0,0) and (3,4) are 5 apart, so with criticalDistance 5
							// both are marked.
							if ( Math.sqrt( (x[l] - x[m]) * (x[l] - x[m]) + (y[l] - y[m]) * (y[l] - y[m]) ) <= criticalDistance) {
								belowCriticalDistance[i][j][k][l] = true;
								belowCriticalDistance[i][j][k][m] = true;
							} // if closer than critical distance
						} // for all higher x values
					} // for all x values
				} // for channels k
			} // for frames j
		} // for slices i

		return belowCriticalDistance;

	} // belowCriticalDistance(double criticalDistance);
	
	
	/**
	 * A routine for writing track spot data to a 2D array.
	 * @return a data array with columns [slice,frame,channel,trackSpotNo,trackNo,x,y,m0,m1,m2,m3,m4,Score]
	 */
	private double[][] toArray() {

		final int nCols = 13;
		final int nRows = getTotalNumberOfTrackSpots();

		// Column-major layout: array[col][row]. Rows run by slice, then frame, then channel, and
		// these three are stored 1-based.
		double[][] array = new double[nCols][nRows];

		int curRow = 0;
		for (int i = 0; i < getNSlices(); i++) {
			for (int j = 0; j < getNFrames(); j++) {
				for (int k = 0; k < getNChannels(); k++) {

					// Write slice, frame, and channel to current rows
					int curNtrackSpots = getNumberOfTrackSpots(i, j, k);
					Arrays.fill(array[0], curRow, curRow + curNtrackSpots, i + 1);
					Arrays.fill(array[1], curRow, curRow + curNtrackSpots, j + 1);
					Arrays.fill(array[2], curRow, curRow + curNtrackSpots, k + 1);
					
					// Write rest of track spot data to the arrays
					System.arraycopy(Commons.arrayCastToDouble(getTrackSpotNo(i, j, k)), 0, array[3], curRow, curNtrackSpots);
					System.arraycopy(Commons.arrayCastToDouble(getTrackNo(i, j, k)), 0, array[4], curRow, curNtrackSpots);
					System.arraycopy(getX(i, j, k), 0, array[5], curRow, curNtrackSpots);
					System.arraycopy(getY(i, j, k), 0, array[6], curRow, curNtrackSpots);
					System.arraycopy(getM0(i, j, k), 0, array[7], curRow, curNtrackSpots);
					System.arraycopy(getM1(i, j, k), 0, array[8], curRow, curNtrackSpots);
					System.arraycopy(getM2(i, j, k), 0, array[9], curRow, curNtrackSpots);
					System.arraycopy(getM3(i, j, k), 0, array[10], curRow, curNtrackSpots);
					System.arraycopy(getM4(i, j, k), 0, array[11], curRow, curNtrackSpots);
					System.arraycopy(getScore(i, j, k), 0, array[12], curRow, curNtrackSpots);

					curRow += curNtrackSpots;

				} // for channels k
			} // for frames j
		} // for slices i

		return array;

	} // toArray()
	
	/**
	 * A routine for writing track spot data of an FNTD tracks object to a 2D array.
	 * @param ft the FNTDtracks object to be converted into an array
	 * @return a data array with columns [slice,frame,channel,trackSpotNo,trackNo,x,y,m0,m1,m2,m3,m4,Score]
	 */
	public static double[][] toArray(FNTDtracks ft) { 
		
		return ft.toArray();
		
	} // toArray(FNTDtracks ft) 
	
	
	/** Generate an array of MyFrames from an FNTDtracks instance.
	 * @return the array of MyFrames
	 */
	private MyFrame[] toMyFrames() {
		
		int n = getNSlices();
		MyFrame[] myFrames = new MyFrame[n];
		
		// Create new MyFrames objects for each frame
		for (int i = 0; i < n; i++) {
			// Frames are numbered i+1 from frame 0, channel 0 of each slice, and
			// removeDoubleParticles is applied before linking.
			myFrames[i] =  new MyFrame(fntdTracks[i][0][0].getMosaicParticles(), i + 1, 0);
			myFrames[i].removeDoubleParticles();
		}
		
		return myFrames;

	} // toMyFrames
	
	
	/** Generate an array of MyFrames from an FNTDtracks instance.
	 * @return the array of MyFrames
	 */
	public static MyFrame[] toMyFrames(FNTDtracks ft) { 
		
		return ft.toMyFrames();
		
	} // toMyFrames
	
	
	/**
	 * Convert this set of FNTD tracks into a set of ROIs for visualization and further processing.
	 * @param radius in pixels
	 * @return a 3D array of RoiManager objects [slice,frame,channel] for FNTD tracks
	 */
	private RoiManager[][][] toROIs(double radius) {
		
		// Get image sizes
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();

		// Allocate for a 3D array of RoiManager objects
		RoiManager[][][] roiManagers = new RoiManager[nSlices][nFrames][nChannels];

		// Write data to appropriate RoiManager instance
		for (int i = 0; i < nSlices; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nChannels; k++) {

					// Allocate data arrays & copy relevant RoiManager data
					roiManagers[i][j][k] = new RoiManager(true);
					double [] x = getX(i, j, k);
					double [] y = getY(i, j, k);
					for (int l = 0; l < x.length; l++) {
						// A spot with x or y equal to 0 gets a zero-size ROI instead of being
						// skipped. This keeps ROI index l aligned with spot index l for
						// belowCriticalDistance and getProperties. The oval's box starts at centre
						// minus radius: a spot at (10,20) with radius 3 gives (7,17,6,6).
						if ((x[l] != 0) && (y[l] != 0))
							roiManagers[i][j][k].addRoi(new OvalRoi(x[l] - radius, y[l] - radius, 2 * radius, 2 * radius));  // positions are in pixel values
						else
							roiManagers[i][j][k].addRoi(new OvalRoi(0, 0, 0, 0));
					}

				} // for channels k
			} // for frames j
		} // for slices i

		return roiManagers;
		
	} // toROIs(double radius)
	

	/**
	 * Convert this set of FNTD tracks into a set of Trajectories.
	 * @return a Vector of Trajectories
	 */
	public Vector<Trajectory> toTrajectories() {
		
		Vector<Trajectory> trajectories = new Vector<Trajectory>();

		// Obtain unique track spot numbers and the x and y positions
		double[][] x = new double[getNSlices()][];
		double[][] y = new double[getNSlices()][];
		int[][] trackNo = new int[getNSlices()][];
		int maxTrackNo = 0;
		// Only frame 0 and channel 0 of each slice are read.
		for (int i = 0; i < x.length; i++) {
			// Obtain track spot positions and numbers
			x[i] = getX(i,0,0);
			y[i] = getY(i,0,0);
			trackNo[i] = getTrackNo(i, 0, 0);
			
			// Figure out the highest track number
			for (int j = 0; j < x[i].length; j++) {
				if (trackNo[i][j] >  maxTrackNo) {
					maxTrackNo = trackNo[i][j];
				}
			}
		}

		// Build tracks, one for each track number in use
		if ( maxTrackNo != 0) {
			for (int i = 0; i < maxTrackNo; i++) {
				Trajectory trajectory = new Trajectory(i + 1);
				for (int j = 0; j < x.length; j++) {
					
					// indexOf finds only the first spot with this track number in a slice. j, the
					// zero-based slice index, becomes the particle's frame.
					int index = ArrayUtils.indexOf(trackNo[j], i + 1);
					if (index >= 0) {
						trajectory.addParticle(j, x[j][index], y[j][index]);
					}
				}
				// A track number with no spot leaves existing_particles null and is skipped, so
				// the result can hold fewer than maxTrackNo trajectories.
				if (trajectory.existing_particles != null)
					trajectories.add(trajectory);
			}
			
		} // if maxTracks > 0
		
		return trajectories;
		
	} // toTrajectories();
	
	
	/**
	 * Returns an ImagePlus whose pixels are set to 255 for all those particles not too close to each other
	 * (i.e. their centers of mass are farther away than criticalDistance).
	 * @param imp the original input ImagePlus to be used to take dimensions from
	 * @param ft the FNTDtracks instance
	 * @param radius the radius of the individual ROIs
	 * @param criticalDistance the mininum allowed distance of two or more particles before they are considered touching
	 * @return the ImagePlus mask containing appropriate ROIs
	 */
	public static ImagePlus toMask(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance) {

		ImagePlus tmpImp = ft.toMask(imp, radius, criticalDistance);

		Duplicator dp = new Duplicator();
		// The caller receives a Duplicator copy of the mask built below.
		ImagePlus resImp = dp.run(tmpImp);

		return resImp;

	} // ImagePlus toMask(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance)

	
	/**
	 * Returns an ImagePlus whose pixels are set to 255 for all those particles not too close to each other
	 * (i.e. their centers of mass are farther away than criticalDistance).
	 * @param imp the original input ImagePlus to be used to take dimensions from
	 * @param radius the radius of the individual ROIs
	 * @param criticalDistance the mininum allowed distance of two or more particles before they are considered touching
	 * @return the ImagePlus mask containing appropriate ROIs
	 */
	private ImagePlus toMask(ImagePlus imp, double radius, double criticalDistance) {

		// Allocate for a 3D array of RoiManager objects
		final RoiManager[][][] roiManagers = toROIs(radius);
		final boolean [][][][] belowCriticalDistance = belowCriticalDistance(criticalDistance);

		// Assign current ImagePlus result 
		ImagePlus resImp = NewImage.createByteImage("Mask", imp.getWidth(), imp.getHeight(), imp.getImageStackSize(), NewImage.FILL_BLACK);

		// Fill ImagePlus with mask pixels from RoiManager & critical distance data
		for (int i = 0; i < roiManagers.length; i++) {
			for (int j = 0; j < roiManagers[0].length; j++) {
				for (int k = 0; k < roiManagers[0][0].length; k++) {
					Roi[] rois = roiManagers[i][j][k].getRoisAsArray();
					if (rois.length != 0) {
						// This positions resImp so that getProcessor returns the processor of this
						// slice.
						resImp.setSlice(i +1);
						resImp.setT(j + 1);
						resImp.setC(k + 1);
						ImageProcessor ip = resImp.getProcessor();
						ip.setValue(255);
						for (int l = 0; l < rois.length; l++) {
							if (!belowCriticalDistance[i][j][k][l]) {
								// The oval is rebuilt from the integer bounds, so fractional
								// positions are rounded to whole pixels.
								OvalRoi or = new OvalRoi(rois[l].getBounds().x, rois[l].getBounds().y, rois[l].getBounds().width, rois[l].getBounds().height);
								ip.setRoi(or);
								ip.fill(or);
							}
						}
						resImp.setProcessor(ip);
					}
					System.out.println("Did slice " + Integer.toString( i + 1) + ", frame " + Integer.toString( j + 1) + ", channel " + Integer.toString( k + 1) + ".");
				}
			}
		}
		
		return resImp;

	} // ImagePlus toMask(ImagePlus imp, double radius, double criticalDistance)

	
	/**
	 * Returns a 2D array with properties of the FNTDtracks elements.
	 * @param imp the current image, i.e. the original one the FNTDtracks object is based on
	 * @param ft the FNTDtracks instance
	 * @param radius in pixels
	 * @param criticalDistance in pixels for deciding whether individual spots should be considered for processing 
	 * @param doGaussian = true peaks of spots are fitted using a Gaussian
	 * @return a 2D data array containing elements based on rows, columns correspond to 
	 * fields [slice,frame,channel,trackSpotNo,trackNo,x,y,Area,Mean,Min,Max,MaxGaus,IDL,rms]
	 * It will return null in case a slice has no ROIs
	 */
	public static double[][] getProperties(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance, boolean doGaussian) {
		
		return ft.getProperties(imp, radius, criticalDistance, doGaussian);
		
	} // getProperties(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance, boolean doGaussian)


	/**
	 * Returns a 2D array with properties of the FNTDtracks elements.
	 * @param imp the current image, i.e. the original one the FNTDtracks object is based on
	 * @param radius in pixels
	 * @param criticalDistance in pixels for deciding whether individual spots should be considered for processing 
	 * @param doGaussian = true peaks of spots are fitted using a Gaussian
	 * @return a 2D data array containing elements based on rows, columns correspond to 
	 * fields [slice,frame,channel,trackSpotNo,trackNo,x,y,Area,Mean,Min,Max,MaxGaus,IDL,rms]
	 */
	public double[][] getProperties(ImagePlus imp, double radius, double criticalDistance, boolean doGaussian) {
		// Allocate for a 3D array of RoiManager objects
		RoiManager[][][] roiManagers = toROIs(radius);
		boolean [][][][] belowCriticalDistance = belowCriticalDistance(criticalDistance);
		final int nX = imp.getWidth();
		final int nY = imp.getHeight();

		// Create results array
		int nData = (doGaussian ? 14 : 11);
		double[][] allResults = new double[nData][];
		double[][] tmpResults = new double[nData][];
		
		// Go through FNTDtracks object, i.e. slices, channels, & frames
		for (int i = 0; i < roiManagers.length; i++) {
			for (int j = 0; j < roiManagers[0].length; j++) {
				for (int k = 0; k < roiManagers[0][0].length; k++) {

					// The current ROIs
					Roi[] rois = roiManagers[i][j][k].getRoisAsArray();
					// The first cell without ROIs makes the whole call return null, discarding
					// results already gathered.
					if (rois.length == 0)
						return null;
					
					// Set correct image in MFI dataset
					imp.setSlice(i + 1);
					imp.setT(j + 1);
					imp.setC(k + 1);
					ImageProcessor ip = imp.getProcessor();
					
					// Get position, trackSpotNo, & trackNo info from FNTDtracks object
					double [] x = getX(i, j, k);		
					double [] y = getY(i, j, k);
					int [] trackSpotNo = getTrackSpotNo(i, j, k);	
					int [] trackNo = getTrackNo(i, j, k);	

					double[][] newResults = new double[nData][rois.length];
					
					// Go through ROIs within the frame at hand at calculate the desired statistics numbers
					for (int l = 0; l < rois.length; l++) {
						newResults[0][l] = i + 1;
						newResults[1][l] = j + 1;
						newResults[2][l] = k + 1;
						newResults[3][l] = trackSpotNo[l];
						newResults[4][l] = trackNo[l];
						newResults[5][l] = x[l];
						newResults[6][l] = y[l];
						// Spots flagged as too close get zeros in every statistics column.
						if (!belowCriticalDistance[i][j][k][l]) {
							ip.setRoi(rois[l]);
							ImageStatistics imageStatistics = ip.getStatistics(); 
							newResults[7][l] = imageStatistics.area;
							newResults[8][l] = imageStatistics.mean;
							newResults[9][l] = imageStatistics.min;
							newResults[10][l] = imageStatistics.max;

							// Fit peak with Gaussian
							if (doGaussian) {
								ImageProcessor mask = rois[l].getMask();
								Rectangle r = rois[l].getBounds();
								double rFit [] = new double[r.height * r.width];
								double iFit [] = new double[r.height * r.width];
								int count = 0;
								for (int m = 0; m < r.height; m++) {
									for (int n = 0; n < r.width; n++) {
										// Only mask pixels inside the image are used. rFit is the
										// squared distance from the pixel centre (+0.5) to the
										// spot position, so the fit runs in r².
										if (mask.getPixel(m, n) !=0 && m + r.x >= 0 && n + r.y >= 0 && m + r.x < nX && n + r.y < nY) {
											rFit[count] = (m + r.x + 0.5 - x[l]) * (m + r.x + 0.5 - x[l]) + (n + r.y + 0.5 - y[l]) * (n + r.y + 0.5 - y[l]);
											iFit[count++] = ip.getPixelValue(m + r.x, n + r.y);
										} // if inside mask
									} // for columns n
								} // for rows m
								// Four points are required for the three-parameter fit. With
								// fewer, column 11 keeps its allocated 0.
								if (count >= 4) {
									CurveFitter curveFitter = new CurveFitter(Arrays.copyOfRange(rFit, 0, count), Arrays.copyOfRange(iFit, 0, count));
									// EXP_WITH_OFFSET fits y = a·exp(-b·x) + c. With x = r² this
									// is a Gaussian peak of height a over offset c.
									curveFitter.doFit(CurveFitter.EXP_WITH_OFFSET);
									final double bestParams[] = curveFitter.getParams();
									newResults[11][l] = bestParams[0];
									if (bestParams[1] > 0) {
										// b = 1/(2σ²), so σ = 1/sqrt(2b), and the integral of
										// a·exp(-b·r²) over the plane is aπ/b. For a = 100 and b =
										// 0.125 this gives σ = 2 and an integral of about 2513. If
										// b is not positive there is no finite width, so both
										// columns are set to 0.
										newResults[13][l] = 1 / Math.sqrt(2 * bestParams[1]);
										newResults[12][l] = bestParams[0] * Math.PI / bestParams[1];
									} else {
										newResults[12][l] = 0;
										newResults[13][l] = 0;
									}
								} else {
									newResults[12][l] = 0;
									newResults[13][l] = 0;
								} // if there are at least 4 data points
							} // if Gaussian fit

						} else {
							newResults[7][l] = 0;
							newResults[8][l] = 0;
							newResults[9][l] = 0;
							newResults[10][l] = 0;
							if (doGaussian) {
								newResults[11][l] = 0;
								newResults[12][l] = 0;
								newResults[13][l] = 0;
							}
						} // if no critical distance
					} // for all ROIs within the frame at hand

					// Concatenate allResults & newResults
					for (int l = 0; l < nData; l++) {
						// Each cell copies all earlier rows into a longer array, keeping rows in
						// slice, frame, channel order.
						if (allResults[l] != null) {
							tmpResults[l] = new double[allResults[l].length + newResults[l].length];
							System.arraycopy(allResults[l], 0, tmpResults[l], 0, allResults[l].length);
							System.arraycopy(newResults[l], 0, tmpResults[l], allResults[l].length, newResults[l].length);
							allResults[l] = tmpResults[l];
						} else
							allResults[l] = newResults[l];
					} // for elements l

					System.out.println("Did slice " + Integer.toString( i + 1) + ", frame " + Integer.toString( j + 1) + ", channel " + Integer.toString( k + 1) + ".");
					
				} // for all channels k
			} // for all frames j
		} // for all slices i
		
		return allResults;
		 
	} // getProperties(ImagePlus imp, double radius, double criticalDistance, boolean doGaussian)


	/**
	 * Static method for linking of track spots using ParticleLinkerBestOnePerm.
	 * @param ft  the FNTDtracks object
	 * @param linkrange the linkrange
	 * @param displacement the displacement
	 * @param dynamics Brownian/straight line/oscillatory [b,s,o]
	 * @param relWeightFeatures relative weight of feature information in linking cost function
	 * @param relWeightDynamics relative weight of kinetic information in linking cost function
	 * @return a new FNTDtracks object constructed from ft
	 * @throws FNTDexception exception in input array handling
	 */
	public static FNTDtracks linkParticles(FNTDtracks ft, int linkrange, int displacement, String dynamics, double relWeightFeatures, double relWeightDynamics) throws FNTDexception {
		
		// Linking runs on a copy, so ft itself is left unchanged.
		final FNTDtracks ftNew = duplicate(ft);
		ftNew.linkParticles(linkrange, displacement, dynamics, relWeightFeatures, relWeightDynamics);

		return ftNew;
		
	} // linkParticles(FNTDtracks ft, int linkrange, int displacement, String dynamics, double relWeightFeatures, double relWeightDynamics)

	
	/**
	 * Link track spots using ParticleLinkerBestOnePerm algorithm. This replaces the current
	 * track spot numbering!
	 * @param linkrange the linkrange
	 * @param displacement the displacement
	 * @param dynamics Brownian/straight line/oscillatory [b,s,o]
	 * @param relWeightFeatures relative weight of feature information in linking cost function
	 * @param relWeightDynamics relative weight of kinetic information in linking cost function
	 * @return true if successful, false else
	 */
	public boolean linkParticles(int linkrange, int displacement, String dynamics, double relWeightFeatures, double relWeightDynamics) {
		
		System.out.print("Linking track spots...");
		
		// Frames are numbered by slice here. extractTrajectories later overwrites them with
		// zero-based indices.
		final MyFrame[] myFrames = toMyFrames();

		// Create the perm. linker
		ParticleLinkerBestOnePerm perm = new ParticleLinkerBestOnePerm();

		// Set the options and run the tracking
		final linkerOptions lo = new mosaic.core.particleLinking.linkerOptions();
		lo.linkrange = linkrange;
		lo.displacement = displacement;

		// dynamics must not be null. Any string not starting with b or s selects the oscillatory
		// setting (force and straight_line both true).
		if (dynamics.toLowerCase().startsWith("b")) { 
			lo.force = false;
			lo.straight_line = false;
		} else if (dynamics.toLowerCase().startsWith("s")) { 
			lo.force = false;
			lo.straight_line = true;
		} else { 
			lo.force = true;
			lo.straight_line = true;
		}

		// The spatial term's weight is fixed at 1, and the feature and dynamics weights are
		// relative to it.
		lo.l_s = 1;
		lo.l_f = (float) relWeightFeatures;
		lo.l_d = (float) relWeightDynamics;
		final boolean ok = perm.linkParticles(myFrames, myFrames.length, lo);
	
		// Replace current links
		if (ok) {
			// On success every cell is rebuilt from the linked frames and spot numbers restart at
			// 0. On failure the object keeps its previous data.
			fromMyFrames(myFrames, linkrange);
			System.out.println(" done.");
		} else {
			System.out.println(" FAILURE.");
		}
		
		return ok;

	} // linkParticles(int linkrange, int displacement, String dynamics, double relWeightFeatures, double relWeightDynamics)


	/**
	 * A chain of particles over slices. start_frame and stop_frame are zero-based slice indices,
	 * and gaps holds index pairs into existing_particles.
	 */
	public static class Trajectory
	{
		public int start_frame;
		public int stop_frame;
		
		public Particle[] existing_particles;
		int length;

		ArrayList<int []> gaps = new ArrayList<int []>();  //stores a pair of current->next per gap
		int num_of_gaps = 0;

		int serial_number;

		
		public Trajectory(Particle[] particles)
		{
			existing_particles = particles;
			// This constructor requires a non-empty array. Here length is last frame minus first
			// frame, while addParticle counts inclusively.
			length = existing_particles[existing_particles.length-1].getFrame()-existing_particles[0].getFrame();
		}

		public Trajectory(int serial_number)
		{
			existing_particles = null;
			length = 0;
			this.serial_number = serial_number;
		}

		public void addParticle(int frame, double x, double y)
		{
			// A length of 0 means no particle has been added yet.
			if (length == 0) {
				existing_particles = new Particle[1];
				existing_particles[0] = new Particle((float) x, (float) y, 0, frame, 0);
				start_frame = frame;
			}
			else {
				// Each add copies the whole array. Particles must be added in increasing frame
				// order for start_frame and stop_frame to bound the trajectory.
				Particle [] oldParticles = existing_particles;
				existing_particles = new Particle[oldParticles.length + 1];
				System.arraycopy(oldParticles, 0, existing_particles, 0, oldParticles.length);
				existing_particles[existing_particles.length-1] = new Particle((float) x, (float) y, 0, frame, 0);
			}
			stop_frame = frame;
			// Inclusive count: frames 2 to 5 give a length of 4.
			length = (stop_frame - start_frame) + 1;
		}

		private void populateGaps()
		{
			// Frames 2, 3, 6 give one gap, {1,2}. Each call appends again, so calling twice
			// records every gap twice.
			for(int i = 0; i < existing_particles.length-1; i++)
			{
				if (existing_particles[i+1].getFrame() - existing_particles[i].getFrame() > 1)
				{
					int [] gap = { i,i+1 };
					gaps.add(gap);
					num_of_gaps++;
				}
			}
		}
	}
	
	/**
	 * Follows the linker's next[] links through the frames and builds one Trajectory per chain of
	 * linked particles. Every visited particle is marked special, and its frame is overwritten
	 * with the zero-based array index, which fromMyFrames then uses directly as a slot index. The
	 * flags are not cleared here, so a second pass over the same frames yields no new chains. A
	 * particle with no link is marked but never becomes a trajectory.
	 */
	private static Vector<Trajectory> extractTrajectories(MyFrame[] frames, final int linkrange)
	{
		Vector<Particle> curr_traj_particles = new Vector<Particle>(frames.length);

		Vector<Trajectory> all_traj = new Vector<Trajectory>();
		int number_of_trajectories = 0;
		int cur_traj_start = 0;
		for(int i = 0; i < frames.length; i++)
		{
			for(int j = 0; j < frames[i].getParticles().size(); j++)
			{
				if (!frames[i].getParticles().elementAt(j).special)
				{
					frames[i].getParticles().elementAt(j).special = true;
					int found = -1;
					// Search for the distance to the next particle
					int n = 0;
					// next[n] holds the index of the particle linked n+1 frames ahead, or -1. Only
					// the nearest existing link is taken.
					for (n = 0; n < linkrange; n++) {
						if (frames[i].getParticles().elementAt(j).next[n] != -1) {
							found = n;
							break;
						}
					}

					// The || short-circuits, so frames[i+n+1] is read only when found is a real
					// offset. A particle whose first link points at an already visited particle
					// starts no trajectory.
					if ((found == -1) || (frames[i+n+1].getParticles().elementAt(frames[i].getParticles().elementAt(j).next[n]).special))
						continue;

					number_of_trajectories++;

					// curr_traj_particles is emptied after every trajectory, so this always
					// records i, the zero-based start frame.
					if (curr_traj_particles.isEmpty())
						cur_traj_start = i;
					curr_traj_particles.add(frames[i].getParticles().elementAt(j));
					curr_traj_particles.lastElement().setFrame(i);
					int k = i;
					int m = j;
					do
					{
						found = -1;
						// Search for the distance to the next particle
						for (n = 0; n < linkrange; n++) {
							// The search stops at the first existing link even when its target is
							// already special. In that case found stays -1 and the chain ends here
							// rather than trying a farther link.
							if (frames[k].getParticles().elementAt(m).next[n] != -1) {
								if (!frames[k + n + 1].getParticles().elementAt(frames[k].getParticles().elementAt(m).next[n]).special)
									found = n;
								break;
							}
						}

						// This break is the only way out of the do-while, since m taken from
						// next[found] is never -1.
						if (found == -1) break;

						m = frames[k].getParticles().elementAt(m).next[found];
						k += found + 1;
						curr_traj_particles.add(frames[k].getParticles().elementAt(m));
						curr_traj_particles.lastElement().setFrame(k);

						frames[k].getParticles().elementAt(m).special = true;
					} while(m != -1);

					// Copy to Particle array and initialize trajectory
					Particle[] curr_traj_particles_array = new Particle[curr_traj_particles.size()];
					Trajectory curr_traj = new Trajectory(curr_traj_particles.toArray(curr_traj_particles_array));
					// number_of_trajectories grows once per trajectory added, so serial_number
					// equals the position in all_traj plus one. fromMyFrames uses that same value
					// as the track number.
					curr_traj.serial_number = number_of_trajectories;

					// Populate its gaps
					curr_traj.populateGaps();

					// Calculate its start & stop frames
					curr_traj.start_frame = cur_traj_start;
					// The stop frame is the zero-based index set by setFrame above, matching
					// start_frame.
					curr_traj.stop_frame = curr_traj.existing_particles[curr_traj.existing_particles.length-1].getFrame();

					// Add trajectory to the list
					all_traj.add(curr_traj);

					// Clear storage
					curr_traj_particles.removeAllElements();
				}
			}
		}

		return all_traj;
	}
	
} // class FNTDtracks
