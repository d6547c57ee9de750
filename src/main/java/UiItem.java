/*
 * A typed layout item that can carry a caption, a list of message indexes and a data object, and
 * that paints and measures itself. The type byte decides how data is read: text, an indexed choice
 * of strings or child items, an image or image cell, a line, a GameEngine drawing, a two-part row,
 * a block of lines or a horizontal row of children. paint, measureHeight and measureWidth switch
 * on the same type codes, so a layout can size items before painting them. Text goes through
 * GameEngine calls, with align passed as their first argument.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiItem
{
  public final byte type;
  public byte align;
  public byte defaultAlign;
  public byte altAlign;
  /**
   * Message indexes used when data is null, or next to data. With more than one entry, index picks
   * the one that type 0 shows.
   */
  public int[] labelIndexes;
  /**
   * Caption drawn above the content, as an index into labels; -1 means no caption.
   */
  public short labelIndex;
  public Object data;
  /**
   * Selected entry for String[], UiItem[] or labelIndexes. Type 7 instead uses it as the distance
   * from x to the right end of its second part.
   */
  public short index;
  /**
   * Read from AbstractGameCanvas.messages when the item is built, so later assigning a new array
   * to that field does not reach existing items.
   */
  public String[] labels = AbstractGameCanvas.messages;
  public short x;
  public short y = 1;
  public boolean selectable = true;
  public byte tag;
  public short width;
  public short height;
  public boolean noBack;
  public short screenY;
  public short screenX;
  
  /**
   * Leaves defaultAlign and altAlign at 0, while the int-caption constructor copies align into
   * both.
   */
  public UiItem(int type, int[] captionIdx, Object data)
  {
    this.type = ((byte)type);
    this.labelIndexes = captionIdx;
    this.data = data;
    this.labelIndex = -1;
    initAlign(type);
  }
  
  public UiItem(int type, int captionIdx, Object data)
  {
    this.type = ((byte)type);
    // A negative caption index leaves labelIndexes null, so only data is shown.
    if (captionIdx >= 0)
    {
      this.labelIndexes = new int[1];
      this.labelIndexes[0] = captionIdx;
    }
    this.data = data;
    this.labelIndex = -1;
    initAlign(type);
    this.defaultAlign = this.align;
    this.altAlign = this.align;
  }
  
  public UiItem(int type, int value)
  {
    this.type = ((byte)type);
    if (value >= 0)
    {
      this.labelIndexes = new int[1];
      this.labelIndexes[0] = value;
    }
    this.labelIndex = -1;
    initAlign(type);
  }
  
  public UiItem(int type, String data)
  {
    this.type = ((byte)type);
    this.data = data;
    this.labelIndex = -1;
    initAlign(type);
  }
  
  private void initAlign(int type)
  {
    // Types 0 and 8 get 0, and every other type, 6 included, gets 3.
    switch (type)
    {
    case 0: 
    case 8: 
      this.align = 0;
      break;
    case 6: 
      this.align = 3;
      break;
    default: 
      this.align = 3;
    }
  }
  
  public void paint(Graphics g, int flags)
  {
    int tim = 0;
    // The caption uses argument 1 when align equals altAlign and 0 otherwise. g is then shifted
    // down by the caption height so the content keeps its own y, and the last step shifts it back.
    if (this.labelIndex != -1)
    {
      int idx = this.align == this.altAlign ? 1 : 0;
      tim += GameEngine.lineHeight(idx);
      GameEngine.drawStringAt(idx, labels[this.labelIndex], this.x, this.y, flags);
      g.translate(0, tim);
    }
    if (this.data != null)
    {
      Image img;
      int[] palette;
      int plen;
      int i;
      switch (this.type)
      {
      case 0: 
        // Each data kind is tried in turn, and anything not matched is read as a UiItem[] indexed
        // by index.
        if ((this.data instanceof String))
        {
          GameEngine.drawStringAt(this.align, (String)this.data, this.x, this.y, flags);
        }
        else if ((this.data instanceof String[]))
        {
          GameEngine.drawStringAt(this.align, ((String[])(String[])this.data)[this.index], this.x, this.y, flags);
        }
        else if ((this.data instanceof UiItem))
        {
          ((UiItem)this.data).paint(g, flags);
        }
        else if ((this.data instanceof Image))
        {
          GMIDlet.graphics.drawImage((Image)this.data, this.x, this.y, flags);
        }
        else
        {
          ((UiItem[])(UiItem[])this.data)[this.index].paint(g, flags);
        }
        break;
      case 1: 
        GameEngine.drawStringAt(this.align, (String)this.data, this.x, this.y, flags);
        break;
      case 4: 
        if ((this.data instanceof byte[]))
        {
          img = GMIDlet.images[((byte[])(byte[])this.data)[0]];
          if (((byte[])(byte[])this.data).length == 2) {
            GMIDlet.graphics.drawImage(img, this.x, this.y, ((byte[])(byte[])this.data)[1]);
          } else {
            GameEngine.drawCell(img, this.x, this.y, ((byte[])(byte[])this.data)[1], ((byte[])(byte[])this.data)[2], ((byte[])(byte[])this.data)[3], ((byte[])(byte[])this.data)[4]);
          }
        }
        break;
      case 10: 
        // Data is {length, color}. The line lies at y 0 of the current translation, not at x, y.
        // Flag 0x8 (Graphics.RIGHT) ends it at 0 and flag 0x1 (HCENTER) centres it. Example:
        // length 40, centred, runs from -20 to 20.
        palette = (int[])(int[])this.data;
        GMIDlet.graphics.setColor(palette[1]);
        int a = 0;
        plen = palette[0];
        if ((flags & 0x8) != 0) {
          a -= plen;
        } else if ((flags & 0x1) != 0) {
          a -= (plen >> 1);
        }
        GMIDlet.graphics.drawLine(a, 0, a + plen, 0);
        break;
      case 6: 
        GameEngine c = (GameEngine)this.data;
        int tcord = g.getTranslateX();int tcord2 = g.getTranslateY();
        // The translation is removed so drawVariant gets absolute coordinates, with y raised by
        // topEdge, and then it is restored.
        g.translate(-tcord, -tcord2);
        c.drawVariant(tcord + this.x, this.y + tcord2 - c.topEdge());
        g.translate(tcord, tcord2);
        break;
      case 7: 
        String[] parts = (String[])(String[])this.data;
        // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, so parts[0] starts at x and parts[1] ends
        // at x + index.
        GameEngine.drawStringAt(this.align, parts[0], this.x, this.y, 20);
        int xoff = 0;
        int nw = GameEngine.stringWidth(this.align, parts[0]) + GameEngine.stringWidth(this.align, parts[1]);
        // second part moves to the next line when both do not fit
        if (nw > this.x + this.index) {
          xoff = GameEngine.lineHeight(this.align);
        }
        GameEngine.drawStringAt(this.align, parts[1], this.x + this.index, this.y + xoff, 24);
        break;
      case 8: 
        plen = this.y;
        int sl = GameEngine.lineHeight(this.align);
        for (i = 0; i < ((String[])(String[])this.data).length; i++)
        {
          GameEngine.drawStringAt(this.align, ((String[])(String[])this.data)[i], this.x, plen, flags);
          plen += sl;
        }
        break;
      case 9: 
        UiItem[] items = (UiItem[])(UiItem[])this.data;
        plen = g.getTranslateX();
        for (i = 0; i < items.length; i++)
        {
          UiItem ui;
          (ui = items[i]).paint(g, flags);
          // Each child paints at the current origin, then the origin moves right by the child's
          // width. The step after the loop puts the X translation back where the row began.
          g.translate(ui.measureWidth(), 0);
        }
        g.translate(plen - g.getTranslateX(), 0);
      }
      // Items that delegate to child items stop here, so their labelIndexes are not painted. Other
      // data kinds still draw labelIndexes below.
      if ((this.type == 0) && (((this.data instanceof UiItem)) || ((this.data instanceof UiItem[])))) {
        g.translate(0, -tim);
        return;
      }
    }
    if (this.labelIndexes != null) {
      switch (this.type)
      {
      case 0: 
        // index picks the label only when there are several and it is in range; otherwise the
        // first label is shown.
        if ((this.labelIndexes.length > 1) && (this.index < this.labelIndexes.length)) {
          GameEngine.drawStringAt(this.align, labels[this.labelIndexes[this.index]], this.x, this.y, flags);
        } else {
          GameEngine.drawStringAt(this.align, labels[this.labelIndexes[0]], this.x, this.y, flags);
        }
        break;
      case 1: 
        GameEngine.drawStringAt(this.align, labels[this.labelIndexes[0]], this.x, this.y, flags);
        break;
      case 8: 
        int off = 0;
        int sl = GameEngine.lineHeight(this.align);
        for (int i = 0; i < this.labelIndexes.length; i++)
        {
          GameEngine.drawStringAt(this.align, labels[this.labelIndexes[i]], this.x, this.y + off, flags);
          off += sl;
        }
      }
    }
    g.translate(0, -tim);
  }
  
  public void setSelectedIndex(int idx)
  {
    this.index = ((short)idx);
  }
  
  public boolean isSelectable()
  {
    // Only types 0, 3, 8 and 9 can be selected, and only while selectable is true.
    return (this.selectable) && ((this.type == 3) || (this.type == 0) || (this.type == 8) || (this.type == 9));
  }
  
  /**
   * Caption height plus content height, by the same type codes paint uses. Types with data but no
   * case here fall back to the labelIndexes height.
   */
  public int measureHeight()
  {
    int result = 0;
    if (this.labelIndex != -1) {
      result += GameEngine.lineHeight(this.align);
    }
    measureData: if (this.data != null) {
      switch (this.type)
      {
      // Types 0 and 1 break to the checks after the switch, which size by the kind of data; String
      // and String[] take one line height.
      case 0: 
      case 1: 
        break;
      case 4: 
        if (((this.data instanceof byte[])) || ((this.data instanceof Object[])))
        {
          // Data may also be {label, byte[] params}. A cell's height is the image height divided
          // by byte 2.
          byte[] imageParams = (this.data instanceof byte[]) ? (byte[])this.data : (byte[])((Object[])this.data)[1];
          Image img = GMIDlet.images[imageParams[0]];
          if (imageParams.length == 2) {
            return result + img.getHeight();
          }
          return result + img.getHeight() / imageParams[2];
        }
        // other data falls through to case 6
      case 6: 
        GameEngine c = (GameEngine)this.data;
        // Height is the span from topEdge to bottomEdge of the drawing.
        return result + (c.bottomEdge() - c.topEdge());
      case 7: 
        // Subtracts 2, then adds y plus another line when the parts wrap, and the break adds one
        // line height. Example: line height 12, y 1, no caption gives 10 unwrapped and -2 + 1 + 12
        // + 12 = 23 wrapped.
        result -= 2;
        String[] parts = (String[])(String[])this.data;
        int nw = GameEngine.stringWidth(this.align, parts[0]) + GameEngine.stringWidth(this.align, parts[1]);
        if (nw > this.x + this.index) {
          result += this.y + GameEngine.lineHeight(this.align);
        }
        break;
      case 8: 
        return result + ((String[])(String[])this.data).length * (GameEngine.lineHeight(this.align) + 0);
      case 9: 
        // A row is as tall as its tallest child.
        int h = 0;
        UiItem[] items = (UiItem[])(UiItem[])this.data;
        for (int i = 0; i < items.length; i++)
        {
          int ih;
          if ((ih = items[i].measureHeight()) > h) {
            h = ih;
          }
        }
        return result + h;
      case 10: 
        // A line counts as 1 pixel tall, and its caption is not added.
        return 1;
      default: 
        // Unlisted types skip the data checks and are sized by labelIndexes alone.
        break measureData;
      }
      if ((this.data instanceof UiItem)) {
        return result + ((UiItem)this.data).measureHeight();
      }
      if ((this.data instanceof UiItem[])) {
        return result + ((UiItem[])(UiItem[])this.data)[this.index].measureHeight();
      }
      if ((this.data instanceof Image)) {
        return result + ((Image)this.data).getHeight();
      }
      return result + GameEngine.lineHeight(this.align);
    }
    if (this.labelIndexes != null) {
      switch (this.type)
      {
      case 0: 
      case 1: 
        return result + GameEngine.lineHeight(this.align);
      case 8: 
        return result + this.labelIndexes.length * (GameEngine.lineHeight(this.align) + 0);
      }
    }
    return result;
  }
  
  /**
   * Content width, raised to the caption width when that is larger. Types without a case here
   * measure only the caption.
   */
  public int measureWidth()
  {
    int res = 0;
    switch (this.type)
    {
    case 0: 
    case 1: 
      if (this.data != null)
      {
        // Image data under types 0 and 1 matches none of these and measures 0.
        if ((this.data instanceof String)) {
          res = GameEngine.stringWidth(this.align, (String)this.data);
        } else if ((this.data instanceof String[])) {
          res = GameEngine.stringWidth(this.align, ((String[])(String[])this.data)[this.index]);
        } else if ((this.data instanceof UiItem)) {
          res = ((UiItem)this.data).measureWidth();
        } else if ((this.data instanceof UiItem[])) {
          res = ((UiItem[])(UiItem[])this.data)[this.index].measureWidth();
        }
      }
      else if (this.labelIndexes != null) {
        if ((this.labelIndexes.length > 1) && (this.index < this.labelIndexes.length)) {
          res = GameEngine.stringWidth(this.align, labels[this.labelIndexes[this.index]]);
        } else {
          res = GameEngine.stringWidth(this.align, labels[this.labelIndexes[0]]);
        }
      }
      break;
    case 8: 
      if (this.data != null)
      {
        String[] parts = (String[])(String[])this.data;
        for (int i = 0; i < parts.length; i++) {
          res = Math.max(res, GameEngine.stringWidth(this.align, parts[i]));
        }
      }
      break;
    case 4: 
      if (this.data != null)
      {
        int textOffset = 0;
        byte[] imageParams;
        if ((this.data instanceof byte[]))
        {
          imageParams = (byte[])(byte[])this.data;
        }
        else
        {
          // The label's width is added in front of the image width.
          String label = (String)((Object[])this.data)[0];
          imageParams = (byte[])(byte[])((Object[])this.data)[1];
          textOffset = GameEngine.stringWidth(this.align, label);
        }
        Image img = GMIDlet.images[imageParams[0]];
        if (imageParams.length == 2) {
          res = textOffset + img.getWidth();
        } else {
          // A cell's width is the image width divided by byte 1. Example: a 96-pixel strip with
          // byte 1 set to 4 measures 24.
          res = textOffset + img.getWidth() / imageParams[1];
        }
      }
      break;
    case 9: 
      UiItem[] items = (UiItem[])(UiItem[])this.data;
      for (int i = 0; i < items.length; i++) {
        // A row is as wide as all its children together.
        res += items[i].measureWidth();
      }
      break;
    case 10: 
      res = ((int[])(int[])this.data)[0];
    }
    if (this.labelIndex != -1) {
      // The caption width always uses argument 0, while paint picks 0 or 1 by comparing align with
      // altAlign.
      res = Math.max(res, GameEngine.stringWidth(0, labels[this.labelIndex]));
    }
    return res;
  }
}
