// karaoke_sing_me_midi_lib: native side of com.evlavik.karaoke.lyrics.midi.parser.MIDILib.
//
// Loads Standard MIDI Files (formats 0 and 1) into memory, walks their events merged over all
// tracks in time order with millisecond times taken from the tempo map, and writes back a copy
// with some channels removed and the notes transposed.
//
// Handles given to Java are table keys, never pointers: file handles and event handles are
// counters (event handles are unique over all open files) and are never reused. All tables are
// guarded by one mutex; the event last passed to decodeEvent is kept per thread.

#include <jni.h>

#include <algorithm>
#include <cstdint>
#include <cstdio>
#include <mutex>
#include <string>
#include <unordered_map>
#include <utility>
#include <vector>

namespace {

struct Event {
    uint64_t tick = 0;          // absolute time in ticks
    int64_t ms = 0;             // absolute time in milliseconds
    int track = 0;              // 0-based index of the MTrk chunk
    uint8_t status = 0;         // 0x80..0xEF (channel voice), 0xF0/0xF7 (sysex) or 0xFF (meta)
    uint8_t meta = 0;           // meta type when status == 0xFF
    std::vector<uint8_t> data;  // channel data bytes, or the sysex/meta payload
};

typedef std::vector<std::vector<Event>> Tracks;

struct MidiFile {
    int format = 1;
    int division = 96;
    std::vector<std::vector<int>> tracks;  // event handles of each track, in track order
    std::vector<int> order;                // event handles of all tracks merged by time
    size_t cursor = 0;                     // next index in order for getNextEvent
};

std::mutex tableLock;
std::unordered_map<int, MidiFile> files;
std::unordered_map<int, Event> events;
int nextFileHandle = 1;
int nextEventHandle = 1;

// The event last passed to decodeEvent on this thread, read by the argument-less getters.
struct Current {
    uint8_t status = 0;
    uint8_t meta = 0;
    std::vector<uint8_t> data;
};
thread_local Current current;

Event *findEvent(int handle) {
    auto it = events.find(handle);
    return it == events.end() ? nullptr : &it->second;
}

MidiFile *findFile(int handle) {
    auto it = files.find(handle);
    return it == files.end() ? nullptr : &it->second;
}

// ---- Reading ----------------------------------------------------------------------------

class Reader {
public:
    Reader(const uint8_t *p, size_t n) : p_(p), n_(n) {}
    bool ok() const { return ok_; }
    bool atEnd() const { return pos_ >= n_; }
    uint8_t peek() {
        if (pos_ >= n_) { ok_ = false; return 0; }
        return p_[pos_];
    }
    uint8_t byte() {
        uint8_t b = peek();
        if (ok_) pos_++;
        return b;
    }
    uint32_t vlq() {
        uint32_t v = 0;
        for (int i = 0; i < 4; i++) {
            uint8_t b = byte();
            v = (v << 7) | (b & 0x7F);
            if (!(b & 0x80)) return v;
        }
        ok_ = false;  // more than 4 bytes
        return 0;
    }
    std::vector<uint8_t> bytes(uint32_t len) {
        if (!ok_ || len > n_ - pos_) { ok_ = false; return {}; }
        std::vector<uint8_t> v(p_ + pos_, p_ + pos_ + len);
        pos_ += len;
        return v;
    }

private:
    const uint8_t *p_;
    size_t n_;
    size_t pos_ = 0;
    bool ok_ = true;
};

uint32_t be(const uint8_t *p, int n) {
    uint32_t v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | p[i];
    return v;
}

// Parses one MTrk chunk body. Stops at End-of-Track (which is kept as an event).
bool parseTrack(const uint8_t *p, size_t n, int trackIndex, std::vector<Event> &out) {
    Reader r(p, n);
    uint64_t tick = 0;
    uint8_t running = 0;
    while (!r.atEnd()) {
        tick += r.vlq();
        Event e;
        e.tick = tick;
        e.track = trackIndex;
        uint8_t b = r.peek();
        if (!r.ok()) return false;
        if (b & 0x80) {
            r.byte();
            e.status = b;
        } else {
            if (!running) return false;  // data byte without any status
            e.status = running;
        }
        if (e.status == 0xFF) {
            e.meta = r.byte();
            e.data = r.bytes(r.vlq());
        } else if (e.status == 0xF0 || e.status == 0xF7) {
            e.data = r.bytes(r.vlq());
        } else if (e.status >= 0xF0) {
            return false;  // system common / real-time bytes do not belong in a file
        } else {
            running = e.status;
            uint8_t type = e.status & 0xF0;
            int count = (type == 0xC0 || type == 0xD0) ? 1 : 2;
            for (int i = 0; i < count; i++) {
                uint8_t d = r.byte();
                if (d & 0x80) return false;
                e.data.push_back(d);
            }
        }
        if (!r.ok()) return false;
        out.push_back(std::move(e));
        if (out.back().status == 0xFF && out.back().meta == 0x2F) break;
    }
    return true;
}

bool parseFile(const std::vector<uint8_t> &buf, int &format, int &division, Tracks &tracks) {
    const uint8_t *p = buf.data();
    size_t n = buf.size();
    if (n < 14 || be(p, 4) != 0x4D546864 /* MThd */) return false;
    uint32_t headerLen = be(p + 4, 4);
    if (headerLen < 6 || headerLen > n - 8) return false;
    format = (int)be(p + 8, 2);
    uint32_t ntracks = be(p + 10, 2);
    division = (int)(int16_t)be(p + 12, 2);
    if (format > 2 || ntracks == 0 || division == 0) return false;
    if (division < 0 && (division & 0xFF) == 0) return false;

    size_t pos = 8 + headerLen;
    while (tracks.size() < ntracks) {
        if (n - pos < 8) return false;  // truncated: fewer tracks than announced
        uint32_t id = be(p + pos, 4);
        uint32_t len = be(p + pos + 4, 4);
        pos += 8;
        if (len > n - pos) return false;
        if (id == 0x4D54726B /* MTrk */) {
            tracks.emplace_back();
            if (!parseTrack(p + pos, len, (int)tracks.size() - 1, tracks.back())) return false;
        }  // other chunk types are skipped
        pos += len;
    }
    return true;
}

// ---- File table (callers hold the lock) -------------------------------------------------

// Stores the tracks' events under new handles, builds the merged order and the ms times.
int addFile(int format, int division, Tracks &&tracks) {
    MidiFile f;
    f.format = format;
    f.division = division;
    std::vector<std::pair<uint64_t, int>> merged;
    for (size_t t = 0; t < tracks.size(); t++) {
        f.tracks.emplace_back();
        for (Event &e : tracks[t]) {
            int h = nextEventHandle++;
            e.track = (int)t;
            merged.emplace_back(e.tick, h);
            f.tracks.back().push_back(h);
            events.emplace(h, std::move(e));
        }
    }
    // Handles grow by track then in-track order, so ties in tick keep that order.
    std::sort(merged.begin(), merged.end());

    // Tempo map over all tracks: acc is microseconds * division, exact in integers.
    uint64_t acc = 0, lastTick = 0, tempo = 500000;
    for (const auto &m : merged) {
        Event &e = events[m.second];
        if (division > 0) {
            acc += (e.tick - lastTick) * tempo;
            lastTick = e.tick;
            e.ms = (int64_t)(acc / ((uint64_t)division * 1000));
            if (e.status == 0xFF && e.meta == 0x51 && e.data.size() >= 3)
                tempo = be(e.data.data(), 3);
        } else {
            // SMPTE: -frames per second in the high byte (29 = 29.97), ticks per frame in the low.
            uint64_t fps = 256 - (((uint32_t)division >> 8) & 0xFF), tpf = (uint32_t)division & 0xFF;
            e.ms = fps == 29 ? (int64_t)(e.tick * 1001 / (30 * tpf))
                             : (int64_t)(e.tick * 1000 / (fps * tpf));
        }
        f.order.push_back(m.second);
    }
    int handle = nextFileHandle++;
    files.emplace(handle, std::move(f));
    return handle;
}

// ---- Writing ----------------------------------------------------------------------------

void putBe(std::vector<uint8_t> &o, uint32_t v, int n) {
    for (int i = n - 1; i >= 0; i--) o.push_back((uint8_t)(v >> (8 * i)));
}

void putVlq(std::vector<uint8_t> &o, uint64_t v) {
    uint8_t tmp[10];
    int n = 0;
    tmp[n++] = v & 0x7F;
    while ((v >>= 7) != 0) tmp[n++] = 0x80 | (v & 0x7F);
    while (n) o.push_back(tmp[--n]);
}

// Serialises a file as an SMF: full status bytes, recomputed deltas, one End-of-Track per track.
std::vector<uint8_t> serialise(const MidiFile &f) {
    std::vector<uint8_t> o;
    putBe(o, 0x4D546864, 4);
    putBe(o, 6, 4);
    putBe(o, (uint32_t)f.format, 2);
    putBe(o, (uint32_t)f.tracks.size(), 2);
    putBe(o, (uint32_t)(f.division & 0xFFFF), 2);
    for (const auto &track : f.tracks) {
        putBe(o, 0x4D54726B, 4);
        size_t lenPos = o.size();
        putBe(o, 0, 4);
        uint64_t last = 0, end = 0;
        for (int h : track) {
            const Event &e = events.at(h);
            end = std::max(end, e.tick);
            if (e.status == 0xFF && e.meta == 0x2F) continue;  // written once, at the end
            putVlq(o, e.tick - last);
            last = e.tick;
            o.push_back(e.status);
            if (e.status == 0xFF) o.push_back(e.meta);
            if (e.status >= 0xF0) putVlq(o, e.data.size());
            o.insert(o.end(), e.data.begin(), e.data.end());
        }
        putVlq(o, end - last);
        o.insert(o.end(), {0xFF, 0x2F, 0x00});
        uint32_t len = (uint32_t)(o.size() - lenPos - 4);
        for (int i = 0; i < 4; i++) o[lenPos + i] = (uint8_t)(len >> (8 * (3 - i)));
    }
    return o;
}

bool readFile(const std::string &name, std::vector<uint8_t> &buf) {
    FILE *in = std::fopen(name.c_str(), "rb");
    if (!in) return false;
    uint8_t chunk[65536];
    size_t n;
    while ((n = std::fread(chunk, 1, sizeof chunk, in)) > 0) buf.insert(buf.end(), chunk, chunk + n);
    bool ok = !std::ferror(in);
    std::fclose(in);
    return ok;
}

std::string javaString(JNIEnv *env, jstring s) {
    if (!s) return std::string();
    const char *c = env->GetStringUTFChars(s, nullptr);
    if (!c) return std::string();
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

}  // namespace

// ---- JNI --------------------------------------------------------------------------------

#define MIDILIB(ret, name) \
    extern "C" JNIEXPORT ret JNICALL Java_com_evlavik_karaoke_lyrics_midi_parser_MIDILib_##name

MIDILIB(jint, loadMidiFile)(JNIEnv *env, jclass, jstring path) {
    std::string name = javaString(env, path);
    if (name.empty()) return 0;
    std::vector<uint8_t> buf;
    if (!readFile(name, buf)) return 0;
    int format = 0, division = 0;
    Tracks tracks;
    if (!parseFile(buf, format, division, tracks)) return 0;
    std::lock_guard<std::mutex> g(tableLock);
    return addFile(format, division, std::move(tracks));
}

MIDILIB(jboolean, destroyMidiFile)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    MidiFile *f = findFile(handle);
    if (!f) return JNI_FALSE;
    for (const auto &track : f->tracks)
        for (int h : track) events.erase(h);
    files.erase(handle);
    return JNI_TRUE;
}

