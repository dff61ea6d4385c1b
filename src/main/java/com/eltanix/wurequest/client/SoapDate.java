/*
 * Date type for service timestamps, written and read in UTC.
 */
package com.eltanix.wurequest.client;

import java.util.Date;

public class SoapDate extends Date {
}
