/*
 * Holds contacts in two views, "last" and "all". Each view is a list of sites paired with a list
 * of user lists.
 */
package com.garbenia.onlinechat.core.face.chat.users.struct;

import com.garbenia.onlinechat.core.db.UICollection;

import java.util.ArrayList;
import java.util.List;

public class StructGetContacts {
    /**
     * These empty-list initializers are always overwritten by the constructor, so the fields end
     * up as whatever was passed in, including null.
     */
    public List<List<UICollection.User>> lUsersAll = new ArrayList<>();
    public List<List<UICollection.User>> lUsersLast = new ArrayList<>();
    public List<UICollection.Site> lGroupsAll = new ArrayList<>();
    public List<UICollection.Site> lGroupsLast = new ArrayList<>();

    /**
     * The parameter order (last groups, last users, all groups, all users) differs from the field
     * declaration order, so callers must follow this order.
     */
    public StructGetContacts(List<UICollection.Site> lGroupsLast, List<List<UICollection.User>> lUsersLast, List<UICollection.Site> lGroupsAll, List<List<UICollection.User>> lUsersAll) {
        this.lGroupsLast = lGroupsLast;
        this.lUsersLast = lUsersLast;
        this.lGroupsAll = lGroupsAll;
        this.lUsersAll = lUsersAll;
    }
}
