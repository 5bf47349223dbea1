package com.evlavik.karaoke_free.lyrics.midi.parser;

import android.os.Environment;

import com.evlavik.karaoke.lyrics.midi.parser.MIDILib;
import com.evlavik.karaoke.lyrics.midi.parser.MIDILib.MIDIEvent;
import com.evlavik.karaoke.lyrics.midi.parser.MIDILib.MIDIFile;
import com.evlavik.karaoke.lyrics.midi.parser.MIDILib.MetadataDecodedEvent;
import com.evlavik.karaoke.lyrics.midi.parser.MIDILib.NoteOnOffDecodedEvent;
import com.evlavik.karaoke.lyrics.midi.parser.MIDILib.ProgramChangeDecodedEvent;
import com.evlavik.karaoke_free.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class KarParser {

  /**
   * Resolved once at class load, under external storage at Android/data/<package of Utils>/files.
   */
  private static final File tempdir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + Utils.class.getPackage().getName() + File.separator + "files" + File.separator);

  private ArrayList<MIDIEvent> midiEvents = new ArrayList<MIDIEvent>();

  private MIDIFile midiFile;

  private String midiTitle = null;
  private String midiArtist = null;
  private String midiComposerName = null;
  private String midiCopyrights = null;

  private String midiLanguage = null;
  private String midiVersion = null;
  private String midiOtherInfo = null;
  private String midiInstruments = null;
  private ArrayList<TrackSpecificCharset> tracksSpecificEncoding = new ArrayList<TrackSpecificCharset>();

  private ArrayList<Lyric> lyricsList = new ArrayList<Lyric>();

  private ArrayList<MIDIChannelAndInstrumentPair> midiUsedInstruments = new ArrayList<MIDIChannelAndInstrumentPair>();
  /**
   * Bit n set means a note on/off event used channel n.
   */
  private int midiUsedChannels = 0x0;
  public ArrayList<NoteEvent> noteEvents = new ArrayList<NoteEvent>();

  private String currentlySelectedCharset;
  /**
   * Bit n set means channel n is kept in generated files. 0xFFFFFFFF enables all.
   */
  private int currentlyEnabledChannels;
  private byte currentlySelectedTone;
  private String midiOriginalPath;

  public KarParser(final String midiPath, final String defCharset, final int enabledChannels, final int selectedTone) throws IOException, IllegalArgumentException {
    if (midiPath == null)
      throw new IllegalArgumentException();
    midiOriginalPath = midiPath;
    midiFile = MIDILib.loadMidiFromFile(midiPath);
    currentlySelectedCharset = defCharset;
    currentlyEnabledChannels = enabledChannels;
    currentlySelectedTone = (byte) selectedTone;
    // Reads until retrieveNextEvent returns null. All lists and header fields are final once the
    // constructor returns.
    for (MIDIEvent event = null;;) {
      event = retrieveNextEvent();
      if (event == null)
        break;
      midiEvents.add(event);
      final int trackID = event.getTrackID();
      if (event.eventType == MIDILib.EVENT_TYPE_METADATA) {
        final MetadataDecodedEvent metaEv = (MetadataDecodedEvent) event.eventDetails;
        switch (metaEv.metadataType) {
          case MetadataDecodedEvent.METADATA_EVENT_TYPE_COPYRIGHT:
            if (midiCopyrights == null)
              midiCopyrights = eventBufferToString(metaEv.stringArray, trackID);
            else
              midiCopyrights += "\n" + eventBufferToString(metaEv.stringArray, trackID);
            break;
          case MetadataDecodedEvent.METADATA_EVENT_TYPE_SEQUENCE_TRACK_NAME:
            final String trackName = eventBufferToString(metaEv.stringArray, trackID);
            // Binds a charset declared earlier by an @C[name] header to this track. It matches
            // case-insensitively and only the first entry. An @C that follows the track name event
            // never gets a TrackId.
            for (final TrackSpecificCharset v : tracksSpecificEncoding) {
              if (v.TrackName.equalsIgnoreCase(trackName)) {
                v.TrackId = trackID;
                break;
              }
            }
            break;
          case MetadataDecodedEvent.METADATA_EVENT_TYPE_INSTRUMENT:
            if (midiInstruments == null)
              midiInstruments = eventBufferToString(metaEv.stringArray, trackID);
            else
              midiInstruments += "\n" + eventBufferToString(metaEv.stringArray, trackID);
            break;
          case MetadataDecodedEvent.METADATA_EVENT_TYPE_LYRIC:
            addLyric(metaEv.stringArray, event, trackID);
            break;
          case MetadataDecodedEvent.METADATA_EVENT_TYPE_TEXT:
            // Header fields begin with @ followed by V, I, L, T or C
            int startAtChar = -1;
            // Field letter position. For "@Txyz" the '@' is at 0, so the letter is at 1 and text
            // starts at 2. A buffer needs at least 3 bytes to count, or 4 when '@' is at index 1.
            if ((metaEv.stringArray.length >= 4) && ((char) metaEv.stringArray[1] == '@'))
              startAtChar = 2;
            else if ((metaEv.stringArray.length >= 3) && ((char) metaEv.stringArray[0] == '@'))
              startAtChar = 1;
            else if (event.eventTime > 0) {
              // this must be a lyric
              addLyric(metaEv.stringArray, event, trackID);
              break;
            }
            // Here startAtChar + 1 is 0, so the whole buffer is kept. Only text events at time 0
            // without '@' reach this point; later ones become lyrics.
            if (startAtChar == -1) {
              // Other Info (possible other karaoke header fields)
              if (midiOtherInfo == null)
                midiOtherInfo = eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
              else
                midiOtherInfo += "\n" + eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
            }
            else
              switch ((char) metaEv.stringArray[startAtChar]) {
                case 'C':
                  // Track specific codepage. This can occur zero, one or
                  // multiple times
                  final String trackAndCodePage = eventBufferToString(metaEv.stringArray, -1, startAtChar + 1);
                  final int pos1 = trackAndCodePage.indexOf('[');
                  final int pos2 = trackAndCodePage.indexOf(']', pos1 + 1);
                  // Headers without a "[name]" part are dropped without notice.
                  if ((pos1 == -1) || (pos2 == -1) || (pos2 <= pos1))
                    break;
                  final String trackName1 = trackAndCodePage.substring(pos1 + 1, pos2);
                  final String trackEncoding = trackAndCodePage.substring(pos2 + 1);
                  tracksSpecificEncoding.add(new TrackSpecificCharset(trackName1, trackEncoding));
                  break;
                case 'I':
                  // Other Info (possible other karaoke header fields)
                  if (midiOtherInfo == null)
                    midiOtherInfo = eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  else
                    midiOtherInfo += "\n" + eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  break;
                case 'L':
                  // Language
                  if (midiLanguage == null)
                    midiLanguage = eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  else
                    midiLanguage += "\n" + eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  break;
                case 'T':
                  // title, artist and author(s) of song/lyrics/karaoke file. Can occur zero,
                  // one or multiple times.
                  if (midiTitle == null)
                    midiTitle = eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  else if (midiArtist == null)
                    midiArtist = eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  else if (midiComposerName == null)
                    midiComposerName = eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  else
                    midiComposerName += "\n" + eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  break;
                case 'V':
                  // Version
                  if (midiVersion == null)
                    midiVersion = eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  else
                    midiVersion += "\n" + eventBufferToString(metaEv.stringArray, trackID, startAtChar + 1);
                  break;
                default:
                  break;
              }
        }
      }
      else if (event.eventType == MIDILib.EVENT_TYPE_NOTE_EVENT) {
        final NoteOnOffDecodedEvent noteev = (NoteOnOffDecodedEvent) event.eventDetails;
        final NoteEvent nev = new NoteEvent(noteev.eventNoteIsOn, noteev.eventChannel, noteev.eventNoteNumber, event.eventTime, event.eventPtr);
        noteEvents.add(nev);
        // One bit per channel. Channel 9 sets 0x200.
        midiUsedChannels |= (1 << noteev.eventChannel);
      }
      else if (event.eventType == MIDILib.EVENT_TYPE_PROGRAM_CHANGE) {
        final ProgramChangeDecodedEvent progchangeev = (ProgramChangeDecodedEvent) event.eventDetails;
        final MIDIChannelAndInstrumentPair pair = new MIDIChannelAndInstrumentPair(progchangeev.eventSelectedProgram, progchangeev.eventChannel);
        // indexOf uses MIDIChannelAndInstrumentPair.equals, so each channel/program pair is
        // recorded once.
        if (midiUsedInstruments.indexOf(pair) == -1)
          midiUsedInstruments.add(pair);
      }
    }
    // Sort midiUsedInstruments by Channel, then by Instrument
    final int s = midiUsedInstruments.size();
    // In-place exchange sort, ascending by Channel, then Instrument. It compares signed bytes.
    for (int i = 0; i < s - 1; i++)
      for (int j = i + 1; j < s; j++) {
        final MIDIChannelAndInstrumentPair first = midiUsedInstruments.get(i);
        final MIDIChannelAndInstrumentPair second = midiUsedInstruments.get(j);
        if ((first.Channel > second.Channel) || ((first.Channel == second.Channel) && (first.Instrument > second.Instrument))) {
          midiUsedInstruments.set(i, second);
          midiUsedInstruments.set(j, first);
        }
      }
  }

  /**
   * A null event means end of file. Each call allows up to 1000 consecutive exceptions before
   * returning null, which the constructor treats as the end of parsing.
   */
  private MIDIEvent retrieveNextEvent() { // retries a failing read up to
                                          // 1000 times before giving up
    int watchdog = 0;
    MIDIEvent event = null;
    for (;;) {
      try {
        event = midiFile.getNextMidiEvent();
        break;
      }
      catch (final Exception e) {
        watchdog++;
        if (watchdog >= 1000)
          return null;
      }
    }
    return event;
  }

  /**
   * Releases the parsed file through MIDILib when this parser is collected. Copies made for output
   * are destroyed explicitly.
   */
  @Override
  protected void finalize() throws Throwable {
    MIDILib.destroyMidiFile(midiFile);
  }

  /**
   * Shared by all instances. Successive calls alternate between tempMidb.mid (the first call) and
   * tempMida.mid, so a third call overwrites the file from the first.
   */
  private static boolean file1OrFile2 = false;

  private File getTempFile() {
    if (!tempdir.exists())
      tempdir.mkdirs();

    final String name_suffix;
    if (file1OrFile2)
      name_suffix = "a";
    else
      name_suffix = "b";
    file1OrFile2 = !file1OrFile2;
    return new File(tempdir.getAbsolutePath() + File.separatorChar + "tempMid" + name_suffix + ".mid");
  }

  private void addLyric(final byte[] lyricStream, final MIDIEvent event, final int trackID) {
    String charset = currentlySelectedCharset;
    // -1 skips the per-track lookup and keeps the default charset.
    if (trackID != -1)
      for (final TrackSpecificCharset v : tracksSpecificEncoding)
        if (v.TrackId == trackID) {
          charset = v.TrackCharset;
          break;
        }
    String lyric;
    try {
      lyric = new String(lyricStream, charset);
    }
    catch (final UnsupportedEncodingException e) {
      e.printStackTrace();
      lyric = new String(lyricStream);
    }
    // Charset is stored as null when it equals the default. Null marks lyrics that follow the
    // default, which recreateLyrics and getLyricsByteStream rely on. On an unknown charset the
    // text falls back to the platform default, but the name is still recorded.
    lyricsList.add(new Lyric(lyric, event.eventTime, lyricStream, charset.equals(currentlySelectedCharset) ? null : charset));
  }

  private final String eventBufferToString(final byte[] stringArray, final String charset) {
    String res;
    try {
      res = new String(stringArray, charset);
    }
    catch (final UnsupportedEncodingException e) {
      e.printStackTrace();
      res = new String(stringArray);
    }
    return res;
  }

  private final String eventBufferToString(final byte[] stringArray, final int trackID) {
    return eventBufferToString(stringArray, trackID, 0);
  }

  private String eventBufferToString(final byte[] stringArray, final int trackID, final int startOffset) {
    String charset = currentlySelectedCharset;
    if (trackID != -1)
      for (final TrackSpecificCharset v : tracksSpecificEncoding)
        if (v.TrackId == trackID) {
          charset = v.TrackCharset;
          break;
        }
    String res;
    try {
      res = new String(stringArray, startOffset, stringArray.length - startOffset, charset);
    }
    catch (final UnsupportedEncodingException e) {
      e.printStackTrace();
      res = new String(stringArray, startOffset, stringArray.length - startOffset);
    }
    return res;
  }

  /**
   * Only lyrics with a null Charset are re-decoded with the new encoding. Per-track lyrics keep
   * theirs. Header strings such as the title are not re-decoded.
   */
  public void recreateLyrics(final String defEncoding) {
    for (final Lyric ll : lyricsList) {
      final String s = ll.Charset == null ? defEncoding : ll.Charset;
      final String txt = eventBufferToString(ll.Source, s);
      ll.Lyric = txt;
    }
    currentlySelectedCharset = defEncoding;
  }

  public void switchInstrument(final byte channelToSwitch) {
    // Toggles the channel's bit in the enabled mask.
    if ((currentlyEnabledChannels & (1 << channelToSwitch)) > 0)
      currentlyEnabledChannels &= ~(1 << channelToSwitch);
    else
      currentlyEnabledChannels |= (1 << channelToSwitch);
  }

  /**
   * Gets a Lyric at Index position from the lyrics list
   * 
   * @param index
   *          - index of the lyric
   * @return The specified Lyric, String type
   */
  public String getLyric(final int index) {
    return lyricsList.get(index).Lyric;
  }

  /**
   * Gets the Time when a Lyric has to be presented to the user at Index position from the lyrics list
   * 
   * @param index
   *          - index of the lyric that I want to know the time
   * @return The Time when a Lyric has to be presented to the user at Index position from the lyrics list, long type
   */
  public long getLyricTime(final int index) {
    return lyricsList.get(index).Time;
  }

  /**
   * Gets an iterator to lyrics
   * 
   * @return an iterator to lyrics
   */
  public Iterator<Lyric> getLyricsIt() {
    return lyricsList.iterator();
  }

  /**
   * Gets an iterator to note events generated by reading the MIDI
   * 
   * @return an iterator to note events generated by reading the MIDI
   */
  public Iterator<NoteEvent> getNoteEventsIt() {
    return noteEvents.iterator();
  }

  /**
   * Gets an iterator to the list of used MIDI channel/instruments.
   * 
   * @return an iterator to the list of used MIDI channel/instruments
   */
  public Iterator<MIDIChannelAndInstrumentPair> getMIDIUsedInstruments() {
    return midiUsedInstruments.iterator();
  }

  /**
   * Gets an int bitfield of the used channels of the MIDI file.<br>
   * To know if a specific channel is used, you should do bitwise AND of 1 shifted left of desired channel 0x1 << channel
   * 
   * @return an int bitfield of the used channels of the MIDI file. To know if a specific channel is used, you should do
   *         bitwise AND of 1 shifted left of desired channel 0x1 << channel
   */
  public int getMIDIUsedChannelsBitField() {
    return midiUsedChannels;
  }

  /**
   * Gets an int bitfield of the ENABLED channels of the MIDI file.<br>
   * To know if a specific channel is ENABLED, you should do bitwise AND of 1 shifted left of desired channel:<br>
   * 0x1 << channel
   * 
   * @return an int bitfield of the ENABLED channels of the MIDI file. To know if a specific channel is used, you
   *         should do bitwise AND of 1 shifted left of desired channel: 0x1 << channel
   */
  public final int getMIDIEnabledChannelsBitField() {
    return currentlyEnabledChannels;
  }

  /**
   * Tests if a specific MIDI channel is enabled
   * 
   * @param channel
   *          tested channel
   * @return true if the tested channel is enabled, false otherwise
   */
  public final boolean isMIDIChannelEnabled(final byte channel) {
    return (currentlyEnabledChannels & (1 << channel)) > 0;
  }

  /**
   * Gets the currently selected Tone for this MIDI
   * 
   * @return the currently selected Tone for this MIDI
   */
  public final int getMIDISelectedTone() {
    return currentlySelectedTone;
  }

  /**
   * Sets a new selected Tone for this MIDI
   * 
   * @param newval
   *          the reported Tone for this MIDI. The original tone is zero; values outside -12..12 are ignored.
   */
  public void setMIDISelectedTone(final byte newval) {
    if ((newval < -12) || (newval > 12))
      return;
    currentlySelectedTone = newval;
  }

  /**
   * Works on a copy so midiFile stays unmodified for later regenerations. It reports 20, 40 and 90
   * but never completion; callers report that. A null listener is replaced by a no-op.
   */
  private boolean createModifiedMidiFile(final File destFile, MIDIFileCreationProgressListener listener) {
    if (listener == null)
      listener = new MIDIFileCreationProgressListener() {

        @Override
        public void OnMIDIFileCreationComplete(final boolean success) {
        }

        @Override
        public void OnMIDIFileCreationProgress(final int percent) {
        }
      };
    final MIDIFile copy = midiFile.createCopy();
    boolean res = false;
    if (copy == null)
      res = false;
    else {
      listener.OnMIDIFileCreationProgress(20);

      copy.deleteChannelAndTrasposeNotes(currentlyEnabledChannels, currentlySelectedTone);
      listener.OnMIDIFileCreationProgress(40);

      res = MIDILib.saveMidiToFile(copy, destFile.getAbsolutePath());
      listener.OnMIDIFileCreationProgress(90);

      MIDILib.destroyMidiFile(copy);
    }
    return res;
  }

  public String getMIDIFile(final MIDIFileCreationProgressListener listener) throws IOException {
    // 0xFFFFFFFF (every channel enabled) with tone 0 needs no change, so the original path is
    // returned. A listener is still told of completion on a new thread, so the callback always
    // arrives asynchronously.
    if ((currentlyEnabledChannels == 0xFFFFFFFF) && (currentlySelectedTone == 0)) {
      if (listener != null) {
        new Thread() {

          @Override
          public void run() {
            listener.OnMIDIFileCreationComplete(true);
          }
        }.start();
      }
      return midiOriginalPath;
    }
    // With no listener it runs synchronously and throws IOException on failure.
    if (listener == null) {
      final File dest = getTempFile();
      if (!createModifiedMidiFile(dest, null))
        throw new IOException("MIDI Creation Error");
      return dest.getAbsolutePath();
    }
    // With a listener the path is returned before the file is written; the caller must wait for
    // OnMIDIFileCreationComplete(true) before opening it. On failure the file may be missing or
    // partly written.
    final File tmpFile = getTempFile();
    new Thread() {

      @Override
      public void run() {
        try {
          if (!createModifiedMidiFile(tmpFile, listener))
            throw new IOException("MIDI Creation Error");
          listener.OnMIDIFileCreationComplete(true);
        }
        catch (final Exception e) {
          listener.OnMIDIFileCreationComplete(false);
          e.printStackTrace();
        }
      }
    }.start();
    return tmpFile.getAbsolutePath();
  }

  public String getDefaultCharset() {
    return currentlySelectedCharset;
  }

  /**
   * Concatenates the raw bytes of lyrics that have no per-track charset, in list order. It returns
   * null when there are none or all are empty.
   */
  public byte[] getLyricsByteStream() {
    int slen = 0;
    for (final Lyric ll : lyricsList)
      if (ll.Charset == null)
        slen += ll.Source.length;
    if (slen == 0)
      return null;
    final byte[] result = new byte[slen];
    for (int i = 0, k = 0; i < lyricsList.size(); i++) {
      final Lyric ll = lyricsList.get(i);
      final byte[] sa = ll.Source;
      if (ll.Charset == null)
        for (int j = 0; j < sa.length; j++) // copy this array
          result[k++] = sa[j];
    }
    return result;
  }

  /**
   * A lyric containing a backslash loses its first character and gets two leading newlines. One
   * containing '/' or a CR/LF after index 0 loses its first character and gets one. For example,
   * "\Hello" gives "\n\nHello". Leading and trailing whitespace of the result is trimmed.
   */
  public String getCompletePreviewString(final String toUseAsDefault) {
    String completeLyricsPreview = "";
    for (final Lyric ll : lyricsList) {
      String txt = eventBufferToString(ll.Source, ll.Charset == null ? toUseAsDefault : ll.Charset);
      if (txt.contains("\\")) {
        txt = txt.substring(1);
        txt = "\n\n" + txt;
      }
      if ((txt.contains("/")) || (txt.indexOf(13) > 0) || (txt.indexOf(10) > 0)) {
        txt = txt.substring(1);
        txt = "\n" + txt;
      }
      completeLyricsPreview += txt;
    }
    return completeLyricsPreview.trim();
  }

  /**
   * Re-decodes lyrics with the new charset, then replaces the channel mask and tone.
   */
  public void resetKarParserToolsValues(final String midiCharsetName, final int midiChannelsBitMask, final byte selectedTone) {
    recreateLyrics(midiCharsetName);
    currentlyEnabledChannels = midiChannelsBitMask;
    currentlySelectedTone = selectedTone;
  }

  public final String getMidiTitle() {
    return midiTitle;
  }

  public final String getMidiArtist() {
    return midiArtist;
  }

  public final String getMidiCopyrights() {
    return midiCopyrights;
  }

  public final String getMidiLanguage() {
    return midiLanguage;
  }

  public final String getMidiVersion() {
    return midiVersion;
  }

  public final String getMidiOtherInfo() {
    return midiOtherInfo;
  }

  public final String getMidiComposerName() {
    return midiComposerName;
  }

  public final String getMidiInstruments() {
    return midiInstruments;
  }

  /**
   * TrackId stays -1 until a track name event with a matching name is seen.
   */
  private final class TrackSpecificCharset {
    public int       TrackId      = -1;
    public String TrackName;
    public String TrackCharset;

    public TrackSpecificCharset(final String name, final String cs) {
      TrackName = name;
      TrackCharset = cs;
    }
  }

  public interface MIDIFileCreationProgressListener {
    void OnMIDIFileCreationProgress(int percent);

    void OnMIDIFileCreationComplete(boolean success);
  }

  public final static class MIDIChannelAndInstrumentPair {
    public byte Instrument;
    public byte Channel;

    public MIDIChannelAndInstrumentPair(final byte instr, final byte ch) {
      Instrument = instr;
      Channel = ch;
    }

    /**
     * Equal when both Instrument and Channel match. hashCode uses the same two fields.
     */
    @Override
    public boolean equals(final Object o) {
      if (o instanceof MIDIChannelAndInstrumentPair) {
        final MIDIChannelAndInstrumentPair other = (MIDIChannelAndInstrumentPair) o;
        if ((other.Instrument == Instrument) && (other.Channel == Channel))
          return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return ((Instrument + 527) * 31) + Channel;
    }
  }

  public final static class NoteEvent {
    public boolean isNoteOn;
    public byte      noteChannel;
    public byte      noteNumber;
    public long     noteTime;
    public int       noteEventPtr;

    public NoteEvent(final boolean isOn, final byte noteChnl, final byte noteNum, final long noteTm, final int noteevptr) {
      isNoteOn = isOn;
      noteChannel = noteChnl;
      noteNumber = noteNum;
      noteTime = noteTm;
      noteEventPtr = noteevptr;
    }
  }

  /**
   * Source keeps the raw bytes so the text can be re-decoded. A null Charset means the lyric
   * follows the default charset.
   */
  public final class Lyric {
    public String Lyric;
    public long   Time;
    public byte[]  Source;
    public String Charset;

    public Lyric(final String lyric, final long time, final byte[] source, final String charset) {
      Lyric = lyric;
      Time = time;
      Source = source;
      Charset = charset;
    }
  }
}
