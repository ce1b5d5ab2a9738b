/*
 * Three alert channel constants (email, SMS, push) with no fields or methods.
 */
package com.zalnetor.commons.basic.util;

public enum AlertType {
    ALERT_EMAIL,
    ALERT_SMS,
    ALERT_PUSH
}