MIDILIB(jboolean, saveMidiToFile)(JNIEnv *env, jclass, jint handle, jstring path) {
    std::vector<uint8_t> bytes;
    {
        std::lock_guard<std::mutex> g(tableLock);
        MidiFile *f = findFile(handle);
        if (!f) return JNI_FALSE;
        bytes = serialise(*f);
    }
    std::string name = javaString(env, path);
    if (name.empty()) return JNI_FALSE;
    FILE *out = std::fopen(name.c_str(), "wb");
    if (!out) return JNI_FALSE;
    bool ok = std::fwrite(bytes.data(), 1, bytes.size(), out) == bytes.size();
    if (std::fclose(out) != 0) ok = false;
    return ok ? JNI_TRUE : JNI_FALSE;
}

MIDILIB(jint, copyMidiFile)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    MidiFile *f = findFile(handle);
    if (!f) return 0;
    Tracks tracks;
    for (const auto &track : f->tracks) {
        tracks.emplace_back();
        for (int h : track) tracks.back().push_back(events.at(h));
    }
    return addFile(f->format, f->division, std::move(tracks));
}

MIDILIB(jboolean, deleteChannelAndTrasposeNotes)(JNIEnv *, jclass, jint handle, jint enabledChannels,
                                                jbyte tone) {
    std::lock_guard<std::mutex> g(tableLock);
    MidiFile *f = findFile(handle);
    if (!f) return JNI_FALSE;
    uint32_t mask = (uint32_t)enabledChannels;
    for (auto &track : f->tracks) {
        std::vector<int> kept;
        for (int h : track) {
            Event &e = events.at(h);
            if (e.status >= 0x80 && e.status < 0xF0) {
                int channel = e.status & 0x0F;
                if (!((mask >> channel) & 1)) {
                    // Ticks are absolute, so the next event keeps its time when this one goes.
                    events.erase(h);
                    continue;
                }
                uint8_t type = e.status & 0xF0;
                if (tone != 0 && channel != 9 && (type == 0x80 || type == 0x90 || type == 0xA0))
                    e.data[0] = (uint8_t)std::min(127, std::max(0, e.data[0] + tone));
            }
            kept.push_back(h);
        }
        track.swap(kept);
    }
    // Events taken out must not be returned by getNextEvent any more.
    f->order.erase(std::remove_if(f->order.begin(), f->order.end(),
                                  [](int h) { return events.find(h) == events.end(); }),
                   f->order.end());
    f->cursor = std::min(f->cursor, f->order.size());
    return JNI_TRUE;
}

