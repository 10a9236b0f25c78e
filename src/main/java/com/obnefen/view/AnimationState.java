/*
 * Lists the animation phases that the background drawing thread switches between.
 */
package com.obnefen.view;

public enum AnimationState {
    ANIM_NONE, ANIM_CONNECTING, ANIM_TOWARDS_SLEEPING, ANIM_SLEEPING, ANIM_CRYING;
}
