/*
 * Carries a map of chat ids to flags and a map of chat ids to message lists, plus an update array.
 * The constructor assigns the maps, and the update array stays null until someone sets it.
 */
package com.garbenia.onlinechat.main.struct;

import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.db.UICollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructUpdateMissingChats {

  public StructUpdateMissingChats(Map<String, Boolean> _mapMissChats,Map<String, List<UICollection.Message>> _mapChatsOnUpdate) {

    mapMissChats = _mapMissChats;
    mapChatsOnUpdate = _mapChatsOnUpdate;

    // Null maps become empty HashMaps, so readers can iterate both maps without null checks.
    if (mapMissChats == null) mapMissChats = new HashMap<>();

    if (mapChatsOnUpdate == null) mapChatsOnUpdate = new HashMap<>();

  }



  public Map<String, Boolean> mapMissChats = null;
  public Map<String, List<UICollection.Message>> mapChatsOnUpdate = null;

  public MyJSONArray update = null;


}
