/*
 * Pairs a delete array with an update array; the constructor's _updt goes into upd.
 */
package com.garbenia.onlinechat.main.struct;

import com.garbenia.onlinechat.core.MyJSONArray;

public class StructUsernameUpdAndDel {

  public StructUsernameUpdAndDel(MyJSONArray _del,MyJSONArray _updt) {
    del = _del;upd = _updt;
  }


  public MyJSONArray del,upd;

}
