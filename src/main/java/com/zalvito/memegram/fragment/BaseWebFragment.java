/*
 * Abstract BaseFragment subtype that adds no members of its own.
 */
package com.zalvito.memegram.fragment;

public abstract class BaseWebFragment extends BaseFragment {

}
