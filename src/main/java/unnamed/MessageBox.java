/*
 * Runs resource loading with a progress bar, key input and a scrollable text box with selectable
 * choices, all driven through dispatch by a command code with two int arguments. Loading steps
 * through data with CMD_SET_OFFSET and the GET/LOAD commands, each advancing index and offset and
 * redrawing the progress bar. A box is set up by CMD_SET_BOX (auto-sized, measured by
 * CMD_STR_BOXSIZE and centred) or by CMD_SET_BOX_POS with CMD_SET_BOX_SIZE, drawn by CMD_DRAW_BOX
 * and driven by CMD_SCROLL_BOX or CMD_MOVE_CHOICE, which read the key bits kept by updateKeys.
 * CMD_LINE_END splits text into lines, where ';' ends a heading or choice line and '_' forces a
 * break. graphics and font are set by the caller, and font must be set before any text-box
 * command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MessageBox
{
    /**
     * Character values of '0' to '9', '*' and '#', the same numbers as the MIDP Canvas KEY_NUM,
     * KEY_STAR and KEY_POUND codes passed as the first argument of updateKeys.
     */
    public static final int MSG_0          = 48;    
    public static final int MSG_1          = 49;    
    public static final int MSG_2          = 50;    
    public static final int MSG_3          = 51;    
    public static final int MSG_4          = 52;    
    public static final int MSG_5          = 53;    
    public static final int MSG_6          = 54;    
    public static final int MSG_7          = 55;    
    public static final int MSG_8          = 56;    
    public static final int MSG_9          = 57;    
    public static final int MSG_STAR       = 42;    
    public static final int MSG_SHARP      = 35;    

    /**
     * Command codes for dispatch; 102 and 103 are also called by dispatch itself for line
     * splitting and box measuring.
     */
    public static final int CMD_RESET_PROGRESS           = 0;     
    public static final int CMD_SET_IMAGES               = 1;     
    public static final int CMD_DRAW_PROGRESS            = 2;     
    public static final int CMD_SET_OFFSET               = 3;     
    public static final int CMD_GET_IMAGE                = 4;     
    public static final int CMD_LOAD_IMAGE               = 5;     
    public static final int CMD_GET_STRING               = 6;     
    public static final int CMD_GET_DATA                 = 7;     
    public static final int CMD_SET_BOX_POS              = 8;     
    public static final int CMD_SET_BOX_SIZE             = 9;     
    public static final int CMD_SET_BOX                  = 10;    
    public static final int CMD_SCROLL_BOX               = 11;    
    public static final int CMD_MOVE_CHOICE              = 12;    
    public static final int CMD_DRAW_BOX                 = 13;    
    public static final int CMD_CLEAR_BOX                = 14;    
    public static final int CMD_READ_RECORD              = 15;    
    public static final int CMD_WRITE_RECORD             = 16;    
    public static final int CMD_KEY_PRESSED              = 17;    
    public static final int CMD_LINE_END                 = 102;   
    public static final int CMD_STR_BOXSIZE              = 103;   

    public int width = 0;
    public int height = 0;

    public Graphics graphics;
    public Font font;
    
    /**
     * Filled by the caller: commands take an index into images or strings as ptr, and data is the
     * byte buffer that strings are cut from and that records are read into or written from.
     */
    public Image images[] = null;
    public String strings[] = null;
    public byte data[] = null;

    // pressed keys as bitmask
    public int flags = 0;
    // keys released since the last clear
    public int releaseFlags = 0;

    // time until which key checks are blocked
    public long keysBlockedUntil = 0;

    // all zero; the fields below take their start values from it
    private static int codes[] = new int[60];

    public int progress = codes[2];
    public int offset = codes[3];
    public int index = codes[4];
    /**
     * length is the byte count each GET/LOAD step moves offset by; the record commands overwrite
     * it with the record count, as they do index.
     */
    public int length = codes[5];
    public int loadstate = codes[6];
    public int lineHeight = codes[10];
    public int record_res = codes[11];

    /**
     * The inner text area that CMD_DRAW_BOX insets and restores around each draw; lineMode 1 means
     * auto-sized by CMD_SET_BOX, 0 placed by the caller.
     */
    public int textX = codes[20];
    public int textY = codes[21];
    public int textWidth = codes[22];
    public int textHeight = codes[23];
    public int lineMode = codes[24];
    /**
     * contentHeight is the text height from the last CMD_STR_BOXSIZE; boxIndent and boxPadding are
     * the horizontal and vertical gaps between frame and text, set to 4 by CMD_SET_IMAGES.
     */
    public int contentHeight = codes[25];
    public int boxIndent = codes[26];
    public int boxPadding = codes[27];

    public int imageWidth = codes[28];
    public int imageHeight = codes[29];

    // 1 when the text continues below the box
    public int hasMore = codes[30];
    // number of lines scrolled out at the top
    public int scrollLine = codes[31];

    /**
     * Bounds of the current line within the string: CMD_LINE_END starts at lineStart and sets
     * lineEnd.
     */
    public int lineStart = codes[33];
    public int lineEnd = codes[37];

    /**
     * Indices into images of the up arrow, down arrow and choice cursor, set together by
     * CMD_SET_IMAGES.
     */
    public int imageUp = codes[38];
    public int imageDown = codes[39];
    public int imageCursor = codes[40];

    /**
     * The selected entry, counted from 1 among the ';' lines after the heading.
     */
    public int choice = codes[49];

    /**
     * wrapMaxWidth is the widest line CMD_STR_BOXSIZE allows; maxBoxHeight is the tallest an
     * auto-sized box is drawn before it is clamped and scrolls.
     */
    public int wrapMaxWidth;
    public int maxBoxHeight;

    public MessageBox()
    {
		// -1 differs from any phase number of 0 or more, so the first progress draw paints the
		// background.
		loadstate = -1;
		// Fixed screen size in pixels; layout, centring and the progress grid are computed from
		// it.
		width = 176;
		height = 205;
    	wrapMaxWidth = 160;
		maxBoxHeight = 190;
    }

    // type 1 marks a key as pressed, type 2 as released, type 3 clears released keys
    public final int updateKeys(int code, int key_code, int type) {
	int bitmask = 0;

	// Digit keys map to bits 0 to 9 (1 to 512), '*' to 1024 and '#' to 2048; any other code leaves
	// bitmask 0.
	switch(code) {
	case MSG_SHARP:
	    bitmask = 2048;
	    break;
	case MSG_STAR:
	    bitmask = 1024;
	    break;
	case MSG_0:
	    bitmask = 1;
	    break;
	case MSG_1:
	    bitmask = 2;
	    break;
	case MSG_2:
	    bitmask = 4;
	    break;
	case MSG_3:
	    bitmask = 8;
	    break;
	case MSG_4:
	    bitmask = 16;
	    break;
	case MSG_5:
	    bitmask = 32;
	    break;
	case MSG_6:
	    bitmask = 64;
	    break;
	case MSG_7:
	    bitmask = 128;
	    break;
	case MSG_8:
	    bitmask = 256;
	    break;
	case MSG_9:
	    bitmask = 512;
	    break;
	default:
	    break;
	}

	// game action codes
	if (bitmask == 0 && key_code != 0) {
	    // Reached only when code matched no key: LEFT 4096, UP 8192, RIGHT 16384, DOWN 32768, FIRE
	    // 65536, GAME_A 131072, GAME_B 262144.
	    switch(key_code) {
	    case Canvas.UP:
		bitmask = 8192;
		break;
	    case Canvas.LEFT:
		bitmask = 4096;
		break;
	    case Canvas.RIGHT:
		bitmask = 16384;
		break;
	    case Canvas.DOWN:
		bitmask = 32768;
		break;
	    case Canvas.FIRE:
		bitmask = 65536;
		break;
	    case Canvas.GAME_A:
		bitmask = 131072;
		break;
	    case Canvas.GAME_B:
		bitmask = 262144;
		break;
	    default:
		break;
	    }
	}

	if (type == 1) flags |= bitmask;
	if (type == 2) releaseFlags |= bitmask;
	if (type == 3) 
	{
	    // A released key stays in flags until this clear, so a key pressed and released between
	    // two clears is still seen as pressed.
	    flags &= (~ releaseFlags);
	    releaseFlags = 0;
	}

  	return flags;
    }

    // runs the command given by code; ptr and len are its arguments
    public final int dispatch(int code, int ptr, int len) 
    {
	    switch(code) {
	    case CMD_RESET_PROGRESS:
		this.progress = 0;
		break;
	    case CMD_SET_IMAGES:
		// ptr indexes the cursor image, followed by the up and down arrows; images[ptr] must
		// already be loaded since its size is read here, and that size sets the room left for
		// cursor and arrows.
		this.imageCursor = ptr;
		this.imageUp = ptr + 1;
		this.imageDown = ptr + 2;
		this.imageWidth = images[this.imageCursor].getWidth();
		this.imageHeight = images[this.imageCursor].getHeight();
		this.boxIndent = 4;
		this.boxPadding = 4;
		break;
	    case CMD_DRAW_PROGRESS:
		// ptr is the total number of steps and len the current phase.
		this.progress++;
		
		if (this.graphics != null) {
		    this.graphics.setFont(font);
		    
		    // Background, label and frame are repainted only when the phase changes or on the
		    // first step; later steps only extend the bar.
		    if (this.loadstate != len || this.progress == 1) {
			this.loadstate = len;
			
			this.graphics.setColor(0,0,0);
			// Coordinates use a 120 by 120 grid scaled to width and height, so 120 * width / 120
			// is the full width.
			this.graphics.fillRect(0, 0, 120 * this.width / 120, 120 * this.height / 120);
			
			String str = null;
			if (this.loadstate == 0) {
			    str = "\u8d44\u6e90\u8f7d\u5165\u4e2d...";
			} else {
			    str = "\u8d44\u6e90\u8f7d\u5165\u4e2d...";
			}

			this.graphics.setColor(255,255,255);
			// Anchor 32|4 is BOTTOM|LEFT, so the label sits on the frame's top edge at 80/120 of
			// the height and is centred by hand from its measured width.
			this.graphics.drawString(str, (120 * this.width / 120 - font.stringWidth(str)) / 2, 80 * this.height / 120, 32 | 4);
			this.graphics.setColor(255,255,255);
			this.graphics.drawRect(9 * this.width / 120, 80 * this.height / 120, 101 * this.width / 120, 7 * this.height / 120);
		    }

		    if (ptr > 0) {
			this.graphics.setColor(240,160,160);
			// Example on 176 x 205 with ptr 50 and progress 25: 25*100/50 = 50, scaled 50*176/120
			// = 73 pixels from x 15; a lighter 5-pixel strip at y 138 sits over a darker 4-pixel
			// one at y 143, and a full bar of 146 pixels fits the frame drawn 148 wide from x 13.
			this.graphics.fillRect(10 * this.width / 120 + 1, 81 * this.height / 120, this.progress * 100 / ptr * this.width / 120, 3 * this.height / 120);
			this.graphics.setColor(224,96,96);
			this.graphics.fillRect(10 * this.width / 120 + 1, 84 * this.height / 120, this.progress * 100 / ptr * this.width / 120, 3 * this.height / 120 - 1);
		    }
		}
		break;
	    case CMD_SET_OFFSET:
		// ptr is the byte offset into data to start from and len the first index.
		this.offset = ptr;
		this.index = len;
			
		if (this.offset < 0) {
		    this.offset = 0;
		}
		
		break;
	    case CMD_GET_IMAGE:
	    case CMD_LOAD_IMAGE:
	    case CMD_GET_STRING:
	    case CMD_GET_DATA:
	    {
		try {
		    // Only index 0 and 157 to 159 load an image here; GET_STRING decodes length bytes of
		    // data from offset with the default encoding into strings[index]; GET_IMAGE and
		    // GET_DATA only advance. Exceptions are swallowed, so a failed item still advances.
		    if (code == CMD_LOAD_IMAGE) {
			if (this.index == 0 || (this.index >= 157 && this.index <= 159))
			    loadImage(this.index);
		    } else if (code == CMD_GET_STRING) {
			strings[this.index] = new String(this.data, this.offset, this.length);
		    }
		}
		catch(Exception ex)
		{
		}
		
		System.gc();

		// Example: offset 100 and length 20 move to the next index and return 120, where the next
		// item starts; one progress step is drawn with ptr as total and len as phase.
		this.index++;
		this.offset += this.length;

		dispatch(CMD_DRAW_PROGRESS, ptr, len);
		return this.offset;
	    }
	    case CMD_SET_BOX_POS:
		// ptr and len are the top-left corner in pixels; lineMode 0 makes CMD_DRAW_BOX inset the
		// text by the margins.
		this.textX = ptr;
		this.textY = len;
		this.lineMode = 0;
		break;
	    case CMD_SET_BOX_SIZE:
		// One less because drawRect covers width+1 and height+1 pixels, so the frame spans exactly
		// ptr by len pixels.
		this.textWidth = ptr - 1;
		this.textHeight = len - 1;
		this.lineMode = 0;
		break;
	    case CMD_SET_BOX:
		// ptr is the string index and len the choice to preselect, at least 1; scroll state is
		// reset before measuring, and lineHeight comes from the current font.
		this.hasMore = 0;
		this.scrollLine = 0;
		this.lineStart = 0;
		this.lineEnd = 0;

		this.lineMode = 1;
				
		choice = len < 1 ? 1 : len;

		this.lineHeight = font.getHeight();
		// CMD_STR_BOXSIZE reads only ptr.
		dispatch(CMD_STR_BOXSIZE, ptr, ptr);
		break;
					
	    case CMD_SCROLL_BOX:
		// 8192 and 32768 are the bits updateKeys sets for key_code 1 and 6; len -1 clears all keys
		// and blocks checks for 200 ms.
		if (dispatch(CMD_KEY_PRESSED, 8192, -1) != 0) {
		    // Up scrolls back one line only when scrolled, down only when the last draw set
		    // hasMore; 1 is returned after a redraw, else 0. A press caught by the up check clears
		    // all keys and starts the 200 ms block, so the down check in the same call finds
		    // nothing.
		    if (scrollLine != 0) {
			scrollLine--;
			dispatch(CMD_DRAW_BOX, ptr, 0);
			return 1;
		    }
		}
		if (dispatch(CMD_KEY_PRESSED, 32768, -1) != 0) {
		    if (this.hasMore == 1) {
			scrollLine++;
			dispatch(CMD_DRAW_BOX, ptr, 0);
			return 1;
		    }
		}
		break;
	    case CMD_MOVE_CHOICE:
			// 196608 is FIRE (65536) plus GAME_A (131072); this check blocks keys for 200 ms
			// without clearing them, so flags is cleared here before the choice is returned.
			if (dispatch(CMD_KEY_PRESSED, 196608, 200) != 0)
			{
				this.flags = 0;
				return choice;
			}
			else if (dispatch(CMD_KEY_PRESSED, 8192, -1) != 0) 
			{
			// Wraps within 1..len, e.g. len 3: up from 1 gives 3, down from 3 gives 1; -1 means
			// moved, and 0 is returned when no key was pressed.
			choice--;
			if (choice < 1) {
			    choice = len;
			}
			dispatch(CMD_DRAW_BOX, ptr, 0);
			this.flags = 0;
			return -1;
		    } else if (dispatch(CMD_KEY_PRESSED, 32768, -1) != 0) {
			choice++;
			if (choice > len) {
			    choice = 1;
			}
			dispatch(CMD_DRAW_BOX, ptr, 0);
			this.flags = 0;
			return -1;
		    }
		    break;
		    
	    case CMD_DRAW_BOX: {
		if (this.graphics == null)
		    return 0;
		
		this.graphics.setFont(font);
		
		// top counts lines from the start so those above scrollLine are skipped; choice_index
		// counts ';' segments not scrolled out, so 0 is the heading and 1 upward are the choices.
		int top = 0;
		int choice_index = 0;

		this.lineStart = 0;

		// Saved so the area can be restored after the temporary insets below.
		int x = this.textX;
		int y = this.textY;
		int h = this.textHeight;
		int w = this.textWidth;
		
		if (this.lineMode != 1) {

		    // The area is inset by the margins so that CMD_CLEAR_BOX, which adds them back, clears
		    // and frames the whole box.
		    this.textX += this.boxIndent;
		    this.textY += this.boxPadding;
		    this.textWidth -= this.boxIndent * 2;
		    this.textHeight -= this.boxPadding * 2;

		    dispatch(CMD_CLEAR_BOX, 0, 0);

		    // leave room for the scroll arrows when the text is taller than the box
		    if (this.contentHeight > h) {
				// Example with h 100, padding 4 and arrows 8 high: text height 100 - 24 = 76
				// starting 12 below the box top, leaving room for both arrows.
				this.textHeight = h - (this.boxPadding + this.imageHeight) * 2;
				this.textY = y + this.boxPadding + this.imageHeight;
			} else {
				this.textHeight = h - this.boxPadding * 2;
				this.textWidth = w - this.boxIndent * 2;
				this.textY = y + this.boxPadding * 2;
			}

		    this.textWidth = w - this.boxIndent * 2;

		    // x now equals the inset textX.
		    x += this.boxIndent;
		} else {
		    // Example with maxBoxHeight 190, padding 4 and arrows 8 high: the frame is cleared
		    // from y 7 for 190 pixels, then the text area shrinks to 166 high and is recentred at
		    // y 19.
		    if (h > this.maxBoxHeight) {
			this.textHeight = this.maxBoxHeight - this.boxPadding * 2;
			this.textY = (this.height - this.textHeight) / 2;
			dispatch(CMD_CLEAR_BOX, 0, 0);
			this.textHeight = this.maxBoxHeight - (this.boxPadding + this.imageHeight) * 2;
			this.textY = (this.height - this.textHeight) / 2;
		    } else {
			dispatch(CMD_CLEAR_BOX, 0, 0);
		    }
		}
		
		// Strings are drawn with BOTTOM anchors, so lineY is the bottom of the current line.
		int lineY = this.textY + lineHeight;
		
		this.graphics.setColor(255,255,255);
		
		while (true) {
		
		    int lineType = dispatch(CMD_LINE_END, ptr, this.textWidth);

		    // choice lines are indented to leave room for the cursor image
		    if (choice_index != 0) {
				x = this.textX + (this.imageWidth + 2);
			}
					   
		    String str = null;

		    // A segment that is only its delimiter gives no text; for types 2 and 3 the trailing
		    // delimiter is left out of the drawn text. The end of the text has no delimiter.
		    if (this.lineStart != this.lineEnd - 1 || lineType == 0) {
				if (lineType == 1 || lineType == 0)
					str = strings[ptr].substring(this.lineStart, this.lineEnd);
				else
				    str = strings[ptr].substring(this.lineStart, this.lineEnd - 1);
			}

		    // Lines above scrollLine are split but not drawn and do not move lineY; a heading ';'
		    // line advances one and a half lines, others lineHeight+1.
		    if (top >= scrollLine) {
				if (lineType == 3) {
					if (this.lineStart != this.lineEnd - 1) {
						this.graphics.drawString(str, x, lineY, 32 | 4);
					}
					lineY += this.lineHeight + 1;
				}

				if (lineType == 2) {
					if (this.lineStart != this.lineEnd - 1) {
						if (choice_index == 0) {
							this.graphics.drawString(str, x, lineY, 32 | 4);
							lineY += this.lineHeight * 3 / 2;
						} else {
							// The cursor is top-anchored at the text's left edge and centred in
							// the line: lineHeight 16 and image height 8 put its top 12 above
							// lineY.
							if (choice == choice_index)
								this.graphics.drawImage(images[this.imageCursor], this.textX, lineY - this.lineHeight + (this.lineHeight - this.imageHeight) / 2, 16 | 4);
							this.graphics.drawString(str, x, lineY, 32 | 4);
							lineY += this.lineHeight + 1;
						}
					}
					choice_index++;
				}

				if (lineType == 1 && this.lineStart != this.lineEnd - 1) {
					this.graphics.drawString(str, x, lineY, 32 | 4);
					lineY += this.lineHeight + 1;
				}
			}

		    // End of text: hasMore is cleared and any remaining characters are drawn.
		    if (lineType == 0) {
				this.hasMore = 0;
				if (this.lineStart != this.lineEnd)
				{
					this.graphics.drawString(str, x, lineY, 32 | 4);
				}
				break;
			}
		     
		    // Text ending on a delimiter stops here, before the overflow check, so a last line
		    // past the bottom does not set hasMore.
		    if (this.lineEnd >= strings[ptr].length()) {
				this.hasMore = 0;
				break;
			}
		   
		    // Past the bottom of the text area the down arrow is drawn centred just below it and
		    // hasMore lets CMD_SCROLL_BOX scroll down.
		    if (lineY > this.textY + this.textHeight) {
				this.hasMore = 1;
				this.graphics.drawImage(images[this.imageDown], x + (this.textWidth - this.imageWidth) / 2, this.textY + this.textHeight + 2, 16 | 4);
				break;
			}
		  
		    // While scrolled, each pass that reaches here draws the up arrow at the same spot
		    // above the text area.
		    if (this.scrollLine != 0) {
				this.graphics.drawImage(images[this.imageUp], x + (this.textWidth - this.imageWidth) / 2, this.textY - this.imageHeight - 1, 16 | 4);
			}
			top++;
		    this.lineStart = this.lineEnd;
		}

		// Only a clamped auto-sized box was changed; a positioned box is restored from the saved
		// values, its left edge by taking the indent off again (x moves for choice lines).
		if (this.lineMode == 1) {
		    if (h > this.maxBoxHeight) {
				this.textHeight = h;
				this.textY = y;
			}
		}
		else
		{
			this.textHeight = h;
			this.textWidth = w;
			this.textY = y;
			this.textX -= this.boxIndent;
		}
		
		break;
	    }
	    case CMD_CLEAR_BOX:
		// Fills black and outlines white the text area widened by the margins on each side; this
		// case does not check graphics for null.
		this.graphics.setColor(0,0,0);
		this.graphics.fillRect(this.textX - this.boxIndent, this.textY - this.boxPadding,
				       this.textWidth + this.boxIndent * 2, this.textHeight + this.boxPadding * 2);

		this.graphics.setColor(255,255,255);
		this.graphics.drawRect(this.textX - this.boxIndent, this.textY - this.boxPadding,
				       this.textWidth + this.boxIndent * 2, this.textHeight + this.boxPadding * 2);
		break;
	    case CMD_READ_RECORD:
	    case CMD_WRITE_RECORD:
	    {
		System.gc();
		
		RecordStore r = null;
		try {
		    // The store named strings[ptr] is created if missing; index and length are
		    // overwritten, which changes the state GET/LOAD stepping uses.
		    r = RecordStore.openRecordStore(strings[ptr], true);
		    
		    this.index = 0;
		    this.length = r.getNumRecords();
		    
		    // use the last record of the store
		    if (this.length > 0) {
		    	RecordEnumeration re = r.enumerateRecords(null, null, true);
		    	re.hasPreviousElement();
		    	this.index = re.previousRecordId();
		    }

		    // A read copies the record into data from 0 and returns its byte count; a write
		    // replaces it with the first len bytes of data and returns 1. On an empty store a
		    // write adds the record and returns its id, while a read assigns nothing and returns
		    // the previous record_res.
		    if (this.index != 0) {
			if (code == CMD_READ_RECORD)
			    this.record_res = r.getRecord(this.index, this.data, 0);
			if (code == CMD_WRITE_RECORD) {
			    this.record_res = 1;
			    r.setRecord(this.index, this.data, 0, len);
			}
		    } else {
			if (code == CMD_WRITE_RECORD)
			    this.record_res = r.addRecord(this.data, 0, len);
		    }

		    r.closeRecordStore();
		    
		} catch (Exception ex) {
		    // Any failure, including data too small for the record, returns 0 and closes the store.
		    this.record_res = 0;
		    try {
			if (r != null)
			    r.closeRecordStore();
		    } catch (Exception ex2) {
		    }
		}
		
		System.gc();
		
		return this.record_res;
	    }
	    case CMD_KEY_PRESSED:
		// keys are ignored until the repeat delay is over
		if (this.keysBlockedUntil != 0) {
		    if (System.currentTimeMillis() - this.keysBlockedUntil < 0) {
			return 0;
		    }
		    this.keysBlockedUntil = 0;
		}
		// ptr is a mask of key bits; any of them held returns 1. len -1 clears all keys and blocks
		// 200 ms, a positive len blocks that many ms without clearing, and 0 does neither; the
		// block holds off every later key check.
		if ((this.flags & ptr) != 0) {
		    if (len == -1) {
			this.flags = 0;
			len = 200;
		    }
		    if (len > 0) {
			this.keysBlockedUntil = System.currentTimeMillis() + len;
		    }
		    return 1;
		}
		return 0;

	    case CMD_LINE_END:
	    {
		// returns 1 when the line was wrapped, 3 on '_', 2 on ';' and 0 at the end of the text
		for (int i = this.lineStart; i < strings[ptr].length(); i++) {
		    char c = strings[ptr].charAt(i);
		    // Only the characters before i are measured, so on overflow the fitting prefix ends at
		    // i-1, or one earlier when the character after i is a listed mark. Example: from
		    // lineStart 0, overflow at i 10 gives lineEnd 9, or 8 when character 11 is '!'.
		    if (font.stringWidth(strings[ptr].substring(this.lineStart, i)) > len) {           
			if (i + 1 < strings[ptr].length()) {
			    char next = strings[ptr].charAt(i + 1);
			    char sym[] = {'.', '.', '.', '.', ')', ']', '!', '?', ')'};
			    for (int k = 0; k < sym.length; k++)
				if (next == sym[k])
				{
				    i--;
				    break;
				}
			}

			this.lineEnd = i - 1;
			return 1;
		    }
		    if (c == '_') {                               
			this.lineEnd = i + 1;                             
			return 3;
		    }
		    if (c == ';') {                              
			this.lineEnd = i + 1;
			return 2;
		    }
		}
		// Neither overflow nor delimiter before the end: lineEnd is the length and the break
		// reaches the final return 0, which is type 0.
		this.lineEnd = strings[ptr].length();
		break;
	    }

	    case CMD_STR_BOXSIZE:
	    {
		// Measures with the same line splitting as CMD_DRAW_BOX, so lineHeight must already be
		// set.
		int maxcount = 0;

		this.lineStart = 0;
		this.textX = 0;
		this.textY = 0;
		this.textWidth = 0;
		this.textHeight = 0;
		
		for (int k = wrapMaxWidth;;)
		{
		    int lineType = dispatch(CMD_LINE_END, ptr, k);

		    int lineLength = 0;

		    if (this.lineStart != this.lineEnd - 1 || lineType == 0)
		    {
				if (lineType == 1 || lineType == 0)
				    lineLength = font.stringWidth(strings[ptr].substring(this.lineStart, this.lineEnd));
				else
				    lineLength = font.stringWidth(strings[ptr].substring(this.lineStart, this.lineEnd - 1));
				if (lineLength > this.textWidth)
					this.textWidth = lineLength;
			}
		    
		    if (lineType == 2) {
				// After a ';' line the wrap width narrows by the cursor room for the choice lines
				// that follow; the heading adds one and a half lines when not empty, later ones
				// add lineHeight+1 and widen the box by the cursor room.
				k = wrapMaxWidth - (this.imageWidth + 2);
				if (maxcount++ == 0) {
					if (lineLength != 0) this.textHeight += this.lineHeight * 3 / 2;
				} else {
					this.textHeight += this.lineHeight + 1;
					int lineOffset = lineLength + (this.imageWidth + 2);
					if (lineOffset > this.textWidth)
						this.textWidth = lineOffset;
				}
			}
		    else
		    {
				this.textHeight += this.lineHeight + 1;
			}

			if (lineType == 0 || this.lineEnd >= strings[ptr].length()) {
				break;
			}

		    this.lineStart = this.lineEnd;
		}
		
		// Example with lineHeight 12 and "Title;Yes;No;": heading 18 plus two choices of 13 gives
		// textHeight 44, centred at textY (205-44)/2 = 80.
		this.textX = (this.width - this.textWidth) / 2;
		this.textY = (this.height - this.textHeight) / 2;
		this.contentHeight = this.textHeight;
		break;
	    }
	    default:
		break;
	    }
	    
	    return 0;
	}

    public final void loadImage(int i)
    {
    	// Loaded images are kept; a failed load leaves null, so a later call tries again.
    	if (images[i] != null) return;

    	// 0 to 8 give /img/01.png to /img/09.png, the listed indices up to 67 use i+1, 68 to 133
    	// give m1 to m66, 134 to 144 give m73 to m83, 147 to 156 give s0 to s9, 157 to 159 have
    	// fixed names, and any other index gets a.png.
    	switch (i) {
    		case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			{
				images[i] = loadImage("/img/0" + (i + 1) + ".png");
				return;
			}

				case 10:
				case 11:
				case 12:
				{
				images[i] = loadImage("/img/" + (i + 1) + ".png");
				return;
				}

				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				{
				images[i] = loadImage("/img/" + (i + 1) + ".png");
				return;
				}

				case 21:
				case 27:
				{
				images[i] = loadImage("/img/" + (i + 1) + ".png");
				return;
				}

				case 33:
				case 35:
				{
				images[i] = loadImage("/img/" + (i + 1) + ".png");
				return;
				}

				case 41:
				case 42:
				case 43:
				case 44:
				{
				images[i] = loadImage("/img/" + (i + 1) + ".png");
				return;
				}

				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				{
				images[i] = loadImage("/img/" + (i + 1) + ".png");
				return;
				}

				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				{
				images[i] = loadImage("/img/" + (i + 1) + ".png");
				return;
				}

				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 88:
				case 89:
				case 90:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
				case 96:
				case 97:
				case 98:
				case 99:
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113:
				case 114:
				case 115:
				case 116:
				case 117:
				case 118:
				case 119:
				case 120:
				case 121:
				case 122:
				case 123:
				case 124:
				case 125:
				case 126:
				case 127:
				case 128:
				case 129:
				case 130:
				case 131:
				case 132:
				case 133:
				{
				images[i] = loadImage("/img/m" + (i - 68 + 1) + ".png");
				return;
				}

				case 134:
				case 135:
				case 136:
				case 137:
				case 138:
				case 139:
				case 140:
				case 141:
				case 142:
				case 143:
				case 144:
				{
				images[i] = loadImage("/img/m" + (i - 68 + 1 + 6) + ".png");
				return;
				}

				case 147:
				case 148:
				case 149:
				case 150:
				case 151:
				case 152:
				case 153:
				case 154:
				case 155:
				case 156:
				{
				images[i] = loadImage("/img/s" + (i - 68 - 79) + ".png");
				return;
				}

				case 157:
				{
				images[i] = loadImage("/img/right.png");
				return;
				}

				case 158:
				{
				images[i] = loadImage("/img/up.png");
				return;
				}

				case 159:
				{
				images[i] = loadImage("/img/down.png");
				return;
				}

    		default:
    		{
    			images[i] = loadImage("/img/a.png");
    			return;
    		}
    	}
    }

    private final Image loadImage(String resName)
    {
    	Image image = null;

		try {
			// Any exception, such as a missing resource, yields null.
			image = Image.createImage(resName);
		} catch (Exception e) {
		}
		
		return image;
    }
}
