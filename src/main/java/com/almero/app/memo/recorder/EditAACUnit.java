package com.almero.app.memo.recorder;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class EditAACUnit extends EditUnit{
	/**
	 * One atom. len is its total size including the header; header holds the raw leading bytes,
	 * which are 8, or 16 for stsd and stts and 20 for stsz once their version and count fields are
	 * appended; data holds the rest. start is set only for ftyp.
	 */
	class Block {
		public int start;
		public int len;
		public byte header []; 
		public byte data [];
	}
	/**
	 * Four-character atom types packed big-endian into an int with the first character in the top
	 * byte, so they compare directly with the type built from header bytes 4 to 7 in parsingAtoms.
	 */
	public final static int _FREE = (int)   'f' <<  24 |
	                                (int)   'r' <<  16 |
	                                (int)   'e' <<  8 |
	                                (int)   'e' <<  0;
	public final static int _FTYP = (int) 'f' <<  24 |
              						(int) 't' <<  16 |
              						(int) 'y' <<  8 |
              						(int) 'p' <<  0;
	public final static int _MDAT = (int) 'm' <<  24 |
              						(int) 'd' <<  16 |
              						(int) 'a' <<  8 |
              						(int) 't' <<  0;

	public final static int _MOOV = (int)   'm' <<  24 |
			                        (int)   'o' <<  16 |
			                        (int)   'o' <<  8 |
			                        (int)   'v' <<  0;
	public final static int _MVHD = (int)   'm' <<  24 |
	                                (int)   'v' <<  16 |
	                                (int)   'h' <<  8 |
	                                (int)   'd' <<  0;
	public final static int _TRAK = (int)   't' <<  24 |
            						(int)   'r' <<  16 |
            						(int)   'a' <<  8 |
            						(int)   'k' <<  0;
	public final static int _TKHD = (int)   't' <<  24 |
		                            (int)   'k' <<  16 |
		                            (int)   'h' <<  8 |
		                            (int)   'd' <<  0;

	public final static int _MDIA = (int)   'm' <<  24 |
            						(int)   'd' <<  16 |
            						(int)   'i' <<  8 |
            						(int)   'a' <<  0; 
	public final static int _MDHD = (int)   'm' <<  24 |
				            		(int)   'd' <<  16 |
				            		(int)   'h' <<  8 |
				            		(int)   'd' <<  0;
	public final static int _HDLR = (int)   'h' <<  24 |
					      			(int)   'd' <<  16 |
					      			(int)   'l' <<  8 |
					      			(int)   'r' <<  0;
	public final static int _MINF = (int)   'm' <<  24 |
            						(int)   'i' <<  16 |
            						(int)   'n' <<  8 |
            						(int)   'f' <<  0; 
	public final static int _DINF = (int)   'd' <<  24 |
				    				(int)   'i' <<  16 |
				    				(int)   'n' <<  8 |
				    				(int)   'f' <<  0;
	public final static int _SMHD = (int)   's' <<  24 |
					    			(int)   'm' <<  16 |
					    			(int)   'h' <<  8 |
					    			(int)   'd' <<  0;
	public final static int _STBL = (int)   's' <<  24 |
					    			(int)   't' <<  16 |
					    			(int)   'b' <<  8 |
					    			(int)   'l' <<  0; 
	public final static int _STSD = (int)   's' <<  24 |
					    			(int)   't' <<  16 |
					    			(int)   's' <<  8 |
					    			(int)   'd' <<  0; /*0x73747364*/
	public final static int _STTS = (int)   's' <<  24 |
					    			(int)   't' <<  16 |
					    			(int)   't' <<  8 |
					    			(int)   's' <<  0; 
	public final static int _STSZ = (int)   's' <<  24 |
					    			(int)   't' <<  16 |
					    			(int)   's' <<  8 |
					    			(int)   'z' <<  0; /*0x7374737A*/
	public final static int _STSC = (int)   's' <<  24 |
					    			(int)   't' <<  16 |
					    			(int)   's' <<  8 |
					    			(int)   'c' <<  0; /*0x73747363*/
	public final static int _STCO = (int)   's' <<  24 |
					    			(int)   't' <<  16 |
					    			(int)   'c' <<  8 |
					    			(int)   'o' <<  0; /*0x7374636F*/
	public final static int _MP4A = (int)   'm' <<  24 |
					    			(int)   'p' <<  16 |
					    			(int)   '4' <<  8 |
					    			(int)   'a' <<  0; 

	/**
	 * Summed durations of both recordings, written by mergeDuration.
	 */
	private long MVHDDuration;
	private long MDHDDuration;
	/**
	 * File position of the mdat payload to copy from; setMDATframe advances it to the first kept
	 * frame and WriteFileEdit copies from there.
	 */
	private int intMdatOffset;
	
	/**
	 * Writer for the temporary mdat.temp file that parseMDATframe appends to and WriteMDAT closes
	 * and copies out.
	 */
	private FileOutputStream mMdatOut = null;
	private File mMdatFile = null;
	/**
	 * Size of the file being parsed; parsingAtoms stops when mOffset reaches it and rejects any
	 * atom longer than what remains.
	 */
	private int mFileSize;
	/**
	 * Running byte position in the file while parsing, kept in step with the stream.
	 */
	private int mOffset;
	private int mStartFrame;

	/**
	 * Recording moved aside by saveTempFile and its open stream; stream is the one every parse
	 * method reads from, pointed at either file in turn.
	 */
	private File mPauseVoiceFile = null;
	private InputStream streamPause = null;
	private InputStream stream = null;
	
	/**
	 * Atoms of the first file parsed, which becomes the output; mPauseAtomMap holds the second
	 * file in a pause merge. Both are keyed by type, so a repeated type replaces the earlier
	 * block.
	 */
	private HashMap<Integer, Block> mAtomMap = null;
	private HashMap<Integer, Block> mPauseAtomMap = null;
	
	/**
	 * First chunk offset from stco, or the mdat payload position if no stco came first; while
	 * rebuilding, setSTCO adds onto it, so it must be zero beforehand.
	 */
	private int mMdatOffset;
	/**
	 * Frame counts and stts entry counts per parsed file: -1 means unset, slot 0 is the first file
	 * parsed and slot 1 the second.
	 */
	private int []numFrame = {-1, -1};
	private int []entryCount = {-1, -1};
	
	/**
	 * Timescale and duration from mvhd and mdhd; slot 0 belongs to mAtomMap and slot 1 to
	 * mPauseAtomMap, chosen by ismAtomMap.
	 */
	private int []mMVHDTimescale= new int[2];
	private long []mMVHDDuration= new long[2];

	private int []mMDHDTimescale= new int[2];
	private long []mMDHDDuration= new long[2];
	
	/**
	 * Frame count from the last stsz parsed, later replaced by the edited or merged count;
	 * mSampleRate and mSamplesPerFrame feed secondsToFrame.
	 */
	private int mNumFrames;
    int mSampleRate;
    int mSamplesPerFrame;
    
    /**
     * Per-frame tables expanded from stts and stsz; mFrameOffsets is only filled when a frame
     * range is cut.
     */
    private int[] mSTTSSample;
    private int[] mSTTSDuration;
    private int[] mFrameOffsets;
    private int[] mFrameLens;
    private int[] mFrameGains;
    
    /**
     * False while parsing into mAtomMap, true while parsing into mPauseAtomMap; it picks the slot
     * in parseMVHD and parseMDHD and the map in SetAtomData.
     */
    private boolean ismAtomMap = false;
    byte []headercheck = new byte[8];
   
	/**
	 * Leaves mMdatOut unset; parseMDATframe and WriteMDAT need it, while the trim path through
	 * editVoiceFile and saveEdit does not use it.
	 */
	public EditAACUnit(File f) {
		mVoiceFile = f;
		mOffset = 0;
		mStartFrame = 0;
	}
	/**
	 * Creates the temporary mdat file next to f, which the pause merge appends payloads to.
	 */
	public EditAACUnit(File f, long duration) {
		mVoiceFile = f;
		mDuration = (long)duration;
		mStartFrame = 0;
		CreateMDAT(f);
	}
	
	/**
	 * The first call fills mAtomMap and the next fills mPauseAtomMap, each also appending its mdat
	 * payload to the temp file. An IOException drops the map being built, and on the second call
	 * the first map as well, which saveOutputFileForPause reads as failure.
	 */
	private void parseAAC() {
		log("parseAAC()=========== start");		
		if(mAtomMap == null) {
			log("parseAAC :: mAtomMap");
			mAtomMap = new HashMap<Integer,Block>();
			ismAtomMap = false;
			try {
				// A file that does not start with ftyp is left unparsed and its map stays empty.
				if(parseFTYP(mAtomMap)) {
					parsingAtoms(mAtomMap);
					parseMDATframe(mAtomMap);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mAtomMap = null;
			}
		}else {
			log("parseAAC :: mPauseAtomMap");
			mPauseAtomMap = new HashMap<Integer,Block>();
			ismAtomMap = true;
			try {
				if(parseFTYP(mPauseAtomMap)) {
					parsingAtoms(mPauseAtomMap);
					parseMDATframe(mPauseAtomMap);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mAtomMap = null;
				mPauseAtomMap = null;
			}
		}
		log("parseAAC()=========== end");
	}
	
	/**
	 * Builds a fresh mAtomMap for trimming; mdat is skipped rather than copied, because
	 * WriteFileEdit later copies the kept span straight from the source file.
	 */
	private void parseAACEdit() {
		log("parseAACEdit()=========== start");
		mAtomMap = new HashMap<Integer,Block>();
		ismAtomMap = false;
		try {
			if(parseFTYP(mAtomMap)) {
				parsingAtoms(mAtomMap);
			}
		} catch (IOException e) {
			e.printStackTrace();
			mAtomMap = null;
		}
		log("parseAACEdit()=========== end");
	}
	
	/**
	 * Reads atoms one after another from stream, which must sit at mOffset. A container type
	 * consumes only its 8-byte header and recurses, and the nested loop keeps reading every later
	 * atom up to mFileSize, so the tree is flattened into the map; on return, adding the container
	 * length pushes mOffset past the end and the enclosing loops stop. The stream stays in step
	 * with mOffset only while each leaf parser reads the rest of its atom.
	 */
	private void parsingAtoms(HashMap<Integer, Block> mAtom) throws IOException {
		
		int type = 0;
		int len = 0;
		
		while(mOffset < mFileSize) { 
			Block atom = new Block();
			byte []header = new byte[8];
			// Bytes 0-3 are the big-endian atom size, bytes 4-7 its type.
			stream.read(header, 0, 8);
			len = (((header[0]&0xFF)<<24)|((header[1]&0xFF)<<16)|((header[2]&0xFF)<<8)|((header[3]&0xFF)<<0));
			type = (((header[4]&0xFF)<<24)|((header[5]&0xFF)<<16)|((header[6]&0xFF)<<8)|((header[7]&0xFF)<<0));
			// Rejects a size smaller than a bare header or larger than the rest of the file; this
			// also rejects the size values 0 and 1 that the format uses for to-end-of-file and
			// 64-bit sizes.
			if (len < 8 || len > mFileSize - mOffset) {
				throw new IOException("Invalid atom length: " + len);
			}

			atom.header = header;
			atom.len = len;
			mAtom.put(type,atom);
			
			switch (type) {
			case _FREE:
				parseFREE(mAtom);
				break;
			case _MOOV:
			case _TRAK:
			case _MDIA:
			case _MINF:
			case _STBL:
				// Only the header is consumed here, because the children follow directly in the
				// stream.
				mOffset += atom.header.length;
				parsingAtoms(mAtom);
				break;
			case _MDAT:
				parseMDAT(mAtom);
				break;
			case _MVHD:
				parseMVHD(mAtom);
				break;
			case _MDHD:
				parseMDHD(mAtom);
				break;
			case _STCO:
				parseSTCO(mAtom);
				break;
			case _STSD:
				parseSTSD(mAtom);
				break;
			case _STTS:
				parseSTTS(mAtom);
				break;
			case _STSZ:
				parseSTSZ(mAtom);
				break;
			default:
				parseType(mAtom, type);
				break;
			}
			mOffset += atom.len;
		} 
	}
	
	/**
	 * Resets the parse bookkeeping to the file start and accepts the file only if its first size
	 * byte is zero and bytes 4-7 are the ASCII codes of f, t, y, p. On success the whole ftyp atom
	 * is read and mOffset moves past it, so parsingAtoms starts at the next atom.
	 */
	private boolean parseFTYP(HashMap<Integer, Block> mAtom)
            throws IOException {
        log("parseFTYP");
        boolean success = true;
        this.mOffset = 0;
        this.mMdatOffset = 0;
        byte[] header = new byte[8];
        this.stream.read(header, 0, 8);
        if ((header[0] == 0) && (header[4] == 102)
                && (header[5] == 116) && (header[6] == 121)
                && (header[7] == 112)) {


            EditAACUnit.Block atom = new EditAACUnit.Block();
            atom.start = this.mOffset;
            atom.header = header;
            atom.len = (((header[0] & 0xFF) << 24)
                    | ((header[1] & 0xFF) << 16)
                    | ((header[2] & 0xFF) << 8) | ((header[3] & 0xFF) << 0));
            if (atom.len < 8 || atom.len > mFileSize) {
                throw new IOException("Invalid atom length: " + atom.len);
            }
            byte []data = new byte[atom.len - 8];
            this.stream.read(data, 0, atom.len - 8);
            atom.data = data;
            this.mOffset += atom.len;
            mAtom.put(_FTYP,atom);
        } else {
            success = false;
        }
        return success;
    }
	
	/**
	 * Stores the payload of any atom without its own parser as raw bytes, so it can be written
	 * back unchanged.
	 */
	private void parseType(HashMap<Integer, Block> mAtom, int type) throws IOException {
		log("parseTYPE()");
		int len = mAtom.get(type).len;
		if(len == 0) log("parseTYPE() :: type=" + type);

		byte []data = new byte[(len - 8)];
		stream.read(data,0,(len - 8));
		mAtom.get(type).data = data;
	}
	
	/**
	 * Uses the version-0 layout: after version/flags and two timestamps, the timescale sits at
	 * payload bytes 12-15 and the duration at 16-19. The 28-byte minimum keeps both fields inside
	 * the payload.
	 */
	private void parseMVHD(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseMVHD()");
		int len = mAtom.get(_MVHD).len;
		requireAtomLength(len, 28);

		byte []data = new byte[(len - 8)];
		stream.read(data, 0, (len - 8));
		mAtom.get(_MVHD).data = data;
		
		int MVHDTimescale = (((data[12]&0xFF)<<24)|((data[13]&0xFF)<<16)|((data[14]&0xFF)<<8)|((data[15]&0xFF)<<0));
		int MVHDDuration = (((data[16]&0xFF)<<24)|((data[17]&0xFF)<<16)|((data[18]&0xFF)<<8)|((data[19]&0xFF)<<0));
		
		if(!ismAtomMap) {
			mMVHDTimescale[0] = MVHDTimescale;
			// toHexString followed by parseLong widens the int without sign extension, e.g.
			// 0xFFFFFFFF read as -1 becomes 4294967295.
			mMVHDDuration[0] = Long.parseLong(Integer.toHexString(MVHDDuration), 16);
		}else {
			mMVHDTimescale[1] = MVHDTimescale;
			mMVHDDuration[1] = Long.parseLong(Integer.toHexString(MVHDDuration), 16);
		}
	}
	
	/**
	 * Same layout and slot rule as parseMVHD, applied to the media header, whose timescale belongs
	 * to the track.
	 */
	private void parseMDHD(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseMDHD()");
		int len = mAtom.get(_MDHD).len;
		requireAtomLength(len, 28);
		
		byte []data = new byte[len - 8];
		stream.read(data, 0, (len - 8));
		mAtom.get(_MDHD).data = data;
		
		int MDHDTimescale = (((data[12]&0xFF)<<24)|((data[13]&0xFF)<<16)|((data[14]&0xFF)<<8)|((data[15]&0xFF)<<0));
		int MDHDDuration = (((data[16]&0xFF)<<24)|((data[17]&0xFF)<<16)|((data[18]&0xFF)<<8)|((data[19]&0xFF)<<0));
		
		if(!ismAtomMap) {
			mMDHDTimescale[0] = MDHDTimescale;
			mMDHDDuration[0] = Long.parseLong(Integer.toHexString(MDHDDuration), 16);
		}else {
			mMDHDTimescale[1] = MDHDTimescale;
			mMDHDDuration[1] = Long.parseLong(Integer.toHexString(MDHDDuration), 16);
		}
	}
	
	/**
	 * Reads version/flags and entry count into an extra 8 header bytes, leaving data at the first
	 * sample entry. Bytes 32-33 of that entry are the integer half of an audio sample entry's
	 * 16.16 fixed-point sample rate, which drives secondsToFrame. The 50-byte minimum keeps those
	 * bytes inside data.
	 */
	private void parseSTSD(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseSTSD()");
		byte[] header = new byte[8];
		stream.read(header, 0, 8);

		int len = mAtom.get(_STSD).len;
		requireAtomLength(len, 50);
		byte []data = new byte[len - 16];
		stream.read(data,0,(len - 16));

		mAtom.get(_STSD).header = byteMerger(mAtom.get(_STSD).header, header);
		mAtom.get(_STSD).data = data;
		int sampleRate = ((data[32]&0xFF)<<8)|(data[33]&0xFF);
		setSampleRate(sampleRate);
	}
	
	/**
	 * The header gains version/flags and the entry count; data keeps the run-length entries, each
	 * a 4-byte sample count and a 4-byte duration. The count goes to slot 0 on the first parse,
	 * otherwise to slot 1.
	 */
	private void parseSTTS(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseSTTS()");
		byte[] header = new byte[8];
		stream.read(header, 0, 8);
		int count = (((header[4]&0xFF)<<24)|((header[5]&0xFF)<<16)|((header[6]&0xFF)<<8)|((header[7]&0xFF)));
		if(entryCount[0] == -1)entryCount[0] = count;
		else entryCount[1] = count;
		
		int len = mAtom.get(_STTS).len;
		requireAtomLength(len, 16);
		byte []data = new byte[len - 16];
		stream.read(data,0,(len - 16));
		
		mAtom.get(_STTS).header = byteMerger(mAtom.get(_STTS).header, header);
		mAtom.get(_STTS).data = data;
	}
	
	/**
	 * Expands the run-length entries into one count-of-1 entry and one duration per frame, so
	 * setSTTS can emit any frame range. Total duration over frame count gives the samples per
	 * frame: entries (10,1024) and (5,1024) over 15 frames give 15360/15 = 1024. mNumFrames from
	 * stsz must already be set.
	 */
	private void parseSTTSData(byte[] data) throws IOException {
		mSTTSDuration = null;
		mSTTSSample = null;
		int sample;
		int duration;
		
		int splitTime = 0;   
        mSTTSSample = new int[mNumFrames];
        mSTTSDuration = new int[mNumFrames];

        // each STTS entry is 8 bytes: sample count followed by sample duration
        int entryIndex = 0;
        for (int i = 0; i < mNumFrames;) {
            // Refuses to read an entry that would end past the array: with 16 bytes, indices 0 and
            // 1 pass and index 2 throws.
            if (data == null || entryIndex > (data.length - 8) / 8) {
                throw new IOException("Invalid STTS data");
            }

            sample = (((data[entryIndex*8+0] & 0xFF) << 24) | ((data[entryIndex*8+1] & 0xFF) << 16) |((data[entryIndex*8+2] & 0xFF) <<  8) |(data[entryIndex*8+3] & 0xFF));
            duration = (((data[entryIndex*8+4] & 0xFF) << 24) | ((data[entryIndex*8+5] & 0xFF) << 16)|((data[entryIndex*8+6] & 0xFF) <<  8) |(data[entryIndex*8+7] & 0xFF));
            // A run may not exceed the frames still unfilled; a zero run just moves on to the next
            // entry.
            if (sample < 0 || sample > mNumFrames - i) {
                throw new IOException("Invalid STTS sample count: " + sample);
            }
           
            for(int j = 0; j < sample; j++) {
            	mSTTSSample[i+j] = 1;
                mSTTSDuration[i+j] = duration;
            	splitTime += duration;
            }

            entryIndex++;
            i+=sample;
        }
        setSamplePerFrame(splitTime/mNumFrames);
	}
	
	
	/**
	 * Reads version/flags, the fixed sample size and the sample count into a 12-byte header
	 * extension, then one 4-byte size per frame. stts must come earlier in the file, because its
	 * stored data is expanded here with the frame count just read. The frame tables allocated here
	 * replace any left from an earlier parse.
	 */
	private void parseSTSZ(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseSTSZ()");
		byte[] header = new byte[12];
		stream.read(header, 0, 12);

		mNumFrames = (((header[8]&0xFF)<<24)|((header[9]&0xFF)<<16)|((header[10]&0xFF)<<8)|((header[11]&0xFF)));
		int len = mAtom.get(_STSZ).len;
		requireAtomLength(len, 20);
		// The count must fit in the atom: a 60-byte atom allows at most (60-20)/4 = 10 frames.
		if (mNumFrames < 0 || mNumFrames > (len - 20) / 4) {
			throw new IOException("Invalid STSZ frame count: " + mNumFrames);
		}
		if (mAtom.get(_STTS) == null) {
			throw new IOException("Missing STTS atom");
		}
		if(numFrame[0] == -1) numFrame[0] = mNumFrames;
		else numFrame[1] = mNumFrames;
		
		if(mFrameOffsets != null || mFrameLens != null || mFrameGains != null) {
			mFrameOffsets = null;
            mFrameLens = null;
            mFrameGains = null;
		}
		mFrameOffsets = new int[mNumFrames];
        mFrameLens = new int[mNumFrames];
        mFrameGains = new int[mNumFrames]; 
        
        byte[] data = new byte[mNumFrames*4];
		stream.read(data, 0, mNumFrames*4);

		for (int i = 0; i < mNumFrames; i++) { 
			mFrameLens[i] = (((data[i*4+0]&0xFF)<<24)|((data[i*4+1]&0xFF)<<16)|((data[i*4+2]&0xFF)<<8)|(data[i*4+3]&0xFF));
		}
		
		mAtom.get(_STSZ).header = byteMerger(mAtom.get(_STSZ).header, header);
		mAtom.get(_STSZ).data = data;
		
		parseSTTSData(mAtom.get(_STTS).data);
	}
	
	
	/**
	 * Keeps only the first chunk offset, at payload bytes 8-11 after version/flags and the entry
	 * count; the rebuilt file uses a single chunk.
	 */
	private void parseSTCO(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseSTCO()");
		int len = mAtom.get(_STCO).len;
		requireAtomLength(len, 20);
		
		byte []data = new byte[len-8];
		stream.read(data,0,(len-8));
		mAtom.get(_STCO).data = data;
		
		mMdatOffset = (((data[8]&0xFF)<<24)|((data[9]&0xFF)<<16)|((data[10]&0xFF)<<8)|((data[11]&0xFF)));
	}
	
	/**
	 * Guards the fixed-offset reads in the parsers against running past the payload.
	 */
	private void requireAtomLength(int len, int minLen) throws IOException {
		if (len < minLen) {
			throw new IOException("Invalid atom length: " + len);
		}
	}
	
	/**
	 * Keeps the free bytes so WriteFile can emit them before mdat and setSTCO can count their
	 * size.
	 */
	private void parseFREE(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseFREE()");
		
		int len = mAtom.get(_FREE).len;
		byte []data = new byte[(len-8)];
		stream.read(data,0,(len-8));
		mAtom.get(_FREE).data = data;
	}
	
	/**
	 * If no stco came before this atom, the payload position (mOffset plus the 8-byte header)
	 * becomes the data offset; the payload itself is skipped.
	 */
	private void parseMDAT(HashMap<Integer, Block> mAtom) throws IOException {
		log("parseMDAT");
		if(mMdatOffset == 0) {
			mMdatOffset = mOffset+8;
		}
		intMdatOffset = mMdatOffset;
		stream.skip(mAtom.get(_MDAT).len-8);
	}
	
	/**
	 * Appends this file's mdat payload, len-8 bytes starting at mMdatOffset, to the temp mdat
	 * file. The source is the paused file while it still exists, otherwise mVoiceFile; so that
	 * mergeVoiceFileForPause leaves the earlier payload followed by the later one, it deletes the
	 * paused file between its two parses.
	 */
	private void parseMDATframe(HashMap<Integer, Block> mAtom) throws IOException {
		int len = mAtom.get(_MDAT).len;
		InputStream streamMDAT = null;
		FileChannel chInput;
		FileChannel chOutput;
		try {
			if (mPauseVoiceFile.exists()) {
				streamMDAT = new FileInputStream(mPauseVoiceFile);
			} else {
				streamMDAT = new FileInputStream(mVoiceFile);
			}
			chInput = ((FileInputStream) streamMDAT).getChannel();
			chOutput = mMdatOut.getChannel();
			intMdatOffset = mMdatOffset;
			log("parseMDATframe() : start");
			// Positional transferTo reads from the given offset without moving the input position,
			// and the bytes land at the temp writer's current position.
			chInput.transferTo(mMdatOffset, mAtom.get(_MDAT).len - 8, chOutput);
			chInput.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (streamMDAT != null) {
				try {
					streamMDAT.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		log("parseMDATframe() : end");
	}
	
	private void mergeMDAT() {
		byte []tempMDAT;
		try {
			tempMDAT = byteMerger(mAtomMap.get(_MDAT).data, mPauseAtomMap.get(_MDAT).data);
		} catch (Exception e) {
			e.printStackTrace();
			mAtomMap = null;
			return;
		}
		mAtomMap.get(_MDAT).data = tempMDAT;
		mAtomMap.get(_MDAT).len = tempMDAT.length+8;
		setHeaderLength(_MDAT,mAtomMap.get(_MDAT).len);		
	}
	
	/**
	 * The merged mdat size is both sizes minus one of the two 8-byte headers, e.g. 1008 + 508 - 8
	 * = 1508; the payload bytes are already in the temp file.
	 */
	private void mergeMDATframe() {
		Block b = mAtomMap.get(_MDAT);
		int temp = mAtomMap.get(_MDAT).len;
		b.len = temp + mPauseAtomMap.get(_MDAT).len -8;
		setHeaderLength(_MDAT,mAtomMap.get(_MDAT).len);	
	}

    private void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }
    
    private void setSamplePerFrame(int samplesPerFrame) {
        mSamplesPerFrame = samplesPerFrame;
    }
    /**
     * Replaces an atom's payload and rewrites the size in its existing header. stsz adds 20 for
     * its header with version, fixed size and count. For stts the caller passes version/flags and
     * the entry count as the first 8 bytes, which move into header bytes 8-15 and are cut from
     * data, while the length computed before still counts them. stsz also gets mNumFrames as its
     * sample count in header bytes 16-19, so mNumFrames must be set first.
     */
    public void SetAtomData(int atomtype,byte[] data)
	{
		Block b = mAtomMap.get(atomtype);
		if(b == null) {
			b = new Block();
			if(!ismAtomMap) mAtomMap.put(atomtype, b);
			else mPauseAtomMap.put(atomtype, b);
			
		};
		if(atomtype == _STSZ) b.len = 20 + data.length;
		else b.len = 8 + data.length;
		b.header[0] = (byte)((b.len>>24)&0xFF);
		b.header[1] = (byte)((b.len>>16)&0xFF);
		b.header[2] = (byte)((b.len>>8)&0xFF);
		b.header[3] = (byte)((b.len>>0)&0xFF);
		if(atomtype == _STTS)
		{
			b.header[8] = data[0];
			b.header[9] = data[1];
			b.header[10] = data[2];
			b.header[11] = data[3];
			b.header[12] = data[4];
			b.header[13] = data[5];
			b.header[14] = data[6];
			b.header[15] = data[7];
			byte []tempdata= new byte[data.length-8];
			for(int i = 0; i<data.length-8; i++) {
				tempdata[i] = data[i+8];
			}
			data = null;
			data = tempdata;
		}
		if(atomtype == _STSZ) {
			b.header[16] = (byte)((mNumFrames>>24)&0xFF);
			b.header[17] = (byte)((mNumFrames>>16)&0xFF);
			b.header[18] = (byte)((mNumFrames>>8)&0xFF);
			b.header[19] = (byte)((mNumFrames>>0)&0xFF);
		}
		b.data = data;
	}
	
	/**
	 * Rebuilds the tables for frames start to start+numFrames-1 and sizes the mdat span. It
	 * returns the ftyp payload only as a success signal, and null when start is negative or
	 * numFrames is not positive. Offsets are zeroed first because setSTCO adds onto mMdatOffset.
	 */
	private byte[] editFile(int start, int numFrames) throws IOException {
		byte[] data = null;
			if (start >= 0 && numFrames > 0) {
				this.mOffset = 0;
				this.mMdatOffset = 0;
				setFTYP();
				setMOOV(start,numFrames);
				setMDATframe(start, numFrames);
				data = mAtomMap.get(_FTYP).data;
			}
		return data;
	}
	
	/**
	 * Resets ftyp from its own payload, which recomputes the same size.
	 */
	private void setFTYP()
	{
		SetAtomData(_FTYP,mAtomMap.get(_FTYP).data);
	}
	
	/**
	 * The moov size is its 8-byte header plus mvhd and trak, so the children must already hold
	 * their final sizes.
	 */
	private void setMOOV()
	{
		Block b = mAtomMap.get(_MOOV);
		int temp = mAtomMap.get(_MVHD).len + 8;
		b.len = temp + mAtomMap.get(_TRAK).len; 
		setHeaderLength(_MOOV,mAtomMap.get(_MOOV).len);		
	}
	
	/**
	 * Rebuilds the leaves first through the chain down to setSTBL, then each container size on the
	 * way back up.
	 */
	private void setMOOV(int start, int numFrames)
	{
		setTRAK(start, numFrames);
		setMOOV();
	}
	
	/**
	 * 8-byte header plus tkhd and mdia.
	 */
	private void setTRAK()
	{
		Block b = mAtomMap.get(_TRAK);
		int temp = mAtomMap.get(_TKHD).len + 8;
		b.len = temp + mAtomMap.get(_MDIA).len; 
		setHeaderLength(_TRAK,mAtomMap.get(_TRAK).len);		
	}
	
	private void setTRAK(int start, int numFrames)
	{
		setMDIA(start, numFrames);
		setTRAK();
	}
	
	/**
	 * 8-byte header plus mdhd, hdlr and minf.
	 */
	private void setMDIA()
	{
		Block b = mAtomMap.get(_MDIA);
		int temp = mAtomMap.get(_MDHD).len + 8 + mAtomMap.get(_HDLR).len;
		b.len = temp + mAtomMap.get(_MINF).len; 
		setHeaderLength(_MDIA,mAtomMap.get(_MDIA).len);		
	}
	
	private void setMDIA(int start, int numFrames)
	{
		setMINF(start, numFrames);
		setMDIA();
	}
	
	/**
	 * 8-byte header plus smhd, dinf and stbl.
	 */
	private void setMINF()
	{
		Block b = mAtomMap.get(_MINF);
		int temp = mAtomMap.get(_DINF).len + 8 + mAtomMap.get(_SMHD).len;
		b.len = temp + mAtomMap.get(_STBL).len; 
		setHeaderLength(_MINF,mAtomMap.get(_MINF).len);		
	}
	
	private void setMINF(int start, int numFrames)
	{
		setSTBL(start, numFrames);
		setMINF();
	}
	
	/**
	 * 8-byte header plus stsd, stts, stsc, stsz and stco; any other child of stbl is neither
	 * counted here nor written by the writers.
	 */
	private void setSTBL()
	{
		Block b = mAtomMap.get(_STBL);
		int temp = mAtomMap.get(_STSD).len + 8 + mAtomMap.get(_STTS).len + mAtomMap.get(_STSC).len + mAtomMap.get(_STSZ).len;
		b.len = temp + mAtomMap.get(_STCO).len; 
		setHeaderLength(_STBL,mAtomMap.get(_STBL).len);		
	}
	
	/**
	 * stco is built last among the tables because its offset value sums the new stts, stsz and
	 * stsc sizes.
	 */
	private void setSTBL(int start, int numFrames)
	{
		setSTTS(start, numFrames);
		setSTSZ(start, numFrames);
		setSTSC(numFrames);
		setSTCO();
		setSTBL();
	}
	/**
	 * Emits one entry per frame, each a count of 1 and that frame's duration, after 8 bytes of
	 * zero version/flags and an entry count of numFrames. For example, 3 frames give 8 + 24 = 32
	 * bytes and a 40-byte atom.
	 */
	private void setSTTS(int start, int numFrames)
	{
		byte []buf = new byte[8+numFrames*8];
		buf[0] = (byte)0;
		buf[1] = (byte)0;
		buf[2] = (byte)0;
		buf[3] = (byte)0;
		buf[4] = (byte)((byte)(numFrames>>24)&0xFF);
		buf[5] = (byte)((byte)(numFrames>>16)&0xFF);
		buf[6] = (byte)((byte)(numFrames>>8)&0xFF);
		buf[7] = (byte)((byte)(numFrames)&0xFF);
		for(int i=0; i<numFrames; i++)
		{
			buf[8 + i*8] = (byte)((byte)(mSTTSSample[start+i]>>24)&0xFF);
			buf[9 + i*8] = (byte)((byte)(mSTTSSample[start+i]>>16)&0xFF);
			buf[10 + i*8] = (byte)((byte)(mSTTSSample[start+i]>>8)&0xFF);
			buf[11 + i*8] = (byte)((byte)(mSTTSSample[start+i])&0xFF);
			buf[12 + i*8] = (byte)((byte)(mSTTSDuration[start+i]>>24)&0xFF);
			buf[13 + i*8] = (byte)((byte)(mSTTSDuration[start+i]>>16)&0xFF);
			buf[14 + i*8] = (byte)((byte)(mSTTSDuration[start+i]>>8)&0xFF);
			buf[15 + i*8] = (byte)((byte)(mSTTSDuration[start+i])&0xFF);
		}
		SetAtomData(_STTS,buf);
	}
	
	/**
	 * Copies the kept frames' sizes and sets mNumFrames, because SetAtomData writes it as the
	 * sample count.
	 */
	private void setSTSZ(int start, int numFrames)
	{
		byte []buf = new byte[numFrames*4];
		mNumFrames = numFrames;
		for(int i=0; i<numFrames; i++)
		{
			buf[0+ i*4] = (byte)((byte)(mFrameLens[start+i]>>24)&0xFF);
			buf[1+ i*4] = (byte)((byte)(mFrameLens[start+i]>>16)&0xFF);
			buf[2+ i*4] = (byte)((byte)(mFrameLens[start+i]>>8)&0xFF);
			buf[3+ i*4] = (byte)((byte)(mFrameLens[start+i])&0xFF);
		}
		SetAtomData(_STSZ,buf);
	}
	
	/**
	 * One entry that maps every frame into one chunk: entry count 1, first chunk 1, numFrames
	 * samples per chunk and description index 1, giving an atom of 8 + 20 = 28 bytes that matches
	 * the single offset in stco.
	 */
	private void setSTSC(int numFrames)
	{
		byte []buf = new byte[20];
		buf[7] = (byte)1;
		buf[11] = (byte)1;
		buf[12] = (byte)((byte)(numFrames>>24)&0xFF);
		buf[13] = (byte)((byte)(numFrames>>16)&0xFF);
		buf[14] = (byte)((byte)(numFrames>>8)&0xFF);
		buf[15] = (byte)((byte)(numFrames)&0xFF);
		buf[19] = (byte)1;
		SetAtomData(_STSC,buf);
	}
	
	/**
	 * Writes length big-endian into bytes 0-3 of the header in mAtomMap; the map must hold that
	 * type.
	 */
	private void setHeaderLength(int atomType, int length) { 
		mAtomMap.get(atomType).header[0] = (byte)((byte)(length>>24)&0xFF);
		mAtomMap.get(atomType).header[1] = (byte)((byte)(length>>16)&0xFF);
		mAtomMap.get(atomType).header[2] = (byte)((byte)(length>>8)&0xFF);
		mAtomMap.get(atomType).header[3] = (byte)((byte)(length)&0xFF);
	}
	
	/**
	 * Computes where the mdat payload will start in the written file, following the order in which
	 * WriteFile emits atoms. It adds the size of every present leaf atom including ftyp and free,
	 * 8 for each of the five container headers plus the mdat header, and 20 for this stco. For
	 * example, leaves totalling 900 give 900 + 48 + 20 = 968. The result is added onto
	 * mMdatOffset, so callers zero it first.
	 */
	private void setSTCO() {
		log("mMdatOffset="+ mMdatOffset);
		int[] aloneType = { _FTYP, _MVHD, _TKHD, _MDHD,_HDLR, _SMHD,_DINF,_STSD,_STTS,_STSZ,_STSC,_FREE};
		int[] groupType = { _MOOV, _TRAK, _MDIA, _MINF, _STBL, _MDAT };

		for (int index = 0; index < aloneType.length; index++) {
			if(mAtomMap.get(aloneType[index]) != null) mMdatOffset += mAtomMap.get(aloneType[index]).len;
		}
		
		for (int index = 0; index < groupType.length; index++) {
			mMdatOffset += 8;
		}
		// stco has not been resized yet, so its final size of 8 header bytes plus 12 payload bytes
		// is added by hand.
		mMdatOffset += 20;
		
		// Version/flags zero, entry count 1, then the single chunk offset.
		byte []buf = new byte[12];
		buf[7] = (byte)1;
		buf[8] = (byte)((byte)(mMdatOffset>>24)&0xFF);
		buf[9] = (byte)((byte)(mMdatOffset>>16)&0xFF);
		buf[10] = (byte)((byte)(mMdatOffset>>8)&0xFF);
		buf[11] = (byte)((byte)(mMdatOffset&0xFF));
		SetAtomData(_STCO,buf);
	}
	
	private void setMDAT() {
		setHeaderLength(_MDAT,mAtomMap.get(_MDAT).len);
	}
	
	private void setMDAT(int start, int numFrames) throws IOException {
		log("setMDAT() :: startFrame = " + start + " , numFrames = " + numFrames);
		int rdoffset = 0;
		int rdsize = 0;
		
		mFrameOffsets[0] = (int)intMdatOffset;
		for(int i=1; i<numFrame[0]; i++) {
			mFrameOffsets[i] = mFrameOffsets[i - 1] + mFrameLens[i - 1];
		}
		
		for(int z=0; z<numFrames; z++) {
			int tempoffsets = (int)mFrameOffsets[start + z] - (int)intMdatOffset;
			int templens = mFrameLens[start + z];
			if(tempoffsets >= 0) {
				if(z == 0) {
					rdoffset = tempoffsets;
					rdsize = tempoffsets;
				}
				rdsize += templens;	
			}
		}
		
		if(mAtomMap.get(_MDAT).data.length < rdsize) {
			rdsize = mAtomMap.get(_MDAT).data.length;
		}
		
		ByteArrayOutputStream target = new ByteArrayOutputStream(rdsize-rdoffset);
		target.write(mAtomMap.get(_MDAT).data, rdoffset, rdsize-rdoffset);
		mAtomMap.get(_MDAT).data = target.toByteArray();
		mAtomMap.get(_MDAT).len = target.size()+8;
		target.close();
		setHeaderLength(_MDAT,mAtomMap.get(_MDAT).len);
		
	}
	/**
	 * Finds the byte span of the kept frames, treating the frames as stored back to back from
	 * intMdatOffset, and records its start in intMdatOffset and its size as the mdat size for
	 * WriteFileEdit. With offset 1000, 300-byte frames, start 2 and 3 frames, the span starts 600
	 * bytes in and ends at 1500, intMdatOffset becomes 1600 and the mdat size 908. The end is
	 * clipped to the original payload size.
	 */
	private void setMDATframe(int start, int numFrames) throws IOException {
		int rdoffset = 0;
		int rdsize = 0;
		
		log("setMDAT() :: startFrame = " + start + " , numFrames = " + numFrames);
		mStartFrame = start;
		mNumFrames = numFrames;
		
		// Offsets cover every frame of the first file (numFrame[0]), not only the kept range.
		mFrameOffsets[0] = (int)intMdatOffset;
		for(int i=1; i<numFrame[0]; i++) {
			mFrameOffsets[i] = mFrameOffsets[i - 1] + mFrameLens[i - 1];
		}
		
		for(int z=0; z<numFrames; z++) {
			int tempoffsets = (int)mFrameOffsets[start + z] - (int)intMdatOffset;
			int templens = mFrameLens[start + z];
			if(tempoffsets >= 0) {
				if(z == 0) {
					rdoffset= tempoffsets;
					rdsize = tempoffsets;
				}
				rdsize += templens;	
			}
		}
		if(mAtomMap.get(_MDAT).len -8 < rdsize) {
			rdsize =mAtomMap.get(_MDAT).len -8;
		}
		intMdatOffset += rdoffset;
		mAtomMap.get(_MDAT).len = rdsize-rdoffset+8;
		setHeaderLength(_MDAT,mAtomMap.get(_MDAT).len);
	}

	/**
	 * Converts the kept length in milliseconds to each header's timescale and caps it at the
	 * original duration: timescale 44100 and 5000 ms give 220500. mvhd and tkhd get the value in
	 * movie timescale and mdhd gets its own; the timescale bytes are written back unchanged.
	 */
	private void editSetDuration(long duration) {
		long _mMVHDDuration = mMVHDTimescale[0] * duration/1000;
		if(mMVHDDuration[0] < _mMVHDDuration) _mMVHDDuration = mMVHDDuration[0];
		
		mAtomMap.get(_MVHD).data[12] = (byte)((mMVHDTimescale[0]>>24)&0xFF);
		mAtomMap.get(_MVHD).data[13] = (byte)((mMVHDTimescale[0]>>16)&0xFF);
		mAtomMap.get(_MVHD).data[14] = (byte)((mMVHDTimescale[0]>>8)&0xFF);
		mAtomMap.get(_MVHD).data[15] = (byte)(mMVHDTimescale[0] & 0xFF);
		
		mAtomMap.get(_MVHD).data[16] = (byte)((_mMVHDDuration>>24)&0xFF);
		mAtomMap.get(_MVHD).data[17] = (byte)((_mMVHDDuration>>16)&0xFF);
		mAtomMap.get(_MVHD).data[18] = (byte)((_mMVHDDuration>>8)&0xFF);
		mAtomMap.get(_MVHD).data[19] = (byte)(_mMVHDDuration & 0xFF);
		
		// Payload bytes 20-23 are tkhd's version-0 duration, after version/flags, two timestamps,
		// the track ID and a reserved word.
		mAtomMap.get(_TKHD).data[20] = (byte)((_mMVHDDuration>>24)&0xFF);
		mAtomMap.get(_TKHD).data[21] = (byte)((_mMVHDDuration>>16)&0xFF);
		mAtomMap.get(_TKHD).data[22] = (byte)((_mMVHDDuration>>8)&0xFF);
		mAtomMap.get(_TKHD).data[23] = (byte)(_mMVHDDuration & 0xFF);

		int _mMDHDDuration = (int)(mMDHDTimescale[0] * duration/1000);
		if(mMDHDDuration[0] < _mMDHDDuration) _mMDHDDuration = (int) mMDHDDuration[0];
		
		mAtomMap.get(_MDHD).data[12] = (byte)((mMDHDTimescale[0]>>24)&0xFF);
		mAtomMap.get(_MDHD).data[13] = (byte)((mMDHDTimescale[0]>>16)&0xFF);
		mAtomMap.get(_MDHD).data[14] = (byte)((mMDHDTimescale[0]>>8)&0xFF);
		mAtomMap.get(_MDHD).data[15] = (byte)(mMDHDTimescale[0] & 0xFF);
		
		mAtomMap.get(_MDHD).data[16] = (byte)((_mMDHDDuration>>24)&0xFF);
		mAtomMap.get(_MDHD).data[17] = (byte)((_mMDHDDuration>>16)&0xFF);
		mAtomMap.get(_MDHD).data[18] = (byte)((_mMDHDDuration>>8)&0xFF);
		mAtomMap.get(_MDHD).data[19] = (byte)(_mMDHDDuration & 0xFF);
	}
	
	/**
	 * Trims the recording to the _start to _end millisecond range: it parses the file without
	 * copying mdat, maps both times to frame indices, patches the durations and rebuilds the
	 * tables. It returns null if parsing or rebuilding fails; saveEdit then writes the file from
	 * the state left here.
	 */
	public byte[] editVoiceFile(long _start, long _end) {
		byte[] data = null;
		int start;
		int end;
		int numFrames;
		try {
			stream = new FileInputStream(mVoiceFile);
			mFileSize = (int)mVoiceFile.length();
			parseAACEdit();
			stream.close();
			// A failed parse leaves no atom map or frame table to edit.
			if (mAtomMap == null)
				return data;
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
		start = (int) secondsToFrame((double)_start/1000);
		// If the end falls past the last frame, the window keeps its length but slides back to end
		// at the last frame: with 100 frames, start 95 and end 105 become start 90 and end 100.
		if(mFrameLens.length < secondsToFrame((double) _end/1000)) {
			numFrames = secondsToFrame((double) _end/1000) - secondsToFrame((double)_start/1000);
			end = mFrameLens.length;
			start = end-numFrames;
		}else {
			end = (int) secondsToFrame((double)_end/1000);
		}
		
		// The durations come from the requested times, not from the adjusted frame window.
		editSetDuration((long)((long)_end-(long)_start));
		
		numFrames = end - start;
		try {
			log("editFile");
			data = editFile(start,numFrames);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Frames are seconds times sample rate over samples per frame, rounded to the nearest whole
	 * number: 2 s at 44100 Hz with 1024 samples per frame gives 86.13 + 0.5, truncated to 86.
	 */
	private int secondsToFrame(double mDuration) {
		log("secondsToFrame :: seconds : " + mDuration);
		log("secondsToFrame :: mSampleRate : " + mSampleRate);
		return (int) (1.0 * mDuration * mSampleRate / mSamplesPerFrame + 0.5);
	}
	
	/**
	 * Adds the raw durations of both recordings and writes the sums into mvhd, tkhd and mdhd of
	 * mAtomMap, keeping them in slot 0; the timescales are left as they are in mAtomMap.
	 */
	private void mergeDuration() {
		MVHDDuration = mMVHDDuration[0] + mMVHDDuration[1];
		MDHDDuration = mMDHDDuration[0] + mMDHDDuration[1];
		
		mMVHDDuration[0] = MVHDDuration;
		mMDHDDuration[0] = MDHDDuration;
		
		mAtomMap.get(_MVHD).data[16] = (byte)((MVHDDuration>>24)&0xFF);
		mAtomMap.get(_MVHD).data[17] = (byte)((MVHDDuration>>16)&0xFF);
		mAtomMap.get(_MVHD).data[18] = (byte)((MVHDDuration>>8)&0xFF);
		mAtomMap.get(_MVHD).data[19] = (byte)(MVHDDuration & 0xFF);
		
		mAtomMap.get(_TKHD).data[20] = (byte)((MVHDDuration>>24)&0xFF);
		mAtomMap.get(_TKHD).data[21] = (byte)((MVHDDuration>>16)&0xFF);
		mAtomMap.get(_TKHD).data[22] = (byte)((MVHDDuration>>8)&0xFF);
		mAtomMap.get(_TKHD).data[23] = (byte)(MVHDDuration & 0xFF);
		
		mAtomMap.get(_MDHD).data[16] = (byte)((MDHDDuration>>24)&0xFF);
		mAtomMap.get(_MDHD).data[17] = (byte)((MDHDDuration>>16)&0xFF);
		mAtomMap.get(_MDHD).data[18] = (byte)((MDHDDuration>>8)&0xFF);
		mAtomMap.get(_MDHD).data[19] = (byte)(MDHDDuration & 0xFF);
	}
	
	/**
	 * Joins the recording moved aside by saveTempFile with the current mVoiceFile into mAtomMap
	 * and the temp mdat file. The paused file is parsed first, so it fills mAtomMap and slot 0,
	 * and the current file then fills mPauseAtomMap and slot 1. Tables are appended in that order
	 * and their counts summed, a one-chunk stsc and a new stco are built, and container sizes are
	 * recomputed bottom-up. Any failure leaves mAtomMap null, which saveOutputFileForPause treats
	 * as failure.
	 */
	public void mergeVoiceFileForPause() {
		log("mergeVoiceFileForPause : start");
		if(streamPause != null) {
			try {
				stream = streamPause;
				// available() on a freshly opened file stream gives the file's size.
				mFileSize = streamPause.available();
				parseAAC();
				streamPause.close();
				// Deleting the paused file here makes the next parseMDATframe read from
				// mVoiceFile, so its payload follows the paused one in the temp file.
				mPauseVoiceFile.delete();
				streamPause = null;
				stream = null;
			} catch (Exception e) {
				e.printStackTrace();
				mAtomMap = null;
				try {
					streamPause.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mPauseVoiceFile.delete();
				streamPause = null;
				stream = null;
				return;
			}
		}
		
		try {
			stream = new FileInputStream(mVoiceFile);
			mFileSize = (int)mVoiceFile.length();
			parseAAC();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			mAtomMap = null;
			return;
		}
			
		byte []tempSTSZ;
		try {
			// The earlier recording's sizes are passed first, matching the order of the payloads
			// in the temp file.
			tempSTSZ = byteMerger(mAtomMap.get(_STSZ).data, mPauseAtomMap.get(_STSZ).data);
		} catch (Exception e) {
			e.printStackTrace();
			mAtomMap = null;
			return;
		}
		mAtomMap.get(_STSZ).data = tempSTSZ;
		// 20 covers the atom header plus version, fixed size and count; the count at header bytes
		// 16-19 becomes the summed frame total, e.g. 100 + 40 = 140.
		mAtomMap.get(_STSZ).len = tempSTSZ.length+20;
		int stszlength = numFrame[0] + numFrame[1];
		mAtomMap.get(_STSZ).header[16] = (byte)((stszlength>> 24)&0xFF);
		mAtomMap.get(_STSZ).header[17] = (byte)((stszlength>> 16)&0xFF);
		mAtomMap.get(_STSZ).header[18] = (byte)((stszlength>> 8)&0xFF);
		mAtomMap.get(_STSZ).header[19] = (byte)(stszlength & 0xFF);
		setHeaderLength(_STSZ,mAtomMap.get(_STSZ).len);
		
		byte []tempSTTS;
		try {
			tempSTTS = byteMerger(mAtomMap.get(_STTS).data, mPauseAtomMap.get(_STTS).data);
		} catch (Exception e) {
			e.printStackTrace();
			mAtomMap = null;
			return;
		}
		mAtomMap.get(_STTS).data = tempSTTS;
		// 16 covers the atom header plus version/flags and the entry count, which is summed the
		// same way.
		mAtomMap.get(_STTS).len = tempSTTS.length+16;
		int sttslength = entryCount[0] + entryCount[1];
		mAtomMap.get(_STTS).header[12] = (byte)((sttslength>> 24)&0xFF);
		mAtomMap.get(_STTS).header[13] = (byte)((sttslength>> 16)&0xFF);
		mAtomMap.get(_STTS).header[14] = (byte)((sttslength>> 8)&0xFF);
		mAtomMap.get(_STTS).header[15] = (byte)(sttslength & 0xFF);
		setHeaderLength(_STTS,mAtomMap.get(_STTS).len);
		entryCount[0] = sttslength;
		
		// All frames of both recordings go into one chunk, matching the single offset that setSTCO
		// writes.
		setSTSC(stszlength);
		
		mergeMDATframe();
		
		// Zeroed because setSTCO adds onto mMdatOffset; from here on, numFrame[0] and the other
		// slot 0 values describe the merged file.
		this.mOffset = 0;
		this.mMdatOffset = 0;
		mPauseAtomMap = null;
		mNumFrames = numFrame[0] + numFrame[1];
		numFrame[0] = mNumFrames;
		mergeDuration();
		setSTCO();
		setSTBL();
		setMINF();
		setMDIA();
		setTRAK();
		setMOOV();
		log("mergeVoiceFileForPause : end");
	}
	
	/**
	 * Makes an empty mdat.temp in f's directory, replacing any leftover file, and keeps a writer
	 * open on it; an IOException leaves mMdatOut null.
	 */
	public void CreateMDAT(File f)
	{
		int lastindex = f.getAbsolutePath().lastIndexOf("/");
		String mMdataFilePath = f.getAbsolutePath().substring(0, lastindex) + "/mdat.temp";
		
		mMdatFile = new File(mMdataFilePath);
		if(mMdatFile.exists())
			mMdatFile.delete();
		
		try {
			mMdatFile.createNewFile();
			mMdatOut = new FileOutputStream(mMdatFile);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the temp writer first, which ends all appends, then copies the whole temp file to
	 * out; after this the temp file can no longer be appended to.
	 */
	public void WriteMDAT(FileOutputStream out) throws IOException {
		InputStream streamMDAT = null;
		mMdatOut.close();
		try {
			streamMDAT = new FileInputStream(mMdatFile);
			FileChannel chInput = ((FileInputStream) streamMDAT).getChannel();
			FileChannel chOutPut = out.getChannel();
			// available() on the fresh stream serves as the file length.
			chInput.transferTo(0, streamMDAT.available(), chOutPut);
			chInput.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (streamMDAT != null) {
				try {
					streamMDAT.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes the writer and deletes the temp file; closing again after WriteMDAT has no further
	 * effect.
	 */
	public void CloseMDAT() throws IOException {
		if(mMdatOut != null) mMdatOut.close();
		if(mMdatFile != null) mMdatFile.delete();
		mMdatFile = null;
	}
	
	/**
	 * Writes only the header, so a container's children must be written straight after it; a type
	 * missing from the map is skipped.
	 */
	public void StartAtom(FileOutputStream out, int atomType) throws IOException {
		Block b = mAtomMap.get(atomType);
		if( b!=null ) {
			out.write(b.header,0,b.header.length);
		}
	}
	
	/**
	 * Writes the header and then the payload; the payload byte count subtracts the actual header
	 * length because the stsd, stts and stsz headers are longer than 8 bytes. The mdat payload
	 * comes from the temp file instead of data.
	 */
	public void WriteAtom(FileOutputStream out, int atomType) throws IOException {
		Block b = mAtomMap.get(atomType);
		if( b!=null ) {
			StartAtom(out,atomType);
			if(atomType == _MDAT) {
				WriteMDAT(out);
			}else {
				out.write(b.data,0,b.len-b.header.length);
			}		
		}	
	}
	
	public void WriteAtomMDAT(FileOutputStream out, int atomType) throws IOException {
		log("WriteAtomMDAT() : start");
		Block b;
		int endvalue;
		int startvalue = mStartFrame;
		endvalue = startvalue + mNumFrames;
		
		for( int i=startvalue; i<endvalue; i++) {
			b = mAtomMap.get(atomType+i);
			if( b!=null ) {
				out.write(b.data,0,b.len);
			}else {
				break;
			}			
		}
		log("WriteAtomMDAT() : end");
	}
	
	/**
	 * Writes the merged atoms in the nesting and order that the container sizes and setSTCO
	 * assume, with mdat last. Nothing is written when f already exists, since createNewFile then
	 * returns false; a failure while writing closes the stream and rethrows.
	 */
	public void WriteFile(File f)  throws IOException {
		if(f.createNewFile()) {
			FileOutputStream out;
			try {
				out = new FileOutputStream(f);
			} catch (Exception e) {
				return;
			}
			try {
				WriteAtom(out, _FTYP);
				StartAtom(out, _MOOV);
				WriteAtom(out, _MVHD);
				StartAtom(out, _TRAK);
				WriteAtom(out, _TKHD);
				StartAtom(out, _MDIA);
				WriteAtom(out, _MDHD);
				WriteAtom(out, _HDLR);
				StartAtom(out, _MINF);
				WriteAtom(out, _SMHD);
				WriteAtom(out, _DINF);
				StartAtom(out, _STBL);
				WriteAtom(out, _STSD);
				WriteAtom(out, _STTS);
				WriteAtom(out, _STSZ);
				WriteAtom(out, _STSC);
				WriteAtom(out, _STCO);
				WriteAtom(out, _FREE);
				WriteAtom(out, _MDAT);		
				out.close();
			}catch (Exception e) {
				e.printStackTrace();
				out.close();
				throw e;
			}
		}
	}
	
	/**
	 * Same atom layout as WriteFile, but the mdat payload is copied straight from mVoiceFile: the
	 * mdat size minus 8 bytes, starting at intMdatOffset, which setMDATframe moved to the first
	 * kept frame.
	 */
	public void WriteFileEdit(File f)  throws IOException {
		if(f.createNewFile()) {
			FileOutputStream out = null;
			InputStream streamMDAT = null;
			try {
				out = new FileOutputStream(f);
				WriteAtom(out, _FTYP);
				StartAtom(out, _MOOV);
				WriteAtom(out, _MVHD);
				StartAtom(out, _TRAK);
				WriteAtom(out, _TKHD);
				StartAtom(out, _MDIA);
				WriteAtom(out, _MDHD);
				WriteAtom(out, _HDLR);
				StartAtom(out, _MINF);
				WriteAtom(out, _SMHD);
				WriteAtom(out, _DINF);
				StartAtom(out, _STBL);
				WriteAtom(out, _STSD);
				WriteAtom(out, _STTS);
				WriteAtom(out, _STSZ);
				WriteAtom(out, _STSC);
				WriteAtom(out, _STCO);
				WriteAtom(out, _FREE);
				
				StartAtom(out, _MDAT);
				FileChannel chInput;
				FileChannel chOutPut;
				try {
					streamMDAT = new FileInputStream(mVoiceFile);
					chInput = ((FileInputStream) streamMDAT).getChannel();
					chOutPut = out.getChannel();
					chInput.transferTo(intMdatOffset, mAtomMap.get(_MDAT).len-8, chOutPut);
					chInput.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (streamMDAT != null) {
						streamMDAT.close();
					}
					out.close();
				}			
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}finally {
				if(out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void saveTempFileTEST() {
		try {
			String pauseFile = mVoiceFile.getAbsolutePath();
			log("saveTempFile() :: pauseFile = " + pauseFile);
			mPauseVoiceFile = new File(pauseFile);
			streamPause = new FileInputStream(mPauseVoiceFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mPauseVoiceFile.delete();
			streamPause = null;
		}
	}
	
	/**
	 * Moves the current recording aside under a _pause name, e.g. memo.m4a to memo_pause.m4a, and
	 * opens it for mergeVoiceFileForPause; if it cannot be opened, the moved file is deleted and
	 * streamPause stays null.
	 */
	@Override
	public void saveTempFile() {
		try {
			String pauseFile = mVoiceFile.getAbsolutePath();
			String ex = pauseFile.substring(pauseFile.lastIndexOf("."), pauseFile.length());
			pauseFile = pauseFile.substring(0, pauseFile.lastIndexOf(".")) + "_pause" + ex ;
			log("saveTempFile() :: pauseFile = " + pauseFile);
			mPauseVoiceFile = new File(pauseFile);
			mVoiceFile.renameTo(mPauseVoiceFile);
			streamPause = new FileInputStream(mPauseVoiceFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mPauseVoiceFile.delete();
			streamPause = null;
		}
	}

	/**
	 * Points the unit at another recording; mFileSize follows the new file.
	 */
	@Override
	public void setChangeFile(File f, long duration) {
		mVoiceFile = f;
		mDuration = duration;
		mFileSize = (int)mVoiceFile.length();
	}

	/**
	 * With a merged map, writes it to the voice file path and removes the temp mdat file whatever
	 * the outcome. Without one, a paused recording still held open is renamed back to the voice
	 * file path; otherwise the result is false.
	 */
	@Override
	public boolean saveOutputFileForPause() {
		log("saveOutputFileForPause");
		boolean mRet = true;
		
		if(mAtomMap != null) {
			try {
				WriteFile(new File(mVoiceFile.getAbsolutePath()));
			} catch (IOException e) {
				e.printStackTrace();
				mAtomMap = null;
				mRet = false;
			} finally {
				try {
					CloseMDAT();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else {
			if(streamPause != null) {
				try {
					mPauseVoiceFile.renameTo(mVoiceFile);
				}catch (Exception e) {
					e.printStackTrace();
					mRet = false;
				}finally {
					streamPause = null;
					mPauseVoiceFile.delete();
				}
			} else {
				// Neither a merged map nor the paused recording is left: the merge failed.
				mRet = false;
			}
		}
		return mRet;
	}
	/**
	 * Writes the trimmed file to temp.temp in the same directory first, then deletes the target
	 * and renames the temp file onto it, so a write failure returns before the target is touched.
	 * editVoiceFile must have run first.
	 */
	public boolean saveEdit(File mEditfile) {
		log("saveEdit");
		String editfilepath = mEditfile.getAbsolutePath();
		editfilepath = editfilepath.substring(0, editfilepath.lastIndexOf("/")) + "/temp.temp";
		File editFile = new File(editfilepath);
		try {
			WriteFileEdit(editFile);
		} catch (IOException e) {
			e.printStackTrace();
			mAtomMap = null;
			editFile.delete();
			return false;
		}
		if(mEditfile.exists()) mEditfile.delete();
		editFile.renameTo(mEditfile);
		return true;
	}
	/**
	 * Removes the temp mdat file and any paused recording still on disk.
	 */
	public void releaseEditAACUnit() {
		try {
			CloseMDAT();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mPauseVoiceFile.exists()) {
			mPauseVoiceFile.delete();
			mPauseVoiceFile = null;
		}
	}
	
	/**
	 * Logs at info level under one fixed tag.
	 */
	private void log(String msg) {
		final String TAG = "VoiceRecorder : " + "EditAACUnit";
		Log.i(TAG, msg);
	}
}
