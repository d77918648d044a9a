/*
 * Pairs a subscribe JSON array with an update JSON array, both stored as given.
 */
package com.garbenia.onlinechat.main.struct;

import com.garbenia.onlinechat.core.MyJSONArray;

public class StructUpdateAndSubscribe {

  public StructUpdateAndSubscribe(MyJSONArray _subscribe,MyJSONArray _update) {
    subscribe = _subscribe;
    update = _update;
  }

  public MyJSONArray subscribe,update;

}
