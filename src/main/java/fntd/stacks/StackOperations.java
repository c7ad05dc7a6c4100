/*
 * Static helpers rearrange and rescale ImageJ stacks. The tiling methods build each output plane
 * as a 32-bit canvas. They fill it by selecting a source slice, running ImageJ's Copy command,
 * setting a rectangular ROI on the canvas and running Paste. This moves the source's current
 * position and uses ImageJ's clipboard. untile cuts tiles back into a stack, imagesToStack joins
 * images of equal size, and the statistics methods visit planes through setPosition to compute
 * means or rescale planes.
 */
package fntd.stacks;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;

// Static stack operations
//

public class StackOperations{
	
	
	/*------------------------------------*/
	public static ImagePlus tileZXYTC(int nX, int nY, int nZ, int nT, int nC, ImagePlus imp){
		// Expects the input slices grouped by channel, then time point, with Z running fastest
		// inside each group and the tile position next. Each output plane takes the nX*nY slices
		// that share iC, iT and iZ. For example, with nX=nY=2, nZ=3 and nT=nC=1, the plane for
		// iZ=1 gathers input slices 2, 5, 8 and 11 into the top-left, top-right, bottom-left and
		// bottom-right tiles.
		IJ.showStatus("Tiling stack.");

		int dX = imp.getWidth();
		int dY = imp.getHeight();
		int nSlices = imp.getNSlices();
		
				
		// A count mismatch gives null instead of a tiled image, so callers have to check the
		// result.
		if(nX*nY*nZ*nT*nC != nSlices) return null;

		ImageStack resIms = new ImageStack(nX*dX,nY*dY);

		// Loops
		for(int iC=0;iC<nC;++iC){
			for(int iT=0;iT<nT;++iT){
				for(int iZ=0;iZ<nZ;++iZ){
					ImagePlus tmpImp;
					// One-based index of the first input slice for this plane; the tile at (iX,
					// iY) lies nZ*(nX*iY + iX) slices after it.
					int baseIndex = iC*nT*nZ*nY*nX + iT*nZ*nY*nX + iZ + 1;

					tmpImp = new ImagePlus ("tmp",new FloatProcessor(nX*dX,nY*dY));
					IJ.showProgress(baseIndex, nSlices);

					for(int iY=0;iY<nY;++iY)
						for(int iX=0;iX<nX;++iX){

							
							// Select the right slice
							imp.setSlice( baseIndex + nZ*(nX*iY + iX));

							// Copy this slice
							IJ.run(imp,"Copy","");

							// Set the right roi in the target
							tmpImp.setRoi(iX*dX,iY*dY,dX,dY);

							// Paste the slice into the selected region
							IJ.run(tmpImp,"Paste","");
						}
					resIms.addSlice(tmpImp.getProcessor());
				
				}
			}
		}
		IJ.showStatus("Done.");
		return new ImagePlus(imp.getTitle()+" - tiled",resIms);
	}
		
