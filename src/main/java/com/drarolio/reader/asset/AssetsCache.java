package com.drarolio.reader.asset;

import android.content.Context;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.commons.io.input.TeeInputStream;

public class AssetsCache {
    public static final String PROTOCOL = "reader";

    private static String getProtocolPrefix() {
        return PROTOCOL+"://";
    }

    public static boolean handlesURL(String url){
        return url.startsWith(getProtocolPrefix());
    }

    /**
     * Returns null for other schemes, and an empty text/plain response whenever the entry cannot
     * be served.
     */
    public static WebResourceResponse getWebResourceResponse(Context context, String url){
        if (!handlesURL(url)){
            return null;
        }

        String cacheDirName = url.substring(getProtocolPrefix().length(), url.lastIndexOf('/'));
        String cacheFileName = url.substring(url.lastIndexOf('/') + 1);

        Charset charSet = Charset.forName("UTF-8");
        // The file name is decoded from Base64 into UTF-8 text, which is used as the remote URL.
        String sourceUrl = new String(Base64.decode(cacheFileName, Base64.DEFAULT), charSet);

        String extension = MimeTypeMap.getFileExtensionFromUrl(sourceUrl);
        // The MIME type comes from the source URL's extension and is null when the type is
        // unknown.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        File cacheDirFile = new File(context.getCacheDir(), cacheDirName);
        File cacheFile = new File(cacheDirFile, cacheFileName);
        // The millisecond timestamp gives each fetch of the same file its own temp name.
        File tempCacheFile = new File(cacheDirFile, cacheFileName + ".download-" + new Date().getTime());

        try {
            // Rejects cache paths that canonicalize outside the cache directory, such as a
            // directory part containing "..".
            if (!cacheFile.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator)) {
                return new WebResourceResponse("text/plain", "UTF-8", null);
            }
            // A zero-length cache file counts as a miss and is fetched again.
            if (cacheFile.exists() && cacheFile.length() > 0){
                return new WebResourceResponse(mimeType, "", new FileInputStream(cacheFile));
            }

            cacheDirFile.mkdirs();
            tempCacheFile.delete();

            URLConnection conn = new URL(sourceUrl).openConnection();
            // This is -1 when the server sends no length, and that turns off the length check on
            // close.
            final int contentLength = conn.getContentLength();
            InputStream is = conn.getInputStream();

            FileOutputStream out;
            try {
                // If the temp file cannot be opened, the network stream is closed before the
                // exception is rethrown.
                out = new FileOutputStream(tempCacheFile);
            } catch (IOException e) {
                is.close();
                throw e;
            }
            // The true flag makes the tee close the temp file together with the network stream.
            TeeInputStream in = new TeeInputStream(is, out, true){
                boolean hasError = false;
                int bytesRead = 0;

                @Override
                protected void handleIOException(IOException e) throws IOException {
                    hasError = true;
                    super.handleIOException(e);
                }

                @Override
                protected void afterRead(int n) throws IOException {
                    // read reports -1 at end of stream, so only positive counts are added.
                    if (n > 0) {
                        bytesRead += n;
                    }
                }

                @Override
                public void close() throws IOException {
                    super.close();

                    // A read error, or a count that differs from the announced length, deletes the
                    // temp file, which keeps a partial download out of the cache; only a surviving
                    // temp file is renamed over the old entry.
                    if (hasError){
                        tempCacheFile.delete();
                    }
                    if (contentLength > 0 && bytesRead != contentLength) {
                        tempCacheFile.delete();
                    }
                    if (tempCacheFile.exists()) {
                        cacheFile.delete();
                        tempCacheFile.renameTo(cacheFile);
                    }
                }
            };

            return new WebResourceResponse(mimeType, "", in);
        } catch (IOException exp) { }

        // Reached only after an IOException before the stream is handed out; the temp file is
        // removed and an empty response returned.
        tempCacheFile.delete();
        return new WebResourceResponse("text/plain", "UTF-8", null);
    }
}
