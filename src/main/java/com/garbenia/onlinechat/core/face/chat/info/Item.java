/*
 * Holds one info row: a type code and up to three strings. Each constructor leaves the strings it
 * does not take as null.
 */
package com.garbenia.onlinechat.core.face.chat.info;

public class Item {
	public int type;
	public String s1;
	public String s2;
	public String s3;
	public static final int type_phone = 0;
	public static final int type_email = 1;
	public static final int type_last_site = 2;
	public static final int type_referrer = 3;
	public static final int type_target = 4;
	public static final int type_ip = 5;
	
	public static final int type_custom = 6;
	public static final int type_query = 7;
	public static final int type_referrer_basic = 8;
	
	/**
	 * Number of type codes, 0 to 8. InfoAdapter returns it as its view type count, so a new type
	 * code needs this raised.
	 */
	public static final int type_count_lim = 9;
	
	public Item(int type, String s1, String s2){
		this.type = type;
		this.s1 = s1;
		this.s2 = s2;
	}
	public Item(int type, String s1, String s2, String s3){
		this.type = type;
		this.s1 = s1;
		this.s2 = s2;
		this.s3 = s3;
	}
	public Item(int type, String s1){
		this.type = type;
		this.s1 = s1;
	}

}
