// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, an Android native library): hands on to Debian's `ffmpeg`
// program. See FFmpegKit for how.
//
// getSafParameterForWrite: for a file: URI it returns the file's path. For a content: URI it creates an
// empty temp file in ctx.getCacheDir() with the URI's extension (from the URI's last path segment, else
// the provider's display name, else its MIME type), remembers which URI it stands for, and returns its
// path. When a session whose arguments name that path ends successfully or is cancelled, the temp file is
// copied into the URI (ContentResolver.openOutputStream); the temp file is deleted in every case.
// Any other URI: its path (or the whole URI when it has none).
package com.arthenica.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FFmpegKitConfig {

    private static final class SafOutput {
        final ContentResolver resolver;
        final Uri uri;

        SafOutput(ContentResolver resolver, Uri uri) {
            this.resolver = resolver;
            this.uri = uri;
        }
    }

    /** Temp file path -> the content: URI it is to be copied into. */
    private static final Map<String, SafOutput> SAF_OUTPUTS = new HashMap<>();

    private FFmpegKitConfig() {
    }

    public static String getSafParameterForWrite(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return uri.getPath() != null ? uri.getPath() : uri.toString();
        }
        ContentResolver resolver = context.getContentResolver();
        String extension = extensionOf(resolver, uri);
        try {
            File temp = File.createTempFile("ffmpegkit-saf-", extension.isEmpty() ? "" : "." + extension,
                    context.getCacheDir());
            String path = temp.getAbsolutePath();
            synchronized (SAF_OUTPUTS) {
                SAF_OUTPUTS.put(path, new SafOutput(resolver, uri));
            }
            return path;
        } catch (IOException e) {
            android.util.Log.e("ffmpeg-kit", "stand-in: cannot create a temp file for " + uri, e);
            return null;
        }
    }

    private static String extensionOf(ContentResolver resolver, Uri uri) {
        String ext = extensionOfName(uri.getLastPathSegment());
        if (!ext.isEmpty()) {
            return ext;
        }
        try (Cursor c = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                ext = extensionOfName(c.getString(0));
                if (!ext.isEmpty()) {
                    return ext;
                }
            }
        } catch (RuntimeException e) {
            // No provider, or it has no display name: fall through to the MIME type.
        }
        String type = null;
        try {
            type = resolver.getType(uri);
        } catch (RuntimeException e) {
            // ignored
        }
        if (type != null) {
            String fromType = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (fromType != null) {
                return fromType;
            }
        }
        return "";
    }

    private static String extensionOfName(String name) {
        if (name == null) {
            return "";
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /**
     * Called by a session when ffmpeg has ended: copies (when {@code keep}) and deletes the temp files
     * named in {@code arguments}. Returns an error message when a copy failed, else null.
     */
    static String finishSafOutputs(String[] arguments, boolean keep) {
        String error = null;
        for (String arg : arguments) {
            SafOutput out;
            synchronized (SAF_OUTPUTS) {
                out = SAF_OUTPUTS.remove(arg);
            }
            if (out == null) {
                continue;
            }
            File temp = new File(arg);
            if (keep) {
                try (InputStream in = new FileInputStream(temp);
                     OutputStream os = out.resolver.openOutputStream(out.uri)) {
                    if (os == null) {
                        throw new IOException("no output stream for " + out.uri);
                    }
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                } catch (IOException | RuntimeException e) {
                    error = "cannot copy " + arg + " into " + out.uri + ": " + e;
                }
            }
            temp.delete();
        }
        return error;
    }
}
