package com.obvavik.base.util;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a thumbnail for PDF file.
 *
 */
public class PDFThumbnail implements Thumbnail {
  static {
    // Set in a static initializer so both properties are in place before the first render in this
    // class.
    System.setProperty("org.apache.pdfbox.rendering.UsePureJavaCMYKConversion", "true");
    System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
  }

  /**
   * Thumbnail (in seconds) time out.
   */
  public static final int MAX_SECONDS = 30;

  /**
   * Default height/width used by PDF thumbnail creator.
   */
  private static final int DEFAULT_SIZE = 200;

  /**
   * The priority of the PDF thumbnail creation threads.
   */
  private static final int THREAD_PRIORITY = Math.round(1f);

  /**
   * The pool of threads used by the creator.
   */
  private static ExecutorService threadPool =
      Executors.newFixedThreadPool(1,
          r -> {
            // One worker thread, so thumbnails render one at a time, and the time a task spends
            // queued counts against its caller's timeout.
            Thread t = new Thread(r, "ps-pdf-thumbnail-creator");
            // Priority 1 is Thread.MIN_PRIORITY, so rendering yields to other work.
            t.setPriority(THREAD_PRIORITY);
            return t;
          });

  /**
   * The height of the thumbnail to create.
   */
  private int height = DEFAULT_SIZE;

  /**
   * The width of the thumbnail to create.
   */
  private int width = DEFAULT_SIZE;

  /**
   * The source PDF filename.
   */
  private String filename = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHeight(int height) throws IllegalArgumentException {
    this.height = height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getHeight() {
    return this.height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setWidth(int width) throws IllegalArgumentException {
    this.width = width;
  }

  /**
   * Sets the filename to use.
   *
   * @param filename The name of the original resource (not the filename of the stream)
   */
  public void setFilename(String filename) {
    this.filename = filename;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getWidth() {
    return this.width;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean createThumbnail(File original, File thumbnail) throws IOException {
    try (InputStream in = new FileInputStream(original)) {
      return createThumbnail(in, thumbnail);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean createThumbnail(InputStream in, File thumbnail) {
    // Size and filename are captured now, so later setter calls do not affect this task; the
    // stream is read on the pool thread.
    PDFThumbnailCreator creator = new PDFThumbnailCreator(this.filename, in, thumbnail, this.width, this.height);
    Future<String> running = startThread(creator);
    try {
      // The worker returns "success" or "error"; anything other than "success" reports failure.
      if (!"success".equals(running.get(MAX_SECONDS, TimeUnit.SECONDS))) return false;
    } catch (TimeoutException ex) {
      // Interrupt the worker so the single pool thread can move on; false is returned whether or
      // not rendering actually stops.
      running.cancel(true);
      return false;
    } catch (InterruptedException | ExecutionException ex) {
      return false;
    }
    return true;
  }

  /**
   * Submits the task creating the thumbnail to the thread pool.
   *
   * @param thread The thread to execute
   * @return The status
   */
  private static Future<String> startThread(Callable<String> thread) {
    return threadPool.submit(thread);
  }

  /**
   * Uses PDFBox to create a thumbnail.
   *
   */
  private static class PDFThumbnailCreator implements Callable<String> {

    /**
     * The logger
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(PDFThumbnail.class);

    /**
     * The original PDF filename, if available.
     */
    private final String filename;

    /**
     * The requested height of the thumbnail to create.
     */
    private final int height;

    /**
     * The requested width of the thumbnail to create.
     */
    private final int width;

    /**
     * The input stream of the data to read.
     */
    private final InputStream in;

    /**
     * The thumbnail file to write to.
     */
    private final File thumbnail;

    /**
     * Creates a thumbnail for the specified PDF file.
     *
     * @param filename  The name of the file
     * @param in        The input stream of the data to read
     * @param thumbnail The name of the thumbnail to create
     * @param width     The requested width of the thumbnail to create
     * @param height    The requested height of the thumbnail to create
     */
    private PDFThumbnailCreator(String filename, InputStream in, File thumbnail, int width, int height) {
      this.filename = filename;
      this.width = width;
      this.height = height;
      this.in = in;
      this.thumbnail = thumbnail;
    }

    @Override
    public String call() {
      LOGGER.debug("Creating thumbnail ({}x{}) for PDF {}", this.width, this.height, this.filename);
      // The thumbnail file is created or truncated before the PDF is parsed, and the parsed
      // document is buffered in temp files rather than on the heap.
      try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(this.thumbnail));
          PDDocument document = PDDocument.load(this.in, MemoryUsageSetting.setupTempFileOnly())) {
        // Do not keep images.
        document.setResourceCache(new DefaultResourceCache() {
          // A no-op put means image XObjects are never cached, which keeps memory bounded.
          @Override
          public void put(COSObject indirect, PDXObject xobject) {
            // Do Nothing
          }
        });
        // Only the first page's crop box is used; a PDF with no pages throws here and yields
        // "error".
        PDRectangle page = document.getPage(0).getCropBox();
        float scaleWidth = this.width / page.getWidth();
        float scaleHeight = this.height / page.getHeight();
        // The smaller scale fits the page inside the box and keeps its aspect ratio, e.g. a
        // 612x792pt page in 200x200 gives about 154x200.
        float scale = Math.min(scaleHeight, scaleWidth);
        LOGGER.debug("Scale is {}", scale);

        PDFRenderer pdfRenderer = new PDFRenderer(document);
        pdfRenderer.setSubsamplingAllowed(true);
        BufferedImage image = pdfRenderer.renderImage(0, scale, ImageType.RGB);

        ImageIOUtil.writeImage(image, "jpeg", bout);
      } catch (Exception ex) {
        // interrupted() also clears the flag, so the pooled thread starts its next task
        // uninterrupted.
        if (Thread.interrupted()) {
          LOGGER.error("PDF creation interrupted for {}", this.filename, ex);
        } else {
          LOGGER.error("Failed to create PDF for {}", this.filename, ex);
        }
        return "error";
      } finally {
        LOGGER.debug("Finished for {}!", this.filename);
      }
      return "success";
    }
  }
}
