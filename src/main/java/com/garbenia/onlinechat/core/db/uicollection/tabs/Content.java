/*
 * Holds a tab's payment-sum settings, read either from a JSON object or from two strings, and
 * builds sumPay, the list of localized choice labels. Both constructors set bInit to true only
 * when sumType and sumFixed are both non-empty, and only then call updateSumPay. GetSumType maps a
 * position in sumPay back to a pay-sum type string, so sumPay must be built before it is called.
 */
package com.garbenia.onlinechat.core.db.uicollection.tabs;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.StrGen;

public class Content {
    public static final String show_type_show = "show";
    public static final String show_type_button = "button";

    static final String st_operator = "operator";
    static final String st_client = "client";
    static final String st_fixed = "fixed";
    static final String st_list = "list";

    static final String paysumm_type_default = "default";
    static final String paysum_type_operator = "operator";

    /**
     * These localized labels are read once, when the class is loaded, so their text is fixed from
     * then on.
     */
    static final String sp_operator = LocaleController.getString("ukazaty_summu_scheta_samostoyatelyno", R.string.ukazaty_summu_scheta_samostoyatelyno);
    static final String sp_client = LocaleController.getString("summu_zadaet_klient", R.string.summu_zadaet_klient);
    /**
     * Used as a format string in updateSumPay, where the %s passed here is filled with sumFixed.
     */
    static final String sp_fixed = StrGen.G(LocaleController.getString("zadannaya_v_nastroykah_summa", R.string.zadannaya_v_nastroykah_summa),
            " - %s ", LocaleController.getString("rub", R.string.rub ));
    static final String sp_list = LocaleController.getString("klient_vybiraet_summu_iz_spiska", R.string.klient_vybiraet_summu_iz_spiska);

    public String sumType;
    public String sumFixed;
    public String[] sumPay;
    public boolean bInit;

    public Content(MyJSONObject jsonObject){
        if (jsonObject==null || jsonObject.length()==0) {
            bInit = false;
            return;
        }
        sumType = jsonObject.Get_str("sumType");
        sumFixed = jsonObject.Get_str("sumFixed");

        // Both fields are required, so even an operator type with no sumFixed leaves the object
        // uninitialized.
        if (sumType.isEmpty() || sumFixed.isEmpty()){
            bInit = false;
            return;
        }

        updateSumPay();
        bInit = true;
    }

    public Content(String _sumType, String _sumFixed){
        sumType = _sumType;
        if (sumType==null || sumType.isEmpty()) {
            bInit = false;
            return;
        }

        sumFixed = _sumFixed;
        if (sumFixed==null || sumFixed.isEmpty()) {
            bInit = false;
            return;
        }

        updateSumPay();
        bInit = true;
    }

    /**
     * An operator type gives one label, sp_operator. Every other type gives two, with the type's
     * own label at 0 and sp_operator at 1. For example, type fixed with sumFixed "500" puts
     * sp_fixed formatted with "500" in slot 0. A sumType other than the four known values leaves
     * slot 0 null.
     */
    private void updateSumPay() {
        if (sumType.equals(st_operator)) {
            sumPay = new String[1];
            sumPay[0] = sp_operator;
        }
        else {
            sumPay = new String[2];
            sumPay[1] = sp_operator;
            if (sumType.equals(st_client)) {
                sumPay[0] = sp_client;
            }
            else if (sumType.equals(st_fixed)) {
                sumPay[0] = String.format(sp_fixed, sumFixed);
            }
            else if (sumType.equals(st_list)) {
                sumPay[0] = sp_list;
            }
        }
    }

    public Content() {}
    public boolean IsStOperator(){
        return sumType.equals(st_operator);
    }

    /**
     * Copies field references, so both objects then share one sumPay array, and bInit is not
     * changed.
     */
    public void Update(Content content) {
        sumType = content.sumType;
        sumPay = content.sumPay;
        sumFixed = content.sumFixed;
    }

    /**
     * Clears only the two strings; sumPay and bInit keep their values.
     */
    public void Release(){
        sumType = null;
        sumFixed = null;
    }

    /**
     * Returns "" for an index outside sumPay. For an operator type, every valid index maps to
     * operator. For other types, 1 (the sp_operator label) maps to operator and 0 maps to default;
     * for type client, 0 gives default and 1 gives operator.
     */
    public String GetSumType(int item_ind){
        if (item_ind<0 || item_ind>= sumPay.length) return "";
        if (IsStOperator() || item_ind==1) return paysum_type_operator;
        return paysumm_type_default;
    }
}
