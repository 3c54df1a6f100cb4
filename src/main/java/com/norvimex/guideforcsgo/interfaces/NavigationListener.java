/*
 * Single-method callback taking a subtitle and whether the change joins the back stack.
 */
package com.norvimex.guideforcsgo.interfaces;

public interface NavigationListener {
    void openScreen(String subtitle, boolean addToBackStack);
}
