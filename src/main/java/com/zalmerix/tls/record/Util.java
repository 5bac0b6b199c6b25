/*
 * Reads and writes big-endian unsigned integers of 1 to 8 bytes, and byte arrays prefixed by a 1-,
 * 2- or 3-byte length, over streams. Each wider read is built from readUInt8, so an end of stream
 * anywhere surfaces as EOSException. Each write goes through the matching toUIntN conversion.
 */
package com.zalmerix.tls.record;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Utility
 *
 */
public final class Util {

    /**
     * The two-byte prefix limits the array to 0 through 65535 bytes.
     */
    public static byte[] readBytesLength16(InputStream in) throws IOException {
	byte[] b = new byte[readUInt16(in)];

	Util.readFully(b, in);
	return b;

    }

    public static final byte[] readBytesLength24(InputStream in) throws IOException {
	byte[] b = new byte[readUInt24(in)];

	Util.readFully(b, in);
	return b;
    }

    public static byte[] readBytesLength8(InputStream in) throws IOException {
	byte[] b = new byte[readUInt8(in)];

	readFully(b, in);
	return b;
    }

    public static void readFully(byte[] buf, int length, InputStream in) 
	throws IOException {
	int off = 0;
	int numRead;

	// A stream may return fewer bytes than asked for, so this keeps reading until off reaches
	// length. A -1 before then throws EOSException.
	while (off < length) {
	    numRead = in.read(buf, off, (buf.length - off) );
	    if (numRead == -1) { //EOF has been reached
		throw new EOSException();
	    }
	    off += numRead;
	}

    }

    public static void readFully(byte[] buf, InputStream in) throws IOException {
	Util.readFully(buf, buf.length, in);

    }

    public static int readUInt16(InputStream in) throws IOException {
	// Java evaluates the left operand first, so the first byte on the wire becomes the high byte.
	// For example, 0x01 then 0x02 gives 258.
	return (readUInt8(in) << 8) + readUInt8(in);

    }

    public static int readUInt24(InputStream in) throws IOException {
	return (readUInt16(in) << 8) + readUInt8(in);

    }

    public static int readUInt32(InputStream in) throws IOException {
	return (readUInt16(in) << 16) + readUInt16(in);

    }

    public static long readUInt64(InputStream in) throws IOException {
	// The second half is masked with 0xffffffffL so that a value with its top bit set is not
	// sign-extended into the high word. Any sign extension on the first half is shifted out by the
	// 32-bit shift.
	return (((long) readUInt32(in)) << 32) + (readUInt32(in) & 0xffffffffL);

    }

    public static int readUInt8(InputStream in) throws IOException {
	int i = in.read();

	if (i == -1) {
	    throw new EOSException();
	}

	return i;
    }

    /**
     * Each cast keeps only the low 8 bits, so any bits above 16 are dropped. For example, 258
     * becomes {0x01, 0x02}.
     */
    public static byte[] toUInt16(int i) {
	return new byte[] { (byte) (i >> 8), (byte) i };

    }

    public static byte[] toUInt24(int i) {
	return new byte[] { (byte) (i >> 16), (byte) (i >> 8), (byte) i };

    }

    public static byte[] toUInt32(int i) {
	return new byte[] { (byte) (i >> 24), (byte) (i >> 16), 
			    (byte) (i >> 8),  (byte) i };
    }

    public static int toUInt32(byte[] data) {
	// Each byte is masked with 0xff so a negative byte does not sign-extend over the higher bits.
	return 0 | ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16)
		| ((data[2] & 0xff) << 8) | (data[3] & 0xff);
    }

    public static byte[] toUInt64(long l) {
	return new byte[] { (byte) (l >> 56), (byte) (l >> 48), 
			    (byte) (l >> 40), (byte) (l >> 32),
			    (byte) (l >> 24), (byte) (l >> 16), 
			    (byte) (l >> 8),  (byte) l };
    }

    public static byte[] toUInt8(int i) {
	return new byte[] { (byte) i };

    }

    /**
     * Returns the big-endian bytes of a BigInteger without the 
     * leading zero sign byte, if there is one.
     */
    public static byte[] toUnsignedInteger(BigInteger uBigInteger) {
	byte[] data = uBigInteger.toByteArray();

	// For a positive value whose highest byte has its top bit set, toByteArray adds a zero sign
	// byte. For example, 128 gives {0x00, 0x80}, which becomes {0x80}, and zero gives an empty
	// array.
	if (data[0] == 0) {
	    byte[] tmp = new byte[data.length - 1];
	    System.arraycopy(data, 1, tmp, 0, tmp.length);
	    data = tmp;

	}

	return data;

    }

    public static void writeBytesLength16(byte[] data, OutputStream out)
	throws IOException {
	// A null array is written as a zero length with no body.
	if (data == null) {
	    Util.writeUInt16(0, out);
	}

		else {
	    Util.writeUInt16(data.length, out);
	    out.write(data, 0, data.length);

	}

    }

    public static void writeBytesLength24(byte[] data, OutputStream out)
	throws IOException {

	if (data == null) {
	    Util.writeUInt24(0, out);

	}

	else {
	    Util.writeUInt24(data.length, out);
	    out.write(data, 0, data.length);

	}

    }

    public static void writeBytesLength8(byte[] data, OutputStream out)
	throws IOException {
	if (data == null) {
	    Util.writeUInt8(0, out);

	}

	else {
	    Util.writeUInt8(data.length, out);
	    out.write(data, 0, data.length);

	}

    }

    public static void writeUInt16(int i, OutputStream out) throws IOException {
	out.write(Util.toUInt16(i));

    }

    public static void writeUInt24(int i, OutputStream out) throws IOException {
	out.write(Util.toUInt24(i));

    }

    public static void writeUInt32(int i, OutputStream out) throws IOException {
	out.write(Util.toUInt32(i));

    }

    public static void writeUInt64(int i, OutputStream out) throws IOException {
	// The int is widened to a long with sign extension before conversion, so a non-negative value
	// gets four zero high bytes.
	out.write(Util.toUInt64(i));

    }

    public static void writeUInt8(int i, OutputStream out) throws IOException {
	out.write(Util.toUInt8(i));

    }

}//end class
