// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program. See FFmpegKit for how.
package com.arthenica.ffmpegkit;

/** Called once when a session ends (success, failure or cancel), on the session's background thread. */
@FunctionalInterface
public interface FFmpegSessionCompleteCallback {

    void apply(FFmpegSession session);
}
