// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program. See FFmpegKit for how.
package com.arthenica.ffmpegkit;

/** Called with each progress report of ffmpeg, on the session's background thread. */
@FunctionalInterface
public interface StatisticsCallback {

    void apply(Statistics statistics);
}
