package com.evlavik.karaoke_free;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.evlavik.karaoke_free.lyrics.cdg.CDGBitmap;

/**
 * This class manages a simple 300x216 pixmap as specified by the cdg standard, storing
 * palette indexes (two pixels per byte), and mirrors it on an internal Android Bitmap.
 */
public class CDGAndroidBitmap extends CDGBitmap {
	//Stores the transparent color
	private int transparentColor=Color.WHITE;
	//Stores the invalidated area due to the last data modification calls. If not null should be updated
	//asap.
	private Rect invalidatedArea=null;
	private boolean invalidatedAreaAutoUpdate=true;
	//Stores the internal bitmap as 4-bit palette indexes, two pixels per byte (even pixel in the high nibble)
	private byte[] rawBitmap=null;
	private byte[] tmpData=null;
	//Stores internal buffer of ARGB pixels handed to Bitmap.setPixels
	private int[] tmpData8=null;
	private int[] colorPalette=null;
	//Internal Android Bitmap
	private Bitmap CDGSurface=null;
	
	CDGAndroidBitmap() {
		// 4-bit indexes packed two per byte: 300*216/2 = 32400 bytes. tmpData matches so the two
		// buffers can be swapped when scrolling.
		rawBitmap=new byte[WIDTH*HEIGHT/2];
		tmpData=new byte[WIDTH*HEIGHT/2];
		// One ARGB int per pixel (64800), enough for the whole surface in a single setPixels call.
		tmpData8=new int[(HEIGHT*WIDTH)];
		colorPalette=new int[16];
		CDGSurface=Bitmap.createBitmap(WIDTH,HEIGHT,Bitmap.Config.ARGB_8888);
		loadDefaultColorPalette();
	}
	
	@Override
	public void beginUpdate() {
	}

	@Override
	public void endUpdate() {
		// With auto-update off, the pending area is kept and grows until auto-update is turned
		// back on.
		if(!invalidatedAreaAutoUpdate || invalidatedArea==null) return;
		
		if(invalidatedArea.left<0 || invalidatedArea.top<0 || invalidatedArea.right>=WIDTH || invalidatedArea.bottom>=HEIGHT) 
			invalidatedArea.set(0,0,WIDTH,HEIGHT);
		
		int w=invalidatedArea.width();
		int h=invalidatedArea.height();
		
		// Rows are packed densely with stride w from index 0, matching the offset 0 and stride w
		// passed to setPixels. For example, a 10x4 area fills entries 0..39.
		int[] newPixels=tmpData8;
		for(int i = 0 ; i < h ; i++) {
			for(int j = 0 ; j < w ; j++) {
				byte newcol=getPixel(invalidatedArea.left+j,invalidatedArea.top+i);
				// getPixel returns a nibble 0-15, so it always indexes the 16-entry palette.
				newPixels[(i * w + j)] = colorPalette[newcol];
			}
		}
		CDGSurface.setPixels(newPixels,0,w,invalidatedArea.left,invalidatedArea.top,w ,h);
	}
	
	/**
	 * Returns a reference to the internal Android Bitmap representing the pixmap in its current state.
	 * @return The Bitmap referenced by this object
	 */
	public final Bitmap getBitmap() {
		return CDGSurface;
	}
	
	/**
	 * Causes this object to auto-update its internal surface at the end of every update.
	 * @param v true to enable the auto-update (the pending invalidated area is updated at once)
	 */
	public final void setUpdateInvalidatedArea(boolean v) {
		invalidatedAreaAutoUpdate=v;
		if(v) endUpdate();
	}
	
	public final boolean isUpdateInvalidatedAreaActive() {
		return invalidatedAreaAutoUpdate;
	}
	
	@Override
	public void clear(byte colorIndex) {
		//Optimized method, all the bitmap points to the same color so all the bytes should store the same color index
		byte two_pixels=(byte)(colorIndex<<4 | colorIndex);
		for(int i=0,l=rawBitmap.length;i<l;i++) rawBitmap[i]=two_pixels;
		
		int colorToFill=colorPalette[colorIndex];
		CDGSurface.eraseColor(colorToFill);
		// The Bitmap is already fully painted here, so there is nothing left to flush.
		invalidatedArea=null;
	}
	
