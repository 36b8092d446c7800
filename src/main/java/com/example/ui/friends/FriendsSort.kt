/*
 * Lists three friend-list orderings: by name, recent activity, or date added.
 */
package com.example.ui.friends

enum class FriendsSort { NAME_A_TO_Z, RECENTLY_ACTIVE, RECENTLY_ADDED }
