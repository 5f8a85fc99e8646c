// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program. See FFmpegKit for how.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One ffmpeg run. */
public class FFmpegSession {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Pattern SIZE = Pattern.compile("(?:^|\\s)L?size=\\s*(\\d+)\\s*([kKmMgG]?i?B)?");

    private final long sessionId = NEXT_ID.getAndIncrement();
    private final String[] arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;

    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                  LogCallback logCallback, StatisticsCallback statisticsCallback) {
        this.arguments = arguments.clone();
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    /** Null while ffmpeg runs; its exit value afterwards (255 when cancelled). */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Stops ffmpeg (destroys the process); the session then ends with return code 255. */
    public void cancel() {
        Process p;
        synchronized (this) {
            cancelled = true;
            p = process;
        }
        if (p != null) {
            p.destroy();
        }
    }

    void run() {
        int code;
        try {
            code = runProcess();
        } catch (IOException e) {
            log("ffmpeg stand-in: cannot run ffmpeg: " + e);
            code = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            code = ReturnCode.CANCEL;
        }
        synchronized (this) {
            if (cancelled) {
                code = ReturnCode.CANCEL;
            }
        }
        boolean keepOutput = code == ReturnCode.SUCCESS || code == ReturnCode.CANCEL;
        String copyError = FFmpegKitConfig.finishSafOutputs(arguments, keepOutput);
        if (copyError != null) {
            log("ffmpeg stand-in: " + copyError);
            code = 1;
        }
        returnCode = new ReturnCode(code);
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    private int runProcess() throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectOutput(new File("/dev/null"));
        Process p;
        synchronized (this) {
            if (cancelled) {
                return ReturnCode.CANCEL;
            }
            p = builder.start();
            process = p;
        }
        readStderr(p.getErrorStream());
        return p.waitFor();
    }

    /** Passes stderr on line by line; ffmpeg ends its progress lines with \r. */
    private void readStderr(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        try {
            while ((b = in.read()) != -1) {
                if (b == '\n' || b == '\r') {
                    emit(line);
                } else {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // The stream closes under us when the process is destroyed.
        }
        emit(line);
        in.close();
    }

    private void emit(ByteArrayOutputStream buffer) {
        if (buffer.size() == 0) {
            return;
        }
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        buffer.reset();
        log(text);
        if (statisticsCallback != null) {
            Matcher m = SIZE.matcher(text);
            if (m.find()) {
                // Only the session id and the byte count parsed from this stderr line reach
                // Statistics here; the real library fills its statistics from ffmpeg's own
                // progress data, which also carries time, bitrate and speed.
                statisticsCallback.apply(new Statistics(sessionId, toBytes(Long.parseLong(m.group(1)), m.group(2))));
            }
        }
    }

    private static long toBytes(long amount, String unit) {
        if (unit == null || unit.isEmpty()) {
            return amount;
        }
        switch (Character.toLowerCase(unit.charAt(0))) {
            case 'k':
                return amount * 1024L;
            case 'm':
                return amount * 1024L * 1024L;
            case 'g':
                return amount * 1024L * 1024L * 1024L;
            default:
                return amount;
        }
    }

    private void log(String message) {
        if (logCallback != null) {
            logCallback.apply(new Log(sessionId, message));
        }
    }
}
