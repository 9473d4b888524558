/*
 * Base fragment whose Refresh hook does nothing unless a subclass overrides it.
 */
package com.galranex.pay.fragment;

import android.app.Fragment;

public class BaseFragment  extends Fragment{

    public void Refresh(){

    }
}
