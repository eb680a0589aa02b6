/*
 * Builds a zip in the app's private files area holding a report's photos, audio recordings and
 * JSON file, and returns whether it succeeded. Photos are opened through the ContentResolver from
 * URL strings, audio comes from the "audios" folder under the files directory, and the report is
 * read from private storage by name. process streams each of them into its own entry. Media go
 * under "media_files/", named by the last path segment of their URL, and the report sits at the
 * root under its own name.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	private static final int BUFFER = 2048;
	private static final String TAG = Compress.class.toString();

	/**
	 * Returns true only after every entry is written and the stream is closed. A missing photo or
	 * audio file is logged and skipped, but a missing report file or any other IO error gives
	 * false.
	 */
	public static boolean zip(Context context, List<String> imgUrlList, Map<String, String> urlsAudio, String reportName, String fileName) {
        FileOutputStream openFileOutput = null;
        ZipOutputStream out = null;
        try {
            openFileOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            BufferedOutputStream dest = new BufferedOutputStream(openFileOutput);
            out = new ZipOutputStream(dest);
            out.setMethod(ZipOutputStream.DEFLATED);
            // Entries use the DEFLATED method at level zero, so they are written in deflate format
            // without compression.
            out.setLevel(Deflater.NO_COMPRESSION);
            byte data[] = new byte[BUFFER];
            // Copying into a set drops duplicate photo URLs, since ZipOutputStream rejects a
            // second entry with the same name.
            Set<String> toRemove = new HashSet<>(imgUrlList);
            for(String url : toRemove) {
                FileInputStream stream;
                try {
                    MALogger.df("Adding photo to report:" + url + " with reportname:" + reportName);
                    stream = (FileInputStream)
                            context.getContentResolver().openInputStream(Uri.parse(url));
                    try {
                        process(out, stream, "media_files/" + url.substring(url.lastIndexOf("/") + 1), data);
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    MALogger.ef("Photo not found: " + e.getMessage());
                }
            }
            // Keys are cached file names and values are source URLs. A URL already used is
            // skipped, so two keys mapping to one URL yield a single entry.
            Set<String> usedAudios = new HashSet<>();
            for (String fileNameAudio : urlsAudio.keySet()) {
                try {
                    String urlAudio = urlsAudio.get(fileNameAudio);
                    if(usedAudios.contains(urlAudio)) {
                        continue;
                    }
                    usedAudios.add(urlAudio);
                    MALogger.df("Adding audio to report: " + fileNameAudio + " with reportname:" + reportName);
                    File cacheDir = new File(context.getFilesDir(), "audios");
                    File audioFileCache = new File(cacheDir, fileNameAudio);
                    FileInputStream streamAudio = new FileInputStream(audioFileCache);
                    try {
                        // The content comes from the cached file named by the key, but the entry
                        // is named by the last segment of the URL.
                        process(out, streamAudio, "media_files/" + urlAudio.substring(urlAudio.lastIndexOf("/") + 1), data);
                    } finally {
                        streamAudio.close();
                    }
                } catch (FileNotFoundException e) {
                    MALogger.ef("Audio not found: " + e.getMessage());
                }
            }
            MALogger.df("Adding JSON to report: " + reportName);
            FileInputStream fi = context.openFileInput(reportName);
            try {
                process(out, fi, reportName, data);
            } finally {
                fi.close();
            }
            // Closing writes the zip's central directory, which must happen before success is
            // reported.
            out.close();
            return true;
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			MALogger.ef("Compressing report. " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			MALogger.ef("Compressing report. " + e.getMessage());
		} finally {
			// Runs on every path, closing the streams even when an exception left them open.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					MALogger.ef("Compressing report. " + e.getMessage());
				}
			}
			if (openFileOutput != null) {
				try {
					openFileOutput.close();
				} catch (IOException e) {
					MALogger.ef("Compressing report. " + e.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * Adds one entry named localUrl and copies the whole stream into it through the shared buffer.
	 * Closing the buffered wrapper also closes fi. The entry is left open, and the next
	 * putNextEntry or close finishes it.
	 */
	public static void process(ZipOutputStream out, FileInputStream fi, String localUrl, byte data[]) throws IOException {
		BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
		ZipEntry entry = new ZipEntry(localUrl);
		out.putNextEntry(entry);
		int count;
		while ((count = origin.read(data, 0, BUFFER)) != -1) {
			out.write(data, 0, count);
		}
		origin.close();
	}
}
