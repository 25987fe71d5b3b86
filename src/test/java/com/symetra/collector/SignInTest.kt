/*
 * Robolectric tests of sign-in and the first cards against StubServer. A wrong password shows an
 * error and stores no cookie, while the right one opens the account card, and the stored cookie
 * skips sign-in on the next start. The account card shows the account's fields. A session the
 * server no longer knows brings sign-in back and clears the cookie. The cars card binds a car,
 * caches the list, and falls back to that cache with an offline note and a retry button when the
 * server is down.
 */
package com.symetra.collector

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.symetra.collector.Harness.app
import com.symetra.collector.Harness.mainActivity
import com.symetra.collector.Harness.click
import com.symetra.collector.Harness.view
import com.symetra.collector.Harness.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Harness.up() }
    @After fun tearDown() = server.stop()


    @Test
    fun wrongPasswordIsRefusedThenSignInOpensTheCards() {
        val a = mainActivity()
        // The URL field starts with the Store's baseUrl, which Harness.up pointed at StubServer.
        assertEquals(Store(app).baseUrl, a.view<EditText>("url").text.toString())
        a.view<EditText>("email").setText(Harness.EMAIL)
        a.view<EditText>("password").setText("wrong")
        a.click("signin-btn")
        assertTrue(waitFor { a.view<TextView>("signin-msg").text == "อีเมลหรือรหัสผ่านไม่ถูกต้อง" })
        // A refused login leaves no cookie.
        assertNull(Store(app).cookie)

        a.view<EditText>("password").setText(Harness.PASSWORD)
        a.click("signin-btn")
        assertTrue(waitFor { a.window.decorView.findViewWithTag<View>("account") != null })
        assertNotNull(Store(app).cookie)
        // the stored cookie opens the cards at the next start
        assertNotNull(mainActivity().window.decorView.findViewWithTag<View>("car"))
    }

    @Test
    fun accountCardShowsTheAccount() {
        // Signed in before the screen is built, so it opens on the cards.
        Api(Store(app)).login(Harness.EMAIL, Harness.PASSWORD)
        val a = mainActivity()
        val body = a.view<TextView>("acBody")
        assertTrue(waitFor { body.text.contains("สมชาย ใจดี") })
        assertEquals("driver@example.com\nสมชาย ใจดี\nแพ็กเกจ pro · หมดอายุ 2027-12-31\nสิทธิ์ user", body.text.toString())
    }

    @Test
    fun lostSessionBringsSignInBack() {
        Api(Store(app)).login(Harness.EMAIL, Harness.PASSWORD)
        // The server forgets every token, so the stored cookie is refused on the first request.
        server.tokens.clear()
        val a = mainActivity()
        assertTrue(waitFor { a.window.decorView.findViewWithTag<View>("signin") != null })
        assertNull(Store(app).cookie)
    }

    @Test
    fun carsAreListedBoundCachedAndShownOffline() {
        Api(Store(app)).login(Harness.EMAIL, Harness.PASSWORD)
        val a = mainActivity()
        val cars = a.view<LinearLayout>("cars")
        assertTrue(waitFor { cars.childCount == 2 })
        // Connect stays disabled until a car is bound.
        assertTrue(!a.view<Button>("connect").isEnabled)
        // Binds the second car, id 102.
        cars.getChildAt(1).performClick()
        val store = Store(app)
        assertEquals(102, store.carId)
        assertEquals("netax_comfort", store.batteryId)
        assertEquals("Neta X ทะเบียน ขค 5678", a.view<TextView>("carTitle").text)
        assertEquals("Neta X — Comfort (120 เซลล์)", a.view<TextView>("carSub").text)
        assertEquals("LFP", a.view<TextView>("chem").text)
        assertTrue(a.view<Button>("connect").isEnabled)
        // The list text and the time it was cached are both stored.
        assertTrue(store.carsCache!!.contains("Neta V ทะเบียน กข 1234") && store.carsCacheAt > 0)

        // server out of reach: the cached cars, the note and retry; the bound car shows again
        server.stop()
        val b = mainActivity()
        assertTrue(waitFor { b.view<TextView>("offline").visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, b.view<Button>("retry").visibility)
        assertEquals(2, b.view<LinearLayout>("cars").childCount)
        assertEquals("Neta X ทะเบียน ขค 5678", b.view<TextView>("carTitle").text)
        // Binding also works from the cached list: the first car, 101, is bound while offline.
        b.view<LinearLayout>("cars").getChildAt(0).performClick()
        assertEquals("NMC", b.view<TextView>("chem").text)
        assertEquals(101, Store(app).carId)
        // Restarted on the same port so the stored baseUrl still reaches it.
        server.start(java.net.URL(Store(app).baseUrl).port)
        b.click("retry")
        // Retry has succeeded once both the offline note and the loading label are gone.
        assertTrue(waitFor { b.view<TextView>("offline").visibility == View.GONE && b.view<TextView>("loading").visibility == View.GONE })
    }
}
