package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in (stubs/) for the file picker library's builder: starts FilePickerActivity, which answers
 * request 233 with the extra SELECTED_PHOTOS or request 234 with SELECTED_DOCS (lists of file paths).
 */
public class FilePickerBuilder {

    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;

    private final Intent intent = new Intent();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /**
     * The count is stored but FilePickerActivity never reads it, unlike the library, where it
     * limits how many files can be selected.
     */
    public FilePickerBuilder setMaxCount(int count) {
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, count);
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        return this;
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes type) {
        intent.putExtra(FilePickerActivity.EXTRA_SORT, type.name());
        return this;
    }

    public void pickPhoto(Activity context) {
        start(context, REQUEST_CODE_PHOTO, "SELECTED_PHOTOS");
    }

    public void pickFile(Activity context) {
        start(context, REQUEST_CODE_DOC, "SELECTED_DOCS");
    }

    private void start(Activity context, int requestCode, String resultKey) {
        intent.setClass(context, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_RESULT_KEY, resultKey);
        context.startActivityForResult(intent, requestCode);
    }
}
