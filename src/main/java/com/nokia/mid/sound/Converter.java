/*
 * Turns a bit-packed ringtone byte array into a tone-sequence byte array and a title. The
 * constructor resets a bit cursor and runs convert, which reads every field through getBits, most
 * significant bit first. Each note command goes to storeNote, which appends a MIDI note and a
 * length to two parallel lists. convert then packs those lists into sequence after a four-byte
 * header.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Nokia ringtone format converter is used to convert Nokia ringtones into
 * tone sequences.
 */
class Converter
{
	
    private static final int OTT_DEFAULT_LENGTH = 2;

	private String name;
	private byte[]  sequence;
	
	private byte[]  input;
	/**
	 * The bit cursor: pByte indexes input and pBit (0..7) counts the bits already used in that
	 * byte; only getBits advances it.
	 */
	private int     pByte;
	private int     pBit;
	
	private List notes;
	private List lengths;
	
    /**
     * Parsing happens here, so bad input throws from the constructor. A bad version or command
     * code throws IllegalArgumentException, input too short for the header throws
     * ArrayIndexOutOfBoundsException, and null input throws NullPointerException.
     */
    public Converter(byte[] inOTT) {
        this.input          = inOTT;
        this.pByte          = 0;
        this.pBit           = 0;
        this.notes          = new ArrayList();
        this.lengths        = new ArrayList();
        this.name           = "Untitled";
        this.sequence       = null;
        convert();
    }
	
	public Converter(InputStream inStream) throws IOException {
		this(readFully(inStream));
	}
	
	public String getName() {
		return name;
	}
	
	public byte[] getToneSequence() {
		return sequence;
	}
	
	/**
	 * Reads through a 16-bit window of the current and next byte, with the next byte taken as 0
	 * past the end, so pBit plus bits must stay within 16. Example: with pBit 5 and bits 4, the
	 * window shifts right by 7 and is masked with 0xF, taking the last 3 bits of one byte and the
	 * first bit of the next; pBit becomes 9, then 1 with pByte advanced.
	 */
	private final int getBits(int bits) {
		byte 	lo   = 0;
		byte 	hi   = input[pByte];
		if(pByte+1 < input.length)
			lo   = input[pByte + 1];
		
		
		long	window = ((hi & 0xFF) << 8) | (lo & 0xFF);
		long	ret    = (window >> (16 - (bits + pBit))) & ((1 << bits) - 1);
		
		pBit        += bits;
		if(pBit > 7) {
			pBit    -= 8;
			pByte++;
		}
		return (int) ret;
	}
	
	private final static String getBinaryString(long number, int digits) {
		String 	ret 	= "0000000000000000" + Long.toBinaryString(number);
		ret = ret.substring(ret.length() - digits, ret.length());
		
		ret	= "                " + ret;
		ret = ret.substring(ret.length() - Math.max(8, digits), ret.length());
		
		return ret;
	}
	
	private final void convert() {
		int 	tempo           = 63;
		int 	scale           = 6;
		
		int		tone           = 0;
		int 	duration        = 0;
		int 	dots            = 0;
		
		getBits(8);
		getBits(8);
		getBits(7);
		
		int 	value           = getBits(3);
		if (value != 1 && value != 2)
			throw new IllegalArgumentException("Unrecognized OTT version: " + value);

		value           = getBits(4);
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<value; i++) {
			buf.append((char) getBits(8));
		}
		this.name = buf.toString();
        	
		int 	patterns        = getBits(8);
		

