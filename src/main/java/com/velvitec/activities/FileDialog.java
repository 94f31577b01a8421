/*
 * Shows one directory's entries in a list, starting at the external storage directory, and keeps
 * it in currentDir so item clicks resolve names against it. Picking a directory replaces the list;
 * picking anything else returns its path and ends the screen.
 */
package com.velvitec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user walk the folders of the external storage and pick a file; its absolute path
 * comes back under "RESULT_PATH". Back closes it without a result.
 */
public class FileDialog extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView fileList;
    private File currentDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileList = new ListView(this);
        fileList.setOnItemClickListener(this);
        setContentView(fileList);
        showDir(Environment.getExternalStorageDirectory());
    }

    private void showDir(File dir) {
        currentDir = dir;
        setTitle(dir.getPath());
        ArrayList<String> names = new ArrayList<>();
        // Offered only where a parent exists, so the parent taken on click is never null.
        if (dir.getParentFile() != null)
            names.add("..");
        // list() gives null for an unreadable directory, which then shows only "..". The sort
        // follows String order, so uppercase names come first.
        String[] files = dir.list();
        if (files != null) {
            Arrays.sort(files);
            names.addAll(Arrays.asList(files));
        }
        fileList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = (String) parent.getItemAtPosition(position);
        File chosen = name.equals("..") ? currentDir.getParentFile() : new File(currentDir, name);
        // A name no longer on disk is not a directory, so it is returned as a file.
        if (chosen.isDirectory()) {
            showDir(chosen);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", chosen.getAbsolutePath()));
            finish();
        }
    }
}
