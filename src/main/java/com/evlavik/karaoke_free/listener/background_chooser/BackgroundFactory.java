package com.evlavik.karaoke_free.listener.background_chooser;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.View;

import java.io.File;

/**
 * Utility class to load backgrounds into a view based on a descriptor
 * @see BackgroundDescriptor
 */
public final class BackgroundFactory {
	public static final int DEFAULT_FADE_ANIMATIONS_LENGTH=1000; //used in transition animations
	public static final long DEFAULT_SHOW_LENGTH=10*1000; //how much time a background should be shown before the next is loaded
	
	/**
	 * Runs on the view's UI thread, so the loader threads may call this. The drawable is applied
	 * only if the view is still shown when the post runs. API 16+ uses setBackground; older ones
	 * use setBackgroundDrawable.
	 */
	@SuppressLint("NewApi")
	private static void safeSetViewBackgroundDrawable(final View dest, final Drawable src) {
		dest.post(new Runnable() {
			@Override
			public void run() {
				if(dest.isShown()) if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) dest.setBackground(src); else dest.setBackgroundDrawable(src); 
			}
		});
	}
	
	/**
	 * loads the drawable on the specified file, recreating it in order to have a correct size (and thus avoiding OutOfMemory)
	 * @param f the file to load
	 * @param futureLayout the future layout where the file will be used
	 * @return the drawable on the specified file, recreating it in order to have a correct size
	 */
	private static Drawable loadDrawableFromFile(File f, View futureLayout) {
		BitmapFactory.Options bitopt=new BitmapFactory.Options();
		// With inJustDecodeBounds set, this pass only fills outWidth/outHeight; the pixels are not
		// decoded yet.
		bitopt.inJustDecodeBounds=true;
		String filepath=f.getAbsolutePath();
		Bitmap bit=BitmapFactory.decodeFile(filepath, bitopt);
		
		// The target size falls back in turn to the view, the root view, the display, and finally
		// the image itself. That keeps the divisions below from using a zero size.
		int width=futureLayout.getWidth(), height=futureLayout.getHeight();
		if(width==0 || height==0) {
			View rv=futureLayout.getRootView();
			width=rv.getWidth(); height=rv.getHeight();
			if(width==0 || height==0) {
				DisplayMetrics dm=futureLayout.getResources().getDisplayMetrics();
				width=dm.widthPixels;
				height=dm.heightPixels;
			}
		}
		if(width==0 || height==0) {
			width=bitopt.outWidth;
			height=bitopt.outHeight;
		}
		// The larger ratio becomes the sample size, so both sides end up at or below the target.
		// Example: a 4000x3000 file into 1000x800 gives h=ceil(3000/800)=4 and
		// w=ceil(4000/1000)=4, decoding to 1000x750.
		final int h=(int)FloatMath.ceil((float) bitopt.outHeight/ (float)height);
		final int w=(int)FloatMath.ceil((float) bitopt.outWidth / (float)width);
		if(h>1 || w>1) {
			if(h>w) bitopt.inSampleSize=h; else bitopt.inSampleSize=w;
		}
		bitopt.inJustDecodeBounds=false;
		
		// If the file cannot be decoded, the getHeight call below throws; the loader jobs catch
		// that and treat it as a failed load.
		bit=BitmapFactory.decodeFile(filepath, bitopt);
		final float bh=bit.getHeight(), bw=bit.getWidth();
		final float bitmapratio=bw/bh, displayratio=(float)width/(float)height;
		// Center-crop to the target's aspect ratio. Example: 1000x750 (1.333) into 1000x800 (1.25)
		// gives newWidth=1.25*750=937, cut from x=(1000-937)/2=31.
		if(bitmapratio>displayratio) {
			//chop right and left
			final int newWidth=(int)(displayratio*bh);
			bit=Bitmap.createBitmap(bit,(int)((bw-newWidth)/2.0f),0,newWidth,(int)bh);
		} else if(bitmapratio<displayratio) {
			//chop top and bottom
			final int newHeigth=(int)(bw/displayratio);
			bit=Bitmap.createBitmap(bit,0,(int)((bh-newHeigth)/2.0f),(int)bw,newHeigth);
		}
		
		return new BitmapDrawable(futureLayout.getResources(),bit);
	}
	
	/**
	 * a thread to load a single file and to load it in the view
	 * @see ViewBackgroundAnimatorJob
	 */
	public static final class FileBackgroundLoadingJob extends Thread {
		private View viewToSet;
		private File fileToLoad;
		private Drawable[] drawablePointer; //a pointer for the currently loaded drawable of this view job, used to avoiding unloading the currently loading drawable by other jobs (used by ViewBackgroundAnimatorJob)
		private long startTime;
		private long delayOnShow;
		
		public FileBackgroundLoadingJob(View v, File f, long showDelay, Drawable[] loadedDrawable) {
			super();
			this.viewToSet=v;
			this.fileToLoad=f;
			this.delayOnShow=showDelay;
			this.drawablePointer=loadedDrawable;
			setDaemon(true);
			setName("DrawableLoader");
			setPriority(Thread.MIN_PRIORITY);
			startTime=System.currentTimeMillis();
			start();
		}
		
		@Override
		public void run() {
			Drawable d;
			try {
				d=loadDrawableFromFile(fileToLoad,viewToSet);
				if(d==null) {
					// A failed load empties the shared slot, so the next fade starts from the
					// view's current background.
					synchronized (drawablePointer) { //just to avoid some strange race condition
						drawablePointer[0]=null;
					}
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				synchronized (drawablePointer) { //just to avoid some strange race condition
					drawablePointer[0]=null;
				}
				return;
			}
			// The drawable is stored before the sleep, so a fade job running meanwhile uses it as
			// its starting layer.
			synchronized (drawablePointer) {
				drawablePointer[0]=d;
			}
			// Waits only for what is left of the delay; a load slower than the delay is shown at
			// once.
			long setTime=startTime+delayOnShow, now=System.currentTimeMillis();
			if(now<setTime) try {
				Thread.sleep(setTime-now);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			safeSetViewBackgroundDrawable(viewToSet, d);
		}
	}
	
	/**
	 * a thread to load a background in a view suited for transitions
	 * @see FileBackgroundLoadingJob
	 */
	public static final class FileBackgroundLoadAndFadeJob extends Thread {
		private View viewToSet;
		private File fileToLoad;
		private Drawable[] drawablePointer; //a pointer for the currently loaded drawable of this view job, used to avoiding unloading the currently loading drawable by other jobs (used by ViewBackgroundAnimatorJob)
		private long startTime;
		private long delayOnShow;
		int transitionsDuration; //the duration of the transitions animations
		
		public FileBackgroundLoadAndFadeJob(View v, File f, long showDelay, int transitionLength, Drawable[] otherDrawable) {
			super();
			this.viewToSet=v;
			this.fileToLoad=f;
			this.delayOnShow=showDelay;
			this.transitionsDuration=transitionLength;
			this.drawablePointer=otherDrawable;
			setDaemon(true);
			setName("DrawableLoaderAndFader");
			setPriority(Thread.MIN_PRIORITY);
			startTime=System.currentTimeMillis();
			start();
		}
		
		@Override
		public void run() {
			Drawable d;
			try {
				d=loadDrawableFromFile(fileToLoad,viewToSet);
				if(d==null) return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			long setTime=startTime+delayOnShow, now=System.currentTimeMillis();
			if(now<setTime) try {
				Thread.sleep(setTime-now);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			Drawable[] layers;
			// Swapped under the same lock the loading job uses: the previous drawable becomes the
			// bottom layer and the new one takes its place in the slot.
			synchronized (drawablePointer) {
				layers=new Drawable[] {drawablePointer[0],d};
				drawablePointer[0]=d;
			}
			// Nothing loaded yet, so fade from whatever the view currently shows.
			if(layers[0]==null) layers[0]=viewToSet.getBackground();
			final TransitionDrawable td=new TransitionDrawable(layers);
			safeSetViewBackgroundDrawable(viewToSet, td);
			// Posted after the background post to the same view, so the transition starts after
			// the drawable is installed.
			viewToSet.post(new Runnable() {
				@Override
				public void run() {
					td.startTransition(transitionsDuration);
				}
			});
		}
	}
	
	/**
	 * a job aimed to trace a folder changing a view background
	 * @see FileBackgroundLoadingJob
	 */
	public static final class ViewBackgroundAnimatorJob extends Thread {
		private File folderToLoad;
		private File[] toLoadEntries;
		private View viewToSet;
		private long delayOnShow;
		private int fadeTransitionDuration;
		private Object viewTag; //the view's tag when this job was made; another tag means the job is over
		
		public ViewBackgroundAnimatorJob(View v,File f,long showDelay, int fadeTransitionLength) {
			super();
			this.viewToSet=v;
			this.viewTag=v.getTag();
			this.folderToLoad=f;
			this.delayOnShow=showDelay;
			this.fadeTransitionDuration=fadeTransitionLength;
			setDaemon(true);
			setName("BackgroundDrawableAnimator");
			setPriority(Thread.MIN_PRIORITY);
			start();
		}
		
		@Override
		public void run() {
			try {
				final Drawable[] dPointer=new Drawable[1];
				toLoadEntries=BackgroundDescriptor.getAllowedFilesInFolder(folderToLoad);
				if(toLoadEntries==null || toLoadEntries.length==0) return;
				// A single image is loaded once, with no loop and no fading.
				if(toLoadEntries.length==1) {
					//just a single file present, so load it
					new FileBackgroundLoadingJob(viewToSet, toLoadEntries[0],0L,dPointer);
					return;
				}
				// Random start index in [0, length).
				int currentLoadingIndex=(int) (Math.random()*toLoadEntries.length);
				new FileBackgroundLoadingJob(viewToSet, toLoadEntries[currentLoadingIndex],0L,dPointer);
				// The tag is checked once per cycle, so clearing or replacing it stops the loop within
				// about delayOnShow.
				while(viewTag!=null && viewToSet.getTag()==viewTag ) {
					//while the view is valid, load the backgrounds in sequence and animate them
					if(!viewToSet.isShown()) {
						Thread.yield();
						continue;
					}
					currentLoadingIndex++;
					//increment the currentLoadingIndex, going up to the maximum and then restarting from zero
					if(currentLoadingIndex>=toLoadEntries.length) currentLoadingIndex=0;
					// Each fade job waits delayOnShow from its own creation, and the loop sleeps
					// the same amount. With the 10 s default, the first image shows at once and a
					// new one fades in about every 10 s.
					new FileBackgroundLoadAndFadeJob(viewToSet, toLoadEntries[currentLoadingIndex],delayOnShow,fadeTransitionDuration,dPointer);
					Thread.sleep(delayOnShow);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * sets the background of the specified view based on the specified descriptor, using some parameters if the background is supposed to be loaded and changed in folder
	 * @param bd the descriptor for the background in the view
	 * @param v the view where the background has to be set
	 * @param showDelay used only if the BackgroundDescriptor's type is folder; it is the delay a user should see a single background before changing it
	 * @param fadeAnimationsLength used only if the BackgroundDescriptor's type is folder; it is the fade between animations' length
	 * @return true if the set operation it is correctly done; note that, if set by folder, only a setting attempt is done, so do not trust too much this return value (but it should be correctly set)
	 */
	public static final boolean setBackgroundByDescriptor(BackgroundDescriptor bd, View v, long showDelay, int fadeAnimationsLength) {
		if(bd==null) return false;
		if(bd.getBackgroundType()==BackgroundDescriptor.BACKGROUND_BASE_THEME) {
			//base theme
			if(bd.getBackgroundThemeId()<0 || bd.getBackgroundThemeId()>=BackgroundDescriptor.base_themes_resources_id.length) return false;
			v.setBackgroundResource(BackgroundDescriptor.base_themes_resources_id[bd.getBackgroundThemeId()]);
			return true;
		} else if(bd.getBackgroundType()==BackgroundDescriptor.BACKGROUND_EXTERNAL_IMAGE) {
			//static image
			File f=bd.getBackgroundDir();
			if(!f.canRead() || !f.isFile()) return false;
			try {
				// True only means the loader thread started, not that the image loaded.
				new FileBackgroundLoadingJob(v, f,0L,new Drawable[1]);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else if(bd.getBackgroundType()==BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES) {
			//folder
			File f=bd.getBackgroundDir();
			if(!f.canRead() || !f.isDirectory()) return false;
			try {
				// The tag must be set before the thread starts, or its loop would exit at once. A new
				// object each time, so a job left from an earlier call stops once it sees this one.
				v.setTag(new Object()); //must set a tag, it is used to check validity
				new ViewBackgroundAnimatorJob(v,f,showDelay, fadeAnimationsLength);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * ensures that an ongoing loading background job over the specified view will be closed
	 * @param v the view on which operate
	 */
	public static final void ensureBackgroundJobClosing(View v) {
		// Already started load or fade jobs still finish and may still set one background.
		v.setTag(null);
	}
}
