/*
 * Keeps the last contract passed in a static field, shared across the process and null until set.
 */
package com.galranex.pay.service;

import com.galranex.pay.bean.ConTractBean;

/**
 * Holds the contract being edited.
 */
public class ContactService {
    private static ConTractBean conTractBean;

    public static void setConTractBean(ConTractBean bean) {
        conTractBean = bean;
    }
}