	@Override
	public void setBorderColor(byte colorIndex) {
		byte two_pixels=(byte)(colorIndex<<4 | colorIndex);
		// Widths are in bytes (150 per row). The top band is rows 0-11.
		int w=WIDTH/2,h=12;
		//set top border
		for(int i = 0 ; i < h ; i++)
			for(int j = 0 ; j < w ; j++)
				rawBitmap[i * w + j]=two_pixels;

		//set bottom border
		h=HEIGHT;
		for(int i = 204 ; i < h ; i++)
			for(int j = 0 ; j < w ; j++)
				rawBitmap[i * w + j]=two_pixels;

			// The left band is bytes 0-2, which is pixels 0-5, on rows 12-203.
			w = 3;
			h = 204;
			//set left border
		for(int i = 12 ; i < h ; i++)
			for(int j = 0 ; j < w ; j++)
				rawBitmap[i * (WIDTH/2) + j]=two_pixels;
			
			// The right band is bytes 147-149, which is pixels 294-299, on rows 12-203.
			w=WIDTH/2;
			h=204;
			//set right border
		for(int i = 12 ; i < h ; i++)
			for(int j = 147 ; j < w ; j++)
				rawBitmap[i * w + j]=two_pixels;
		
		invalidatedArea=new Rect(0,0,WIDTH,HEIGHT);
	}

	@Override
	public void setPixel(int x,int y,byte colorIndex) {
		//Even pixels use the high nibble, odd pixels the low nibble
		int idx=y * (WIDTH / 2) + x / 2;
		byte byteVal=rawBitmap[idx];
		if( (x&1)==1 ) //odd
			byteVal=(byte)((byte)(byteVal&0xf0) | colorIndex);
		else //even
			byteVal=(byte)(colorIndex<<4 | byteVal&0x0f);
		rawBitmap[idx]=byteVal;
		// The dirty rectangle only grows until endUpdate flushes it; the pixel's own 1x1 rectangle
		// is added, since the right and bottom edges are exclusive.
		if(invalidatedArea!=null) invalidatedArea.union(x,y,x+1,y+1);
		else invalidatedArea=new Rect(x,y,x+1,y+1);
	}
	
	private void setPixelOn(byte[] map,int x,int y,byte colorIndex) {
		int idx=y * (WIDTH / 2) + x / 2;
		byte byteVal=map[idx];
		if( (x&1)==1 ) //odd
			byteVal=(byte)((byte)(byteVal&0xf0) | colorIndex);
		else //even
			byteVal=(byte)(colorIndex<<4 | byteVal&0x0f);
		map[idx]=byteVal;
	}
	
	@Override
	public byte getPixel(int x,int y) {
		int idx=y * (WIDTH / 2) + x / 2;
		byte byteVal=rawBitmap[idx];
		if( (x&1)==1 ) return (byte)(byteVal&0xf); //odd
		else return (byte)((byteVal>>4)&0xf); //even
	}

	@Override
	public void scrollPixelsFillingNewArea(int hor,int vert,byte colorIndex) {
		if(hor==0 && vert==0) return;
		int i,j;
		
		// A positive hor moves content right: pixel j takes j-hor. Walking right to left reads
		// each source before it is overwritten.
		if(hor>0)
			for(i=0;i<HEIGHT;i++)
				for(j=(WIDTH-1);j>=hor;j--)
					setPixel(j,i,getPixel(j-hor,i));
		
		if(hor>0)
			for(i=0;i<HEIGHT;i++)
				for(j=hor-1;j>=0;j--)
					setPixel(j,i,colorIndex);
		
		if(hor<0) {
			int temp=hor*-1;
			for(i=0;i<HEIGHT;i++)
				for(j=0;j<WIDTH-temp;j++)
					setPixel(j,i,getPixel(j+temp,i));
			
			for(i=0;i<HEIGHT;i++)
				for(j=WIDTH-temp;j<WIDTH;j++)
					setPixel(j,i,colorIndex);
		}
		
		// A positive vert moves content down. Walking bottom-up avoids reading rows that have
		// already been moved.
		if(vert>0)
			for(i=(HEIGHT-1);i>=vert;i--)
				for(j=0;j<WIDTH;j++)
					setPixel(j,i,getPixel(j,i-vert));
		
		if(vert>0)
			for(i=vert-1;i>=0;i--)
				for(j=0;j<WIDTH;j++)
					setPixel(j,i,colorIndex);
		
		if(vert<0) {
			int temp=vert*-1;
			for(i=0;i<HEIGHT-temp;i++)
				for(j=0;j<WIDTH;j++)
					setPixel(j,i,getPixel(j,i+temp));
			
			for(i=HEIGHT-temp;i<HEIGHT;i++)
				for(j=0;j<WIDTH;j++)
					setPixel(j,i,colorIndex);
		}
		
		// Every setPixel above has grown the area, so the full surface is marked dirty anyway.
		invalidatedArea=new Rect(0,0,WIDTH,HEIGHT);
	}
	
