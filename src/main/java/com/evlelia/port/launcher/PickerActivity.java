/*
 * Lets the user walk the file system and answers with RESULT_OK and the picked absolute path in a
 * "path" extra. onCreate takes the start from the saved state, else the "initial" extra, else
 * external storage, climbs to the nearest existing directory, builds the heading, list and buttons
 * in code, then calls show. show refills rows and the adapter's names in step, so a tapped
 * position maps to its File. open descends into folders and answers with files, and the shown
 * folder is kept in a field that onSaveInstanceState writes out.
 */
package com.evlelia.port.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The built-in picker: lists a folder's subfolders (and files, for an archive), goes up with "..", and answers
 * with the picked path.
 */
public final class PickerActivity extends Activity {
    private int kind;
    private File folder;
    private TextView heading;
    private ArrayAdapter<String> adapter;
    /** The files behind the rows, in row order. */
    private final List<File> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        kind = getIntent().getIntExtra("kind", Pickers.FOLDER);
        // A saved folder wins over the intent, so recreation keeps the place reached rather than
        // the start.
        String start = bundle != null ? bundle.getString("folder") : getIntent().getStringExtra("initial");
        File first = start != null ? new File(start) : Environment.getExternalStorageDirectory();
        // Climbs until a directory or the top is reached; a start of /sdcard/Game/data.zip becomes
        // /sdcard/Game.
        while (!first.isDirectory() && first.getParentFile() != null) {
            first = first.getParentFile();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        heading = new TextView(this);
        // 16 dp in pixels: at density 2.0 this is 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        heading.setPadding(padding, padding, padding, padding);
        layout.addView(heading);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // show keeps rows and the adapter's names in the same order, so one position indexes both.
        list.setOnItemClickListener((parent, view, position, id) -> open(rows.get(position)));
        // A height of 0 with weight 1 gives the list all the space left between heading and
        // buttons.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(Texts.t(this, 23));
        cancel.setOnClickListener(view -> finish());
        buttons.addView(cancel);
        // An archive is picked by tapping it; only a folder needs a button to take the one shown.
        if (kind == Pickers.FOLDER) {
            Button use = new Button(this);
            use.setText(Texts.t(this, 44));
            use.setOnClickListener(view -> answer(folder));
            buttons.addView(use);
        }
        layout.addView(buttons);
        setContentView(layout);
        show(first);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // show runs before onCreate returns, so folder is set by now.
        bundle.putString("folder", folder.getAbsolutePath());
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            answer(file);
        }
    }

    private void show(File directory) {
        folder = directory;
        rows.clear();
        List<String> names = new ArrayList<>();
        // At the top of the file system there is no "..", and the rows begin with the children.
        if (directory.getParentFile() != null) {
            rows.add(directory.getParentFile());
            names.add("..");
        }
        File[] children = directory.listFiles();
        // A folder that cannot be listed says so; ".." still leads out of it.
        heading.setText(children == null ? directory.getPath() + "\n" + Texts.t(this, 118) : directory.getPath());
        if (children != null) {
            // Sorting once before both loops keeps the folders and the files each in
            // case-insensitive name order.
            Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            // Folders first, then files for an archive pick; hidden entries are left out.
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    rows.add(child);
                    names.add(child.getName() + "/");
                }
            }
            for (File child : children) {
                if (kind == Pickers.ARCHIVE && child.isFile() && !child.getName().startsWith(".")) {
                    rows.add(child);
                    names.add(child.getName());
                }
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private void answer(File file) {
        // The caller always gets an absolute path, whatever form the start path had.
        setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
        finish();
    }
}
