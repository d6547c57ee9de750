/*
 * Runs the MIDlet lifecycle, keeps the display, the canvas and the image tables in static fields,
 * and decodes image records from a data stream. The first startApp creates the full-screen
 * ArmyScreen canvas and starts its thread, and pauseApp and destroyApp pass on to that canvas.
 * readFrame reads one record of encoded image bytes plus optional per-frame byte patches, builds
 * images into an array the caller gives, and writes the frame count and a mirror bit into a flag
 * slot. setFlags and getFlags pack a two-bit value and single-bit switches into flagState.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GMIDlet
  extends MIDlet
{
  public static final byte[] keyCodes = new byte[15];
  public static GMIDlet midlet;
  public static Graphics graphics;
  public static Display display;
  public static AbstractGameCanvas canvas;
  public static Image[] images;
  public static byte[] imageFlags;
  public static Image[] extraImages;
  public static byte[] extraFlags;
  /**
   * Bit field used through setFlags and getFlags: the low two bits hold a value from 0 to 3, and
   * the other bits are on/off switches.
   */
  public static byte flagState = 39;
  
  public void startApp()
  {
    midlet = this;
    // startApp runs again after each pauseApp, so this check stops a second canvas and thread from
    // being built.
    if (display == null) {
      display = Display.getDisplay(this);
      canvas = new ArmyScreen();
      canvas.setFullScreenMode(true);
      canvas.startThread();
    }
  }
  
  public void pauseApp()
  {
    if (canvas != null) {
      canvas.hideNotify();
    }
  }
  
  public void destroyApp(boolean unconditional)
  {
    canvas.stopGame();
  }
  
  public static void allocateImages(int count)
  {
    images = new Image[count];
    imageFlags = new byte[images.length];
  }
  
  /**
   * A negative frameIndex decodes every frame, while zero or more decodes only that frame and
   * skips the other patch sets, so the stream always ends right after the record unless it is
   * empty. Slots that already hold an image are kept, and any failure leaves as an unchecked
   * throw.
   */
  public static void readFrame(DataInputStream dis, Image[] imageArray, byte[] flagArray, int arrayIndex, int frameIndex)
  {
    try
    {
      short newFlags = 0;
      Image img = null;
      // header bit 0x2: further frames are stored as byte patches; bit 0x4: mirrored copies are built too
      byte header = dis.readByte();
      short dataLength = dis.readShort();
      boolean singleFrame = (header & 0x2) == 0;
      if (singleFrame) {
        frameIndex = 0;
      }
      // A zero length means no frame count follows and the flag slot is left unchanged.
      if (dataLength == 0) {
        return;
      }
      byte[] pixels = new byte[dataLength];
      dis.readFully(pixels);
      short frameCount = singleFrame ? 1 : dis.readShort();
      Image frameData;
      int diffCount;
      if (frameIndex < 0)
      {
        int imgIdx = arrayIndex;
        byte[] modifiedPixels = new byte[pixels.length];
        for (int i = 0; i < frameCount; i++)
        {
          newFlags = (short)(newFlags | 1 << 8 + i);
          // Each frame starts again from the base bytes, so each patch set applies to frame 0, not
          // to the frame before it.
          System.arraycopy(pixels, 0, modifiedPixels, 0, pixels.length);
          if (i > 0)
          {
            // patch count; 0 means a 16-bit count follows
            diffCount = dis.readUnsignedByte();
            if (diffCount == 0) {
              diffCount = dis.readShort();
            }
            for (int s = 0; s < diffCount; s++)
            {
              // Each patch is a 16-bit offset and one replacement byte, 3 bytes in all, which is
              // why the skip loops skip diffCount * 3.
              int idx = dis.readShort();
              modifiedPixels[idx] = dis.readByte();
            }
          }
          if (imageArray[imgIdx] == null) {
            img = Image.createImage(modifiedPixels, 0, modifiedPixels.length);
            imageArray[imgIdx] = img;
            try
            {
              Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
          }
          imgIdx++;
          if (((header & 0x4) != 0) && (imageArray[imgIdx] == null))
          {
            imageArray[imgIdx] = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
            try
            {
              Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
          }
          // With mirroring, frame i goes to arrayIndex + 2i and its TRANS_MIRROR copy to the next
          // slot. Without mirroring, frames are consecutive unless the flag slot already holds -1,
          // in which case every other slot is left free.
          if (((header & 0x4) != 0) || (flagArray[arrayIndex] == -1)) {
            imgIdx++;
          }
        }
      }
      else
      {
        int i = 0;
        if (frameIndex > 0)
        {
          // skip the patches of the preceding frames
          while (++i < frameIndex) {
            diffCount = dis.readUnsignedByte();
            if (diffCount == 0) {
              diffCount = dis.readShort();
            }
            dis.skipBytes(diffCount * 3);
          }
          diffCount = dis.readUnsignedByte();
          if (diffCount == 0) {
            diffCount = dis.readShort();
          }
          for (int s = 0; s < diffCount; s++)
          {
            int idx = dis.readShort();
            pixels[idx] = dis.readByte();
          }
        }
        newFlags = (short)(newFlags | 1 << 8 + frameIndex);
        // This branch always uses the paired layout, whether or not the mirror bit is set.
        if (imageArray[(arrayIndex + frameIndex * 2)] == null)
        {
          frameData = Image.createImage(pixels, 0, pixels.length);
          try
          {
            Thread.sleep(50L);
          }
          catch (InterruptedException ex) {}
          imageArray[(arrayIndex + frameIndex * 2)] = frameData;
          if ((header & 0x4) != 0)
          {
            imageArray[(arrayIndex + frameIndex * 2 + 1)] = Image.createImage(frameData, 0, 0, frameData.getWidth(), frameData.getHeight(), 2);
            try
            {
              Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
          }
        }
        // skip the patches of the remaining frames
        while (++i < frameCount)
        {
          diffCount = dis.readUnsignedByte();
          if (diffCount == 0) {
            diffCount = dis.readShort();
          }
          dis.skipBytes(diffCount * 3);
        }
      }
      flagArray[arrayIndex] = ((byte)frameCount);
      // The cast to byte keeps only the low 8 bits of the OR. Example: 3 frames with mirroring
      // gives 3 | 0x80, stored as -125.
      flagArray[arrayIndex] = ((byte)(flagArray[arrayIndex] | newFlags));
      if ((header & 0x4) != 0) {
        flagArray[arrayIndex] = ((byte)(flagArray[arrayIndex] | 0x80));
      }
    }
    catch (Throwable ex)
    {
      throw GMIDlet.<RuntimeException>rethrow(ex);
    }
  }
  
  public static void setFlags(int flag, int val)
  {
    // For single-bit flags any nonzero val becomes -1 (all bits set), so flag & val sets the bit.
    // Flag 3 takes val as a two-bit value.
    if ((flag != 3) && (val != 0)) {
      val = -1;
    }
    // Clears the flag's bits, then ORs in the new ones. Example: from 39 (binary 100111),
    // setFlags(3, 2) gives 36 | 2 = 38, and getFlags(3) then returns 2.
    flagState = ((byte)(~flag & flagState | flag & val));
  }
  
  public static int getFlags(int flag)
  {
    if (flag == 3) {
      return flagState & 0x3;
    }
    return (flagState & flag) > 0 ? 1 : 0;
  }
  
  public static void playBeep()
  {
    try
    {
      Manager.playTone(69, 500, 100);
    }
    catch (Exception ex) {}
  }
  
  // passes checked exceptions on without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // T is erased at run time, so this cast is never checked and the exception goes out unchanged.
    // Callers write throw rethrow(ex) so the compiler sees the method end.
    throw (T)thrown;
  }
}
