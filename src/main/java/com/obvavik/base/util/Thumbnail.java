package com.obvavik.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@code Thumbnail} defines an interface to easily create thumbnails from images/video or sound.
 *
 */
public interface Thumbnail {

  /**
   * Set the height of the thumbnail.
   *
   * @param height The new value for the height field
   * @throws IllegalArgumentException If the new value is
   *         less than 0, nonpositive, or if this image
   *         cannot be scaled freely.
   */
  void setHeight(int height) throws IllegalArgumentException;


  /**
   * Retrieve the height of the thumbnail.
   *
   * @return The height the file was set to
   */
  int getHeight();

  /**
   * Set the width of the thumbnail.
   *
   * @param width The new value for the width field
   * @throws IllegalArgumentException If the new value is
   *         less than 0, nonpositive, or if this image
   *         cannot be scaled freely.
   */
  void setWidth(int width) throws IllegalArgumentException;

  /**
   * Retrieve the width of the thumbnail.
   *
   * @return The width the file was set to
   */
  int getWidth();

  /**
   * <p>
   * Creates a thumbnail for the specified original file.
   * </p>
   *
   * <p>
   * If the <var>thumb</var> already exist it will be replaced.
   * </p>
   *
   * @param original The original file which copy needs to be made
   * @param thumb The thumbnail to create
   * @return <code>true</code> if successful to create the thumbnail, <code>false</code> otherwise
   * @throws InterruptedException If for some reason the thumbnail generation was interrupted.
   * @throws IOException If some IO error occurred while creating the thumbnail.
   */
  boolean createThumbnail(File original, File thumb) throws InterruptedException, IOException;

  /**
   * Creates a thumbnail for the specified original file.
   *
   * <p>If the <var>thumb</var> already exist it will be replaced.
   *
   * @param resource The original file which copy needs to be made
   * @param thumb The thumbnail to create
   * @return <code>true</code> if successful to create the thumbnail, <code>false</code> otherwise
   * @throws IOException if some IO error occurred while creating the thumbnail.
   */
  boolean createThumbnail(InputStream resource, File thumb) throws IOException;

}
