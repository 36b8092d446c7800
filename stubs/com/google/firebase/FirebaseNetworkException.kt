// In-memory stand-in for Firebase core: the network failure (FirebaseException itself comes from play-services-basement).
package com.google.firebase

class FirebaseNetworkException(message: String) : FirebaseException(message)
