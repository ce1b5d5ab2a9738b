/*
 * Defines three constants naming email, postal and telecom contact mechanism types.
 */
package com.zalnetor.commons.party.util;

public enum ContactMechType {
    CmtEmailAddress, CmtPostalAddress, CmtTelecomNumber;
}
