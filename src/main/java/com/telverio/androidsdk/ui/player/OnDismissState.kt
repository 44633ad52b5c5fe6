/*
 * Two objects tell automatic dismissal apart from manual dismissal.
 */
package com.telverio.androidsdk.ui.player

interface OnDismissState {
    object OnDismissAuto : OnDismissState
    object OnDismissManual : OnDismissState
}
