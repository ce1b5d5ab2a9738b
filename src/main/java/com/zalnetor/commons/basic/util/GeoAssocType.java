/*
 * Three geographic association type constants with no fields or methods.
 */
package com.zalnetor.commons.basic.util;

public enum GeoAssocType {
    GAT_COUNTY_SEAT,
    GAT_GROUP_MEMBER,
    GAT_REGIONS
}
