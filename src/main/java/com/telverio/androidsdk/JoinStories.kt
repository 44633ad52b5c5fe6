package com.telverio.androidsdk

import android.content.Context

import com.telverio.androidsdk.data.repository.JoinRepository

object JoinStories {
    /**
     * Initialize Join Stories SDK with [joinTeamId]
     *
     * [context] is the application [android.content.Context]
     */
    fun init(context: Context, joinTeamId: String) {
        // The repository is a process-wide singleton, so the context passed on the first call is
        // the one it keeps; later calls only overwrite the stored team id.
        JoinRepository.getInstance(context).storeTeamId(joinTeamId)
    }
}
