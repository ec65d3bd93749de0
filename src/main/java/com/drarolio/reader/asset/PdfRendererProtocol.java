package com.drarolio.reader.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.drarolio.reader.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class PdfRendererProtocol {

    public static final String PROTOCOL = "pdf";

    private static String getProtocolPrefix() {
        return PROTOCOL+"://";
    }

    public static boolean handlesURL(String url){
        return url.startsWith(getProtocolPrefix());
    }

    public static WebResourceResponse getWebResourceResponse(Context context, String url){
        if (!handlesURL(url)) {
            return null;
        }

        String replacedURL = url.replace("pdf://", "file://");
        try {
            String filePath = new URL(replacedURL).getFile();
            // The text after the last dot picks the MIME type for a file that exists.
            String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
            // The trailing separator keeps a sibling directory whose name begins with the base
            // name from passing.
            String basePath = Utils.getBaseDir(context).getCanonicalPath() + File.separator;
            if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
                throw new SecurityException("Path is outside of base dir: " + filePath);
            }

            if (new File(filePath).exists()){
                return new WebResourceResponse(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension),
                        "",
                        new BufferedInputStream(new FileInputStream(filePath))
                );
            } else {
                // Replaces the extension with ".pdf". Example: "/x/book.png" becomes
                // "/x/book.pdf". A path with no dot makes substring throw, which ends in the empty
                // response.
                String pdfName = filePath.substring(0, filePath.lastIndexOf('.')) + ".pdf";
                Log.v("PdfRendererProtocol", pdfName);
                if (!new File(pdfName).getCanonicalPath().startsWith(basePath)) {
                    throw new SecurityException("Path is outside of base dir: " + pdfName);
                }

                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(
                        new File(pdfName),
                        ParcelFileDescriptor.MODE_READ_ONLY
                );
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);

                PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                // Only the first page is rendered.
                PdfRenderer.Page page = renderer.openPage(0);

                float scaleFactor = 1.5f;
                // Pixels per PDF point are the display density times 1.5. Example: a 612x792-point
                // page at density 2 gives a scale of 3 and a 1836x2376 bitmap.
                float scale = context.getResources().getDisplayMetrics().density * scaleFactor;
                int width = (int)(page.getWidth() * scale);
                int height = (int)(page.getHeight() * scale);

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Log.v("PdfRendererProtocol", width + " " + height + " " + width + " " + height);
                // With a null clip and transform, the page is scaled to fill the whole bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // The pixels are already in the bitmap, so the page and renderer can close before
                // compression.
                page.close();
                renderer.close();

                // Starts at 500000 bytes and grows if the PNG is larger; the whole image is held
                // in memory.
                ByteArrayOutputStream stream = new ByteArrayOutputStream(500000);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                return new WebResourceResponse(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"),
                        "",
                        new ByteArrayInputStream(stream.toByteArray())
                );
            }
        } catch (Exception exp) {
            // Any failure, including a SecurityException from the path checks, is printed and
            // falls through to the empty response.
            exp.printStackTrace();
        }

        return new WebResourceResponse("text/plain", "UTF-8", null);
    }

}
