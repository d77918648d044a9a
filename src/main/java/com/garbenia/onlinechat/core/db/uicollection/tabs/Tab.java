/*
 * Describes a tab, built from JSON or from plain strings, that holds an id, a title and an
 * optional Content with payment-sum settings. Create turns a JSON array into a list of tabs and
 * drops each entry whose id or title is empty. A tab whose Content fails to initialize is still
 * kept, with content set to null. The getters then return "" or null instead of reading Content.
 */
package com.garbenia.onlinechat.core.db.uicollection.tabs;

import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;

import java.util.ArrayList;
import java.util.List;

public class Tab {
    public static final String type_form = "form";
    public static final String type_html = "html";
    public static final String type_payment = "payment";

    private Content content;
    public boolean bInit;
    public String id;
    public String title;

    /**
     * Returns null, not an empty list, when the array is null or empty, or when no entry gives a
     * valid tab.
     */
    public static List<Tab> Create(MyJSONArray jsonArray){
        if (jsonArray==null || jsonArray.length()==0)return null;
        Tab tab;
        List<Tab> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            tab = create(jsonArray.Get_jsonobj(i));
            if (tab!=null) list.add(tab);
        }
        return list.size()==0?null:list;
    }

    /**
     * Unlike the public overload, this one calls Release on a rejected tab before dropping it.
     */
    private static Tab create(MyJSONObject jsonObject){
        Tab tab = new Tab(jsonObject);
        if (!tab.bInit) {
            tab.Release();
            tab = null;
        }
        return tab;

    }

    public static Tab create(String _id, String _title, String sumType, String sumFixed){
        Tab tab = new Tab(_id, _title, sumType, sumFixed);
        if (!tab.bInit) {
            tab = null;
        }
        return tab;
    }

    public Tab() {
        content = null;
        bInit = false;
    }

    /**
     * _id and _title must be non-null because isEmpty is called on them directly; id is checked
     * before title.
     */
    public Tab(String _id, String _title, String sumType, String sumFixed){
        id = _id;
        if (id.isEmpty()) {
            bInit = false;
            return;
        }
        title = _title;
        if (title.isEmpty()) {
            bInit = false;
            return;
        }
        // A failed Content does not fail the tab: bInit still becomes true, with content null.
        content = new Content(sumType, sumFixed);
        if (!content.bInit) {
            content.Release();
            content = null;
        }
        bInit = true;
    }

    /**
     * Checks title before id. A missing or empty "content" object leaves content null but the tab
     * valid.
     */
    public Tab(MyJSONObject jsonObject){
        if (jsonObject==null || jsonObject.length()==0) {
            bInit = false;
            return;
        }
        title = jsonObject.Get_str("title");
        if (title.isEmpty()){
            bInit = false;
            return;
        }

        id = jsonObject.Get_str("id");
        if (id.isEmpty()){
            bInit = false;
            return;
        }

        content = new Content(jsonObject.Get_obj("content"));
        if (!content.bInit) {
            content.Release();
            content = null;
        }
        bInit = true;
    }

    public void Release() {
        id = null;
        title = null;
        if (content!=null) {
            content.Release();
            content = null;
        }
    }

    /**
     * Copies id and title and marks this tab initialized. If the source has no content, this tab
     * keeps its own content rather than clearing it. Otherwise the fields are copied into the
     * existing or a new Content, so the sumPay array ends up shared.
     */
    public void Update(Tab tab){
        id = tab.id;
        title = tab.title;
        if (tab.content != null) {
            if (content==null) content = new Content();
            content.Update(tab.content);
        }
        bInit = true;
    }

    public boolean IsStOperator(){
        return content!=null && content.IsStOperator();
    }

    public String[] GetSumPay(){
        return content!=null?content.sumPay:null;
    }

    /**
     * Returns null when there are no labels, which lets GetSumPay_StrJSONArr return "" in that
     * case.
     */
    private MyJSONArray GetSumPay_JSONArr(){
        return (content==null || content.sumPay==null || content.sumPay.length==0)?
                null:MyJSONArray.create(content.sumPay);
    }

    public String GetSumPay_StrJSONArr(){
        MyJSONArray json = GetSumPay_JSONArr();
        return json!=null?json.toString():"";
    }

    public String GetSumFixed() { return content==null?"":content.sumFixed;  }

    public String GetSumType() { return  content==null?"":content.sumType; }

    /**
     * Returns "" when content is null or the index is out of range.
     */
    public String GetSumType(int item_ind){
        return content==null?"":content.GetSumType(item_ind);
    }
}
