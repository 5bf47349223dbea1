/*
 * Static helpers for an Android app. They cover file path strings, a scratch folder under external
 * storage, sharing files through send intents, copying, unzipping and downloading bytes into
 * files, screen unit conversion, fitting a rectangle inside a box, TreeSet lookups, and small
 * dialogs and toasts. Most methods stand alone, and overloads pass their work to one base version:
 * sendFile goes to createFileSendIntent, sendMultipleFiles goes to createMultipleFilesSendIntent,
 * and the Rect form of adapt goes to the int form. The only shared state is the constant
 * AppTempDir, which getTempFileFromAppDir creates when first needed. The byte-copying methods
 * report failure by returning false, except copyFile, which lets its IOException through.
 */
package com.evlavik.karaoke_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static members; the nested Arrays class supplies copyOf for primitive and Object
 * arrays.
 */
public class Utils {
	
	/**
	 * U+FFFD is the character that text decoders put in place of bytes they cannot read.
	 */
	public static final String UnicodeReplacementCharacter="\uFFFD"; 
	/**
	 * Besides the printable characters, this array also rejects control characters such as
	 * newline, tab and NUL.
	 */
	public static final char[] FILE_PATH_ILLEGAL_CHARACTERS = {'/','\n','\r','\t','\0','\f','`','?','*','\\','<','>','|','\"',':'};
	/**
	 * A readable list of just the printable characters from the array above; the control
	 * characters are left out.
	 */
	public static final String FILE_PATH_ILLEGAL_CHARACTERS_STRING = " '/', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' ";
	/**
	 * Resolved once when the class loads, as the storage root plus Android/data/<package of this
	 * class>/files.
	 */
	public static final File AppTempDir = new File(Environment.getExternalStorageDirectory()+File.separator+"Android"+File.separator+"data"+File.separator+Utils.class.getPackage().getName()+File.separator+"files"+File.separator);
	
	/**
	 * Creates the folder and any missing parents on first use, then joins the name to it; the file
	 * itself is not created. For example, "song.mp3" gives .../files/song.mp3.
	 */
	public static final File getTempFileFromAppDir(String fname) {
		if((AppTempDir != null) && (!AppTempDir.exists()))
			AppTempDir.mkdirs();
		return new File(AppTempDir.getAbsolutePath()+File.separatorChar+fname);
	}
	
	public static final String getPathRelativeToExternalStorage(File absolutePath) {
		return getPathRelativeToExternalStorage(absolutePath.getAbsolutePath());
	}
	
	/**
	 * Strips the storage root together with its trailing separator. With root /sdcard,
	 * "/sdcard/Music/a.mp3" gives "Music/a.mp3". A path outside the root, or "/sdcard" itself with
	 * no trailing separator, comes back unchanged.
	 */
	public static final String getPathRelativeToExternalStorage(String absolutePath) {
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar;
		if(absolutePath.startsWith(storage))
			return absolutePath.substring(storage.length());
		else
			return absolutePath;
	}
	
	/**
	 * The prefix includes the trailing separator, so with parent "/a/b" the sibling "/a/bc/x" is
	 * not treated as inside it and comes back whole.
	 */
	public static final String getPathRelativeToParentFolder(File parentFolder, String absolutePath) {
		String parentpath = parentFolder.getAbsolutePath()+File.separatorChar;
		if(absolutePath.startsWith(parentpath))
			return absolutePath.substring(parentpath.length());
		else
			return absolutePath;
	}
	
	/**
	 * A backslash is looked for first; when one is found, forward slashes are ignored, so "x\\y/z"
	 * gives "y/z". A path with no separator comes back whole.
	 */
	public static String getPathFileName(String path) {
		int pos = path.lastIndexOf('\\');
		if(pos >= 0) {
			path = path.substring(pos+1);
		}
		else {
			pos = path.lastIndexOf('/');
			if(pos >= 0) {
				path = path.substring(pos+1);
			}
		}
		return path;
	}
	
	public static String getPathExtension(String path) {
		// Only the last dot counts, wherever it falls. A dot at index 0, as in ".hidden", counts
		// as no extension and gives "". The result keeps its dot: "a.mp3" gives ".mp3".
		int pos = path.lastIndexOf('.');
		if(pos>0)
			return path.substring(pos);
		else
			return "";
	}
	
