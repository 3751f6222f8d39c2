/*
 * Static helpers: conversion between strings and one-byte-per-character arrays, timestamps as
 * ASCII digit bytes, a digit test, Luhn check-digit validation and card-number masking. The
 * timestamp methods build their digits as text and pass them through str2byte, and buildTime reads
 * getNow14 back through byte2str to format it.
 */
package ch.datatrans.javaclient;

import java.util.Calendar;

public final class Globals {


	/**
	 * Converts a String into a byte-array
	 */
	public static final byte[] str2byte(String s)
	{
		if (s == null) return new byte[0];

		int l = s.length();
		char[] c = new char[l];
		s.getChars(0, l, c, 0);
		byte[] b = new byte[l];
		while (l>0) b[--l] = (byte)c[l];
		return b;
	}

        /**
	 * Converts a byte-array into a String
	 */
	public static final String byte2str(byte[] b)
	{
		return byte2str(b, '\0', '\0');
	}

	/**
	 * Converts a byte-array into a String
	 * @param data the byte-array
	 * @param sep if specified, each byte is separated by the specified char
	 * @param dot if specified, nonprintable chars are replaced by this char
	 */
	public static final String byte2str(byte[] data, char sep, char dot)
	{
		if (data == null) return "";

		boolean nosep = (sep == '\0');
		// Two output slots per byte when a separator is wanted, one otherwise.
		int d = 2 - (nosep ? 1 : 0);

		int l = data.length;
		char[] c = new char[l * d];
		boolean dots = (dot != '\0');

		for (int i = l, j = l * d; i > 0; )
		{
			// Characters below 32 are replaced only when a dot character was given.
			char b = (char)(data[--i] & 0xFF); // convert to unsigned integer
			c[(j -= d)] = (dots && (b < 32)) ? dot : b; // maybe convert undisplayable character
		}

		// maybe we need to separate bytes
		if (d == 2)
			for (l = (data.length << 1) + 1; l > 1; c[(l -= 2)] = sep);
		// With a separator, bytes go to the even slots and the separator to each odd slot, so the
		// bytes of "AB" with ':' give "A:B:".
		return new String(c);
	}

	/**
	 * Get timestamp now as yyMMddHHmmss
	 */
	public final static byte[] getNow()
	{
		Calendar now = Calendar.getInstance();
		String snow = "";
		// Prefixing "00" and keeping the last two characters pads to two digits, e.g. month 3
		// becomes "03".
		String t = "00" + now.get(Calendar.YEAR);
		snow += t.substring(t.length() - 2);
		t = "00" + (now.get(Calendar.MONTH) + 1);
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.DAY_OF_MONTH);
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.HOUR_OF_DAY );
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.MINUTE);
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.SECOND);
		snow += t.substring(t.length() - 2);

		return str2byte(snow);
	}

	/** static check for numeric str
	 */
	public static final boolean isNumeric(String str) {
		if(null==str)
			return false;
		// An empty string passes because no character is checked.
		for(int i=0; i<str.length(); i++)
		  if(str.charAt(i)<'0'||str.charAt(i)>'9')
			return false;
		return true;
	}

	public static final boolean checkCardLuhn(String cardNumber){
		boolean result = false;

		if(null==cardNumber||0==cardNumber.length())
			return result;
		else{
			int dbl=0;
			int total=0;
			int chkDigit=0;
			int length=cardNumber.length();
			int i=0;
			cardNumber=cardNumber.trim();
			byte[] byteArray=str2byte(cardNumber);

			// All characters except the last must be digits.
			for(i=0; i<byteArray.length-1; i++){
				if(byteArray[i]<'0'||byteArray[i]>'9')
					break;
			}
			if(i<byteArray.length-1)
				return result;

			length=cardNumber.length()-2;
			// Fewer than three characters after trimming gives false.
			if(length<=0)
				return result;

			// Starting at the second-to-last digit, every other digit leftwards is doubled, with 9
			// subtracted when the result exceeds 9, and its left neighbour is added as it is. For
			// 79927398713 the total is 67, so the check digit is 3 and matches.
			for(int pos=length; pos>=0; pos-=2){
				dbl=2*(byteArray[pos]-'0');
				if(dbl>9)
					dbl-=9;
				total+=dbl;
				if(pos>0)
					total+=(byteArray[pos-1]-'0');
			}

			chkDigit=10-total%10;
			if(chkDigit==10)
				chkDigit=0;
			if(chkDigit==(byteArray[length+1]-'0'))
				result=true;
			else
				result=false;

			return result;
		}
	}

	public final static byte[] getNow14()
	{
		Calendar now = Calendar.getInstance();
		String snow = "";
		String t = "00" + now.get(Calendar.YEAR);
		snow += t.substring(t.length() - 4);
		t = "00" + (now.get(Calendar.MONTH) + 1);
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.DAY_OF_MONTH);
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.HOUR_OF_DAY );
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.MINUTE);
		snow += t.substring(t.length() - 2);
		t = "00" + now.get(Calendar.SECOND);
		snow += t.substring(t.length() - 2);

		return str2byte(snow);
	}

	public static final String buildTime()
	{
		String now = byte2str(getNow14());
		return now.substring(0,4) + '/' + now.substring(4,6) + '/' + now.substring(6,8) + " - " +
			   now.substring(8,10) + ':' + now.substring(10,12) + ':' + now.substring(12,14);
	}

	/**
	 * A count of one or less still returns c once.
	 */
	public static final String multiplyChar(String c, int mult){
		String str=c;
		for(int i=1;i<mult;i++)
		  str+=c;
		return str;
	}

	public static final String maskCardNumber(String card){
		// Keeps the first two characters and the last one and puts length minus 3 X's between
		// them, so a 16-digit number keeps 16 characters. Null or fewer than three characters
		// gives null.
		return(card!=null&&card.length()>=3)?(card.substring(0,2)+multiplyChar("X",(card.length()-3))+card.substring(card.length()-1,card.length())):null;
	}

}