        // The header reads are outside this try. From here on, running past the end of input only
        // ends parsing and keeps the notes already read, while an unknown command still throws.
        try{
			for(; pByte < input.length && patterns >= 1; patterns--) {
				getBits(3);
				getBits(2);
				getBits(4);

				int 	commandCount    = getBits(8);
				
				for (int i=0; i < commandCount && pByte < input.length; i++) {    // interpret commands
					int 	command     = getBits(3);
					switch (command) {
						case 0 :    // pattern end; pattern id 0 ends the composition
							// The rest of this pattern's commands are still read; the outer loop
							// then exits because patterns drops below 1.
							if (getBits(2) == 0)
								patterns		= 0;
							break;
                            
						case 1 :
							tone            = getBits(4);
							duration        = getBits(3);
							dots            = getBits(2);
							
							storeNote(tone, scale, duration, dots);
							break;
							
						case 2 :
							// Scale bits 0 to 3 are the octaves of A at 440, 880, 1760 and 3520 Hz,
							// which storeNote counts as 4 to 7 (A 440 is MIDI 69).
							scale            = getBits(2) + 4;
							break;
							
						case 3 :
							getBits(2);
							break;
							
						case 4 :
							tempo    = lookupTempo(getBits(5));
							break;
							
						case 5 :
							getBits(4);
							break;
						default :
							throw new IllegalArgumentException("Unknown command type: " + command);
					}
				}                 
				if(pByte >= input.length)
					break;
			}
        } catch(ArrayIndexOutOfBoundsException ae) {
        	// end of input reached
        }
        
        // tone sequence header
        this.sequence = new byte[notes.size()*2 + 4];
        // In MMAPI ToneControl terms these are VERSION 1 and TEMPO 120; each later pair is a note
        // (a rest as -1) followed by its length.
        this.sequence[0] = -2;
        this.sequence[1] = 1;
        this.sequence[2] = -3;
        this.sequence[3] = 120;
        
        for(int i=0; i<notes.size(); i++) {
            this.sequence[2*i + 4]   = (byte) (((Integer) this.notes.get(i)).intValue()   & 0xFF);
            this.sequence[2*i + 5]   = (byte) (((Integer) this.lengths.get(i)).intValue() & 0x7F);
        }
        
        // The lists are dropped here, so convert and storeNote cannot run again on this instance.
        this.notes = null;
        this.lengths = null;
	}
	
	private void storeNote(int tone, int scale, int duration, int dots) {
		// convert to MIDI note		
		tone = lookupTone(tone);
		if(tone >= 0) {
			// Example: lookup index 10 gives 9, so at scale 5 the note is 60 + 12 + 9 = 81; a rest
			// keeps -1.
			tone = 60 + (scale-4)*12 + tone;
		}
		
		if(duration == 0)
			duration = 1;

		// Duration 0 is treated as 1, and each dot adds half of the previous addition. Example:
		// duration 2 gives 32, and two dots add 16 + 8, for 56.
		int length = 64 / duration;
		int add = 0;
		int factor = 2;
		while(dots > 0) {
			add += length/factor;
			factor *= 2;
			dots--;
		}
		
		length += add;
		
		if(length > 127) length = 127;		
				
		notes.add(new Integer(tone));
		lengths.add(new Integer(length));
	}
	
	short[] tempoLookup = {
		25, 28, 31, 35, 40, 45, 50, 56, 63, 70,	80, 90, 100, 112, 125, 140,
		160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900
	};
	
	/**
	 * The 32 entries cover every 5-bit index.
	 */
	int lookupTempo(int index) {
		return tempoLookup[index];
	}
    
	int[] toneLookup = {
		-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
	};
	
	/**
	 * Only indices 0..12 exist; 13 to 15 throw ArrayIndexOutOfBoundsException, which convert's
	 * catch treats as the end of input.
	 */
	int lookupTone(int index) {
		return toneLookup[index];
	}
	
	/**
	 * Returns null on null input, and the constructor then fails with NullPointerException in
	 * getBits. A read failure is thrown on.
	 */
	private static byte[] readFully(InputStream input) throws IOException {
		if (input == null) {
			return null;
		}
		
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int  value;
			while((value = input.read()) != -1) {
				output.write(value);
			}
			return output.toByteArray();
		} catch(IOException e) {
			System.err.println("Error reading fully: " + e);
			throw e;
		}
	}
}
