/*
 * Stand-in for the EG service's screen factory (not rebuilt): every screen id gives a plain screen.
 */
package com.rensara.sdk.mgr;

import com.rensara.sdk.fragment.BaseFragment;

public class FragmentFactory {

    public static BaseFragment createNewFragment(int screenId) {
        return BaseFragment.newInstance(screenId);
    }
}