	public static String changePathExtension(String path, String newExtension) {
		int pos = path.lastIndexOf('.');
		int lastsl = path.lastIndexOf(File.separatorChar);
		// newExtension must hold at least one character; a missing leading dot is added.
		if(newExtension.charAt(0)!='.')
			newExtension = '.'+newExtension;
		// The old extension is cut only if its dot comes after the last separator. So "/a.b/c"
		// with "txt" gives "/a.b/c.txt", while "/a/c.mp3" gives "/a/c.txt". With no separator past
		// index 0, any dot past index 0 is cut: "song.kar" gives "song.txt".
		if(lastsl>0) {
			if(pos>lastsl)
				path = path.substring(0,pos);
		} else if(pos>0)
			path = path.substring(0,pos);
		return path+newExtension;
	}
	
	/**
	 * Sends an ACTION_VIEW intent, and the system picks the app that handles the Uri.
	 */
	public static void goToUri(Activity currActivity,String uri) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		currActivity.startActivity(myIntent);
	}
	
	public static String getMIMETypeFromFile(File f) {
		 MimeTypeMap mime = MimeTypeMap.getSingleton();
		 // Takes the text after the last dot, so a name with no dot is used whole as the
		 // extension. The map returns null for an extension it does not know.
		 String ext = f.getName().substring(f.getName().lastIndexOf(".") + 1);
		 return mime.getMimeTypeFromExtension(ext.toLowerCase());
	}
	
	public static String getMIMETypeFromFileExtension(String ext) {
		 MimeTypeMap mime = MimeTypeMap.getSingleton();
		 return mime.getMimeTypeFromExtension(ext.toLowerCase());
	}
	
	public static final String getMIMECategory(String aMIMEtype) {
		return aMIMEtype!=null ? aMIMEtype.substring(0,aMIMEtype.lastIndexOf("/",aMIMEtype.length()-1))+"/*" : "*/*";
	}
	
	public static Intent createFileSendIntent(File f,Activity a) {
		Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_SEND);
    	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        String mime = getMIMETypeFromFile(f);
        if(mime==null)
            mime = "*/*";
    	intent.setType(mime);
    	return intent;
	}
	
	/**
	 * Wrapping the intent in a chooser makes the user pick the target app each time, under the
	 * given title.
	 */
	public static void sendFile(File f,Activity a,String chooserDialogTitle) {
		a.startActivity(Intent.createChooser(createFileSendIntent(f,a),chooserDialogTitle));
	}
	
	public static void sendFile(File f,Activity a,int chooserDialogTitleRes) {
		sendFile(f,a,a.getString(chooserDialogTitleRes));
	}
	
	public static Intent createMultipleFilesSendIntent(File[] filesList,Activity a) {
		ArrayList<Uri> urisList = new ArrayList<Uri>();
		String overAllMIME = null;
		for(int i=0;i<filesList.length;i++) {
			urisList.add(Uri.fromFile(filesList[i]));
			if(overAllMIME==null || !overAllMIME.equals("*/*")) {
				String currMIME = getMIMETypeFromFile(filesList[i]);
				if(overAllMIME==null) {
					overAllMIME = currMIME;
				} else if(!overAllMIME.equals(currMIME)) {
					String MIMECategory = getMIMECategory(currMIME);
					if(!MIMECategory.equals(getMIMECategory(overAllMIME)))
						overAllMIME = "*/*";
					else
						overAllMIME = MIMECategory;
				}
			}
		}
		// Reached for an empty array, or when no file had a known type.
		if(overAllMIME==null)
			overAllMIME = "*/*";
		Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    	intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,urisList);
    	intent.setType(overAllMIME);
    	return intent;
	}
	
	/**
	 * Same chooser pattern as sendFile, for several files at once.
	 */
	public static void sendMultipleFiles(File[] filesList,Activity a,String chooserDialogTitle) {
		a.startActivity(Intent.createChooser(createMultipleFilesSendIntent(filesList,a),chooserDialogTitle));
	}
	
	public static void sendMultipleFiles(File[] filesList,Activity a,int chooserDialogTitleRes) {
		sendMultipleFiles(filesList,a,a.getString(chooserDialogTitleRes));
	}
	
	public static String getRealPathFromURI(Activity a, Uri contentUri) {
        // Reads the DATA column from the first row of the query; the activity manages the cursor's
        // lifecycle.
        String[] proj = { MediaStore.Images.Media.DATA };
        @SuppressWarnings("deprecation")
		Cursor cursor = a.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	public static void copyFile(File sourceFile, File destFile) throws IOException {
	    // Creates the destination if it is missing. Opening a FileOutputStream then truncates any
	    // existing content.
	    if (!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;
	    FileInputStream si = null;
	    FileOutputStream so = null;

	    try {
	    	si = new FileInputStream(sourceFile);
	    	so = new FileOutputStream(destFile);
	        source = si.getChannel();
	        destination = so.getChannel();
	        long count = 0;
	        long size = source.size();
	        while((count += destination.transferFrom(source, count, size - count))<size);
	    }
	    finally {
	    	// Errors on close are swallowed, so an exception from the copy itself is the one the
	    	// caller sees.
	    	try {
		        if(source != null) {
		            source.close();
		        }
		        if(destination != null) {
		            destination.close();
		        }
		        if (si!=null) {
		        	si.close();
		        }
		        if (so!=null) {
		        	so.close();
		        }
	    	} catch(Exception e) {};
	    }
	}
	
	/**
	 * Climbs the child's ancestors and compares them with File.equals, which compares paths, so
	 * both arguments need the same path form. A file is never its own parent.
	 */
	public static boolean isParent(File parentPath, File childFile) {
	    for(File p = childFile.getParentFile(); p != null; p = p.getParentFile()) {
	        if(parentPath.equals(p)) {
	            return true;
	        }
	    }
	    return false;
	}
	
    /**
     * Deletes the contents depth-first, emptying each subfolder before deleting it. It stops and
     * returns false at the first failed delete. The folder itself is kept. A non-directory, or a
     * folder that cannot be listed, gives false; an empty folder gives true.
     */
    public static boolean emptyDirectory(File dir) {
        if(dir.isDirectory()) {
        	try {
				File[] files = dir.listFiles();
				if(files!=null) {
			        for(int i=0;i<files.length;i++) {
			            if(files[i].isDirectory()) {
			            	// The recursive result is not checked; trouble inside shows up when
			            	// deleting the subfolder itself fails.
			            	emptyDirectory(files[i]);
			            }
			            if(!files[i].delete())
			            	return false;
			        }
			        return true;
		        }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return false;
    }
    
    /**
     * Returns the entries the filter accepts, in this folder and below it. It throws for a
     * non-directory and returns null if the listing fails. The filter also decides which
     * subfolders are entered, so a folder it rejects is not searched.
     */
    public static File[] listAllFiles(File directory, FileFilter filter) {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("The argument is not a directory!");
        }
        File[] result = directory.listFiles(filter);
        if(result!=null) {
	        // The for-each keeps iterating the array it started with, so entries appended below
	        // are not visited again here; the recursion has already walked them. Each subfolder's
	        // whole list goes after the entries gathered so far.
	        for(File f : result) {
	            if(f.isDirectory()) {
	                File[] subResult = listAllFiles(f,filter);
	                // A subdirectory that cannot be listed adds nothing.
	                if(subResult==null) continue;
	                int newDim = subResult.length+result.length;
	                File[] newArray = new File[newDim];
	                System.arraycopy(result, 0, newArray, 0, result.length);
	                System.arraycopy(subResult, 0, newArray, result.length, subResult.length);
	                result = newArray;
	            }
	        }
	        return result;
        }
        return null;
    }
    
    /**
     * Copies the entry's bytes into destFile in 1 KB chunks, replacing its old content. It returns
     * true on success, and false with a stack trace on any exception.
     */
    public static boolean extractZippedFile(ZipFile zipArchive, ZipEntry srcZippedFile, File destFile) {
    	InputStream srcFile = null;
    	FileOutputStream outFile = null;
    	try {
            byte[] buff = new byte[1024];
    		srcFile = zipArchive.getInputStream(srcZippedFile);
    		outFile = new FileOutputStream(destFile);
    		int read=0;
    		while((read=srcFile.read(buff,0,1024))!=-1)
	    		outFile.write(buff, 0, read); 
    		srcFile.close();
    		outFile.close();
    		return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Closed on the error path too.
			try { if(srcFile!=null) srcFile.close(); if(outFile!=null) outFile.close(); } catch(Exception e2) {}
		}
    	return false;
    }
    
	/**
	 * Encodes the URL, opens a connection and streams the body into destination through 1 KB
	 * buffers. It returns false on any failure.
	 */
	public static boolean downloadFile(URL source, File destination) {
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		try {
			// Make sure the url is correctly encoded
			source = Utils.urlUTF8Encode(source);
			// If encoding failed and returned the URL unchanged, its spaces are still replaced
			// here.
			source = new URL(source.toString().replace(" ", "%20"));
			URLConnection conn = source.openConnection();
			in = new BufferedInputStream(conn.getInputStream());
			fos = new FileOutputStream(destination);
			BufferedOutputStream bout = new BufferedOutputStream(fos,1024);
	        int x=0;       
	        byte[] data = new byte[1024];
	        while((x=in.read(data,0,1024))>=0) {
	        	bout.write(data,0,x);
	        }
	        // Closing the buffered stream flushes its last bytes and also closes fos.
	        bout.close();
	        in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Closed on the error path too; closing the stream releases the connection.
			try { if(in!=null) in.close(); if(fos!=null) fos.close(); } catch(Exception e2) {}
		}
		return false;
	}
    
    /**
     * Reads until end of stream and writes each chunk to dest. src is left open, so the caller
     * still owns it.
     */
    public static boolean writeInputStreamToFile(InputStream src, File dest) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
	        int x=0;       
	        byte[] data = new byte[1024];
	        while((x=src.read(data,0,1024))>=0) {
	        	out.write(data,0,x);
	        }
	        out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Closed on the error path too.
			try { if(out!=null) out.close(); } catch(Exception e2) {}
		}
		return false;
    }
    
    public static float spFromPx(Context context,Float px) {
    	// scaledDensity includes the user's font-size setting, so sp conversions follow it; the dp
    	// pair below uses density only.
    	return px/context.getResources().getDisplayMetrics().scaledDensity;
    }
    
    public static float pxFromSp(Context context,Float sp) {
    	return sp*context.getResources().getDisplayMetrics().scaledDensity;
    }
    
    public static float dpFromPx(Context context,float px) {
    	// With density 2.0, 20 px gives 10 dp, and pxFromDp turns 10 dp back into 20 px.
    	return px/context.getResources().getDisplayMetrics().density;
    }
    
    public static float pxFromDp(Context context,float dp) {
      	return dp*context.getResources().getDisplayMetrics().density;
    }
    
    /**
     * null and "" count as equal: (null, "") gives true, (null, "a") gives false, and two
     * non-empty strings use equals.
     */
    public static boolean stringsAreEqual(String a,String b) {
    	int sa = a==null ? 0 : a.length();
    	int sb = b==null ? 0 : b.length();
    	if(sa==0 && sb==0)
    		return true;
    	else if(a!=null && b!=null)
    		return a.equals(b);
    	else
    		return false;
    }
    
    /**
     * URLEncoder uses form encoding, so spaces become "+" and slashes are escaped: "a b/c" gives
     * "a+b%2Fc". That fits a single query value, not a whole URL. On failure the input is
     * returned.
     */
    public static String urlUTF8Encode(String strToEncode) {
		 try {
			return URLEncoder.encode(strToEncode, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return strToEncode;
    }
    
    /**
     * Percent-encodes, in UTF-8, what a URL may not hold as it is (spaces, non-ASCII letters),
     * keeping its scheme, slashes and existing escapes: "http://h/Кино a.lrc" gives
     * "http://h/%D0%9A%D0%B8%D0%BD%D0%BE%20a.lrc", "http://h/a%20b.lrc" stays. On failure the
     * input is returned unchanged.
     */
    public static URL urlUTF8Encode(URL urlToEncode) {
		 try {
			return new URL(new URI(urlToEncode.toString().replace(" ", "%20")).toASCIIString());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return urlToEncode;
    }
    
	// Utility function to adapt a rectangle ([logoxlen]x[logoylen]) to a bounding rectangle
	// (([xbs],[ybs]) is the point on the top-left and ([xbe],[ybe]) is the point on the bottom-right)
	// Anchor parameters define where to place the adapted rectangle in the bounding rectangle
	// The function returns the resulting bounding rectangle using the same parameters as Rect.set  
	public static Rect adapt(int xbs,int ybs,int xbe,int ybe,int logoxlen,int logoylen,boolean anchor_up,boolean anchor_down,boolean anchor_left,boolean anchor_right) {
		int bound_sizex = xbe-xbs;
		int bound_sizey = ybe-ybs;
		int xlen,ylen,yls,xls;
		// The fitted size keeps the logo's aspect ratio and fills one side of the box, using
		// integer division. For box (0,0)-(200,100) and a 4x3 logo, 200*3/4=150 exceeds 100, so
		// the height is 100 and the width is 100*4/3=133.
		if((bound_sizex*logoylen/logoxlen)>bound_sizey) {
			xlen = bound_sizey*logoxlen/logoylen;
			ylen = bound_sizey;
		} else {
			xlen = bound_sizex;
			ylen = (bound_sizex*logoylen/logoxlen);
		}
		// Up wins over down and left over right; with no anchor the rectangle is centred. In the
		// example above the result is x=100-66=34, giving Rect(34,0,167,100).
		if(anchor_up)
			yls = ybs;
		else if(anchor_down)
			yls = ybe-ylen;
		else
			yls = (ybs+ybe)/2-ylen/2;
		if(anchor_left)
			xls = xbs;
		else if(anchor_right)
			xls = xbe-xlen;
		else
			xls = (xbs+xbe)/2-xlen/2;
		return new Rect(xls,yls,xlen+xls,ylen+yls);
	}
	
	/**
	 * Passes the Rect's edges to the int version.
	 */
	public static Rect adapt(Rect dest,int logoxlen,int logoylen,boolean anchor_up,boolean anchor_down,boolean anchor_left,boolean anchor_right) {
		return adapt(dest.left,dest.top,dest.right,dest.bottom,logoxlen,logoylen,anchor_up,anchor_down,anchor_left,anchor_right);
	}
	
	// Returns the element of the set which is greater or equal than [elem]
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> T treeSetCeiling(TreeSet<T> treeset, T elem) {
		// Scans in ascending order and returns the first element not less than elem, or null if
		// every element is smaller. The test casts to Comparable, so it uses the elements' natural
		// order, not the set's comparator.
		Iterator<T> it = treeset.iterator();
		while(it.hasNext()) {
			T e = it.next();
			if(((Comparable) e).compareTo(elem)>=0)
				return e;
		}
		return null;
	}
	
	// Returns the element of the set which is smaller or equal than [elem]
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> T treeSetFloor(TreeSet<T> treeset, T elem) {
		// Keeps the last element not greater than elem. For {1,3,5}, 4 gives 3, 6 gives 5, and 0
		// gives null, as does an empty set.
		Iterator<T> it = treeset.iterator();
		T prevElem = null;
		while(it.hasNext()) {
			T e = it.next();
			if(((Comparable) e).compareTo(elem)>0)
				return prevElem;
			prevElem = e;
		}
		return prevElem;
	}
    
	// Interface for the listener of the input text dialog
	public interface InputTextDialogListener {
		/**
		 * Called only with non-empty text from the dialog's OK button.
		 */
		void onInputTextDialogOkClicked(String value);
	}

	// Instantiation of an input text dialog
	public static final AlertDialog showInputTextDialog(Context c, String defVal, String title, String msg, final InputTextDialogListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		if(title!=null)
			alert.setTitle(title);
		if(msg!=null)
			alert.setMessage(msg);
		final EditText input = new EditText(c);
		if(defVal!=null)
			input.setText(defVal);
		alert.setView(input);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// Empty input is dropped without calling the listener, but the dialog still
				// closes.
				if(value!=null && value.length()>0)
					listener.onInputTextDialogOkClicked(value);
			  }
		});
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return alert.show();
	}
	
	// Simple confirmation dialog
	public static final AlertDialog showConfirmDialog(Context c, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		// Not cancelable, so back or a touch outside does not close it; the user must press yes or
		// no.
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.yes, okListener)
		       .setNegativeButton(android.R.string.no, cancelListener);
		return builder.show();
	}
	
	// Simple confirmation dialog with default cancel listener
	public static final AlertDialog showConfirmDialog(Context c, String msg, DialogInterface.OnClickListener okListener) {
		// The default no-button handler just cancels the dialog.
		return showConfirmDialog(c,msg,okListener,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}
	
	// Simple alert dialog (only OK button)
	public static final AlertDialog showAlertDialog(Context c, String msg, DialogInterface.OnClickListener okListener) {
		// A single neutral OK button, and like the confirm dialog it cannot be dismissed any other
		// way.
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setNeutralButton(android.R.string.ok, okListener);
		return builder.show();
	}
	
	public static void showThreadSafeToastMessage(final Activity a,final int resId,final int duration) {
		// Posting to the UI thread lets worker threads show a toast.
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(a,resId,duration).show();
			}
		});
	}
	
    /**
     * Each copyOf returns a new array of newLength, cutting the original or padding it with false,
     * 0 or null. A negative newLength throws NegativeArraySizeException.
     */
    public static final class Arrays {

        public static boolean[] copyOf(boolean[] original, int newLength) {
        	boolean[] newarr = new boolean[newLength];
        	if(original.length<newLength) {
        		int i;
        		for(i=0;i<original.length;i++)
        			newarr[i] = original[i];
        		for(;i<newLength;i++)
        			newarr[i] = false;
        	} else {
            	for(int i=0;i<newLength;i++) {
            		newarr[i] = original[i];
            	}
        	}
        	return newarr;
        }
        
        public static byte[] copyOf(byte[] original, int newLength) {
        	byte[] newarr = new byte[newLength];
        	if(original.length<newLength) {
        		int i;
        		for(i=0;i<original.length;i++)
        			newarr[i] = original[i];
        		for(;i<newLength;i++)
        			newarr[i] = 0;
        	} else {
            	for(int i=0;i<newLength;i++) {
            		newarr[i] = original[i];
            	}
        	}
        	return newarr;
        }
        
        public static short[] copyOf(short[] original, int newLength) {
        	short[] newarr = new short[newLength];
        	if(original.length<newLength) {
        		int i;
        		for(i=0;i<original.length;i++)
        			newarr[i] = original[i];
        		for(;i<newLength;i++)
        			newarr[i] = 0;
        	} else {
            	for(int i=0;i<newLength;i++) {
            		newarr[i] = original[i];
            	}
        	}
        	return newarr;
        }
        
        public static int[] copyOf(int[] original, int newLength) {
        	int[] newarr = new int[newLength];
        	if(original.length<newLength) {
        		int i;
        		for(i=0;i<original.length;i++)
        			newarr[i] = original[i];
        		for(;i<newLength;i++)
        			newarr[i] = 0;
        	} else {
            	for(int i=0;i<newLength;i++) {
            		newarr[i] = original[i];
            	}
        	}
        	return newarr;
        }
        
        public static char[] copyOf(char[] original, int newLength) {
        	char[] newarr = new char[newLength];
        	if(original.length<newLength) {
        		int i;
        		for(i=0;i<original.length;i++)
        			newarr[i] = original[i];
        		for(;i<newLength;i++)
        			newarr[i] = 0;
        	} else {
            	for(int i=0;i<newLength;i++) {
            		newarr[i] = original[i];
            	}
        	}
        	return newarr;
        }
        
        /**
         * The result is always a plain Object[], whatever the runtime type of the original array.
         */
        public static Object[] copyOf(Object[] original, int newLength) {
            Object[] newarr = new Object[newLength];
        	if(original.length<newLength) {
        		int i;
        		for(i=0;i<original.length;i++)
        			newarr[i] = original[i];
        		for(;i<newLength;i++)
        			newarr[i] = null;
        	} else {
            	for(int i=0;i<newLength;i++) {
            		newarr[i] = original[i];
            	}
        	}
        	return newarr;
        }
        
    }

}
