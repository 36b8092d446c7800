package com.example.data

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore

// The one Firestore instance the repositories share.
object FirestoreProvider {
    fun get(context: Context): FirebaseFirestore = Firebase.firestore
}
