package com.evlavik.karaoke_free.lyrics.midi;

import com.evlavik.karaoke_free.lyrics.midi.parser.KarParser;

import java.util.Iterator;
import java.util.TreeSet;

/**
 *
 * Class wrapping (saving) data from KarParser into a timed lyrics container
 * with comfortly accessible song info
 *
 * @see KarParser
 */
public class MidiTimedLyrics {

    /**
     * Ordered by start time through LyricEvent.compareTo. An event with the same start as one
     * already present is rejected by add.
     */
    private TreeSet<LyricEvents.LyricEvent> lyrics=new TreeSet<>();

    private String Title="",Artist="",ComposerName="",Language="",Info="",Version="",Copyright="";

	public MidiTimedLyrics(KarParser p){
        initFromKarParser(p);
    }

	// Lyrics container

    /**
     *
     * Returns iterator to timed lyrics container with events built to be used when displaying lyrics.
     *
     * @return  the iterator
     */
	final public Iterator<LyricEvents.LyricEvent> getLyricsIterator(){
		return lyrics.iterator();
	}

    /**
     *
     * Returns timed lyrics inner container
     *
     * @return  the container
     */
    final public TreeSet<LyricEvents.LyricEvent> getLyricsSet(){
        return lyrics;
    }

    /**
     *
     * Returns true if the container has at least one element
     *
     * @return  true if container is not empty
     */
	final public boolean hasLyrics(){
		return lyrics.size()>0;
	}

	// Parser getters

	/**
	 * Returns Midi title if present
	 * @return the title or null
	 */
	final public String getSongTitle(){
		return Title;
	}

	/**
	 * Returns Midi artist if present
	 * @return the artist or null
	 */
	final public String getSongArtist(){
		return Artist;
	}

	/**
	 * Returns Midi composer if present
	 * @return the composer or null
	 */
	final public String getSongComposerName(){
		return ComposerName;
	}

	/**
	 * Returns Midi language if present
	 * @return the language or null
	 */
	final public String getSongLanguage(){ return Language; }

	/**
	 * Returns song general info
	 * @return Midi general info
	 */
	final public String getSongInfo(){ return Info; }

	/**
	 * Returns song version
	 * @return Midi version
	 */
	final public String getSongVersion(){ return Version; }

	/**
	 * Returns song copyright
	 * @return Midi copyright
	 */
	final public String getSongCopyright(){ return Copyright; }

