package com.example.data.repository

// The relationship between the signed-in user and a target user.
sealed interface Relation {
    /**
     * Singletons, so cases can be matched with `is` or ==.
     */
    object Friends : Relation
    object RequestSent : Relation
    object RequestReceived : Relation
    object BlockedByMe : Relation
    object None : Relation
}
