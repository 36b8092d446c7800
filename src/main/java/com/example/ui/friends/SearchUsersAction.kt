package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository

/**
 * Searches users by code or name and writes the results into Compose state.
 */
internal class SearchUsersAction(
    private val userRepository: UserRepository,
    private val query: String,
    private val addFriendResults: MutableState<List<UserProfile>>,
    private val isSearchingAdd: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Leading and trailing whitespace is dropped before searching.
        val results = userRepository.searchUserByCodeOrName(query.trim())
        addFriendResults.value = results
        // Reached only when the search returns; an exception leaves both states unchanged.
        isSearchingAdd.value = false
    }
}
