/*
 * Exposes file operations to the web layer as Capacitor plugin methods, all confined to the app's
 * base directory from Utils.getBaseDir. Every path supplied by a call goes through
 * resolveInBaseDir, which canonicalizes it and throws a SecurityException for anything outside
 * that directory before any I/O happens. The longer jobs (download, unzip, asset copy, deletion)
 * hand their work to runAsync and drive a Progress object built from the call: first a label, then
 * percentages, then one finish or error. The simpler file calls answer once through success or
 * error. Archive extraction and asset copying are delegated to AssetUtils.
 */
package com.drarolio.reader.asset;

import android.util.Log;

import com.drarolio.reader.utils.AbstractPluginBase;
import com.drarolio.reader.utils.CrosswalkMigration;
import com.drarolio.reader.utils.Progress;
import com.drarolio.reader.utils.Utils;
import com.getcapacitor.JSArray;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

@CapacitorPlugin
public class AssetPlugin extends AbstractPluginBase {

    /**
     * URL prefix that libraryPath joins with the absolute base-dir path to form the address it
     * returns.
     */
    final static String libraryPathPrefix = "http://localhost/_capacitor_file_/";

    @PluginMethod
    public void libraryPath(PluginCall call) {

        Log.i("AssetPlugin","Library Path");
        success(call, libraryPathPrefix + getBaseDir().getAbsolutePath());
    }

    @PluginMethod
    public void migrate(PluginCall call){
        Log.i("AssetPlugin","Migrate");
        this.success(call, true);
    }

