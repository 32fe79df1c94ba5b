/*
 * Static helpers for byte-level data, text encoding, dates and screen units, with no state of
 * their own. Multi-byte integers are read and written least-significant byte first. Text goes out
 * either in the platform default charset or in GBK, with GBK byte arrays treated as
 * zero-terminated. The hex helpers turn byte arrays into separated uppercase pairs and parse
 * space-separated hex text back into bytes.
 */
package com.example.hc01;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Convert {
    /**
     * Reads two bytes as an unsigned little-endian value: {0x34, 0x12} gives 0x1234 = 4660;
     * looping from the higher byte down lets it be shifted up first.
     */
    public static int GetIntFromBytes(byte[] value, int offset) {
        int ULen = 0;
        for (int i = 1; i >= 0; i--) {
            ULen <<= 8;
            ULen |= value[offset + i] & 0xff;
        }
        return ULen;
    }

    public static long GetLongFromBytes(byte[] value, int offset) {
        long ULen = 0;
        for (int i = 3; i >= 0; i--) {
            ULen <<= 8;
            // Masking with 0xffL keeps the result unsigned up to 4294967295: {0x01, 0x00, 0x00,
            // 0x80} gives 0x80000001.
            ULen |= value[offset + i] & 0xffL;
        }
        return ULen;
    }

    /**
     * For a non-negative val, writes its low four bytes least-significant first: 0x1234 becomes 34
     * 12 00 00.
     */
    public static void SetLongToArray(byte[] value, int offset, long val) {
        long ULen = val;
        for (int i = 0; i < 4; i++) {
            value[offset + i] = (byte)(ULen % 256);
            ULen /= 256;
        }
    }

    /**
     * Compares only the first len bytes; both arrays must hold at least len bytes.
     */
    public static boolean memcmp(byte[] txt, byte[] signature, int len) {
        for (int i = 0; i < len; i++) {
            if (txt[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    public static void copy(byte[] src, int posSrc, byte[] dst, int posDst, int len) {
        for (int i = 0; i < len; i++, posSrc++, posDst++) {
            dst[posDst] = src[posSrc];
        }
    }

    public static void clear(byte[] txt) {
        for (int i = 0; i < txt.length; i++)
            txt[i] = 0x00;
    }

    /**
     * delim is a regular expression for split; "0A 1f" with " " gives {0x0A, 0x1F}, a value above
     * FF keeps only its low byte, and a non-hex part throws NumberFormatException.
     */
    public static byte[] HexStringToBytes(String src, String delim)	{
        String[] parts = src.split(delim);
        byte[] bs = new byte[parts.length];
        for (int i =0; i < parts.length; i++) {
            int val = Integer.parseInt(parts[i], 16);
            bs[i] = (byte)val;
        }
        return bs;
    }

    /**
     * Makes a fixed-size field: "AB" with len 4 gives 41 42 00 00, and longer text is cut at len
     * bytes.
     */
    public static byte[] StringToBytes(String txt, int len)
    {
        byte[] tmp = txt.getBytes();
        byte[] dst = new byte[len];
        int realLen = tmp.length > dst.length ? dst.length : tmp.length;
        clear(dst);
        copy(tmp, 0, dst, 0, realLen);
        return dst;
    }

    public static byte[] StringToBytes_MBytes(String txt, int len)
    {
        byte[] tmp = getStrBytes_MBytes(txt);
        byte[] dst = new byte[len];
        int realLen = tmp.length > dst.length ? dst.length : tmp.length;
        clear(dst);
        copy(tmp, 0, dst, 0, realLen);
        return dst;
    }

    public static byte[] reverse(byte[] org){
        byte[] dst = new byte[org.length];
        for (int i = 0, j = dst.length - 1; i < org.length; i++, j--){
            dst[j] = org[i];
        }
        return dst;
    }

    public static byte[] getNotArray(byte[] org) {
        byte[] dst = new byte[org.length];
        for (int i = 0; i < org.length; i++) {
            dst[i] = (byte)((~org[i]) & 0xff);
        }
        return dst;
    }

    public static byte[] getStrBytes(String str)
	{
		return str.getBytes();
	}

    /**
     * Unlike StringToBytes it never truncates, so the string's bytes must fit in byteSize.
     */
    public static byte[] getStrBytesWithPadding(String str, int byteSize)
	{
        byte[] dst = new byte[byteSize];
        clear(dst);
		byte[] tmp = str.getBytes();
        if (tmp.length > 0) {
            copy(tmp, 0, dst, 0, tmp.length);
        }
		return dst;
	}

    //获取多字节字符串的长度（遇到0结束）
    public static int getStringLength_MBytes(byte[] bytes)
    {
        int i = 0;
        while((i < bytes.length))
        {
            if (bytes[i] == 0)
                break;
            else
                i++;
        }
        // Returns bytes.length when the array holds no zero.
        return i;
    }

    //获取ANSI字节数组ASCII字节数组
    public static byte[] getStrBytes_MBytes(String str)
    {
        // The encoder's backing array can run past the encoded bytes with a zeroed tail, so the
        // text is cut at the first zero byte.
        byte[] bytes = Charset.forName("gbk").encode(str).array();
        int strLength = getStringLength_MBytes(bytes);
        byte[] dst = new byte[strLength];
        copy(bytes, 0, dst, 0, strLength);
        return dst;
    }

    public static String getString_MBytes(byte[] bytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, getStringLength_MBytes(bytes));
        return Charset.forName("gbk").decode(buffer).toString();
    }

    public static String ToDateString(Date time){
        // Each call builds its own formatter, using the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(time);
    }

    public static String ToTimeString(Date time){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(time);
    }

    public static Date ToDate(String str) throws Exception {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Throws ParseException when the text does not start with a yyyy-MM-dd date.
        return simpleDateFormat.parse(str);
    }

    public static Date GetCurrentTime(){
        return new Date(System.currentTimeMillis());
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5, so 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * {0x0A, 0xFF} becomes "0A FF"; len 0 gives an empty string.
     */
    public static String arrayToHexString(byte[] buff, int offset, int len) {
        String des = "";
        for (int i = 0; i < len; i++) {
            if (des.length() > 0) {
                des = des + " ";
            }
            des = des + String.format("%02X", buff[offset + i]);
        }
        return des;
    }

    public static String arrayToHexString(byte[] buff, int offset, int len, String sep) {
        String des = "";
        for (int i = 0; i < len; i++) {
            if (des.length() > 0) {
                des = des + sep;
            }
            des = des + String.format("%02X", buff[offset + i]);
        }
        return des;
    }

	/**
	 * Any character outside 0-9, a-f and A-F yields 0.
	 */
	public static byte HexChar2Val(char ch) {
		//返回-128~127之间的值
		byte ret = 0;
		if (ch >= 'A' && ch <= 'F')
			ret = (byte)(ch - 'A' + 10);
		else if (ch >= 'a' && ch <= 'f')
			ret = (byte)(ch - 'a' + 10);
		else if (ch >= '0' && ch <= '9')
			ret = (byte)(ch - '0');
		return ret;
	}

	/**
	 * Spaces separate tokens, each two hex digits make one byte, and a lone digit before a space
	 * or at the end becomes its own byte: "A 1B3" gives {0x0A, 0x1B, 0x03}.
	 */
	public static byte[] HexStr2ByteArray(String strHex) {
		ArrayList<Byte> lstByte = new ArrayList<Byte>();
		byte[] bHex = strHex.getBytes();
        int hexLen = 0;
        byte hexTmp = 0;
        for (int i = 0; i < bHex.length; i++) {
            if (bHex[i] == ' ') {
                if (hexLen > 0) {
                    lstByte.add(hexTmp);
                }
                hexLen = 0;
            }
            else {
                hexLen++;
                if (hexLen==2){
                    hexTmp = (byte)((hexTmp << 4) + HexChar2Val((char)bHex[i]));
                    lstByte.add(hexTmp);
                    hexTmp = 0;
                    hexLen = 0;
                }
                else {
                    hexTmp = HexChar2Val((char)bHex[i]);
                }
            }
        }
        if (hexLen > 0)
            lstByte.add(hexTmp);

		byte[] info = null;
        // Input that is empty or only spaces returns null, not an empty array.
        if (lstByte.size() > 0){
            info = new byte[lstByte.size()];
            int idx = 0;
            for (byte b : lstByte) {
                info[idx] = b;
                idx++;
            }
        }
		return info;
	}
}
