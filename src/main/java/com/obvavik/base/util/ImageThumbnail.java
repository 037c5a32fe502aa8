package com.obvavik.base.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * It creates scaled down images while maintaining the ratio of the original images.
 *
 */
public final class ImageThumbnail implements Thumbnail {

  /**
   * The default size for the thumbnails.
   */
  public static final int DEFAULT_SIZE = 120;


  /**
   * Various values for image orientation tag.
   *
   */
  private enum ImageOrientation {

    NORMAL(1, "Normal"),                   // Normal --> normal
    FLIP_H(2, "FlipH"),                    // Mirror --> flip horizontally
    ROTATE_180(3, "Rotate180"),            // 180 -> 180 degrees
    FLIP_V(4, "FlipV"),                    // Flip --> flip vertically
    FLIP_V_ROTATE_90(5, "FlipVRotate90"),  // Flip+Rotate --> flip vertically then rotate CW 90
    ROTATE_270(6, "Rotate270"),            // Rotate 270 -> rotate CW 270
    FLIP_H_ROTATE_90(7, "FlipHRotate90"),  // Mirror+Rotate --> flip horizontally then rotate CW 90
    ROTATE_90(8, "Rotate90");              // Rotate 90 -> rotate CW 90

    final int code;
    final String value;

    ImageOrientation(int code, String value){
      this.code = code;
      this.value = value;
    }

    public static ImageOrientation forCode(int code) {
      for(ImageOrientation orientation : values()) {
        if (orientation.code == code)
          return orientation;
      }
      // Unknown codes are treated as NORMAL, so no transform is applied.
      return NORMAL;
    }

    public static ImageOrientation forValue(String value) {
      for(ImageOrientation orientation : values()){
        // The value must not be null, because it is the receiver of equals.
        if (value.equals(orientation.value))
          return orientation;
      }
      return NORMAL;
    }

    boolean isRotated() {
      // Codes 5 to 8 turn the image by a quarter, so the output swaps width and height.
      return this.code > 4;
    }

  }

  /**
   * The default value for the interpolation to use. Bilinear is the fastest.
   */
  private static final Object DEFAULT_INTERPOLATION = RenderingHints.VALUE_INTERPOLATION_BILINEAR;


  private int height = DEFAULT_SIZE;

  private int width = DEFAULT_SIZE;

  /**
   * This initialiser depends on the field order. Height and width are declared above it, so they
   * already hold 120 here and the ratio starts at 1.0. If this line moved above them, it would
   * compute 0/0 and give NaN.
   */
  private double ratio = updateRatio();

  private boolean preserve = true;

  /**
   * Sets the maximum height of the thumbnail.
   */
  @Override
  public void setHeight(int height) throws IllegalArgumentException {
    // A positive height keeps the width/height ratio finite and non-zero.
    if (height <= 0)
      throw new IllegalArgumentException("The maximum height must be a positive integer");
    this.height = height;
    this.ratio = updateRatio();
  }

  @Override
  public int getHeight() {
    return this.height;
  }

  /**
   * Sets the maximum width of the thumbnail.
   */
  @Override
  public void setWidth(int width) throws IllegalArgumentException {
    // A positive width keeps the width/height ratio non-zero.
    if (width <= 0)
      throw new IllegalArgumentException("The maximum width must be a positive integer");
    this.width = width;
    this.ratio = updateRatio();
  }

  @Override
  public int getWidth() {
    return this.width;
  }

  /**
   *
   * @return true if proportions are preserved.
   */
  public boolean preserveProportions() {
    return this.preserve;
  }

  /**
   * This allows to create a square and set the border translucent.
   *
   * @param preserve if true it preserves the proportions of the original image
   */
  public void setPreserveProportions(boolean preserve) {
    this.preserve = preserve;
  }