MIDILIB(jint, getTracksNum)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    MidiFile *f = findFile(handle);
    return f ? (jint)f->tracks.size() : -1;
}

MIDILIB(jint, getNextEvent)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    MidiFile *f = findFile(handle);
    if (!f || f->cursor >= f->order.size()) return 0;
    return f->order[f->cursor++];
}

MIDILIB(jbyte, decodeEvent)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    Event *e = findEvent(handle);
    if (!e) return -1;
    current.status = e->status;
    current.meta = e->meta;
    current.data = e->data;
    if (e->status == 0xFF) return 1;
    uint8_t type = e->status & 0xF0;
    if (type == 0x80 || type == 0x90) return 2;
    if (type == 0xC0) return 3;
    return 15;
}

MIDILIB(jlong, getEventTime)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    Event *e = findEvent(handle);
    return e ? (jlong)e->ms : -1;
}

MIDILIB(jint, getEventID)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    return findEvent(handle) ? handle : -1;
}

MIDILIB(jint, getEventTrackID)(JNIEnv *, jclass, jint handle) {
    std::lock_guard<std::mutex> g(tableLock);
    Event *e = findEvent(handle);
    return e ? e->track : -1;
}

// ---- Getters of the current decoded event (per thread, no lock needed) -------------------

MIDILIB(jbyte, getMetadataEventType)(JNIEnv *, jclass) {
    if (current.status != 0xFF) return 0;
    return (current.meta >= 1 && current.meta <= 5) ? (jbyte)current.meta : 0;
}

