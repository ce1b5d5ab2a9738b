/*
 * Enumerates object types; only the constant OBJ_ANY is defined here.
 */
package com.zalnetor.commons.security.util;

public enum ObjectType {
    OBJ_ANY
}