	/*------------------------------------*/
	public static ImagePlus tileXYZ(int nX, int nY,  ImagePlus imp){

		// Packs each run of nX*nY consecutive Z slices into one plane, with tiles filled row by
		// row and X fastest, separately for every channel and frame. A plain stack counts as one
		// channel and one frame.
		int nSlices, nFrames, nChannels;            

		boolean isHyperStack = imp.isHyperStack();                                                                                                   

		if(isHyperStack){
			nSlices = imp.getNSlices();                                                                                                                                          
			nFrames = imp.getNFrames();                                                                                                                                          
			nChannels = imp.getNChannels();                                                                                      
		}else{        
			nSlices = imp.getNSlices();                                                                                                                                          
			nFrames = 1;                                                  
			nChannels = 1;                                                
		}   
		
		int dX = imp.getWidth();
		int dY = imp.getHeight();
				
		ImageStack resIms = new ImageStack(nX*dX,nY*dY);
		
		int totalSliceNumber = nSlices*nFrames*nChannels;

		// Integer division drops Z slices that do not fill a whole grid: with 10 slices and a 2x2
		// grid, two planes are built from slices 1 to 8 and slices 9 and 10 are not used.
		for(int iC=0;iC<nChannels;++iC)
			for(int iF=0;iF<nFrames;++iF)
				for(int iZ=0;iZ<nSlices/(nX*nY);++iZ){                                     

					
					int curSliceNumber = iC*nFrames*nSlices + iF*nSlices + iZ;
					
					IJ.showProgress(curSliceNumber,totalSliceNumber);
					IJ.showStatus("Tiling stack.");
					
					ImagePlus tmpImp = new ImagePlus ("tmp",new FloatProcessor(nX*dX,nY*dY));
					

					for(int iY=0;iY<nY;++iY)
						for(int iX=0;iX<nX;++iX){                                            

							// Select the right slice
							imp.setPosition( iC+1, iZ*nX*nY + nX*iY + iX + 1, iF+1);  

							// Copy this slice
							IJ.run(imp,"Copy","");

							// Set the right roi in the target
							tmpImp.setRoi(iX*dX,iY*dY,dX,dY);

							// Paste the slice into the selected region
							IJ.run(tmpImp,"Paste","");
						}
					// The channel, frame, Z loop nesting appends planes with Z fastest, then
					// frames, then channels, which is the xyztc order given to the converter
					// below.
					resIms.addSlice(tmpImp.getProcessor());
				}
		IJ.showStatus("Done.");

		ImagePlus resImp;


		if(isHyperStack){                                                                                     
			resImp = HyperStackConverter.toHyperStack(new ImagePlus(imp.getTitle()+" - tiled",resIms), nChannels, nSlices/(nX*nY), nFrames, "xyztc", "grayscale");
			
		}else{                                                                                                
			resImp = new ImagePlus(imp.getTitle()+" - tiled",resIms);                                   
		}                                                                                                    		

		return resImp;
		             

	}
	/*------------------------------------*/
	public static ImagePlus untile( int nX, int nY, int dX, int dY, ImagePlus imp){
		
		// Cuts the current image into nX by nY tiles of dX by dY pixels, row by row with X
		// fastest, and makes each tile one slice, the same tile order tileXYZ uses. The last ROI
		// stays set on imp.
		ImageStack resIms = new ImageStack(dX,dY);

		
		for(int iY=0;iY<nY;++iY)
			for(int iX=0;iX<nX;++iX){
				imp.setRoi(iX*dX,iY*dY,dX,dY);
				resIms.addSlice((new Duplicator()).run(imp).getProcessor());
			}

		return new ImagePlus(imp.getTitle()+"_stack",resIms);
	}
	
	/*------------------------------------*/
	public static ImagePlus imagesToStack(ImagePlus[] imgs){
		int width,height;

		ImageStack is;
		ImagePlus resImp;

		// At least one image is needed; the first sets the required size, and any image of another
		// size makes the method print a message and return null.
		width = imgs[0].getWidth();
		height = imgs[0].getHeight();

		if(imgs.length > 1)
			for(int i=1;i<imgs.length;i++)
				if(imgs[i].getWidth() != width | imgs[i].getHeight() != height){
					System.out.println("Images do not have the same width/height.");
					return null;
				}

		is = new ImageStack(width,height);

		for(int i=0;i<imgs.length;i++){  
			ImageStack curIs = imgs[i].getImageStack();
			for(int j=0;j<curIs.getSize();j++)
				is.addSlice(curIs.getProcessor(j+1));
		}

		resImp = new ImagePlus(imgs[0].getTitle()+"ff.",is);

		return resImp;
	}
	
