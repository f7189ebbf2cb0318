package com.nordebex.wallpaper.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the size of jpeg, png, webp and extended webp images
 * without decoding them.
 */
public class ImageEx {
	/**
	 * Same as handle(String), but any exception is printed and null is returned instead of thrown.
	 */
	public static ImageInfo handle2(String fileName) {
		ImageInfo info = null;
		try {
			info = handle(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	/**
	 * Returns null when nothing exists at the path. Otherwise an IOException from opening or
	 * reading the file propagates.
	 */
	public static ImageInfo handle(String fileName) throws IOException {
		File f = new File(fileName);
		if (f.exists())  {
			return handle(f);
		}
		return null;
	}
	/**
	 * Same as handle(File), but any exception is printed and null is returned instead of thrown.
	 */
	public static ImageInfo handle2(File file) {
		ImageInfo info = null;
		try {
			info = handle(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	public static ImageInfo handle(File file) throws IOException {
		FileInputStream inputStream = new FileInputStream(file);
		ImageInfo info = handle(inputStream);
		inputStream.close();
		return info;
	}
	/**
	 * Picks the format from the leading bytes and hands over the stream, positioned just past what
	 * was read here. Returns null for an unknown signature or a stream too short to hold one.
	 */
	public static ImageInfo handle(InputStream inputStream) throws IOException {
		ImageInfo imageInfo = null;
		byte[] buffer = new byte[16];
		// Only three bytes are read for jpeg, so the stream stops right after the leading 0xFF of
		// the first marker following the start of image. handleJpeg accounts for that byte on its
		// first call to nextMarker.
		if (inputStream.read(buffer, 0, 3) == 3) {
			//check jpeg
			if ((buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xD8 && (buffer[2] & 0xFF) == 0xFF) {
				imageInfo = handleJpeg(inputStream);
			} else 
			//check png
			if ((buffer[0] & 0xFF) == 0x89 && (buffer[1] & 0xFF) == 0x50 && (buffer[2] & 0xFF) == 0x4E) {
				// After these eight signature bytes, handlePng skips the first chunk's 4-byte
				// length and 4-byte type to reach the header fields.
				if (inputStream.read(buffer, 3, 5) == 5 && (buffer[3] & 0xFF) == 0x47 && (buffer[4] & 0xFF) == 0x0D
						&& (buffer[5] & 0xFF) == 0x0A && (buffer[6] & 0xFF) == 0x1A
						&& (buffer[7] & 0xFF) == 0x0A) {
					imageInfo = handlePng(inputStream);
				}
			} else
			//check webp
			if ((buffer[0] & 0xFF) == 0x52 && (buffer[1] & 0xFF) == 0x49 && (buffer[2] & 0xFF) == 0x46
					&& inputStream.read(buffer, 3, 13) == 13 && (buffer[3] & 0xFF) == 0x46 && (buffer[8] & 0xFF) == 0x57
					&& (buffer[9] & 0xFF) == 0x45 && (buffer[10] & 0xFF) == 0x42 && (buffer[11] & 0xFF) == 0x50
					&& (buffer[12] & 0xFF) == 0x56 && (buffer[13] & 0xFF) == 0x50 && (buffer[14] & 0xFF) == 0x38) {
				// The 16th byte picks the extended layout read by handleWebPX or the lossless
				// layout read by handleWebPL. Any other value goes to handleWebP.
				if ((buffer[15] & 0xFF) == 0x58) {
					imageInfo = handleWebPX(inputStream);
				} else if ((buffer[15] & 0xFF) == 0x4C) {
					imageInfo = handleWebPL(inputStream);
				} else {
					imageInfo = handleWebP(inputStream);
				}
			}
		}
		return imageInfo;
	}
	/**
	 * Skips 8 bytes after the chunk tag, then reads two 24-bit little-endian fields that store
	 * each dimension minus one.
	 */
	public static ImageInfo handleWebPX(InputStream inputStream) throws IOException {
		ImageInfo info = null;
		if (inputStream.skip(8) == 8) {
			byte[] buffer = new byte[6];
			if (inputStream.read(buffer, 0, 6) == 6) {
				info = new ImageInfo();
				info.format = ImageInfo.FORMAT_WEBPX;
				//little-endian
				info.width = ((buffer[2] & 0xFF) << 16) + 1 + ((buffer[1] & 0xFF) << 8) + (buffer[0] & 0xFF);
				info.height = ((buffer[5] & 0xFF) << 16) + 1 + ((buffer[4] & 0xFF) << 8) + (buffer[3] & 0xFF);
			}
		}
		return info;
	}
	/**
	 * Skips 10 bytes after the chunk tag, then reads two 16-bit little-endian values.
	 */
	public static ImageInfo handleWebP(InputStream inputStream) throws IOException {
		ImageInfo info = null;
		if (inputStream.skip(10) == 10) {
			byte[] buffer = new byte[4];
			if (inputStream.read(buffer, 0, 4) == 4) {
				info = new ImageInfo();
				info.format = ImageInfo.FORMAT_WEBP;
				//little-endian
				info.width = ((buffer[1] & 0xFF) << 8 | buffer[0] & 0xFF) & 0x3FFF;
				info.height = ((buffer[3] & 0xFF) << 8 | buffer[2] & 0xFF) & 0x3FFF;
			}
		}
		return info;
	}
	/**
	 * Skips 5 bytes after the chunk tag, then reads two packed 14-bit fields that store
	 * each dimension minus one.
	 */
	private static ImageInfo handleWebPL(InputStream inputStream) throws IOException {
		ImageInfo info = null;
		if (inputStream.skip(5) == 5) {
			byte[] buffer = new byte[4];
			if (inputStream.read(buffer, 0, 4) == 4) {
				info = new ImageInfo();
				info.format = ImageInfo.FORMAT_WEBP;
				//little-endian
				int bits = (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8 | buffer[0] & 0xFF;
				info.width = (bits & 0x3FFF) + 1;
				info.height = ((bits >> 14) & 0x3FFF) + 1;
			}
		}
		return info;
	}
	public static ImageInfo handlePng(InputStream inputStream) throws IOException {
		ImageInfo info = null;
		if (inputStream.skip(8) == 8) {
			byte[] buffer = new byte[9];
			if (inputStream.read(buffer, 0, 9) == 9) {
				info = new ImageInfo();
				info.format = ImageInfo.FORMAT_PNG;
				//big-endian
				info.width = (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
				info.height = (buffer[4] & 0xFF) << 24 | (buffer[5] & 0xFF) << 16 | (buffer[6] & 0xFF) << 8 | buffer[7] & 0xFF;
				info.bits = buffer[8] & 0xFF;
			}
		}
		return info;
	}
	/**
	 * Walks marker segments until SOS or EOI, since compressed data follows them. Only the first
	 * SOF fills the result, and later ones are skipped. Returns null if no SOF comes first or a
	 * length is invalid.
	 */
	public static ImageInfo handleJpeg(InputStream inputStream) throws IOException {
		int m, length;
		m = M_PSEUDO; /* "Within image datastream" mode */
		boolean comment = false;
		boolean isFirstEntity = true;
		ImageInfo imageInfo = null;
		for (;;) {
			// Passing 2 after a comment lets nextMarker tolerate stray bytes. Passing 1 on the
			// first pass counts the 0xFF already read in handle().
			m = nextMarker(inputStream, m, comment ? 2 : 0, isFirstEntity ? 1 : 0);
			/* By this point, the stream is positioned right after the marker */
			if (comment && m != M_COM) {
				comment = false;
			}
			switch (m) {
			case M_EOI:
			case M_SOS:
				return imageInfo;
			case M_APP0:
			case M_APP1:
			case M_APP2:
			case M_APP3:
			case M_APP4:
			case M_APP5:
			case M_APP6:
			case M_APP7:
			case M_APP8:
			case M_APP9:
			case M_APP10:
			case M_APP11:
			case M_APP12:
			case M_APP13:
			case M_APP14:
			case M_APP15:
			case M_COM:
				if (m == M_COM) {
					comment = true;
				}
				if (skipVariable(inputStream) == 0) {
					return imageInfo;
				}
				break;
			case M_SOF0:
			case M_SOF1:
			case M_SOF2:
		    case M_SOF3:
		    case M_SOF5:
		    case M_SOF6:
		    case M_SOF7:
		    case M_SOF9:
		    case M_SOF10:
		    case M_SOF11:
		    case M_SOF13:
		    case M_SOF14:
		    case M_SOF15:
		    	if (imageInfo == null) {
		    		imageInfo = new ImageInfo();
		    		imageInfo.format = ImageInfo.FORMAT_JEPG;
		    		// An SOF segment is length(2), precision(1), height(2), width(2),
		    		// components(1): 8 bytes counted by length.
		    		length = read2(inputStream);
		    		imageInfo.bits = inputStream.read();
		    		imageInfo.height = read2(inputStream);
		    		imageInfo.width = read2(inputStream);
		    		imageInfo.channels = inputStream.read();
		    		if (length < 8) {
		    			return imageInfo;
		    		}
		    		if (inputStream.skip(length - 8) != 0) {
		    			return imageInfo;
		    		}
				} else {
					if (skipVariable(inputStream) == 0) {
						return imageInfo;
					}
				}
		    	break;
			default:
				if (skipVariable(inputStream) == 0) {
					return imageInfo;
				}
				break;
			}
			// From now on, a marker code is accepted only after a freshly read 0xFF.
			isFirstEntity = false;
		}
	}
	private static final int M_PSEUDO = 0xFFD8; /* Pseudo-marker for start of image. */
	private static final int M_SOI = 0xD8; /* Start Of Image (beginning of datastream) */
	private static final int M_EOI = 0xD9; /* End Of Image (end of datastream) */
	private static final int M_SOS = 0xDA; /* Start Of Scan (begins compressed data) */
	private static final int M_COM = 0xFE; /* COMment */
	
	private static final int M_SOF0 = 0xC0; // Start Of Frame N
	private static final int M_SOF1 = 0xC1; // N indicates which compression process
	private static final int M_SOF2 = 0xC2;
	private static final int M_SOF3 = 0xC3;
	private static final int M_SOF5 = 0xC5; // NB: codes C4 and CC are NOT SOF markers
	private static final int M_SOF6 = 0xC6;
	private static final int M_SOF7 = 0xC7;
	private static final int M_SOF9 = 0xC9;
	private static final int M_SOF10 = 0xCA;
	private static final int M_SOF11 = 0xCB;
	private static final int M_SOF13 = 0xCD;
	private static final int M_SOF14 = 0xCE;
	private static final int M_SOF15 = 0xCF;
	
	// Application-specific marker, type N
	private static final int M_APP0 = 0xE0;
	private static final int M_APP1 = 0xE1;
	
	private static final int M_APP2 = 0xE2;
	private static final int M_APP3 = 0xE3;
	private static final int M_APP4 = 0xE4;
	private static final int M_APP5 = 0xE5;
	private static final int M_APP6 = 0xE6;
	private static final int M_APP7 = 0xE7;
	private static final int M_APP8 = 0xE8;
	private static final int M_APP9 = 0xE9;
	private static final int M_APP10 = 0xEA;
	private static final int M_APP11 = 0xEB;
	private static final int M_APP12 = 0xEC;
	private static final int M_APP13 = 0xED;
	private static final int M_APP14 = 0xEE;
	private static final int M_APP15 = 0xEF;
	
	/** 
	 * Find the next JPEG marker, and return its marker code.
	 * Reads the stream one byte at a time, so we don't read past
	 * the end of the marker segment.
	 * After a comment, up to two non-0xFF bytes are treated as 0xFF.
	 *  
	 * @param inputStream: File input stream
	 * @param lastMarker: Last marker, init value is M_PSEUDO
	 * @param bComCorrectionHack: Set for comment sections
	 * @param bAllowNosync: non-zero if the leading 0xFF of the marker was already read
	 * @return the marker code, or M_EOI at stream end or when no valid marker was found
	 * @throws IOException
	 */
	private static int nextMarker(InputStream inputStream, int lastMarker, int bComCorrectionHack, int bAllowNosync) throws IOException {
		// Stream end and a rejected marker both report M_EOI, which stops handleJpeg.
		int result = M_EOI;
		int nskipped = 0;
		int bComCorrection;   /* non-zero if in broken-comment-ignore mode */
		if (lastMarker == M_COM && bComCorrectionHack != 0) {
			/* processing a broken comment atm */
			bComCorrection = 2;
		} else {
			// Clearing lastMarker keeps the correction branch below from running outside a
			// comment.
			lastMarker = 0;
			bComCorrection = 0;
		}
		if (bAllowNosync != 0) {
			nskipped = 1;
		}
		int marker;
		do {
			marker = inputStream.read();
			if (marker == -1) {
				return result;
			}
			// Up to two non-0xFF bytes are replaced by 0xFF and keep the loop going. A real 0xFF
			// ends correction by changing lastMarker.
			if (lastMarker == M_COM && bComCorrection > 0) {
				if (marker != 0xFF) {
					marker = 0xFF;
					bComCorrection--;
				} else {
					lastMarker = M_PSEUDO; /* matchup, don't care value */
				}
			}
			nskipped++;
		} while (marker == 0xFF);
		// nskipped counts the 0xFF bytes plus the code byte. So at least one 0xFF must precede the
		// code, and repeated 0xFF fill bytes are consumed.
		if (nskipped >= 2 && (lastMarker != M_COM || bComCorrection == 0)) {
			result = marker;
		}
		return result;
	}
	/**
	 * Read 2 bytes from stream
	 * @param inputStream
	 * @return: return 16 bit short, or 0 if unexpected stream end.
	 * @throws IOException
	 */
	private static int read2(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[2];
		if (inputStream.read(buffer, 0, 2) > 0) {
			// Big-endian, e.g. bytes 01 2C give 300.
			return  ((buffer[0] & 0xFF) << 8) + (buffer[1] & 0xFF);
		}
		return 0;
	}
	/**
	 * Skip over an unknown or uninteresting variable-length marker
	 * Read the length word, then skip the rest of the segment
	 * 
	 * @param inputStream
	 * @return 1 if skipped, 0 if the length word is invalid
	 * @throws IOException
	 */
	private static int skipVariable(InputStream inputStream) throws IOException {
		int length = read2(inputStream);
		// The length includes its own two bytes, so anything below 2 is invalid and 2 is an empty
		// segment.
		if (length < 2) {
			return 0;
		}
		length -= 2;
		inputStream.skip(length);
		return 1;
	}
}
