/* Stand-in for the Moqui framework (stubs/): the logged-in user; no sign-in service, a user is logged in by username. */
package org.moqui.context;

import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.moqui.entity.EntityValue;

public class UserFacade {

    private final ExecutionContext ec;
    private String userId;

    public UserFacade(ExecutionContext ec) {
        this.ec = ec;
    }

    public boolean internalLoginUser(String username) {
        EntityValue userAccount = ec.getEntity().find("moqui.security.UserAccount").condition("username", username).one();
        userId = userAccount == null ? null : userAccount.getString("userId");
        return userAccount != null;
    }

    public String getUserId() {
        return userId;
    }

    public Locale getLocale() {
        // The JVM default locale in this stub, where Moqui uses the locale set for the user or the
        // request.
        return Locale.getDefault();
    }

    public Timestamp getNowTimestamp() {
        // Clock time only here, where Moqui returns the effective time set with setEffectiveTime.
        return new Timestamp(System.currentTimeMillis());
    }

    /** The user's active groups, and ALL_USERS. */
    public Set<String> getUserGroupIdSet() {
        Set<String> groupIds = new LinkedHashSet<>();
        groupIds.add("ALL_USERS");
        for (EntityValue member : ec.getEntity().find("moqui.security.UserGroupMember").condition("userId", userId)
                .conditionDate("fromDate", "thruDate", getNowTimestamp()).list()) {
            groupIds.add(member.getString("userGroupId"));
        }
        return groupIds;
    }

    public EntityValue getUserAccount() {
        return userId == null ? null : ec.getEntity().find("moqui.security.UserAccount").condition("userId", userId).one();
    }
}
