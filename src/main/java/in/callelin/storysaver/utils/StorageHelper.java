/*
 * Gets a destination for saving media, choosing the mechanism by Android version. From Q on it
 * asks the user through the system document picker. Below Q it uses a StorySaver+ folder at the
 * root of external storage once the storage permission is held. saveFile and pickFolder keep the
 * callback and file in shared fields because the answer often arrives later. The host activity
 * must forward its onActivityResult and onRequestPermissionsResult calls here so those fields can
 * finish the request. On Q and later an explanatory dialog comes before the picker until its
 * checkbox is ticked.
 */
package in.callelin.storysaver.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import in.callelin.storysaver.R;

import java.io.File;
import java.util.Objects;

import helpers.DialogHelper;
import helpers.PermissionHelper;

public class StorageHelper {
    private final Activity activity;
    private final File storyDir;
    /**
     * Set by saveFile and pickFolder and read by both result handlers; only the latest request is
     * kept, so a second call before the first finishes replaces it.
     */
    private UriCallback pendingCallback;
    /**
     * Used only below Q, where a granted permission finishes the pending request with this file's
     * Uri.
     */
    private File pendingFile;

    public StorageHelper(Activity activity) {
        this.activity = activity;
        // Each construction clears the files directly inside the app's external files directory.
        // listFiles returns null if that directory is missing, which makes requireNonNull throw.
        // Non-empty subdirectories stay, since File.delete fails on them.
        File[] cachedFiles = new File(activity.getExternalFilesDir(null).getAbsolutePath()).listFiles();
        for (File file : Objects.requireNonNull(cachedFiles)) {
            file.delete();
        }

        // The folder is in shared external storage, not app storage, which is why writing there
        // needs the storage permission below Q.
        String absPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver+/";
        storyDir = new File(absPath);
        // Below Q the folder is created only once STORAGE is granted, or always below M. From
        // Q on it is not created here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionHelper.getInstance(activity).hasPermission(PermissionHelper.STORAGE)) {
                    return;
                }
            }
            ensureStorageDir();
        }
    }

    public String getStoragePath() {
        return storyDir.getAbsolutePath();
    }

    /**
     * Creates the tag folder if needed and returns its path with a trailing slash, e.g. tag videos
     * gives .../StorySaver+/videos/.
     */
    public String getSubdirPath(String tag) {
        ensureSubdir(tag);
        return storyDir.getAbsolutePath() + "/" + tag + "/";
    }

    private void ensureSubdir(String tag) {
        File dir = new File(storyDir.getAbsolutePath() + "/" + tag + "/");
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * True if the folder already existed or was just created; false only when mkdirs fails.
     */
    private boolean ensureStorageDir() {
        if (!storyDir.exists()) {
            return storyDir.mkdirs();
        }
        return true;
    }

    /**
     * Below Q the answer is the file's own Uri, given at once or after the permission prompt. From
     * Q on it is the Uri the user picks, delivered through onActivityResult with code 43.
     */
    public void saveFile(String mimeType, File file, UriCallback callback) {
        pendingCallback = callback;
        pendingFile = file;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (UserInfoPrefs.getInstance(activity).getBoolean(UserInfoPrefs.PrefKey.KEY_DONT_SHOW_STORAGE.getValue())) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_TITLE, file.getName());
                // Request code 43 routes the picker result to the create-document case in
                // onActivityResult.
                activity.startActivityForResult(intent, 43);
            } else
                showSaveDialog(mimeType, file, null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionHelper.getInstance(activity).hasPermission(PermissionHelper.STORAGE)) {
                    // The request stops here; onRequestPermissionsResult completes it with
                    // pendingFile once the user answers.
                    PermissionHelper.getInstance(activity).requestPermission(PermissionHelper.STORAGE);
                    return;
                }
            }
            if (ensureStorageDir()) {
                callback.onUriSelected(Uri.fromFile(file));
                return;
            }
            Toast.makeText(activity, activity.getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From Q on opens a folder picker under code 87 and returns the chosen tree Uri; below Q it
     * behaves like saveFile and returns the file's own Uri.
     */
    public void pickFolder(File file, UriCallback callback) {
        pendingCallback = callback;
        pendingFile = file;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (UserInfoPrefs.getInstance(activity).getBoolean(UserInfoPrefs.PrefKey.KEY_DONT_SHOW_STORAGE.getValue())) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityForResult(i, 87);
            } else
                showSaveDialog(null, null, null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionHelper.getInstance(activity).hasPermission(PermissionHelper.STORAGE)) {
                    PermissionHelper.getInstance(activity).requestPermission(PermissionHelper.STORAGE);
                    return;
                }
            }
            if (ensureStorageDir()) {
                callback.onUriSelected(Uri.fromFile(file));
                return;
            }
            Toast.makeText(activity, activity.getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The left button only closes the dialog, while the right one goes on to the picker. Either
     * button stores the don't-show flag when the box is ticked, so later calls skip the dialog.
     */
    private void showSaveDialog(String mimeType, File file, ActivityResultLauncher<Intent> launcher) {
        Dialog dialog = DialogHelper.getInstance().createDialog(activity, false, R.layout.dialog_storage);

        CheckBox checkBox = dialog.findViewById(R.id.checkBox);

        Button left = dialog.findViewById(R.id.leftBtn);
        Button right = dialog.findViewById(R.id.rightBtn);

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (checkBox.isChecked()) {
                    UserInfoPrefs.getInstance(activity).putBoolean(UserInfoPrefs.PrefKey.KEY_DONT_SHOW_STORAGE.getValue(), true);
                }
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (checkBox.isChecked()) {
                    UserInfoPrefs.getInstance(activity).putBoolean(UserInfoPrefs.PrefKey.KEY_DONT_SHOW_STORAGE.getValue(), true);
                }

                // No mime type and no file means a folder is being picked
                if (mimeType == null && file == null) {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    activity.startActivityForResult(i, 87);
                } else {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_TITLE, file.getName());

                    // Without a launcher the request code is used, so the result comes back
                    // through onActivityResult like a direct launch.
                    if (launcher == null)
                        activity.startActivityForResult(intent, 43);
                    else
                        launcher.launch(intent);
                }
            }
        });
        dialog.show();
    }

    /**
     * Codes 43 and 87 hand the picked Uri to pendingCallback; a cancelled picker or missing data
     * shows the error toast. Any other code returns silently, so the host can forward every result
     * here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 43:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    pendingCallback.onUriSelected(uri);
                    return;
                }
                break;
            case 87:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    pendingCallback.onUriSelected(uri);
                    return;
                }
                break;
            default:
                return;
        }
        Toast.makeText(activity, activity.getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
    }

    /**
     * From Q on the uri must be a document Uri such as the pickers return, and errors are only
     * logged. Below Q the uri's path is used as a file path, matching Uris built by Uri.fromFile.
     * From M to P nothing is deleted without the storage permission.
     */
    public void deleteFile(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.getInstance(activity).hasPermission(PermissionHelper.STORAGE)) {
                File toDelete = new File(uri.getPath());
                if (toDelete.exists())
                    toDelete.delete();
            }
        } else {
            File toDelete = new File(uri.getPath());
            if (toDelete.exists())
                toDelete.delete();
        }
    }

    /**
     * A grant that also lets the folder be created finishes the pending save or pick with
     * pendingFile's Uri. A denial, an empty result from an interrupted request, or a failed mkdirs
     * shows the toast instead.
     */
    public void onRequestPermissionsResult(int permissionsCode, String[] permissions, int[] grantResults) {
        if (permissionsCode == PermissionHelper.STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ensureStorageDir())
                pendingCallback.onUriSelected(Uri.fromFile(pendingFile));
            else
                Toast.makeText(activity, activity.getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called only on success; failures show a toast and never reach this callback.
     */
    public interface UriCallback {
        void onUriSelected(Uri uri);
    }
}
