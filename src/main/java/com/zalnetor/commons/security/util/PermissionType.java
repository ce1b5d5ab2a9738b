/*
 * Enumerates four permission constants, declared in the order NONE, READ, WRITE, MANAGE.
 */
package com.zalnetor.commons.security.util;

public enum PermissionType {
    PERM_NONE, PERM_READ, PERM_WRITE, PERM_MANAGE
}
