/*
 * Queries a lyrics web service for LRC files that match a title and artist, and turns its
 * line-based reply into a result object. searchForLRC posts the URL-encoded pair, then reads the
 * reply as keyword lines, where each value keyword is followed by one value line. It collects a
 * URL and a block of labelled text for each entry until NEXT commits it. Callers read the status
 * byte and the parallel arrays straight from the returned fields.
 */
package com.evlavik.karaoke_free.karaoke_web_getter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class KaraokeWebGetter {
	
	/**
	 * Holder returned by searchForLRC. When the status is RESULT_OK, resultFiles and resultInfos
	 * have the same length, and index i of each describes the same entry.
	 */
	public static class KaraokeWebGetterResult {
		public static final byte RESULT_OK=0;
		public static final byte RESULT_COMUNICATION_ERROR=1;
		public static final byte RESULT_NOT_FOUND=2;
		public URL[] resultFiles=null;
		public String[] resultInfos=null;
		/**
		 * Starts as an error, so a reply containing no keywords at all reports failure rather than
		 * success.
		 */
		public byte resultStatus=RESULT_COMUNICATION_ERROR;
	}
	
	
	/**
	 * Blocks until the whole reply is read. metaInfoNames gives the labels for title, artist,
	 * album and language at indices 0 to 3; an array too short for a received keyword throws, and
	 * the catch turns that into an IO Error result.
	 */
	public static KaraokeWebGetterResult searchForLRC(String title, String artist, String[] metaInfoNames) {
		KaraokeWebGetterResult result=new KaraokeWebGetterResult();
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		
		try {
			 // Construct data
			String data = URLEncoder.encode("title", "UTF-8") + "=" + URLEncoder.encode(title, "UTF-8");
			data += "&" + URLEncoder.encode("artist", "UTF-8") + "=" + URLEncoder.encode(artist, "UTF-8");
			
			// Send data
			URL url = new URL("http://www.lyrics-archive.example/KaraokeSingMe/searchLrc.php");
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			
			// Get the response
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			String currInfos="";
			URL currFile=null;
			ArrayList<String> infoList=new ArrayList<String>();
			ArrayList<URL> fileList=new ArrayList<URL>();
			// Example: the reply OK, URL, songs/a.lrc, TITLE, Hello, NEXT yields one entry. Its
			// URL is the service folder plus songs/a.lrc, and its info is metaInfoNames[0], a
			// colon, and Hello followed by a newline.
			while ((line = rd.readLine()) != null) 
			{
				if(line.equalsIgnoreCase("ERROR"))
				{
					result.resultStatus=KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR;
					result.resultInfos=new String[1];
					// The line after ERROR carries the server's message; if the reply ends there,
					// a generic IO Error text is used.
					if((line = rd.readLine()) == null)
						result.resultInfos[0]="IO Error";
					else
						result.resultInfos[0]=line;
					break;
				}
				if(line.equalsIgnoreCase("NOT FOUND"))
				{
					result.resultStatus=KaraokeWebGetterResult.RESULT_NOT_FOUND;
					break;
				}
				// OK starts a new entry, dropping any half-read fields. One keyword at most per line,
				// so a value read below (a title "Next", say) is never taken for a keyword.
				if(line.equalsIgnoreCase("OK"))
				{
					currInfos="";
					currFile=null;
				}
				else if(line.equalsIgnoreCase("URL")) 
				{
					if((line = rd.readLine()) != null)
						currFile=new URL("http://www.lyrics-archive.example/KaraokeSingMe/"+line);
					else
					{
						result.resultStatus=KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR;
						result.resultInfos=new String[1];
						result.resultInfos[0]="IO Error";
						break;
					}
				}
				else if(line.equalsIgnoreCase("TITLE")) 
				{
					if((line = rd.readLine()) != null)
						currInfos+=metaInfoNames[0]+": "+line+'\n';
					else
					{
						result.resultStatus=KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR;
						result.resultInfos=new String[1];
						result.resultInfos[0]="IO Error";
						break;
					}
				}
				else if(line.equalsIgnoreCase("ARTIST")) 
				{
					if((line = rd.readLine()) != null)
						currInfos+=metaInfoNames[1]+": "+line+'\n';
					else
					{
						result.resultStatus=KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR;
						result.resultInfos=new String[1];
						result.resultInfos[0]="IO Error";
						break;
					}
				}
				else if(line.equalsIgnoreCase("ALBUM")) 
				{
					if((line = rd.readLine()) != null)
						currInfos+=metaInfoNames[2]+": "+line+'\n';
					else
					{
						result.resultStatus=KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR;
						result.resultInfos=new String[1];
						result.resultInfos[0]="IO Error";
						break;
					}
				}
				else if(line.equalsIgnoreCase("LANGUAGE")) 
				{
					if((line = rd.readLine()) != null)
						currInfos+=metaInfoNames[3]+": "+line+'\n';
					else
					{
						result.resultStatus=KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR;
						result.resultInfos=new String[1];
						result.resultInfos[0]="IO Error";
						break;
					}
				}
				else if(line.equalsIgnoreCase("NEXT")) 
				{
					// Entries are only kept here, so fields read after the last NEXT are dropped.
					// An entry that had no URL line is stored with a null URL.
					infoList.add(currInfos);
					fileList.add(currFile);
					currInfos="";
					currFile=null;
				}
			}
			
			// Put results in array
			if(fileList.size()>0)
			{
				// Any committed entry makes the status OK, even when a later ERROR or NOT FOUND
				// line ended the loop and set another status or message.
				result.resultFiles=fileList.toArray(new URL[fileList.size()]);
				result.resultInfos=infoList.toArray(new String[infoList.size()]);
				result.resultStatus=KaraokeWebGetterResult.RESULT_OK;
			}
			else if((result.resultStatus==KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR) && 
					((result.resultInfos==null) || (result.resultInfos.length==0)))
  	     	{
				// Reached for an empty reply, so callers can always read resultInfos[0] on an
				// error status; NOT FOUND leaves resultInfos null.
				result.resultInfos=new String[1];
				result.resultInfos[0]="IO Error";
  	     	}
			
			// close buffered reader and writer streams
			wr.close();
			rd.close();
			
		} catch (Exception e) 
		{
            e.printStackTrace();
			result.resultStatus=KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR;
			result.resultInfos=new String[1];
			result.resultInfos[0]="IO Error";
			// Closed on the error path too; closing the streams releases the connection.
			try { if(wr!=null) wr.close(); if(rd!=null) rd.close(); } catch(Exception e2) {}
		}		
		return result;
	}

	
	
	
}
