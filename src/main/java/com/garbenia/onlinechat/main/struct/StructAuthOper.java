/*
 * Holds an operator's login, password, channel, org id, GCM channel and status, and IsInit says
 * whether all of them are usable.
 */
package com.garbenia.onlinechat.main.struct;

public class StructAuthOper {

  public StructAuthOper(String _login,String _pass,String _channel,String _orgId,String _gcmChannel,int _status) {

    login = _login;
    pass = _pass;
    channel = _channel;
    orgId = _orgId;
    gcmChannel = _gcmChannel;
    status = _status;

  }



  /**
   * Any null or empty string fails, as does a status of -2 or lower (the field's default), so
   * status -1 with all strings set passes.
   */
  public boolean IsInit() {

    if (login == null || login.isEmpty()) return false;
    if (pass == null || pass.isEmpty()) return false;
    if (channel == null || channel.isEmpty()) return false;
    if (orgId == null || orgId.isEmpty()) return false;
    if (gcmChannel == null || gcmChannel.isEmpty()) return false;
    if (status <= -2) return false;

    return true;

  }



  public String login,pass,channel,orgId,gcmChannel;
  public int status = -2;



}