    @PluginMethod
    public void migrateCrosswalk(final PluginCall call) {
        Log.i("AssetPlugin", "Migrate Crosswalk");
        // The migration is handed to runAsync, and success is sent only after cm.run() returns
        // normally.
        this.runAsync(new Runnable() {
            @Override
            public void run() {
                CrosswalkMigration cm = new CrosswalkMigration(getActivity());
                cm.run();
                success(call, true);
            }
        });
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void download(final PluginCall call) {

        Log.i("AssetPlugin", "Do Download");
        // Captured so the anonymous Runnable can pass the plugin to Progress.
        final AssetPlugin plugin = this;

        this.runAsync(new Runnable() {

            @Override
            public void run() {
                final Progress progress = new Progress(plugin, call);

                try {

                    JSArray assets = call.getArray("assets");
                    JSArray headers = call.getArray("headers");
                    // Running byte count over all assets, not reset per asset, so the percentage
                    // covers the whole batch.
                    long loadedBytes = 0;
                    progress.sendProgress("Herunterladen", 0.);

                    // First pass sums each asset's declared "size", so a percentage can be
                    // computed before any byte arrives; a missing size throws a JSONException,
                    // which the outer catch hands to progress.finish.
                    long total = 0;
                    for (int i=0; i<assets.length(); ++i) {
                        JSONObject asset = assets.getJSONObject(i);
                        total += asset.getLong("size");
                    }

                    File baseDir = getBaseDir();
                    // Assets are fetched one after another in array order; a failure stops the
                    // loop, and files already written for earlier assets are kept.
                    for (int i=0; i<assets.length(); ++i) {
                        JSONObject asset = assets.getJSONObject(i);
                        String src = asset.getString("src");
                        URL url = new URL(src);
                        // A fresh client per asset; its connection manager is shut down in the
                        // finally below.
                        HttpClient client = new DefaultHttpClient();
                        // The destination is checked against the base dir before the file is
                        // opened, so a "dst" outside it throws before anything is written.
                        File dstFile = resolveInBaseDir(baseDir, asset.getString("dst"));
                        // Creates missing parent directories; the FileOutputStream opened next
                        // truncates any existing file at that path.
                        dstFile.getParentFile().mkdirs();
                        OutputStream output = new BufferedOutputStream(new FileOutputStream(dstFile));

                        HttpGet request = new HttpGet(url.toURI());
                        // The same header list is attached to every asset request.
                        for (int j=0; j<headers.length(); ++j) {
                            JSONObject header = headers.getJSONObject(j);
                            request.addHeader(header.getString("name"), header.getString("value"));
                        }

                        try {
                            HttpResponse response = client.execute(request);
                            // Any status of 400 or above deletes the just-created destination file
                            // and ends the whole download with an error, so the remaining assets
                            // are skipped.
                            if (response.getStatusLine().getStatusCode() >= 400) {
                                dstFile.delete();
                                progress.finishWithError();
                                return;
                            }
                            HttpEntity entity = response.getEntity();

                            // With no entity nothing is written, and the empty destination file
                            // created above stays in place.
                            if(entity != null) {

                                InputStream input = new BufferedInputStream(entity.getContent());
                                byte[] data = new byte[100*1024];
                                int readed = -1;

                                while((readed = input.read(data)) > 0){
                                    output.write(data, 0, readed);
                                    loadedBytes += readed;
                                    // Floored percentage of the batch so far. Example: sizes 300
                                    // and 700 give a total of 1000; after the first asset and 50
                                    // bytes of the second, loadedBytes is 350 and 35 is sent.
                                    long newProgress = (long)Math.floor(loadedBytes == 0 ? 0 : loadedBytes * 100F / total);
                                    progress.sendProgress(newProgress);
                                }

                                input.close();
                                output.close();
                            }

                        } catch(Exception e) {
                            // Any failure during the request or the copy removes the partial file
                            // and ends the call with that exception.
                            dstFile.delete();
                            progress.finish(e);
                            return;
                        } finally {
                            // The finally runs on every path, including the early returns above,
                            // so the file stream is closed and the client shut down each time.
                            output.close();
                            client.getConnectionManager().shutdown();
                        }
                    }

                    progress.finish();
                } catch (Exception ex) {
                    progress.finish(ex);
                }
            }
        });
    }


    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void unzip(final PluginCall call) {

        Log.i("AssetPlugin", "Do Unzip");
        final AssetPlugin plugin = this;

        this.runAsync(new Runnable() {

            @Override
            public void run() {
                final Progress progress = new Progress(plugin, call);

                try {

                    progress.sendProgress("Entpacken", 0.);

                    File baseDir = getBaseDir();
                    JSArray paths = call.getArray("paths");
                    String toPath = call.getString("toPath");

                    // Every path is resolved and checked first, so a missing path ends the call
                    // with an error before any archive is extracted.
                    List<File> files = new ArrayList<File>();
                    for (int i = 0; i < paths.length(); ++i) {
                        File file = resolveInBaseDir(baseDir, paths.getString(i));
                        if (!file.exists()) {
                            progress.finishWithError();
                            return;
                        }

                        // Get the files from the dir
                        if (file.isDirectory()) {
                            // Takes only the direct children of the directory, without descending;
                            // the test uses the lowercased name, so both "a.zip" and "A.ZIP"
                            // qualify.
                            File[] zipFiles = file.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.isFile() && pathname.getName().toLowerCase(Locale.ENGLISH).endsWith("zip");
                                }
                            });

                            files.addAll(Arrays.asList(zipFiles));
                        } else {
                            files.add(file);
                        }
                    }

                    // Progress counts archives, not bytes. Example: three archives send 33, 66 and
                    // 100 as each one finishes.
                    long totalFiles = files.size();
                    long filesDone = 0;
                    // toPath is confined to the base dir as well; AssetUtils additionally rejects
                    // entries that would land outside targetDir.
                    File targetDir = resolveInBaseDir(baseDir, toPath);

                    for (File fileToUnzip : files) {
                        // Archives extract in list order into the same directory, so an entry in a
                        // later archive overwrites one with the same path from an earlier archive.
                        AssetUtils.unzipFileToDir(fileToUnzip, targetDir);

                        ++filesDone;
                        progress.sendProgress((long) Math.floor(filesDone * 100. / totalFiles));
                    }

                    progress.finish();

                } catch (Exception ex) {
                    progress.finish(ex);
                }

            }
        });
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void copyAppAssets(final PluginCall call) {

        Log.i("AssetPlugin", "Do Copy Assets");
        final AssetPlugin plugin = this;

        this.runAsync(new Runnable() {

            @Override
            public void run() {
                final Progress progress = new Progress(plugin, call);

                try {

                    // Only the label is sent and no percentages follow; the call simply finishes
                    // when the copy ends.
                    progress.sendProgress("Bearbeiten");

                    String assetLoc = call.getString("fromPath");
                    String targetLoc = call.getString("toPath");

                    // Only the destination is confined to the base dir; fromPath names a location
                    // inside the app's bundled assets, not on the filesystem.
                    File publicPath = resolveInBaseDir(getBaseDir(), targetLoc);
                    AssetUtils.copyFileAssets(publicPath, getActivity(), assetLoc);
                    Log.i("AssetPlugin", "Done Copy Assets");
                    progress.finish();
                } catch (Exception ex) {
                    progress.finish(ex);
                }

            }
        });
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void deletePaths(final PluginCall call) {
        Log.i("AssetPlugin", "Delete Paths");
        final AssetPlugin plugin = this;

        this.runAsync(new Runnable() {

            @Override
            public void run() {
                final Progress progress = new Progress(plugin, call);
                try {

                    progress.sendProgress("Löschen", 0.);
                    File baseDir = getBaseDir();
                    JSArray paths = call.getArray("paths");

                    for (int i=0; i<paths.length(); ++i) {
                        String path = paths.getString(i);
                        File file = resolveInBaseDir(baseDir, path);
                        // Only existing directories are removed, recursively; plain files and
                        // missing paths are skipped without error.
                        if (file.exists() && file.isDirectory()){
                            FileUtils.deleteDirectory(file);
                        }
                    }

                    progress.finish();
                } catch (Exception e) {
                    progress.finish(e);
                }
            }
        });
    }

    @PluginMethod public void readFile(final PluginCall call){
        Log.i("AssetPlugin","Read File");
        this.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = call.getString("path");
                    File file = resolveInBaseDir(getBaseDir(), path);
                    if (file.exists()){
                        // Reads the whole file into memory through commons-io's overload without a
                        // charset, which decodes with the platform default charset.
                        String contents = FileUtils.readFileToString(file);
                        success(call, contents);
                    } else {
                        // A missing file is reported with a fixed error code rather than an
                        // exception.
                        call.error("err.notFound");
                    }
                } catch (Exception e) {
                    error(call, e);
                }
            }
        });
    }

    @PluginMethod public void exists(final PluginCall call){
        // Answers directly instead of going through runAsync.
        String path = call.getString("path");
        try {
            // A path outside the base dir makes resolveInBaseDir throw, so the call gets an error
            // rather than false.
            success(call, resolveInBaseDir(getBaseDir(), path).exists());
        } catch (Exception e) {
            error(call, e);
        }
    }

    @PluginMethod public void copyFile(final PluginCall call){
        Log.i("AssetPlugin", "Copy File");
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    File from = resolveInBaseDir(getBaseDir(), call.getString("from"));
                    File to = resolveInBaseDir(getBaseDir(), call.getString("to"));
                    // Both ends must lie inside the base dir; commons-io overwrites an existing
                    // destination and creates its parent directories.
                    FileUtils.copyFile(from, to);
                    call.success();
                } catch (Exception e) {
                    error(call, e);
                }
            }
        });
    }

    @PluginMethod public void writeFile(final PluginCall call){
        Log.i("AssetPlugin", "Write File");
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = call.getString("path");
                    String content = call.getString("text");
                    // Replaces the whole file, creating parent directories as needed, and encodes
                    // with the platform default charset.
                    FileUtils.writeStringToFile(resolveInBaseDir(getBaseDir(), path), content);
                    call.success();
                } catch (Exception e) {
                    error(call, e);
                }
            }
        });
    }

    private File getBaseDir(){
        // Root of every path the plugin touches; it is looked up again on each call rather than
        // cached.
        return Utils.getBaseDir(getActivity());
    }

    /**
     * Joins path onto baseDir and compares canonical forms, which resolve ".." and symbolic links,
     * so "x/../y" stays inside while "../other" is rejected. Example: with base "/d/files", the
     * path "../files2/a" canonicalizes to "/d/files2/a", which does not start with "/d/files/", so
     * it throws. The base itself, as ".", is allowed. A null path makes the File constructor throw
     * a NullPointerException, which each caller's catch reports.
     */
    private static File resolveInBaseDir(File baseDir, String path) throws IOException {
        File file = new File(baseDir, path);
        String rootPath = baseDir.getCanonicalPath();
        // Appending the separator keeps a sibling such as "/d/filesX" from passing the prefix
        // test.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(rootPath) && !filePath.startsWith(prefix)) {
            throw new SecurityException("Path is outside of base dir: " + path);
        }
        // Returns the joined, uncanonicalized File; the check above only decides whether to throw.
        return file;
    }
}
