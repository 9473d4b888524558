/*
 * Declares an empty type with no fields and only the implicit default constructor.
 */
package com.galranex.pay.bean;

public class RecordDataBean {
}