	/*------------------------------------*/
	public static double[][][] sliceWiseMean(ImagePlus imp){
		// Means are indexed [slice][frame][channel]. The 32-bit conversion acts on imp itself, and
		// imp is left at the last position visited.
		double[][][]means = new double[imp.getNSlices()][imp.getNFrames()][imp.getNChannels()];
		ImageConverter ic = new ImageConverter(imp);
		ic.convertToGray32();

		imp.getStack();

		for(int i=0;i<imp.getNSlices();i++){
			for(int j=0;j<imp.getNFrames();j++)
				for(int k=0;k<imp.getNChannels();k++){
					imp.setPosition(k+1,i+1,j+1);
					means[i][j][k] = imp.getProcessor().getStatistics().mean;
				}
		}

		return means;
	}
	
	/*------------------------------------*/
	public static ImagePlus sliceWiseNormalization(ImagePlus imp){

		// Divides every pixel of each plane by that plane's mean, so each output plane has mean 1;
		// a plane with mean 4 turns a pixel of 6 into 1.5. It works on a 32-bit duplicate, so imp
		// is unchanged and the float pixels are divided in place.
		float[] curPixels;
		float curMean;
		FloatProcessor newFP;

		ImagePlus tmpImp = imp.duplicate();
		ImageConverter ic = new ImageConverter(tmpImp);
		ic.convertToGray32();

		ImageStack ims = tmpImp.getStack();


		ImageStack resIms = new ImageStack(imp.getWidth(),imp.getHeight());


		for(int i=0;i<ims.getSize();i++){
			curMean = (float)ims.getProcessor(i+1).getStatistics().mean;
			curPixels = (float[])ims.getProcessor(i+1).getPixels();
			for(int j=0;j<curPixels.length;j++)
				curPixels[j] /= curMean;
			newFP = new FloatProcessor(imp.getWidth(),imp.getHeight(),curPixels);
			resIms.addSlice(newFP);
		}

		ImagePlus resImp = new ImagePlus(imp.getTitle()+"SliceWiseNormalized",resIms);
		// The new stack is flat, so the channel, slice and frame counts of imp are applied again.
		resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
		return resImp;
	}
	
	/*------------------------------------*/
	public static ImagePlus stackWiseNormalization(ImagePlus imp,int refSliceIndex){
		// For each channel and frame, every slice is scaled so its mean equals a target. The
		// target is the average of all slice means when refSliceIndex is 0, otherwise the mean of
		// that one-based slice. With slice means 2, 4 and 6 and index 0, the target is 4, so the
		// first slice is doubled and the third multiplied by 2/3.
		double stackMean, sliceMean;
		
		// Negative or too large indices fall back to 0, the all-slice average.
		if(refSliceIndex < 0 || refSliceIndex > imp.getNSlices())refSliceIndex=0;
		
		Duplicator dp = new Duplicator();
		ImagePlus resImp = dp.run(imp);
		
		ImageConverter ic = new ImageConverter(resImp);
		ic.convertToGray32();
		for(int k=0;k<resImp.getNChannels();k++)
			for(int j=0;j<resImp.getNFrames();j++){

			// refSliceIndex 0 means: normalize to the mean over all slices
			if(refSliceIndex == 0){
				stackMean = 0;
				for(int i=0;i<resImp.getNSlices();i++){
					resImp.setPosition(k+1, i+1, j+1);
					stackMean = stackMean + resImp.getProcessor().getStatistics().mean;
				}
				stackMean = stackMean/resImp.getNSlices();
			}else{
				resImp.setPosition(k+1, refSliceIndex, j+1);
				stackMean = resImp.getProcessor().getStatistics().mean;
				
			}
		
			for(int i=0;i<resImp.getNSlices();i++){
				resImp.setPosition(k+1, i+1, j+1);
				sliceMean = resImp.getProcessor().getStatistics().mean;
				
				// Slices with mean zero cannot reach the target and are left as they are.
				if(sliceMean != 0)
					resImp.getProcessor().multiply(stackMean/sliceMean);
				
			}
		}
		
		resImp.setTitle(imp.getTitle()+" - stackwise normalized");
		
		return resImp;
	}
}
