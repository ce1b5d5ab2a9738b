/*
 * Checks object-level permission lookup. Seeded ObjectAcl rows grant U1 permissions on OBJ_DOC
 * objects, either directly or through a user group. check#ObjectAccess returns whether access is
 * allowed and which ACL item decided it. Setup logs U1 in, so every check runs as that user.
 * validate#ObjectAccess is expected to add an error wherever access is denied.
 */
package com.zalnetor.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ObjectAclServiceTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("<moqui.security.UserAccount userId='U1' username='alice'/>"
                + "<moqui.security.UserGroupMember userGroupId='EDITORS' userId='U1' fromDate='2020-01-01'/>"
                + "<moqui.security.UserGroupMember userGroupId='AUDITORS' userId='U1' fromDate='2020-01-01' thruDate='2021-01-01'/>"
                + "<commons.security.ObjectAcl itemId='A1' userId='U1' objectTypeEnumId='OBJ_DOC' objectId='DOC1' permissionTypeEnumId='PERM_READ' position='1'/>"
                + "<commons.security.ObjectAcl itemId='A2' userGroupId='EDITORS' objectTypeEnumId='OBJ_DOC' objectId='DOC2' permissionTypeEnumId='PERM_WRITE'/>"
                + "<commons.security.ObjectAcl itemId='A3' userId='U1' objectTypeEnumId='OBJ_DOC' objectId='DOC3' permissionTypeEnumId='PERM_MANAGE' position='2'/>"
                + "<commons.security.ObjectAcl itemId='A4' userId='U1' objectTypeEnumId='OBJ_DOC' objectId='DOC4' permissionTypeEnumId='PERM_READ' toDate='2021-01-01'/>"
                + "<commons.security.ObjectAcl itemId='A5' userGroupId='AUDITORS' objectTypeEnumId='OBJ_ANY' permissionTypeEnumId='PERM_READ'/>");
        // Login has to follow the load, because the account exists only after it.
        ec.getUser().internalLoginUser("alice");
    }

    /**
     * Returns allowed and itemId as one list, so a single assertEquals covers both.
     */
    private List<Object> check(String objectId, String permissionTypeEnumId) {
        Map<String, Object> resp = call("commons.security.SecurityServices.check#ObjectAccess", "objectId", objectId,
                "objectTypeEnumId", "OBJ_DOC", "permissionTypeEnumId", permissionTypeEnumId);
        return List.of(resp.get("allowed"), resp.get("itemId"));
    }

    @Test
    void checkObjectAccessByUserGroupAndManage() {
        assertEquals(List.of(true, "A1"), check("DOC1", "PERM_READ"));
        // A1 grants only PERM_READ, so PERM_WRITE is denied, yet A1 is still reported as the
        // matching item.
        assertEquals(List.of(false, "A1"), check("DOC1", "PERM_WRITE"));
        // A2 is granted to the EDITORS group, in which U1 has an open membership.
        assertEquals(List.of(true, "A2"), check("DOC2", "PERM_WRITE"));
        // A3 holds PERM_MANAGE, which is expected to cover PERM_WRITE too.
        assertEquals(List.of(true, "A3"), check("DOC3", "PERM_WRITE"));
        // A4 has an expired toDate, and nothing mentions DOC9, so both report N/A. A5 would cover
        // any object, but it belongs to AUDITORS, where U1's membership has ended.
        assertEquals(List.of(false, "N/A"), check("DOC4", "PERM_READ"));
        assertEquals(List.of(false, "N/A"), check("DOC9", "PERM_READ"));
        assertTrue(errors().isEmpty());
    }

    @Test
    void blankObjectIdIsRefused() {
        // An empty objectId is refused with an empty result before any lookup happens.
        assertTrue(call("commons.security.SecurityServices.check#ObjectAccess", "objectId", "").isEmpty());
        assertEquals(List.of(localize("ACL_OBJECT_ID_REQUIRED")), errors());
    }

    @Test
    void validateObjectAccessTurnsDenialIntoError() {
        call("commons.security.SecurityServices.validate#ObjectAccess", "objectId", "DOC2", "objectTypeEnumId", "OBJ_DOC",
                "permissionTypeEnumId", "PERM_WRITE");
        assertTrue(errors().isEmpty());
        // Without permissionTypeEnumId, the same object and user are expected to be denied, and
        // the denial shows up as an error.
        call("commons.security.SecurityServices.validate#ObjectAccess", "objectId", "DOC2", "objectTypeEnumId", "OBJ_DOC");
        assertEquals(List.of(localize("ACL_ACCESS_DENIED")), errors());
    }
}
