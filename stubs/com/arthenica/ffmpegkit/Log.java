// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program. See FFmpegKit for how.
package com.arthenica.ffmpegkit;

/** One line of ffmpeg's log (its stderr). */
public class Log {

    private final long sessionId;
    private final String message;

    public Log(long sessionId, String message) {
        this.sessionId = sessionId;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Log{sessionId=" + sessionId + ", message='" + message + "'}";
    }
}