  /**
   * Creates a thumbnail of the specified size for the original and stores it in the thumbnail.
   *
   * It supports JPGs, PNGs, and GIFs
   *
   * @param original  the original image
   * @param thumbnail  the where the thumbnail will be stored
   *
   * @return  true if the thumbnail could be created
   */
  @Override
  public boolean createThumbnail(File original, File thumbnail) throws IOException {
    // The thumbnail file is opened before the original is read, so it is created even when false
    // is returned.
    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(thumbnail))) {
      BufferedImage image = ImageIO.read(original);
      if (image == null)
        return false;

      // Locale.ROOT keeps the lower-casing independent of the default locale, so extension checks
      // such as "jpg" stay stable.
      String name = original.getName().toLowerCase(Locale.ROOT);
      // For files, alpha is decided by the extension alone, not by the decoded colour model.
      boolean hasAlpha = name.endsWith("png") || name.endsWith("gif");
      ImageOrientation orientation = ImageOrientation.NORMAL;

      if (name.endsWith("jpg") || name.endsWith("jpeg"))
        orientation = getOrientation(original);

      BufferedImage thumbnailImage = createThumbnail(image, hasAlpha, orientation);
      // JPEG is used only when proportions are preserved and there is no alpha. Square thumbnails
      // have transparent borders and are always written as PNG.
      ImageIO.write(thumbnailImage, this.preserve && !hasAlpha? "jpeg" : "png", out);
      return true;
    }
  }

  /**
   * Creates a thumbnail of the specified size for the original and stores it in the thumbnail.
   *
   * It supports JPGs, PNGs, and GIFs
   *
   * @param in         the original image as input stream
   * @param thumbnail  the where the thumbnail will be stored
   *
   * @return  true if the thumbnail could be created
   */
  @Override
  public boolean createThumbnail(InputStream in, File thumbnail) throws IOException {
    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(thumbnail))) {
      return createThumbnail(in, out);
    }
  }

  /**
   * Creates a thumbnail of the specified size for the original and stores it in the thumbnail.
   *
   * It supports JPGs, PNGs, and GIFs
   *
   * @param in   the original image as input stream
   * @param out  the where the thumbnail will be streamed
   *
   * @return  true if the thumbnail could be created
   */
  public boolean createThumbnail(InputStream in, OutputStream out) throws IOException {
    // Read the image, trying different readers until successful
    ImageInputStream iis = ImageIO.createImageInputStream(in);
    // Each candidate reader must start from the first byte, so the position is marked once here
    // and reset before every attempt.
    iis.mark(); // mark so we can reset
    Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
    BufferedImage image = null;
    ImageOrientation orientation = ImageOrientation.NORMAL;
    // The loop stops at the first reader that returns an image, and the orientation comes from
    // that same reader.
    while (imageReaders.hasNext() && image == null) {
      ImageReader reader = imageReaders.next();
      iis.reset(); // make sure we start from the beginning to read image
      reader.setInput(iis);
      image = reader.read(0);
      orientation = getOrientation(reader);
    }
    if (image == null)
      return false;

    // Create a thumbnail
    boolean hasAlpha = image.getColorModel().hasAlpha();
    BufferedImage thumbnailImage = createThumbnail(image, hasAlpha, orientation);
    ImageIO.write(thumbnailImage, this.preserve && !hasAlpha ? "jpeg" : "png", out);
    return true;
  }

  /**
   * Create a thumbnail image
   *
   * @param image The image
   * @param hasAlpha Whether the image has Alpha values
   * @param orientation The orientation
   *
   * @return the thumnail
   */
  private BufferedImage createThumbnail(BufferedImage image, boolean hasAlpha, ImageOrientation orientation) {
    // Adjust orientation if needed
    BufferedImage adjustedImage = adjustOrientation(image, orientation);

    // Resize
    int adjustedWidth  = adjustedImage.getWidth();
    int adjustedHeight = adjustedImage.getHeight();
    // Images that already fit inside the box keep their own size and are never enlarged.
    if (adjustedImage.getWidth() > this.width || adjustedImage.getHeight() > this.height) {
      double adjustedRatio = (double) adjustedWidth / (double) adjustedHeight;
      // For a 120x120 box (ratio 1.0) and a 600x300 image (ratio 2.0), the height becomes
      // (int)(120 / 2.0) = 60 and the width stays at 120. When the two ratios are equal, both
      // sides take the box size.
      adjustedHeight = this.ratio < adjustedRatio ? (int) (this.width / adjustedRatio) : this.height;
      adjustedWidth  = this.ratio > adjustedRatio ? (int) (this.height * adjustedRatio) : this.width;
    }

    // draw the thumbnail
    if (this.preserve) { // preserves proportions
      BufferedImage thumbnailImage = new BufferedImage(adjustedWidth, adjustedHeight, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = thumbnailImage.createGraphics();
      // configure graphics
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, DEFAULT_INTERPOLATION);
      // draw in graphics context from source image
      graphics.drawImage(adjustedImage, 0, 0, adjustedWidth, adjustedHeight, null);
      // Releases the graphics context's resources, since it is not reused.
      graphics.dispose();
      return thumbnailImage;
    } else { // squares the image
      BufferedImage thumbnailImage = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = thumbnailImage.createGraphics();
      // configure graphics
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, DEFAULT_INTERPOLATION);
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // draw
      graphics.drawImage(adjustedImage, (this.width - adjustedWidth) / 2, (this.height - adjustedHeight) / 2, adjustedWidth, adjustedHeight, null);
      graphics.dispose();
      return thumbnailImage;
    }
  }

  /**
   * This method updates the internally stored width/height ratio
   */
  private double updateRatio() {
    return (double) this.width / (double) this.height;
  }

  /**
   * Return the orientation of an image from the meta tags of the image if present.
   *
   * @param imageFile the image file
   * @return the orientation of the image or NORMAL if not available
   */
  private static ImageOrientation getOrientation(File imageFile) throws IOException {
    ImageOrientation orientation = ImageOrientation.NORMAL;
    try {
      Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
      Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
      if (directory != null)
        orientation = ImageOrientation.forCode(directory.getInt(ExifIFD0Directory.TAG_ORIENTATION));
    } catch (MetadataException | ImageProcessingException e) { }
    return orientation;
  }

  /**
   * Return the orientation of an image from the meta tags of the image if present.
   *
   * @param reader the image reader
   * @return the orientation of the image or NORMAL if not available
   */
  private static ImageOrientation getOrientation(ImageReader reader) throws IOException {
    // don't know how to get the metadata from other image types
    if(!"JPEG".equals(reader.getFormatName()))
      return ImageOrientation.NORMAL;

    IIOMetadata metadata = reader.getImageMetadata(0);
    if (metadata != null) {
      // In the standard metadata tree, the Dimension/ImageOrientation "value" attribute carries
      // strings such as "Rotate90", which match the enum values.
      Node node = metadata.getAsTree("javax_imageio_1.0");
      NodeList list = node.getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
        // Search the dimension field for Image Orientation
        if ("Dimension".equals(list.item(i).getNodeName())) {
          NodeList dimension = list.item(i).getChildNodes();
          for (int j = 0; j < dimension.getLength(); j++) {
            if ("ImageOrientation".equals(dimension.item(j).getNodeName())) {
              NamedNodeMap att = dimension.item(j).getAttributes();
              String orientation = att.getNamedItem("value").getNodeValue();
              return ImageOrientation.forValue(orientation);
            }
          }
        }
      }
    }
    return ImageOrientation.NORMAL;
  }

  /**
   * Returns an image corrected for orientation
   *
   * @param image The image
   * @param orientation The image orientation
   * @return the image with correct orientation
   */
  private BufferedImage adjustOrientation(BufferedImage image, ImageOrientation orientation) {
    if(orientation == ImageOrientation.NORMAL)
      return image;
    int imageWidth  = image.getWidth(null);
    int imageHeight = image.getHeight(null);
    boolean rotate = orientation.isRotated();
    AffineTransformOp op = toAffineTransform(imageWidth, imageHeight, orientation);
    // The destination takes the source's height as its width for rotated orientations, matching
    // the translations in toAffineTransform.
    BufferedImage destinationImage = new BufferedImage(rotate ? imageHeight : imageWidth, rotate ? imageWidth : imageHeight, image.getType());
    return op.filter(image, destinationImage);
  }

  /**
   * Return an affine transform to orientation the image
   *
   * @param width The image width
   * @param height The image height
   * @param orientation The image orientation
   * @return the affine transform operation required to manipulate the image correctly
   */
  private AffineTransformOp toAffineTransform(int width, int height, ImageOrientation orientation) {
    AffineTransform affineTransform = new AffineTransform();
    switch (orientation) {
      case NORMAL:
        break;
      case FLIP_H:
        affineTransform.scale(-1.0, 1.0); // or flip(FlipOp.HORIZONTAL_FLIP);
        // Calls apply to points in reverse order: translate first, then scale. So x maps to -(x -
        // width) = width - x, which keeps the result in the visible range.
        affineTransform.translate(-width, 0);
        break;
      case ROTATE_180:
        // A point (x, y) is rotated to (-x, -y) and then shifted to (width - x, height - y).
        affineTransform.translate(width, height);
        affineTransform.rotate(Math.PI);
        break;
      case FLIP_V:
        affineTransform.scale(1.0, -1.0); // or flip (FlipOp.VERTICAL_FLIP)
        affineTransform.translate(0, -height);
        break;
      case FLIP_V_ROTATE_90:
        affineTransform.rotate(-Math.PI/2);
        affineTransform.scale(-1.0, 1.0);
        break;
      case ROTATE_270:
        // The rotation by PI/2 maps (x, y) to (-y, x), and this shift makes it (height - y, x),
        // inside a destination that is height wide.
        affineTransform.translate(height, 0);
        affineTransform.scale(1.0, 1.0);
        affineTransform.rotate(Math.PI/2);
        break;
      case FLIP_H_ROTATE_90:
        affineTransform.scale(-1.0, 1.0);
        affineTransform.translate(-height, 0);
        affineTransform.translate(0, width);
        affineTransform.rotate(3 * Math.PI / 2);
        break;
      case ROTATE_90:
        // The rotation by 3*PI/2 maps (x, y) to (y, -x), and this shift makes it (y, width - x),
        // inside a destination that is width high.
        affineTransform.translate(0, width);
        affineTransform.rotate(3 * Math.PI / 2);
        break;
      default:
        break;
    }
    // Bilinear interpolation is used here to match the interpolation used for drawing.
    return new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_BILINEAR);
  }

}
