package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

/** Pushes each emitted profile into the live profile state. */
internal class ProfileCollector(private val liveProfileState: MutableState<UserProfile?>) : FlowCollector<UserProfile?> { override suspend fun emit(value: UserProfile?) { liveProfileState.value = value } }
