/*
 * Copies a subtree of the app's bundled assets into a directory and extracts zip archives,
 * comparing each destination's canonical path against the target root. copyFileAssets starts a
 * recursion in copyFileAsset that walks asset directories and hands every leaf to copyAsset.
 * copyAsset rebuilds the leaf's path relative to the starting asset path. unzipFileToDir writes
 * every entry of one archive under the target directory.
 */
package com.drarolio.reader.asset;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetUtils {

    public static void copyFileAssets(File assetsBaseDir, Context context, String fromAssetPath) {

        Log.i("Assets", "Copy: " + fromAssetPath + " to: " + assetsBaseDir.getAbsolutePath());
        // The start path is passed twice: once as the position that moves down the tree, once as
        // the fixed root that copyAsset strips.
        copyFileAsset(assetsBaseDir, context, fromAssetPath, fromAssetPath);
    }

    public static void copyFileAsset(File assetsBaseDir, Context context, String fromAssetPath, String originalFromAssetPath) {

        try {

            // AssetManager.list returns no names for a file, so an empty result, like a failed
            // listing, means the path is copied as a single asset.
            String[] assets = context.getAssets().list(fromAssetPath);
            if(assets == null || assets.length == 0) {
                copyAsset(assetsBaseDir, context, fromAssetPath, originalFromAssetPath);
            } else {
                for (int i = 0; i < assets.length; ++i) {
                    // Asset paths are always joined with "/", whatever the platform separator is.
                    copyFileAsset(assetsBaseDir, context, fromAssetPath + "/" + assets[i], originalFromAssetPath);
                }
            }
        }
        catch (IOException ex) {
            copyAsset(assetsBaseDir, context, fromAssetPath, originalFromAssetPath);
        }
    }

    public static void copyAsset(File assetsBaseDir, Context context, String fromAssetPath, String originalFromAssetPath) {

        // Strips the starting asset path to get the relative destination. Example: start "www" and
        // asset "www/css/a.css" give "/css/a.css", which becomes "css/a.css" once the leading
        // slash is dropped.
        String toAssetPath = fromAssetPath.substring(originalFromAssetPath.length());
        if (toAssetPath.startsWith("/"))
            toAssetPath = toAssetPath.substring(1);

        Log.i("FileCopy", "Copy file: " + toAssetPath + " to " + assetsBaseDir);

        File baseDirFile = new File(assetsBaseDir, toAssetPath);

        try {
            final String rootPath = assetsBaseDir.getCanonicalPath();
            // The canonical form resolves ".." and links before the prefix test.
            if (!baseDirFile.getCanonicalPath().startsWith(rootPath)) {
                throw new SecurityException("Can not copy asset from: " + toAssetPath + " to: " + rootPath);
            }

            File parentPath = baseDirFile.getParentFile();
            // The mkdirs result is not checked; a missing parent shows up as the
            // FileOutputStream's exception.
            parentPath.mkdirs();


            try (InputStream in = new BufferedInputStream(context.getAssets().open(fromAssetPath));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(baseDirFile))) {

                byte[] buffer = new byte[100*1024];

                int i = in.read(buffer);
                while(i != -1) {
                    out.write(buffer, 0, i);
                    i = in.read(buffer);
                }
            }

        } catch (IOException ex) {
            // Wraps I/O failures in an unchecked exception, so callers need no throws clause; a
            // SecurityException passes through unwrapped.
            throw new RuntimeException("Can not copy asset: " + fromAssetPath, ex);
        }
    }

    public static void unzipFileToDir(File zipFileToUnzip, File targetDir) throws IOException {

        Log.i("Assets", "Unzipping: " + zipFileToUnzip.getAbsolutePath() + " to : " + targetDir.getAbsolutePath());
        ZipFile zipFile = new ZipFile(zipFileToUnzip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // Canonicalized once, so every entry's resolved path is compared against the same
            // root.
            final String rootPath = targetDir.getCanonicalPath();

            // One 100 KiB buffer is reused for every entry.
            byte[] buffer = new byte[100*1024];
            while(entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();
                // Entry names are relative paths inside the archive; existing files at those paths
                // are overwritten.
                File targetFile = new File(targetDir, entry.getName());

                // Entries must stay inside the target dir, not just share its name as a prefix
                String targetPath = targetFile.getCanonicalPath();
                if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator))
                    throw new SecurityException("Error unzipping entry: " + targetFile.getCanonicalPath() + " of  file: " + zipFileToUnzip + " to dir: " + rootPath);

                // Directory entries just create the directory; file entries create their parents
                // on demand, since an archive need not list a directory before its files.
                if(entry.isDirectory()) {
                    if(!targetFile.exists()) {
                        targetFile.mkdirs();
                    }
                }
                else {
                    File parentPath = targetFile.getParentFile();
                    if(!parentPath.exists()) {
                        parentPath.mkdirs();
                    }

                    try (InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
                         OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile))) {

                        int i;
                        while((i = in.read(buffer)) != -1) {
                            out.write(buffer, 0, i);
                        }
                    }
                }
            }
        } finally {
            // Closes the archive even when an entry is rejected partway through; entries extracted
            // before the rejection stay on disk.
            zipFile.close();
        }
    }
}
