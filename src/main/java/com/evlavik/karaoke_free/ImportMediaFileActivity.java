/*
 * Copies song files shared from other apps into the karaoke archive folder and records them in the
 * song database. onCreate turns an ACTION_SEND or ACTION_SEND_MULTIPLE intent into a list of
 * files, resolving a URI to a real path when its path is not an existing file; any failure while
 * reading the intent skips importing. importFiles then runs on a background thread, checking each
 * file's extension, location and duplicates, copying it and adding database rows. Status lines and
 * the final completion are posted to the UI thread.
 */
package com.evlavik.karaoke_free;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportMediaFileActivity extends SherlockFragmentActivity
{
  /**
   * Each entry includes the leading dot, so a match needs Utils.getPathExtension to return the dot
   * as well; the comparison ignores case.
   */
  public static final String[] allowedExtensions = new String[] {".mid", ".midi", ".kar", ".mp3", ".lrc", ".cdg"};
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    this.setContentView(R.layout.import_panel);

    ActionBar abar = getSupportActionBar();
    abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    abar.setDisplayHomeAsUpEnabled(true); // Show the back arrow
    abar.setDisplayUseLogoEnabled(true);
    this.setSupportProgressBarIndeterminateVisibility(true);
    
    this.findViewById(R.id.importPanel_OkBtn).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ImportMediaFileActivity.this.finish();
      }
    });
    
    // An intent that is neither send action leaves this list empty, so importFiles runs over no
    // files and only reports completion.
    ArrayList<File> flist = new ArrayList<File>();
    
    Intent intent = getIntent();
    String action = intent.getAction();
    Bundle extras = intent.getExtras();
    String mimeType = intent.getType();
    // A single file comes as an EXTRA_STREAM URI, or else as text parsed into a URI; when neither
    // is present, flist becomes null.
    if (action != null && extras != null && mimeType != null && action.equals(Intent.ACTION_SEND))
    {
      try
      {
        Uri recvfilename = (Uri)extras.get(Intent.EXTRA_STREAM);
        CharSequence recvfilename2 = extras.getCharSequence(Intent.EXTRA_TEXT);
        if (recvfilename != null)
        {
          String uripath = recvfilename.getPath();
          if (uripath != null)
          {
            File file = new File(uripath);
            // When the URI path is not an existing file, it is resolved through
            // Utils.getRealPathFromURI.
            if (!file.exists())
              file = new File(Utils.getRealPathFromURI(this, recvfilename));
            flist.add(file);
          }
        }
        else if (recvfilename2 != null)
        {
          Uri pars_uri = Uri.parse(recvfilename2.toString());
          String uripath = pars_uri.getPath();
          if (uripath != null)
          {
            File file = new File(pars_uri.getPath());
            if (!file.exists())
              file = new File(Utils.getRealPathFromURI(this, pars_uri));
            flist.add(file);
          }
        }
        else
          flist = null;
      }
      catch(Exception e)
      { flist = null; }
    }
    else if (action != null && extras != null && mimeType != null && action.equals(Intent.ACTION_SEND_MULTIPLE))
    {
      try
      {
        List<Uri> list = null;
        ArrayList<Uri> furiList = new ArrayList<Uri>();
        list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        
        // A missing list makes this loop throw, and so does any failing URI; the catch then sets
        // flist to null, dropping the whole batch.
        for(Uri furi : list)
        {
          String uripath = furi.getPath();
          if (uripath != null)
          {
            File file = new File(uripath);
            if (!file.exists())
              file = new File(Utils.getRealPathFromURI(this, furi));
            flist.add(file);
          }
        }
      }
      catch(Exception e)
      { flist = null; }
    }

    if (flist == null)
      this.postComplete();
    else
      this.importFiles(flist);
  }
  
  private void importFiles(final ArrayList<File> filelist)
  {
    MainMenuActivity.loadKaraokeArchiveFolderPath(this);
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        SongArchiveDatabase dbopener = SongArchiveFragment.getSongArchiveDatabaseOpener(ImportMediaFileActivity.this);
        SQLiteDatabase wdb = dbopener.getWritableDatabase();

        Iterator<File> it = filelist.iterator();
        ArrayList<File> toAddToDB = new ArrayList<File>();
        while(it.hasNext())
        {
          File currFile = it.next();

          String ext = Utils.getPathExtension(currFile.getAbsolutePath());
          // The target keeps the source file name, so a second file with the same name is reported
          // as already archived.
          File archivedFileName = new File(SongArchiveFragment.archiveFolder.getAbsolutePath() + File.separatorChar + currFile.getName());

          boolean found = false;
          for(String allowExt : allowedExtensions)
            if (allowExt.equalsIgnoreCase(ext))
            {
              found = true;
              break;
            }

          // Checks run in order: bad extension, then a path inside the app's data directory, then
          // an existing archive file; only a file that passes all three is copied.
          if (!found)
            postMessage(String.format(ImportMediaFileActivity.this.getString(R.string.importPanel_FileInvalidFormat), currFile.getName()));
          else if (isInsideAppDataDir(currFile))
            postMessage(String.format(ImportMediaFileActivity.this.getString(R.string.importPanel_FileImportFailed), currFile.getName()));
          else if (archivedFileName.exists())
            postMessage(String.format(ImportMediaFileActivity.this.getString(R.string.importPanel_FileAlreadyIntoArchive), currFile.getName()));
          else
          {
            try
            {
              Utils.copyFile(currFile, archivedFileName);
              postMessage(String.format(ImportMediaFileActivity.this.getString(R.string.importPanel_FileImportSuccess), currFile.getName()));
              toAddToDB.add(archivedFileName);
            }
            catch (Exception e)
            {
              e.printStackTrace();
              postMessage(String.format(ImportMediaFileActivity.this.getString(R.string.importPanel_FileImportFailed), currFile.getName()));
            }
          }
        }
        // Rows are added after all copies and only for files whose copy succeeded; the static flag
        // is then raised for the archive fragment.
        if (toAddToDB.size() > 0)
        {
          for(File archivedFileName : toAddToDB)
            SongArchiveDatabase.addToDB(wdb, archivedFileName, SongArchiveFragment.archiveFolder);
          toAddToDB.clear();
          SongArchiveFragment.notifyFileListChangedOnResume = true;
        }
        // Completion (and the OK button) is posted once every copy is done and the database rows
        // are added.
        postComplete();
      }
    }).start();
  }

  private boolean isInsideAppDataDir(File file)
  {
    try
    {
      // Canonical paths resolve symlinks and "..", and the appended separator keeps siblings from
      // matching; with data dir /data/data/app, /data/data/app/f.mp3 is inside but
      // /data/data/app2/f.mp3 is not.
      String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
      String path = file.getCanonicalPath();
      return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }
    catch (IOException e)
    {
      // A path that cannot be resolved counts as inside, so the file is reported as failed and not
      // copied.
      return true;
    }
  }

  private void postMessage(final String message)
  {
    // Worker-thread callers reach the status label through runOnUiThread; each message is appended
    // on its own line.
    this.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        ((TextView)findViewById(R.id.importPanel_StatusLbl)).append("\n" + message);
      }
    });
  }

  private void postComplete()
  {
    this.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // postMessage queues another UI runnable here, so the completion line comes after any
        // status lines already queued.
        postMessage(ImportMediaFileActivity.this.getString(R.string.importPanel_ImportingComplete));
        findViewById(R.id.importPanel_OkBtn).setVisibility(View.VISIBLE);
        ImportMediaFileActivity.this.setSupportProgressBarIndeterminateVisibility(false);
      } 
    });
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }
    // Home finishes the activity, but the item is still passed to the superclass.
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
}
