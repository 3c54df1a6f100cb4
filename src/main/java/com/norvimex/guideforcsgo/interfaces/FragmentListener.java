/*
 * Single-method callback taking a fragment tag, a back-stack flag, and the current title and
 * subtitle.
 */
package com.norvimex.guideforcsgo.interfaces;

public interface FragmentListener {

    void changeFragment(String tag, boolean addToBackStack, String currentTitle, String currentSubtitle);

}
