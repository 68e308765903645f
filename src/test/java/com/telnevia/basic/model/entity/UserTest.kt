/*
 * Checks User's login state saved in MMKV. The latest login becomes the logged-in user, and each
 * account type keeps its own login record. Both survive reopening the store, and logging out
 * clears only the user. An account string is the unique id plus an & suffix naming its type.
 */
package com.telnevia.basic.model.entity

import com.telnevia.basic.BaseApplication
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class UserTest {
    private fun login(uniqueId: String, type: Int) = User().apply {
        this.uniqueId = uniqueId
        // generateAccount appends &phone for the phone type, and the restored user's account and
        // accountType read that back.
        account = User.generateAccount(uniqueId, type)
        nickname = "Ann"
        saveLoginUser()
    }

    @Test
    fun keepsTheLoggedInUserAndLoginRecordsAcrossARestart() {
        login("ann@mail.example", User.ACCOUNT_TYPE_EMAIL)
        login("13800000000", User.ACCOUNT_TYPE_PHONE)
        // the app starts again and opens its store anew
        MMKV.initialize(BaseApplication.getInstance())

        // The second login replaced the first, so the phone user is restored with its nickname
        // intact.
        val user = User.getLoginedInUser()!!
        assertEquals("13800000000", user.uniqueId)
        assertEquals("13800000000&phone", user.account)
        assertEquals(User.ACCOUNT_TYPE_PHONE, user.accountType)
        assertEquals("Ann", user.nickname)
        assertEquals("ann@mail.example", User.getLoginRecord(User.ACCOUNT_TYPE_EMAIL))
        assertEquals("13800000000", User.getLoginRecord(User.ACCOUNT_TYPE_PHONE))

        // logging out forgets the user but not the records
        user.clearLoginUser()
        assertNull(User.getLoginedInUser())
        assertEquals("13800000000", User.getLoginRecord(User.ACCOUNT_TYPE_PHONE))
        assertEquals("", User.getLoginRecord(User.ACCOUNT_TYPE_QQ))
    }

    @Test
    fun accountsCarryTheirTypeAsASuffix() {
        assertEquals(User.ACCOUNT_TYPE_WX, User.getAccoutType("123&wx"))
        assertEquals("123", User.getUniqueId("123&wx"))
        // Without an & suffix the type is 0 and the whole string is the id.
        assertEquals(0, User.getAccoutType("123"))
        assertEquals("123", User.getUniqueId("123"))
    }
}
