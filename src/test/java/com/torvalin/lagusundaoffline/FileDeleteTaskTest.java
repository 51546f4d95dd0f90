/*
 * Deletes a temp folder holding a subfolder and a file, then deletes the same path again, then
 * deletes an undeletable path. It expects FileDeleteTask to report true once and false twice
 * through its callback, in call order.
 */
package com.torvalin.lagusundaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTaskTest {
    private final Host host = new Host();
    private final List<Boolean> results = new ArrayList<>();

    private void delete(String path) {
        new FileDeleteTask(results::add).execute(path);
        // Waits until the AsyncTask pool is idle, so each result is in results before the next
        // delete starts and the order holds.
        host.settle();
    }

    @Test
    public void deletesFolderWithContentsAndReportsFailures() throws IOException {
        File folder = Files.createTempDirectory("list").toFile();
        new File(folder, "sub").mkdir();
        new File(folder, "sub/song.mp3").createNewFile();
        delete(folder.getPath());
        delete(folder.getPath()); // missing now
        delete("/proc/version"); // can't be deleted
        assertEquals("[true, false, false]", results.toString());
        assertFalse(folder.exists());
    }
}
