package com.evlavik.karaoke.lyrics.midi.parser;

import java.io.IOException;

/**
 * Java interface to the C++ component that provides MIDI file access.<br>
 * <br>
 * Usage sequence of MIDIFile:
 * {@link #loadMidiFromFile(String)},
 * {@link MIDIFile#getNextMidiEvent()},
 * {@link MIDIFile#getNextMidiEvent()},
 * ...
 */
public class MIDILib {

    ////////////////////////////////////////////////////////////////
    /// Error handling
    ////////////////////////////////////////////////////////////////

    public static final int ERROR_RETURN_VALUE = -1;
    /**
     * Handle value meaning the native side returned no object.
     */
    public static final int NO_OBJECT_RETURN_VALUE = 0;

    ////////////////////////////////////////////////////////////////
    /// Midi Files
    ////////////////////////////////////////////////////////////////

    /**
     * Loads a MIDI file into memory.
     *
     * Loads the specified MIDI file from the specified path.
     *
     * This creates a new native object that could leak.
     * Use {@link MIDILib#destroyMidiFile(MIDIFile)} to ensure a MIDIFile object's
     * reference is destroyed and the system resources have been reclaimed.
     *
     * @param fname A full path to a valid file.
     * @throws IOException If the native library could not load the file.
     * @return A MIDIFile object initialized with file data.
     * @see MIDILib#destroyMidiFile(MIDIFile)
     */
    public static MIDIFile loadMidiFromFile(String fname) throws IOException {
        int res = loadMidiFile(fname);
        // Only zero is treated as a failed load. Any other value is kept as the native file
        // handle.
        if (res == NO_OBJECT_RETURN_VALUE) {
            throw new IOException();
        } else {
            return new MIDIFile(res);
        }
    }
    private native static int loadMidiFile(String fname);

    /**
     * Destroy the specified MIDIFile object to reclaim all OS resources allocated.
     *
     * @param mf A MIDIFile object previously created with {@link #loadMidiFromFile(String)}.
     * @return The result reported by the native library.
     */
    public static boolean destroyMidiFile(MIDIFile mf) {
        // The MIDIFile keeps its final filePtr after this call, so the object must not be used
        // with native methods again once destroyed.
        return MIDILib.destroyMidiFile(mf.filePtr);
    }
    private native static boolean destroyMidiFile(int mfPtr);

    /**
     * Saves the MIDI file data to a file.
     *
     * Saves the specified MIDI file data to a file with the specified name.
     *
     * @param mf A MIDIFile object previously created and processed with {@link #loadMidiFromFile(String)}.
     * @param destinationPath A file name.
     * @return TRUE if the file was written to succesfully, FALSE otherwise.
     */
    public static boolean saveMidiToFile(MIDIFile mf, String destinationPath) {
        return MIDILib.saveMidiToFile(mf.filePtr, destinationPath);
    }
    private native static boolean saveMidiToFile(int mfPtr, String destinationPath);

    ////////////////////////////////////////////////////////////////
    /// Midi Event Types
    ///
    /// eventType below will be set to one of the following values.
    ////////////////////////////////////////////////////////////////

    /** An invalid event was found. */
    public final static byte EVENT_TYPE_INVALID            = 0;

    /** A meta-event was found. It could be lyrics, instrument name, MIDI data, etc. */
    public final static byte EVENT_TYPE_METADATA           = 1;

    /** A note on/off command was found. */
    public final static byte EVENT_TYPE_NOTE_EVENT         = 2;

    /** A program change (e.g. switch to next instrument) was found. */
    public final static byte EVENT_TYPE_PROGRAM_CHANGE     = 3;

    /** Any other event type, which is not used. */
    public final static byte EVENT_TYPE_OTHER_NOT_USED     = 15;

    ////////////////////////////////////////////////////////////////
    /// Midi Event
    ////////////////////////////////////////////////////////////////

    /**
     * A MIDI event found in the MIDI file.
     * <br>
     * All members are initialized at creation time and are READ ONLY!
     *
     */
    static public class MIDIEvent {

        /**
         * getNextMidiEvent only builds events of the note, metadata or program change types, so
         * eventType is never EVENT_TYPE_INVALID there.
         */
        public MIDIEvent(int evptr, long evtime, byte evtype, Object evobj) {
            eventPtr = evptr;
            eventTime = evtime;
            eventType = evtype;
            eventDetails = evobj;
        }

        /**
         * Native pointer to this event.
         * You don't really need to use this.
         */
        public final int eventPtr;

