/*
 * Captures Android views as JPEG files for the web layer. snapshot renders the bridge's own
 * WebView into a file under the base directory. socialSharingSnapshot loads a local HTML file into
 * a new offscreen WebView and waits until it has both drawn a picture and finished loading, then
 * renders it into the sharing directory. Each strategy returns a bolts Task that is completed
 * later: the view is captured inside runOnMain, the bitmap is written inside runAsync, and the
 * plugin call is resolved from the task's continuation. Caller-supplied paths pass through
 * resolveInside before any file is touched.
 */
package com.drarolio.reader.snapshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bolts.Continuation;
import bolts.Task;

import com.drarolio.reader.utils.AbstractPluginBase;
import com.drarolio.reader.utils.Utils;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.IOUtils;

@CapacitorPlugin
public class SnapshotPlugin extends AbstractPluginBase {

    /**
     * Contract for capture strategies: begin capturing view into file and return a task that
     * completes, faults or is cancelled when the write ends or the attempt fails.
     */
    interface SnapshotImplementation {
        Task<Void> doSnapshot(View view, File file);
    }

    /**
     * Joins path to baseDir and accepts it only if its canonical form, with .. and symlinks
     * resolved, is baseDir itself or lies below it. With base /data/files, ../x resolves to
     * /data/x and throws, while a/b.jpg passes; the prefix carries a trailing separator so a
     * sibling such as /data/files2/a fails as well.
     */
    private static File resolveInside(File baseDir, String path) throws IOException {
        File file = new File(baseDir, path);
        String base = baseDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Path outside of base directory: " + path);
        }
        return file;
    }

    /**
     * Writes JPEG at quality 50, truncating any existing file. Parent directories are created only
     * for a new file, closeQuietly closes the stream even when compress throws, and the file is
     * then made readable by all users, not only the owner.
     */
    private static void writeBitmap(Bitmap bitmap, File file) throws IOException {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        file.setReadable(true, false);
    }

    /**
     * Base strategy: doSnapshot handles the threading and completion, so subclasses override only
     * getBitmap.
     */
    public class DrawingCacheSnapshotImplementation implements SnapshotImplementation {

        /**
         * Captures the whole window through the root view's drawing cache, not just the given
         * view. The result is taken before the cache is disabled, because disabling it releases
         * the cache bitmap.
         */
        protected Bitmap getBitmap(View view) {
            View rootView = view.getRootView();
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache();
            Bitmap drawingCache = rootView.getDrawingCache();
            Bitmap result = Bitmap.createBitmap(drawingCache);
			rootView.setDrawingCacheEnabled(false);
			return result;
        }
        /**
         * Returns at once. Any exception from getBitmap, such as a failed cast in a subclass,
         * faults the task instead of escaping, and an IOException from the write does the same.
         */
        public Task<Void> doSnapshot(final View view, final File file) {
            Task.TaskCompletionSource completion = Task.create();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = getBitmap(view);

                        runAsync(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    writeBitmap(bitmap, file);
                                    completion.setResult(null);
                                } catch (IOException e) {
                                    completion.setError(e);
                                }
                            }
                        });
                    } catch(Exception e) {
                        completion.setError(e);
                    }
                }
            });
            return completion.getTask();
        }
    }

    /**
     * Captures only the given view, which must be a WebView; any other view fails the cast and
     * faults the task.
     */
    public class WebViewDrawingCacheImplementation extends DrawingCacheSnapshotImplementation {

        protected Bitmap getBitmap(View view) {
            WebView webView = (WebView) view;
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
            Bitmap drawingCache = webView.getDrawingCache();
        	Bitmap result = Bitmap.createBitmap(drawingCache);
        	webView.setDrawingCacheEnabled(false);
			return result;
        }
    }

    /**
     * Draws the view into a bitmap of its current size; a view with width or height 0 makes
     * createBitmap throw, which faults the task.
     */
    public class DrawingSnapshotImplementation extends DrawingCacheSnapshotImplementation {

        protected Bitmap getBitmap(View view) {
            Bitmap result = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(result));
            return result;
        }
    }

    /**
     * Replays the WebView's captured picture into a bitmap of the view's size, so content beyond
     * that width and height is cut off.
     */
    public class PictureSnapshotImplementation extends DrawingCacheSnapshotImplementation {

        protected Bitmap getBitmap(View view) {
            Bitmap result = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            WebView webView = (WebView) view;
            Picture p = webView.capturePicture();
            p.draw(c);
            return result;
        }
    }


    /**
     * Renders url in a new offscreen WebView sized like the given view. pageFinished and
     * pictureReady are set by two separate callbacks, and whichever fires when both are true
     * starts the capture; snapshotting lets doSnapshotImpl proceed only once per instance even as
     * more pictures arrive.
     */
    public class WebViewSnapshotImplementation implements SnapshotImplementation {

        private String url;
        private long start;
        private boolean pageFinished;
        private boolean pictureReady;
        private boolean snapshotting;
        private Date lastPictureArrived;
        private int width;
        private int height;

        public WebViewSnapshotImplementation(String url) {
            super();
            this.url = url;
			Log.v("Snapshot", "Creating: " + this.url);
        }

        public Task<Void> doSnapshot(final View view, final File file) {
            final Task.TaskCompletionSource completion = Task.create();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    final int width = view.getWidth();
                    final int height = view.getHeight();


                    final WebView webView = new WebView(getActivity().getApplicationContext());
                    webView.measure(width, height);
                    webView.layout(0, 0, width, height);

                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDatabaseEnabled(true);
                    webView.getSettings().setAllowFileAccess(true);
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
            		{
						webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
					}

                    // The snapshot is taken once both a picture has arrived and the page has finished loading
                    webView.setPictureListener(new WebView.PictureListener() {
                        @Override
                        public void onNewPicture(WebView webView, Picture picture) {
                            WebViewSnapshotImplementation.this.pictureReady = true;
                            WebViewSnapshotImplementation.this.lastPictureArrived = new Date();
                            if (pictureReady && pageFinished) {
                                doSnapshotImpl(webView, file, completion);
                            }
                        }
                    });

					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							Log.v("Snapshot", description);
						}

						public void onPageFinished(WebView webView, String url) {
							pageFinished = true;
							if (pictureReady && pageFinished) {
								doSnapshotImpl(webView, file, completion);
							}
						}

						public boolean shouldOverrideUrlLoading(WebView webView, String url)
						{
							return false;
						}
					});

                    // start is kept only for the elapsed times logged when the capture ends.
                    start = System.currentTimeMillis();
					Log.v("Snapshot", "Start: " + WebViewSnapshotImplementation.this.url);
                    webView.loadUrl(WebViewSnapshotImplementation.this.url);
                }
            });
            return completion.getTask();
        }

        /**
         * After 200 ms it checks the page; while under 1000 ms have passed since this method ran
         * and progress is below 100 or content height is 0, it retries every 100 ms, otherwise it
         * captures anyway. A page still loading is thus polled at about 300, 400 … ms and captured
         * at the first check at or after 1000 ms.
         */
        protected void doSnapshotImpl(final WebView webView, final File file, final Task.TaskCompletionSource completion) {
            if (snapshotting) {
                return;
            }
            snapshotting = true;

            final Date started = new Date();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Date now = new Date();
                    long diff = now.getTime() - started.getTime();
                    boolean beforeTimeout = handler != null && diff < 1000;

                    if (beforeTimeout && (webView.getProgress() != 100 || webView.getContentHeight() == 0)) {
                        // Content not loaded yet, try again...
                        handler.postDelayed(this, 100);
                        return;
                    }
                    WebViewDrawingCacheImplementation cache = new WebViewDrawingCacheImplementation();
                    cache.doSnapshot(webView, file).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
							Log.v("Snapshot", "contiunued");
                            // WebView calls belong on the thread that created it, and this
                            // continuation can run on the thread that finished the write, so
                            // destruction is posted back through runOnMain; listeners are cleared
                            // first so no further callbacks reach this instance.
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
									Log.v("Snapshot", "destroy");
                                    webView.setWebViewClient(null);
                                    webView.setPictureListener(null);
                                    webView.destroy();
                                }
                            });
                            if (task.isCancelled()) {
                                completion.setCancelled();
                            } else if (task.isFaulted()) {
								Log.v("Snapshot", "Error: " + (System.currentTimeMillis() - start) + " " + WebViewSnapshotImplementation.this.url, task.getError());
                                completion.setError(task.getError());

                            } else {
								Log.v("Snapshot", "Done: " + (System.currentTimeMillis() - start) + " " + WebViewSnapshotImplementation.this.url);
                                completion.setResult(null);
                            }
                            return null;
                        }
                    });
                }
            }, 200);
        }
    }

    /**
     * Resolves with the absolute path of path under the base directory. An existing file is
     * returned untouched unless overwrite is true; a path escaping the base directory rejects the
     * call before anything is written.
     */
    @PluginMethod
    public void snapshot(final PluginCall call) {
        final String path = call.getString("path");
        final boolean overwrite = call.getBoolean("overwrite", false);

        File baseDir = Utils.getBaseDir(getActivity());
        final File file;
        try {
            file = resolveInside(baseDir, path);
        } catch (IOException e) {
            error(call, e);
            return;
        }
        if (file.exists() && !overwrite) {
            success(call, file.getAbsolutePath());
        } else {
            WebViewDrawingCacheImplementation cache = new WebViewDrawingCacheImplementation();
            cache.doSnapshot(getBridge().getWebView(), file).
				continueWith(new Continuation<Void, Void>() {
					public Void then(Task<Void> task) throws Exception {
						if (task.isFaulted()) {
							error(call, task.getError());
						} else {
							success(call, file.getAbsolutePath());
						}
						return null;
					}
				});
        }
    }

    @PluginMethod
    public void socialSharingSnapshot(final PluginCall call) {
        final String path = call.getString("path");
        final String htmlFileName = call.getString("htmlFileName");
        File baseDir = Utils.getBaseDir(getActivity());
        File sharingDir = Utils.getSharingDir(getActivity());
        final File htmlFile;
        final File sharingFile;
        try {
            htmlFile = resolveInside(baseDir, htmlFileName);
            sharingFile = resolveInside(sharingDir, path);
        } catch (IOException e) {
            error(call, e);
            return;
        }
        sharingFile.getParentFile().mkdirs();
        WebViewSnapshotImplementation snapshot = new WebViewSnapshotImplementation(Uri.fromFile(htmlFile).toString());

        snapshot.doSnapshot(getBridge().getWebView(), sharingFile)
            .continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    if (task.isFaulted()) {
                        error(call, task.getError());
                    } else {
                        success(call, Uri.fromFile(sharingFile).toString());
                    }
                    return null;
                }
            });
    }

    private static Bitmap pictureDrawable2Bitmap(PictureDrawable pictureDrawable) {
        Bitmap bm = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),
                pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bm;
    }
}
