/*
 * Stand-in for the outside library class com.milavel.tugboat.PreferenceReservoir, written from
 * its callers: named entries in folders, kept as files under the directory that the system
 * property tugboat.preferences names ("preferences" in the working directory by default).
 */
package com.milavel.tugboat;

import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PreferenceReservoir {

    private File entry(String folder, String name) {
        return new File(new File(System.getProperty("tugboat.preferences", "preferences"), folder), name);
    }

    /** The entry's content, or null when there is no such entry. */
    public InputStream find(String folder, String name) throws IOException {
        File file = entry(folder, name);
        return file.isFile() ? new ByteArrayInputStream(Files.readAllBytes(file.toPath())) : null;
    }

    public void insert(String folder, String name, InputStream content) throws IOException {
        File file = entry(folder, name);
        if (file.exists()) {
            throw new HotPotato(folder + "/" + name + " exists already");
        }
        write(file, content);
    }

    public void update(String folder, String name, InputStream content) throws IOException {
        File file = entry(folder, name);
        if (!file.isFile()) {
            throw new HotPotato(folder + "/" + name + " does not exist");
        }
        write(file, content);
    }

    private void write(File file, InputStream content) throws IOException {
        file.getParentFile().mkdirs();
        Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
