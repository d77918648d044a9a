/*
 * Reads the operatorAuth sites array in one pass. Each entry becomes a Site, and that entry's
 * qcategories, operators, payments, forms, htmls, templCategories and templates arrays fill the
 * matching maps under the site's id. An absent array reads as empty, so every kept site gets a
 * list (possibly empty) in every map except the three tab maps. LinkedHashMap keeps sites and
 * groupings in array order.
 */
package com.garbenia.onlinechat.core.db.uicollection.struct;

import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.db.uicollection.tabs.Tab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The operator's sites and what hangs off each of them, every map keyed by site id. Built from
 * the "sites" array of the operatorAuth answer.
 */
public class StructGetSiteMap {
	public final Map<String, UICollection.Site> sites = new LinkedHashMap<>();
	public final Map<String, List<String>> qcategories = new LinkedHashMap<>();
	public final Map<String, List<UICollection.SiteOperator>> operators = new LinkedHashMap<>();
	public final Map<String, List<Tab>> payments = new LinkedHashMap<>();
	public final Map<String, List<Tab>> forms = new LinkedHashMap<>();
	public final Map<String, List<Tab>> htmls = new LinkedHashMap<>();
	public final Map<String, List<UICollection.TemplCategory>> templsCat = new LinkedHashMap<>();
	/**
	 * site id -> category id -> message type -> templates.
	 */
	public final Map<String, Map<String, Map<String, List<UICollection.Template>>>> templs = new LinkedHashMap<>();

	/**
	 * Sites without an id are skipped. Tab lists are left out when a site has no valid tab of
	 * that kind (Tab.Create gives null then).
	 */
	public StructGetSiteMap(MyJSONArray jsonSites) {
		for (int i = 0; i < jsonSites.length(); i++) {
			MyJSONObject js = jsonSites.Get_jsonobj(i);
			UICollection.Site site = new UICollection.Site(js);
			// A repeated id overwrites the earlier entry in each map. The exception is a tab map
			// that the later entry leaves untouched, where the earlier entry's tabs stay.
			if (site.sId.isEmpty()) continue;
			String id = site.sId;
			sites.put(id, site);

			MyJSONArray ja = js.Get_arr("qcategories", MyJSONArray.create());
			List<String> qcat = new ArrayList<>();
			for (int n = 0; n < ja.length(); n++) qcat.add(ja.Get_str(n));
			qcategories.put(id, qcat);

			ja = js.Get_arr("operators", MyJSONArray.create());
			List<UICollection.SiteOperator> opers = new ArrayList<>();
			// Each operator string is paired with the site id it came under.
			for (int n = 0; n < ja.length(); n++) opers.add(new UICollection.SiteOperator(id, ja.Get_str(n)));
			operators.put(id, opers);

			putTabs(payments, id, js.Get_arr("payments", MyJSONArray.create()));
			putTabs(forms, id, js.Get_arr("forms", MyJSONArray.create()));
			putTabs(htmls, id, js.Get_arr("htmls", MyJSONArray.create()));

			ja = js.Get_arr("templCategories", MyJSONArray.create());
			List<UICollection.TemplCategory> cats = new ArrayList<>();
			for (int n = 0; n < ja.length(); n++) cats.add(new UICollection.TemplCategory(id, ja.Get_jsonobj(n)));
			templsCat.put(id, cats);

			ja = js.Get_arr("templates", MyJSONArray.create());
			Map<String, Map<String, List<UICollection.Template>>> byCat = new LinkedHashMap<>();
			for (int n = 0; n < ja.length(); n++) {
				UICollection.Template t = new UICollection.Template(id, ja.Get_jsonobj(n));
				// Templates are grouped on two levels: one with sCatId "c1" and sMessType "t" goes
				// to byCat["c1"]["t"]. The first template of a pair creates the inner map and
				// list, and later ones append in array order.
				Map<String, List<UICollection.Template>> byType = byCat.get(t.sCatId);
				if (byType == null) byCat.put(t.sCatId, byType = new LinkedHashMap<>());
				List<UICollection.Template> list = byType.get(t.sMessType);
				if (list == null) byType.put(t.sMessType, list = new ArrayList<>());
				list.add(t);
			}
			templs.put(id, byCat);
		}
	}

	/**
	 * The put is skipped on null, so a site without valid tabs has no key here and lookups by its
	 * id give null rather than an empty list.
	 */
	private static void putTabs(Map<String, List<Tab>> map, String siteId, MyJSONArray arr) {
		List<Tab> tabs = Tab.Create(arr);
		if (tabs != null) map.put(siteId, tabs);
	}
}
