/*
 * Browses folders in a chain of list dialogs. The constructor loads a folder's sorted entries into
 * currentPath and fileList, and showDialog builds a dialog from those two fields. Choosing a
 * folder reloads both fields and shows a fresh dialog. Choosing a file dismisses the dialog and
 * passes the file to each registered FileSelectedListener through the ListenerList.
 */
package in.drasanix.exportcontactstoexcel;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Arrays;

/**
 * Lists a folder's entries in a dialog, with ".." to go up. Choosing a folder lists that folder;
 * choosing a file closes the dialog and hands the file to every listener.
 */
public class FileDialogClass {
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final ListenerList<FileSelectedListener> fileListenerList = new ListenerList<>();
    private File currentPath;
    private String[] fileList;

    public FileDialogClass(Activity activity, File path) {
        this.activity = activity;
        loadFileList(path);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(currentPath.getPath())
                .setItems(fileList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // fileList is read at click time; it still matches the shown items because
                        // loadFileList runs only before a dialog is built.
                        File chosenFile = getChosenFile(fileList[which]);
                        if (chosenFile.isDirectory()) {
                            loadFileList(chosenFile);
                            dialog.dismiss();
                            showDialog();
                        } else {
                            // Dismissing first means listeners run after the dialog has closed.
                            dialog.dismiss();
                            fireFileSelectedEvent(chosenFile);
                        }
                    }
                })
                .create().show();
    }

    private void fireFileSelectedEvent(final File file) {
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
            public void fireEvent(FileSelectedListener listener) {
                listener.fileSelected(file);
            }
        });
    }

    private void loadFileList(File path) {
        currentPath = path;
        String[] entries = path.list();
        // list() returns null when the path is not a readable folder, which gives an empty list
        // here instead of a crash.
        if (entries == null) entries = new String[0];
        Arrays.sort(entries);
        // A root folder has no parent, so it gets no ".." entry; otherwise ".." takes index 0 and
        // the sorted names follow, e.g. entries b and A become [.., A, b] because String order
        // puts upper case first.
        boolean hasParent = path.getParentFile() != null;
        fileList = new String[entries.length + (hasParent ? 1 : 0)];
        if (hasParent) fileList[0] = PARENT_DIR;
        System.arraycopy(entries, 0, fileList, hasParent ? 1 : 0, entries.length);
    }

    private File getChosenFile(String fileChosen) {
        return fileChosen.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, fileChosen);
    }
}