    /**
     *
     * Build timed lyrics container by parsing data from Midi Parser
     *
     * @param p The (after-parsing) farser
     */
    public void initFromKarParser(KarParser p){

        LyricEvents lyricsFactory=LyricEvents.getLyricEventsFactory();

        Title=p.getMidiTitle();
        Artist=p.getMidiArtist();
        ComposerName=p.getMidiComposerName();
        Copyright=p.getMidiCopyrights();
        Version=p.getMidiVersion();
        Language=p.getMidiLanguage();
        Info=p.getMidiOtherInfo();
        String instr=p.getMidiInstruments();
        // The parser info may be null. In that case the instruments become the whole info text;
        // otherwise they follow a blank line.
        if (instr!=null && instr.length()>0)
            Info = (Info==null) ?
                    "Instruemnts:\n"+p.getMidiInstruments() :
                    Info + "\n\nInstruemnts:\n"+p.getMidiInstruments();

        Iterator<KarParser.Lyric> parser_lyrics=p.getLyricsIt();
        // With no parser lyrics the set stays empty, and no introduction or conclusion is added.
        if (parser_lyrics.hasNext()){

            byte optionFlag;
            KarParser.Lyric lyric=parser_lyrics.next();

            String currLyr=lyric.Lyric;

            // These one-element arrays act as in/out parameters for getLyricsOptions_v_2, which
            // may rewrite the text and the pending newline count.
            String[] lyricHolder = new String[1];
            byte[] newLinesHolder = new byte[1];
            byte lyrics_new_lines_num=0;

            long currLyrTime=lyric.Time;

            while(parser_lyrics.hasNext()){

                lyric=parser_lyrics.next();
                String nextLyr=lyric.Lyric;
                // Each lyric lasts until the next one starts. For example, times 1200 and 1650
                // give a duration of 450 ms.
                long nextLyrTime=lyric.Time;

                lyricHolder[0]=currLyr;
                newLinesHolder[0]=lyrics_new_lines_num;
                optionFlag = getLyricsOptions_v_2(lyricHolder, newLinesHolder);

                currLyr=lyricHolder[0];
                lyrics_new_lines_num=newLinesHolder[0];

                // Null means a blank lyric that was consumed as a line break, so no event is made
                // for it.
                if (currLyr!=null){
                    LyricEvents.LyricText lyrtext=lyricsFactory.createLyricText(currLyrTime,nextLyrTime-currLyrTime,currLyr,optionFlag);
                    // same starting time as an existing event: shift by 1 ms so the set keeps both
                    if (!lyrics.add(lyrtext)){
                        // If start + 1 is also taken, this add returns false too and the event is
                        // not kept.
                        lyrtext.setStarting(lyrtext.getStarting()+1);
                        lyrics.add(lyrtext);
                    }
                }
                currLyr=nextLyr;
                currLyrTime=nextLyrTime;
            }

            lyricHolder[0]=currLyr;
            newLinesHolder[0]=lyrics_new_lines_num;
            optionFlag= getLyricsOptions_v_2(lyricHolder, newLinesHolder);
            currLyr=lyricHolder[0];
            // The last lyric has no successor, so it gets a fixed 1000 ms duration.
            if (currLyr!=null){
                LyricEvents.LyricText lyrtext=lyricsFactory.createLyricText(currLyrTime,1000,currLyr,optionFlag);
                // same starting time as the previous event: shifted by 1 ms, as in the loop
                if (!lyrics.add(lyrtext)){
                    lyrtext.setStarting(lyrtext.getStarting()+1);
                    lyrics.add(lyrtext);
                }
            }
            // Lyrics that are all blank line breaks leave the set empty, as with no lyrics.
            if (lyrics.isEmpty()) return;

            // intro-conclusion
            // add introduction
            LyricEvents.LyricEvent first=lyrics.first();
            // The introduction fills the gap before the first lyric. A first event at 3500 gives
            // an introduction from 0 lasting 3500 ms.
            if (first.getStarting()>0){
                LyricEvents.LyricEvent intro=lyricsFactory.createLyricIntroduction(first.getStarting());
                lyrics.add(intro);
            }else{
                // When the first event starts at 0 or earlier, the intro text is placed 100 ms
                // before it (0 gives -100) and the first text is moved to a new page.
                LyricEvents.LyricEvent intro=lyricsFactory.createLyricText(
                        first.getStarting()-100,100,LyricEvents.IntroductionText,LyricEvents.LTEO_NONE);
                if (first.getLyricEventType()==LyricEvents.LET_TEXT){
                    ((LyricEvents.LyricText) first).setOptionFlag(LyricEvents.LTEO_NEW_PAGE);
                }
                lyrics.add(intro);
            }
            // conclusion
            LyricEvents.LyricEvent last=lyrics.last();
            // The introduction never starts after the first event, so last is still the final
            // lyric. The conclusion comes 1000 ms after its start.
            LyricEvents.LyricEvent conclusion=lyricsFactory.createLyricConclusion(last.getStarting()+1000);
            lyrics.add(conclusion);
        }
    }

	// Utils
    private static byte getLyricsOptions_v_2(String[] lyricHolder, byte[] newLineCount)
    {
        // Classifies one raw lyric. A leading '\' means new page; a leading '/', CR or LF before the
        // text means new line; both drop that first character. Other whitespace-only strings,
        // except exactly one or two spaces, become null and are counted as pending line breaks.
        byte result;
        String lyricText = lyricHolder[0];
        byte newLines = newLineCount[0];

        if (lyricText.startsWith("\\")){
            lyricHolder[0] = lyricText.substring(1);
            newLineCount[0] = 0;
            result = LyricEvents.LTEO_NEW_PAGE;
        }
        else if (lyricText.startsWith("/")
                || (lyricText.indexOf('\r') == 0 || lyricText.indexOf('\n') == 0)
                    && lyricText.trim().length() > 0){
            // A CR or LF with no text ("\r\n") is a blank lyric, handled below.
            lyricHolder[0] = lyricText.substring(1);
            newLineCount[0] = 0;
            result = LyricEvents.LTEO_NEW_LINE;
        } else {
            if (lyricText.trim().length() == 0
                    && !lyricText.equals(" ")
                    && !lyricText.equals("  "))
            {
            // The KAR specifications -v1 say '\' mean Next page and '/' mean Next line.
                lyricHolder[0] = null;
                // Capped at 3. One pending break yields a new line; two or more yield a new page.
                if (newLines < 3) newLines++;
                result = LyricEvents.LTEO_NONE;
            }
            else {
                lyricHolder[0] = lyricText;
                // detect new lines for auto-newline or auto-newpage
                if (newLines > 1){
                    result = LyricEvents.LTEO_NEW_PAGE;
                } else if (newLines > 0) {
                    result = LyricEvents.LTEO_NEW_LINE;
                } else {
                    result = LyricEvents.LTEO_NONE;
                }
                // Reset only when text is emitted, so consecutive blank lyrics accumulate.
                newLines = 0;
                // A CR or LF ending the text ("kle\r") is dropped and breaks the line after it.
                if (lyricText.endsWith("\r") || lyricText.endsWith("\n")){
                    lyricHolder[0] = lyricText.replaceAll("[\r\n]+$", "");
                    newLines = 1;
                }
            }
            newLineCount[0] = newLines;
        }
        return result;
    }


}
