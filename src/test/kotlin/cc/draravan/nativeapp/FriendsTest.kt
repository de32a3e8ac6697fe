/*
 * Tests the contacts flows against the backend stub: accepting an incoming friend request, asking
 * for a friend by UID, the contacts list following server-side changes and remarks, and reading
 * one's own QR code back from a picked image. Alice is a member signed in at launch. Bob is either
 * a SocialPeer that acts through the app's own repositories or a plain stub account. Outcomes are
 * checked both on screen and in the server's friend maps or request lists.
 */
package cc.draravan.nativeapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import cc.draravan.nativeapp.data.obj
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets the screenshot in the QR test hold the drawn pixels, and the fixed
 * 360×800dp screen sets the size of what is drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class FriendsTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    @Test
    fun aFriendRequestIsAcceptedFromTheRequestsSheet() {
        val alice = app.member("alice")
        val bob = SocialPeer(app, "bob")
        // Bob's request is sent to Alice's UID through the API before launch, so the requests
        // sheet has one entry to accept.
        runBlocking { bob.chat.api.request("/api/accounts/friends/requests", bob.token, "POST", obj("uid" to alice.uid, "message" to "我是 Bob")) }
        val screen = app.launch()
        Screen.waitFor(screen, "通讯录")
        Screen.click(screen, "通讯录")
        Screen.click(screen, "新的朋友")
        Screen.waitFor(screen, "我是 Bob")
        Screen.click(screen, "同意")
        Screen.waitFor(screen, "已同意")
        // Accepting makes the friendship on both sides of the server's records.
        assertTrue(app.server.locked { bob.account.id in alice.friends && alice.id in bob.account.friends })
    }

    @Test
    fun aFriendIsAskedForByUidFromTheContactsAddButton() {
        val alice = app.member("alice")
        val bob = SocialPeer(app, "bob")
        val screen = app.launch()
        Screen.waitFor(screen, "通讯录")
        Screen.click(screen, "通讯录")
        Screen.click(screen, "添加好友")
        Screen.type(screen, "friend-lookup-input", bob.account.uid)
        Screen.click(screen, "friend-lookup-search")
        Screen.waitFor(screen, "UID ${bob.account.uid}")
        Screen.click(screen, "friend-request-submit")
        // The outcome is told over the contacts tab, once.
        Screen.waitFor(screen, "好友申请已发送，等待对方确认")
        Screen.click(screen, "知道了")
        waitGone(screen, "好友申请已发送，等待对方确认")
        // The request list is read as Bob. It must contain Alice's UID, which shows the app's
        // submit reached the server.
        val requests = runBlocking { bob.chat.api.request("/api/accounts/friends/requests", bob.token) }.toString()
        assertTrue(requests, alice.uid in requests)
    }

    @Test
    fun theContactsLoopShowsAFriendshipMadeElsewhere() {
        val alice = app.member("alice")
        val carol = app.account("carol")
        val screen = app.launch()
        Screen.waitFor(screen, "通讯录")
        Screen.click(screen, "通讯录")
        Screen.waitFor(screen, "收到和发出的好友申请")
        // Before the server change the list shows no friend count of one.
        assertFalse(shows(screen, "共 1 位好友"))
        // Accepted on another device: the list follows without a tap.
        app.server.locked { alice.friends[carol.id] = ""; carol.friends[alice.id] = "" }
        waitAdvancing(screen, "共 1 位好友")
        // The row names the friend; a remark saved from its button takes the name's place.
        Screen.waitFor(screen, "@carol · UID ${carol.uid}")
        // Before a remark is set, the friend's username shows as its own text.
        assertTrue("carol" in Screen.texts(screen))
        Screen.click(screen, "备注")
        // The button is labelled 备注 too; the field comes second.
        Screen.type(screen, "备注", "大学同学", 1)
        Screen.click(screen, "保存")
        waitGone(screen, "设置备注")
        Screen.waitFor(screen, "大学同学")
        // Once the remark is saved, the username no longer shows alone.
        assertFalse("carol" in Screen.texts(screen))
    }

    @Test
    fun myQrCodeIsReadBackFromTheGallery() {
        val alice = app.member("alice")
        val bob = app.account("bob")
        // A friend link opens the add-friend dialog; meanwhile the profile shows my own code.
        val screen = app.launch(Intent(Intent.ACTION_VIEW, Uri.parse("draravan://friend?uid=${bob.uid}")))
        Screen.waitFor(screen, "添加好友")
        Screen.click(screen, "我")
        Screen.click(screen, "我的二维码")
        Screen.waitFor(screen, "UID ${alice.uid}")
        val view = screen.window.decorView
        // The whole window, including Alice's QR code, is drawn into a bitmap and saved as a PNG
        // for the picker.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val file = File.createTempFile("my-qr", ".png").apply { outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        Screen.click(screen, "从相册识别二维码")
        pick(screen, file)
        // The wait runs until Bob's link is gone, replaced by what was read from the image.
        waitGone(screen, "draravan://friend?uid=${bob.uid}")
        // The decoded link must carry Alice's own UID, so the code read back is the one shown on
        // her profile.
        assertTrue(Screen.texts(screen).toString(), "draravan://friend?uid=${alice.uid}" in Screen.texts(screen))
    }
}