MIDILIB(jbyteArray, getMetadataEventString)(JNIEnv *env, jclass) {
    jsize len = current.status == 0xFF ? (jsize)current.data.size() : 0;
    jbyteArray arr = env->NewByteArray(len);
    if (arr && len > 0)
        env->SetByteArrayRegion(arr, 0, len, reinterpret_cast<const jbyte *>(current.data.data()));
    return arr;
}

static bool isNote() {
    uint8_t type = current.status & 0xF0;
    return (type == 0x80 || type == 0x90) && current.data.size() == 2;
}

MIDILIB(jboolean, getNoteEventNoteIsOn)(JNIEnv *, jclass) {
    return isNote() && (current.status & 0xF0) == 0x90 && current.data[1] > 0 ? JNI_TRUE : JNI_FALSE;
}

MIDILIB(jbyte, getNoteEventChannel)(JNIEnv *, jclass) {
    return isNote() ? (jbyte)(current.status & 0x0F) : 0;
}

MIDILIB(jbyte, getNoteEventNoteNumber)(JNIEnv *, jclass) {
    return isNote() ? (jbyte)current.data[0] : 0;
}

MIDILIB(jbyte, getProgramChangeEventChannel)(JNIEnv *, jclass) {
    return (current.status & 0xF0) == 0xC0 ? (jbyte)(current.status & 0x0F) : 0;
}

MIDILIB(jbyte, getProgramChangeEventSelectedProgram)(JNIEnv *, jclass) {
    return (current.status & 0xF0) == 0xC0 && !current.data.empty() ? (jbyte)current.data[0] : 0;
}
