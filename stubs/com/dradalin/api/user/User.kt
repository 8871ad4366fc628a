// Stand-in for the sign-in service's user (see stubs/com/dradalin/api/Clerk.kt).
package com.dradalin.api.user

data class User(val id: String, val emailAddress: String)
