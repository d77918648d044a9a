package com.garbenia.onlinechat.main.struct;

import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.db.uicollection.Messenger;
import com.garbenia.onlinechat.core.db.uicollection.struct.StructGetSiteMap;
import com.garbenia.onlinechat.core.db.uicollection.tabs.Tab;
import com.garbenia.onlinechat.core.notif.struct.StructUserMess;

import java.util.List;
import java.util.Map;

/**
 * Holds an operator's login state. Each constructor fills a different subset of fields, and the
 * rest keep the defaults declared here.
 */
public class StructAuthData {

  public boolean launch_main=false;//запуск главной после авторизации

  //для просмотра всех клиентов, а не только назначенных оператору
  public boolean canViewAllClients;

  //может ли оператор выносить решение по всем клиентам
  public boolean canBan;

  //может ли оператор видить источник перехода клиента на сайт
  public boolean canViewReferers;

  //может ли оператор пересылать чаты на любого оператора организации
  public boolean canForwardOnAllOperators;

  //может ли оператор экспортировать чат на почту
  public boolean canExportChat;


  public UICollection.OperatorAuth operatorAuth;


  public String tag="";

  public String time="";

  public String push_tag="";

  public String push_time="";


  //название организации
  public String org="";

  //канал получения уведомлений
  public String operatorChannel="";

  //канал получения уведомлений для GCM
  public String operatorChannelGCM="";

  //данные для авторизации в сессии
  public String login="",pass="";

  //id последнего полученного нового сообщения от клиента
  public long last_mess_id = -1;

  //разница времени (в ms), def=0
  public long diff_msec = 0;

  //локальное время (в ms)
  public long local_time = -1;


  public Map<String, UICollection.Site> sites;

  public Map<String, List<String>> qcategories;

  public Map<String, List<UICollection.SiteOperator>> operators;

  public Map<String, List<Tab>> payments, forms, htmls;

  public Map<String, List<UICollection.TemplCategory>> templsCat;

  public Map<String, Map<String, Map<String, List<UICollection.Template>>>> templs;


  public Map<String, UICollection.Operator> opers;//вход в json opersInfo

  public List<StructUserMess> missChats;//полученные сообщения для авторизованного оператора (входит в json last_messages)


  //параметры для верификации телефона клиента
  public List<String[]> phoneSources;

  //источники для рассылки клиенту каналов для получения подтверждения email
  public List<String[]> emailSources;

  public Map<String, Messenger> messengers;


  // Last status
  public int operatorStatus = -2;

  public boolean auth_flag=false;

  // INSTANCE

  public StructAuthData(String _login,String _pass,long _last_mess_id,String _time,int _status) {
    // The short form only carries credentials and sync position, so the main screen is not
    // launched after auth.
    launch_main=false;
    login=_login;
    pass=_pass;
    last_mess_id=_last_mess_id;
    time=_time;
    operatorStatus=_status;
  }

  public StructAuthData(String _login,String _pass,String _operatorChannel,String _operatorChannelGCM,String _org,String _tag,String _time,String _push_tag,String _push_time,long _local_time,long _last_mess_id,long _diff_msec,int _status) {
    // The full form restores a complete session, so the main screen is launched after auth.
    launch_main=true;
    login=_login;
    pass=_pass;
    operatorChannel=_operatorChannel;
    operatorChannelGCM=_operatorChannelGCM;
    org=_org;
    tag=_tag;
    time=_time;
    push_tag=_push_tag;
    push_time=_push_time;
    local_time=_local_time;
    last_mess_id=_last_mess_id;
    diff_msec=_diff_msec;
    operatorStatus=_status;
  }

  /**
   * _operatorAuth and _siteMap must be non-null because both are dereferenced. launch_main keeps
   * its default false, and tag, time and the push fields stay empty.
   */
  public StructAuthData(UICollection.OperatorAuth _operatorAuth, StructGetSiteMap _siteMap, Map<String, UICollection.Operator> _opers, List<StructUserMess> _missChats, List<String[]> _phoneSources, List<String[]> _emailSources, Map<String, Messenger> _messengers, MyJSONArray _usersWithEmail) {

    operatorAuth = _operatorAuth;

    // The map references are shared with _siteMap, not copied, so changes through either object
    // are seen by both.
    sites = _siteMap.sites;
    qcategories = _siteMap.qcategories;

    operators = _siteMap.operators;

    payments = _siteMap.payments;
    forms = _siteMap.forms;

    htmls = _siteMap.htmls;

    templsCat = _siteMap.templsCat;
    templs = _siteMap.templs;

    opers = _opers;
    missChats = _missChats;
    phoneSources = _phoneSources;
    emailSources = _emailSources;

    messengers = _messengers;
    // usersWithEmail is declared below the constructor. It is still assigned here.
    usersWithEmail = _usersWithEmail;


    // In this form login and pass come from the Jabber credentials in operatorAuth.
    login=operatorAuth.sJabber;
    pass=operatorAuth.sJabberPassword;

    operatorChannel = operatorAuth.sOperatorChannel;
    operatorChannelGCM = operatorAuth.sOperatorChannelGCM;

    org=operatorAuth.sOrg;

    // MISC

    operatorStatus=operatorAuth.status;

  }


  public MyJSONArray usersWithEmail;//Данные по клиентам где заполнен email


}
