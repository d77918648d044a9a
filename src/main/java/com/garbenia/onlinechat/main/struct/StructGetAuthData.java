/*
 * Pairs an auth data result with an error message string.
 */
package com.garbenia.onlinechat.main.struct;

public class StructGetAuthData {

  public StructGetAuthData(StructAuthData _data,String _mess) {

    data = _data;
    errMess = _mess;

  }



  public StructAuthData data;
  public String errMess;

}