	@Override
	public void scrollPixelsCopyingNewArea(int hor,int vert) {
		if(hor==0 && vert==0) return;
		byte[] newRawBitmap=tmpData;
		// Destination (j,i) takes source (j-hor, i-vert) with wrap-around, so positive values move
		// the content right and down. For example, hor=1 gives x=0 the old x=299. A single wrap
		// step assumes |hor|<300 and |vert|<216.
		for(int i=0,newy=-vert;i<HEIGHT;newy++,i++) {
			if(newy<0) newy+=HEIGHT;
			if(newy>=HEIGHT) newy-=HEIGHT;
			for(int j=0,newx=-hor;j<WIDTH;newx++,j++) {
				if(newx<0) newx+=WIDTH;
				if(newx>=WIDTH) newx-=WIDTH;
				setPixelOn(newRawBitmap,j,i,getPixel(newx,newy));
			}
		}
		//swap the buffers, so the next scroll does not write over its own source
		tmpData=rawBitmap;
		rawBitmap=newRawBitmap;
		invalidatedArea=new Rect(0,0,WIDTH,HEIGHT);
	}
	
	/**
	 * @param color The palette color index to use to display transparent pixels in the form of a byte 0-15.
	 * Any other value disables transparency.
	 */
	@Override
	public void setTransparentColor(byte color) {
		// Indexes outside 0-15, including negative bytes, store -1 instead of a palette color.
		if(color>=0 && color<16) transparentColor=colorPalette[color];
		else transparentColor=-1;
	}
	
	public int getTransparentColor() {
		return transparentColor;
	}
	
	@Override
	public void setColorTableEntry(int tableColorIndex,float r,float g,float b) {
		// Components run 0.0-1.0 and are truncated to 0-255. For example, 0.5 becomes 127.
		colorPalette[tableColorIndex]=Color.rgb((int)(r*255),(int)(g*255),(int)(b*255));
		// Pixels already drawn in this colour change with it, so the whole surface is repainted.
		invalidatedArea=new Rect(0,0,WIDTH,HEIGHT);
	}
	
	private void loadDefaultColorPalette() {
		colorPalette[0]=Color.rgb(0,0,0);
		colorPalette[1]=Color.rgb(0,0,132);
		colorPalette[2]=Color.rgb(0,132,0);
		colorPalette[3]=Color.rgb(0,132,132);
		colorPalette[4]=Color.rgb(132,0,0);
		colorPalette[5]=Color.rgb(132,0,132);
		colorPalette[6]=Color.rgb(132,132,0);
		colorPalette[7]=Color.rgb(132,132,132);
		colorPalette[8]=Color.rgb(198,198,198);
		colorPalette[9]=Color.rgb(0,0,255);
		colorPalette[10]=Color.rgb(0,255,0);
		colorPalette[11]=Color.rgb(0,255,255);
		colorPalette[12]=Color.rgb(255,0,0);
		colorPalette[13]=Color.rgb(255,0,255);
		colorPalette[14]=Color.rgb(255,255,0);
		colorPalette[15]=Color.rgb(255,255,255);
	}
	
}