        /**
         * The time from the beginning of the MIDI file at which
         * this event starts.
         */
        public final long eventTime;

        /** One of:
         * {@link #EVENT_TYPE_METADATA},
         * {@link #EVENT_TYPE_NOTE_EVENT},
         * {@link #EVENT_TYPE_PROGRAM_CHANGE}
         */
        public final byte eventType;
        /** One of:
         * {@link MetadataDecodedEvent},
         * {@link NoteOnOffDecodedEvent},
         * {@link ProgramChangeDecodedEvent},
         * <br>
         * Cast according to {@link #eventType}.
         */
        public final Object eventDetails;

        /** You shouldn't really need this. */
        public int getTrackID()
        {
            // Asks the native side using the stored eventPtr, so the owning MIDIFile must still
            // exist.
            return getEventTrackID(eventPtr);
        };

    }

    ////////////////////////////////////////////////////////////////
    /// MIDI Tracks
    ////////////////////////////////////////////////////////////////

    /**
     * A MIDIFile is struct that holds in memory different track streams.
     *
     * <br>
     * At the top level, a MIDIFile provides access to the MIDI tracks but it doesn't
     * really handle them you can query the number of tracks in this MIDIFile,
     * and this is as far as it goes.
     */
    public static class MIDIFile {

        private MIDIFile(int fptr) {
            filePtr = fptr;
        }

        /**
         * Returns the number of MIDI tracks in this file.
         * @return The number of tracks.
         */
        public int getTracksNum() {
            return MIDILib.getTracksNum(filePtr);
        }

        /**
         * Returns the next Midi event from all tracks.
         * Events of unhandled types are skipped.
         *
         * @return the next valid event, or null if there are no more events.
         * @throws Exception If an unexpected internal error occurs.
         */
        public MIDIEvent getNextMidiEvent() throws Exception {
            int evptr = getNextEvent(filePtr);

            // Zero from getNextEvent means the file has no further events, so nothing is decoded.
            if (evptr == NO_OBJECT_RETURN_VALUE) {
                return null;
            }

            MIDIEvent ev = null;
            Object spec = null;
            byte type = EVENT_TYPE_INVALID;

            // Events whose decoded type is not one of the three handled types leave spec null and
            // are skipped by fetching the next one. If the events run out while skipping, the loop
            // ends with spec still null and the method returns null.
            while (evptr != NO_OBJECT_RETURN_VALUE && spec == null) {
                // decodeEvent makes evptr the current event on the native side. The decoded-event
                // constructors below read it through argument-less natives, so each must be built
                // right after its decodeEvent call and before any other event is decoded.
                switch (type = decodeEvent(evptr)) {
                case EVENT_TYPE_NOTE_EVENT:
                    spec = new NoteOnOffDecodedEvent();
                    break;
                case EVENT_TYPE_METADATA:
                    spec = new MetadataDecodedEvent();
                    break;
                case EVENT_TYPE_PROGRAM_CHANGE:
                    spec = new ProgramChangeDecodedEvent();
                    break;
                // decodeEvent returns a byte, so the int -1 matches the byte -1 here.
                case ERROR_RETURN_VALUE:
                    throw new Exception();
                }
                // Fetch the next event only when this one was skipped. Otherwise evptr must stay
                // on the event that was just decoded.
                if (spec == null) {
                    evptr = getNextEvent(filePtr);
                }
            }

            if (spec != null) {
                // evptr is still the event that produced spec, so its time matches its details.
                ev = new MIDIEvent(evptr, getEventTime(evptr), type, spec);
            }

            return ev;
        }

        public MIDIFile createCopy() {
            final int f2ptr = copyMidiFile(filePtr);
            // Unlike loadMidiFromFile, a failed copy returns null instead of throwing. A
            // successful copy is a separate native object and needs its own destroyMidiFile call.
            if (f2ptr == NO_OBJECT_RETURN_VALUE) {
                return null;
            } else {
                return new MIDIFile(f2ptr);
            }
        }

        public boolean deleteChannelAndTrasposeNotes(int currentlyEnabledChannels, byte currentlySelectedTone) {
            return MIDILib.deleteChannelAndTrasposeNotes(filePtr, currentlyEnabledChannels, currentlySelectedTone);
        }

        /**
         * Native handle used in every call for this file. It is final, so it is never cleared, not
         * even by destroyMidiFile.
         */
        public final int filePtr;

    }

