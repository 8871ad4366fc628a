// Stand-in for the sign-in service's user (see stubs/com/clerk/api/Clerk.kt).
package com.clerk.api.user

data class User(val id: String, val emailAddress: String)
