// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program. See FFmpegKit for how.
package com.arthenica.ffmpegkit;

/** One progress report of ffmpeg. */
public class Statistics {

    private final long sessionId;
    private final long size;

    public Statistics(long sessionId, long size) {
        this.sessionId = sessionId;
        this.size = size;
    }

    /** Bytes written to the output so far. */
    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "Statistics{sessionId=" + sessionId + ", size=" + size + "}";
    }
}
