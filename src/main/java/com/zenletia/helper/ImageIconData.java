/*
 * An ImageIcon that keeps the raw bytes it was built from and a scale ratio. Stream constructors
 * read the whole stream into an array, which closes the stream, then load the image from those
 * bytes and, once loading completes, replace it with a copy scaled by the ratio. getImageData
 * still returns the unscaled bytes.
 */
package com.zenletia.helper;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class ImageIconData extends ImageIcon {
  protected byte[] imageData;
  protected float ratio;

  public ImageIconData(InputStream is) throws IOException {
    this(is, 1);
  }

  public ImageIconData(InputStream is, float ratio) throws IOException {
    this(streamToArray(is), ratio);
  }

  public ImageIconData(byte[] imageData, float ratio) {
    super(imageData);
    this.imageData = imageData;
    this.ratio = ratio;

    int status = 0;
    // Polls the load status until it is complete, aborted or errored; the last two leave the loop
    // and reach the error message below.
    do {
      status = getImageLoadStatus();
      if (status == MediaTracker.ABORTED || status == MediaTracker.ERRORED) {
        break;
      }
      else if (status == MediaTracker.COMPLETE) {
        if (ratio != 1) {
          Image image = getImage();
          int w = image.getWidth(null);
          int h = image.getHeight(null);
          // Width and height are multiplied and truncated: a 200x101 image at ratio 0.5 becomes
          // 100x50.
          Image newImage = image.getScaledInstance((int) (w * ratio), (int) (h * ratio),
            Image.SCALE_DEFAULT);
          setImage(newImage);
        }
        return;
      }
    } while (true);

    System.err.println("Error loading image");
  }

  public static byte[] streamToArray(InputStream is) throws IOException {
    List bytes = new ArrayList();
    // Each byte is boxed on the way; the cast keeps the low eight bits of each read value.
    for (int b = is.read(); b != -1; b = is.read()) {
      bytes.add(new Byte((byte) b));
    }
    is.close();
    byte[] result = new byte[bytes.size()];
    Iterator it = bytes.iterator();
    for (int i = 0; i < result.length; i++) {
      result[i] = ((Byte) it.next()).byteValue();
    }
    return result;
  }

  public float getRatio() {
    return ratio;
  }

  public byte[] getImageData() {
    return imageData;
  }
}
