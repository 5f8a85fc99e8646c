// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program.
//
// How the stand-in works:
// - executeWithArgumentsAsync runs `ffmpeg -y -nostdin <args>` (found on the PATH) with ProcessBuilder
//   on a background thread and returns the session at once.
// - Every line ffmpeg writes to stderr (lines end in \n or \r) goes to the LogCallback. From progress
//   lines ("... size=   256kB time=...", the last one "Lsize=") the bytes written so far (kB = 1024 bytes)
//   go to the StatisticsCallback.
// - When ffmpeg ends, the session's ReturnCode is its exit value (255 after FFmpegSession.cancel(), which
//   destroys the process; 1 when ffmpeg could not be started), and then the complete callback runs,
//   on the same background thread.
// - Output to content: URIs: FFmpegKitConfig.getSafParameterForWrite gives ffmpeg a temp file in the
//   cache dir instead (a child process cannot use the app's file descriptors). When the run ends
//   successfully or is cancelled (the caller keeps what was written in both cases, as it would with the
//   real library, which writes straight into the URI), the temp file is copied into the URI through
//   ContentResolver.openOutputStream before the complete callback runs; a failed copy turns the code
//   into 1. The temp file is deleted whatever the outcome.
package com.arthenica.ffmpegkit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKit {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ffmpegkit-stand-in");
        t.setDaemon(true);
        return t;
    });

    private FFmpegKit() {
    }

    /**
     * Starts ffmpeg with {@code arguments} on a background thread. Any callback may be null.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
                                                          FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback,
                                                          StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(arguments, completeCallback, logCallback, statisticsCallback);
        EXECUTOR.execute(session::run);
        return session;
    }
}
