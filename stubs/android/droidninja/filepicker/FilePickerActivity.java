package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in (stubs/) for the file picker library's screen: a plain list of the files in external
 * storage (only images for SELECTED_PHOTOS); tapping one returns its path in the result list.
 */
public class FilePickerActivity extends Activity {

    static final String EXTRA_MAX_COUNT = "maxCount";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_SORT = "sort";
    static final String EXTRA_RESULT_KEY = "resultKey";

    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        final String resultKey = getIntent().getStringExtra(EXTRA_RESULT_KEY);
        collect(Environment.getExternalStorageDirectory(), "SELECTED_PHOTOS".equals(resultKey));
        if (SortingTypes.name.name().equals(getIntent().getStringExtra(EXTRA_SORT))) {
            Collections.sort(paths);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row returns that single path and closes. EXTRA_MAX_COUNT is never
                // read, so unlike the library, where the user selects up to the max count and then
                // confirms, one tap always ends the pick with one file.
                ArrayList<String> selected = new ArrayList<>();
                selected.add(paths.get(position));
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(resultKey, selected));
                finish();
            }
        });
        setContentView(list);
    }

    private void collect(File dir, boolean imagesOnly) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, imagesOnly);
            } else {
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
                if (!imagesOnly || (type != null && type.startsWith("image/"))) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
    }
}
