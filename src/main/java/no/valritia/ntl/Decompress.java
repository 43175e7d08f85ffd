/*
 * Extracts a zip archive, read from a file path or an open stream, into a target directory. Each
 * constructor creates the target directory, then unzip walks the entries, creating parent folders
 * and copying each file in 1024-byte chunks. Entries that would resolve outside the target are
 * skipped, and the loop stops early once LoadService.isCancelLoading is set.
 */
package no.valritia.ntl;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;
    InputStream inputStream;

    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        Log.v("Decompress", "zipFile " + zipFile);
        Log.v("Decompress", "location " + location);

        _dirChecker("");
    }

    public Decompress(InputStream inputStream, String location) {
        this.inputStream = inputStream;
        _location = location;

        Log.v("Decompress", "location " + location);

        _dirChecker("");
    }

    public boolean unzip() {

        ZipInputStream zin = null;
        try {
            // With neither source set, nothing is read and false is returned; when a stream is set
            // it replaces the file stream as the source.
            if (inputStream != null || _zipFile != null) {
                if (_zipFile != null) {
                    FileInputStream fin = new FileInputStream(_zipFile);
                    zin = new ZipInputStream(fin);
                }
                if (inputStream != null) {
                    zin = new ZipInputStream(inputStream);
                }
                ZipEntry ze = null;

                // The cancel flag is checked only between entries, so a file already started is
                // written out in full.
                while ((ze = zin.getNextEntry()) != null && !LoadService.isCancelLoading) {
                    Log.v("Decompress", "Unzipping " + ze.getName());

                    if (!isInsideLocation(ze.getName())) {
                        Log.w("Decompress", "Skipping entry outside location " + ze.getName());
                        continue;
                    }

                    if (ze.isDirectory()) {
                        _dirChecker(ze.getName());
                    } else {

                        createDirs(ze.getName());

                        FileOutputStream fout = new FileOutputStream(_location + ze.getName());

                        byte[] data = new byte[1024];
                        int count = 0;
                        while ((count = zin.read(data)) != -1) {
                            fout.write(data, 0, count);
                        }

                        zin.closeEntry();
                        fout.close();

                    }

                }

                zin.close();
                // Reports failure when cancelled, even if the cancel came after the last entry was
                // written.
                return !LoadService.isCancelLoading;
            }
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
        return false;
    }

    /**
     * Compares canonical paths so .. parts and links are resolved. Example: location
     * /data/unzipped/ and entry ../x resolve to /data/x, which lacks the /data/unzipped/ prefix,
     * so the entry is skipped.
     */
    private boolean isInsideLocation(String name) throws IOException {
        String base = new File(_location).getCanonicalPath();
        String target = new File(_location + name).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private void _dirChecker(String dir) {

        File f = new File(_location + dir);
        Log.v("Decompress", "Unzipping2 _location " + _location);

        if (!f.isDirectory()) {

            Log.v("Decompress", " " + f.getAbsolutePath() + " mkdirs");
            f.mkdirs();
        }
    }

    private void createDirs(String path) {
        // Example: img/icons/a.png keeps img/icons/, so location plus /img/icons/ is created; a
        // name without a slash only re-creates the location itself.
        String[] arr = path.split("/");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length - 1; i++) {
            sb.append(arr[i] + "/");
        }

        File file = new File(_location + "/" + sb.toString());
        Log.v("Decompress", "file " + file.getAbsolutePath());

        file.mkdirs();
    }

}
