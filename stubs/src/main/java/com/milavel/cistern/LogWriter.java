/*
 * Stand-in for the outside library class com.milavel.cistern.LogWriter, written from its
 * callers: copies a log file, line by line, to a writer.
 */
package com.milavel.cistern;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Iterator;

public class LogWriter {

    public static void write(File logFile, Writer writer) throws IOException {
        Iterator lines = Files.readAllLines(logFile.toPath()).iterator();
        while (lines.hasNext()) {
            writer.write(lines.next() + "<br>\n");
        }
    }
}
