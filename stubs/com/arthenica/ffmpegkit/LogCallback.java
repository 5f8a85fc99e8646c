// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program. See FFmpegKit for how.
package com.arthenica.ffmpegkit;

/** Called with each line ffmpeg writes to its stderr, on the session's background thread. */
@FunctionalInterface
public interface LogCallback {

    void apply(Log log);
}