    private native static byte decodeEvent(int eventPtr);

    /**
     * A meta-event. metadataType is one of:
     * {@link #METADATA_EVENT_TYPE_COPYRIGHT},
     * {@link #METADATA_EVENT_TYPE_INSTRUMENT},
     * {@link #METADATA_EVENT_TYPE_LYRIC},
     * {@link #METADATA_EVENT_TYPE_OTHER},
     * {@link #METADATA_EVENT_TYPE_SEQUENCE_TRACK_NAME},
     * {@link #METADATA_EVENT_TYPE_TEXT}
     */
    public static class MetadataDecodedEvent {

        public MetadataDecodedEvent() {
            // Reads the event most recently passed to decodeEvent, not an event chosen by this
            // object.
            metadataType = getMetadataEventType();
            stringArray = getMetadataEventString();
        }

        public final byte metadataType;
        /**
         * Raw bytes as returned by the native side. No character set is applied here.
         */
        public final byte[] stringArray;

        public final static byte METADATA_EVENT_TYPE_OTHER = 0;
        public final static byte METADATA_EVENT_TYPE_TEXT = 1;
        public final static byte METADATA_EVENT_TYPE_COPYRIGHT = 2;
        public final static byte METADATA_EVENT_TYPE_SEQUENCE_TRACK_NAME = 3;
        public final static byte METADATA_EVENT_TYPE_INSTRUMENT = 4;
        public final static byte METADATA_EVENT_TYPE_LYRIC = 5;
    }

    private native static byte getMetadataEventType();
    private native static byte[] getMetadataEventString();

    /**
     * A note on/off event.
     * Note that the same note can be played multiple times before being released.
     */
    public static class NoteOnOffDecodedEvent {

        /**
         * Like the other decoded events, this reads the event last passed to decodeEvent.
         */
        public NoteOnOffDecodedEvent() {
            eventNoteIsOn = getNoteEventNoteIsOn();
            eventChannel = getNoteEventChannel();
            eventNoteNumber = getNoteEventNoteNumber();
        }

        /**
         * TRUE if an ON event, FALSE for an OFF event.
         */
        public final boolean eventNoteIsOn;

        /**
         * Channel on which the event fires: a number in between 0 and 15.
         */
        public final byte eventChannel;

        /**
         * Note number for this event. In between 0 and 127.
         * <p>
         * The set of valid notes depends on the selected Instrument.
         * <p>
         * Eg. 12 is C0, 13 is C#0, ..., 33 is A1, 34 is A#1, ..., 45 is A2, ...
         */
        public final byte eventNoteNumber;

    }

    private native static boolean getNoteEventNoteIsOn();
    private native static byte getNoteEventChannel();
    private native static byte getNoteEventNoteNumber();


    /**
     * Just a program change event. It tells the player to change the
     * instrument bound to the specified channel.
     */
    public static class ProgramChangeDecodedEvent {

        /**
         * Reads the event last passed to decodeEvent.
         */
        public ProgramChangeDecodedEvent() {
            eventChannel = getProgramChangeEventChannel();
            eventSelectedProgram = getProgramChangeEventSelectedProgram();
        }

        /**
         * Channel on which the event fires: a number in between 0 and 15.
         *
         * See {@link NoteOnOffDecodedEvent#eventChannel}.
         */
        public final byte eventChannel;

        /**
         * A number between 0 and 127.
         * Lookup the 'program number' in a table listing of instruments for
         * the current instrument set.
         */
        public final byte eventSelectedProgram;

    }

    private native static byte getProgramChangeEventChannel();
    private native static byte getProgramChangeEventSelectedProgram();

    ////////////////////////////////////////////////////////////////
    // Mid-level event navigation
    ////////////////////////////////////////////////////////////////

    private native static int getTracksNum(int filePtr);
    private native static int getNextEvent(int filePtr);
    private native static long getEventTime(int eventPtr);
    public native static int getEventID(int eventPtr);
    public native static int getEventTrackID(int eventPtr);

    ////////////////////////////////////////////////////////////////
    // Various
    ////////////////////////////////////////////////////////////////

    private native static int copyMidiFile(int filePtr);
    private native static boolean deleteChannelAndTrasposeNotes(int filePtr, int enabledChannels, byte selectedTone);

    static {
        // This runs when the class is initialised, before any native method can be called. If the
        // library is missing, loading fails with an UnsatisfiedLinkError.
        System.loadLibrary("karaoke_sing_me_midi_lib");
    }

}
