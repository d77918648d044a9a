/*
 * Bundles an operator status, two JSON objects and a stop time, each stored exactly as passed to
 * the constructor with no checks.
 */
package com.garbenia.onlinechat.main.struct;

import com.garbenia.onlinechat.core.MyJSONObject;

public class StructPrefFields {

  public StructPrefFields(int _operStatus,MyJSONObject _jsonGCULast,MyJSONObject _jsonGCUAll,String _stopTime) {

    operStatus = _operStatus;
    jsonGCULast = _jsonGCULast;
    jsonGCUAll = _jsonGCUAll;
    stopTime = _stopTime;

  }



  public int operStatus;
  public MyJSONObject jsonGCULast;
  public MyJSONObject jsonGCUAll;
  public String stopTime;

}
