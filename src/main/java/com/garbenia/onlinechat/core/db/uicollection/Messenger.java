package com.garbenia.onlinechat.core.db.uicollection;

import com.garbenia.onlinechat.core.MyJSONObject;

/**
 * A messenger a client can write from (key as in User.messenger_opt "messenger", lowercased):
 * its name and the icon and color its clients' avatars get. Empty icon or color means "use the
 * default" (see Avatar.getType).
 */
public class Messenger {
	public String key = "";
	public String descr = "";
	public String iconClass = "";
	public String color = "";

	public Messenger() {}

	public Messenger(String iconClass, String color) {
		this.iconClass = iconClass;
		this.color = color;
	}

	/**
	 * One entry of the operatorAuth "messengers" object: key -> {"descr","iconClass","color"}.
	 */
	public Messenger(String key, MyJSONObject json) {
		this.key = key.toLowerCase();
		descr = json.Get_str("descr");
		iconClass = json.Get_str("iconClass");
		color = json.Get_str("color");
	}

	public Messenger(String key, String descr, String iconClass, String color) {
		this.key = key;
		this.descr = descr;
		this.iconClass = iconClass;
		this.color = color;
	}
}
