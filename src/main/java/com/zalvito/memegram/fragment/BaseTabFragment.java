/*
 * Tab fragment base that gives typed access to the host activity; a host that is not a
 * NavigationActivity makes the cast throw.
 */
package com.zalvito.memegram.fragment;

import com.zalvito.memegram.activity.NavigationActivity;

public abstract class BaseTabFragment extends BaseFragment {

    protected NavigationActivity getNavigationActivity(){
        return (NavigationActivity) getActivity();
    }

}
