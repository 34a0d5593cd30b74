// Stand-in for the decoder SDK's com.honeywell.barcode.Symbology (the SDK can't be had): one int
// constant per symbology, named as the configurations name them. DecodeComponentActivity reads
// every public field as a static int, so this class holds nothing else that is public.
package com.honeywell.barcode;

public final class Symbology
{
	public static final int CODABAR = 0;
	public static final int CODE11 = 1;
	public static final int CODE39 = 2;
	public static final int CODE93 = 3;
	public static final int CODE128 = 4;
	public static final int C128_ISBT = 5;
	public static final int COUPON_CODE = 6;
	public static final int EAN8 = 7;
	public static final int EAN8_2CHAR_ADDENDA = 8;
	public static final int EAN8_5CHAR_ADDENDA = 9;
	public static final int EAN13 = 10;
	public static final int EAN13_2CHAR_ADDENDA = 11;
	public static final int EAN13_5CHAR_ADDENDA = 12;
	public static final int EAN13_ISBN = 13;
	public static final int GS1_128 = 14;
	public static final int HK25 = 15;
	public static final int IATA25 = 16;
	public static final int I25 = 17;
	public static final int KOREA_POST = 18;
	public static final int M25 = 19;
	public static final int MSI = 20;
	public static final int RSS_14 = 21;
	public static final int RSS_EXPANDED = 22;
	public static final int RSS_LIMITED = 23;
	public static final int S25 = 24;
	public static final int TELEPEN = 25;
	public static final int TRIOPTIC = 26;
	public static final int UPCA = 27;
	public static final int UPCA_2CHAR_ADDENDA = 28;
	public static final int UPCA_5CHAR_ADDENDA = 29;
	public static final int UPCE0 = 30;
	public static final int UPCE1 = 31;
	public static final int UPCE_2CHAR_ADDENDA = 32;
	public static final int UPCE_5CHAR_ADDENDA = 33;
	public static final int UPCE_EXPAND = 34;
	public static final int CODABLOCK_F = 35;
	public static final int COMPOSITE = 36;
	public static final int COMPOSITE_WITH_UPC = 37;
	public static final int MICROPDF = 38;
	public static final int PDF417 = 39;
	public static final int AZTEC = 40;
	public static final int DATAMATRIX = 41;
	public static final int DATAMATRIX_RECTANGLE = 42;
	public static final int DOT = 43;
	public static final int HANXIN = 44;
	public static final int MAXICODE = 45;
	public static final int QR = 46;
	public static final int GRIDMATRIX = 47;

	private Symbology() {}
}
